package gothic.descriptor;

import gothic.main.GothicException;

/** Stand-in for the host's value record descriptor. destroy() leaves it to the garbage collector. */
public class Vr {
    public void destroy() throws GothicException {
    }
}
