package gothic.support.util;

/** Stand-in for the host's coordinate pair. */
public class CoordPair {
    public double x;
    public double y;

    public CoordPair() {
    }

    public CoordPair(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
