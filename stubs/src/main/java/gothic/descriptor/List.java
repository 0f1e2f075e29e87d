package gothic.descriptor;

import gothic.main.GothicException;

import java.util.Collections;

/** Stand-in for the host's list: an ordered collection, unique or not. */
public class List extends Collection {
    public List(int elementType, boolean unique) throws GothicException {
        super(3, elementType, unique);
    }

    public void reverse() throws GothicException {
        Collections.reverse(elements);
    }

    public void changeElement(int selector, Object position, Object newElement) throws GothicException {
        elements.set(index(selector, position), newElement);
    }

    Collection empty() throws GothicException {
        return new List(elementType, unique);
    }
}
