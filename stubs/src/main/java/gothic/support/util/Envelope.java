package gothic.support.util;

import gothic.main.GothicException;

/** Stand-in for the host's envelope: a rectangle from (xLo, yLo) to (xHi, yHi). */
public class Envelope {
    public double xLo;
    public double yLo;
    public double xHi;
    public double yHi;

    public Envelope(double xLo, double yLo, double xHi, double yHi) throws GothicException {
        this.xLo = xLo;
        this.yLo = yLo;
        this.xHi = xHi;
        this.yHi = yHi;
    }
}
