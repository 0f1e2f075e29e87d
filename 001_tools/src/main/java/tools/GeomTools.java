/*
 * Compares doubles within a shared, changeable absolute tolerance, inclusive.
 */
package tools;

public class GeomTools {
    public static double tol = 0.0001;

    public static boolean tolEq(double a, double b){
        if (Math.abs(a-b)<=tol){
            return true;
        }
        return false;
    }
}
