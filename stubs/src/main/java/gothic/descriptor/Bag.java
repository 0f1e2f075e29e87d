package gothic.descriptor;

import gothic.main.GothicException;

/** Stand-in for the host's bag: a collection that may hold an element more than once. */
public class Bag extends Collection {
    public Bag(int elementType) throws GothicException {
        super(2, elementType, false);
    }

    Collection empty() throws GothicException {
        return new Bag(elementType);
    }
}
