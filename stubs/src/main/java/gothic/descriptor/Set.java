package gothic.descriptor;

import gothic.main.GothicException;

/** Stand-in for the host's set: a collection that keeps one copy of each element. */
public class Set extends Collection {
    public Set(int elementType) throws GothicException {
        super(1, elementType, true);
    }

    Collection empty() throws GothicException {
        return new Set(elementType);
    }
}
