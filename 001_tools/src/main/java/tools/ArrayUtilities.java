/*
 * Scans an int array for a value and stops at the first match.
 */
package tools;

public class ArrayUtilities {
    public static boolean testContains(int[] arrayIn, int testValue){
        boolean res = false;

        int i = 0;
        while (!res && (i < arrayIn.length)){
            res = (arrayIn[i] == testValue);
            i ++;
        }

        return res;
    }
}
