/*
 * A mutable x/y pair; the no-argument constructor leaves both at zero.
 */
package tools;

public class WelvatroCoordPair {
        public double x;
        public double y;

        public WelvatroCoordPair(){

    }

    public WelvatroCoordPair(double inX, double inY){
        x = inX;
        y = inY;
    }
}
