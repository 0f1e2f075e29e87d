package gothic.main;

/**
 * Stand-in for the host's exception: every failure of the host API is reported with it.
 */
public class GothicException extends Exception {
    public GothicException(String message) {
        super(message);
    }

    public void print() {
        System.out.println("GothicException: " + getMessage());
    }
}
