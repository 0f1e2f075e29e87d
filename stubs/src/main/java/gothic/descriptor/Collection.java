package gothic.descriptor;

import gothic.main.GothicException;
import gothic.main.GothicObject;

import java.util.ArrayList;

/**
 * Stand-in for the host's collection descriptor: elements in order, at 1-based positions.
 * Selectors: (0, Integer i) the element at position i, (2, null) the first, (3, null) the last.
 * Types (getType): 1 set, 2 bag, 3 list, 4 dictionary. A set, and a list made unique, keep one
 * copy of each element. Element type codes: 2 Integer, 7 object, 8 String, 28 descriptor.
 * combineSet operation 4 is the exclusive or: the elements that lie in one of the two collections
 * only (its callers pass the objects inside an area and those inside its buffer, and keep what
 * the buffer adds). No other operation is used, and any other is refused.
 * destroy() releases the descriptor: the stand-in leaves it to the garbage collector.
 */
public class Collection {
    final ArrayList<Object> elements = new ArrayList<Object>();
    final int type;
    final int elementType;
    final boolean unique;

    Collection(int type, int elementType, boolean unique) {
        this.type = type;
        this.elementType = elementType;
        this.unique = unique;
    }

    public int numberOfElements() throws GothicException {
        return elements.size();
    }

    public Object getElement(int selector, Object position) throws GothicException {
        return elements.get(index(selector, position));
    }

    public void addElement(Object element) throws GothicException {
        if (!unique || !elements.contains(element)) {
            elements.add(element);
        }
    }

    public void removeElement(Object element) throws GothicException {
        if (!elements.remove(element)) {
            throw new GothicException("Element " + element + " is not in the collection");
        }
    }

    public Mark mark(int selector, Object position, int direction) throws GothicException {
        if (direction != 0) {
            throw new GothicException("Unknown mark direction " + direction);
        }
        return new Mark(new ArrayList<Object>(elements), elements.isEmpty() ? 0 : index(selector, position));
    }

    public void destroy() {
    }

    public Collection copy() throws GothicException {
        Collection copy = empty();
        copy.elements.addAll(elements);
        return copy;
    }

    public int getType() throws GothicException {
        return type;
    }

    public boolean elementsUnique() throws GothicException {
        return unique;
    }

    public boolean testInCollection(Object element) throws GothicException {
        return elements.contains(element);
    }

    public void merge(Collection other, boolean flag) throws GothicException {
        for (Object element : other.elements) {
            addElement(element);
        }
    }

    public void clear() throws GothicException {
        elements.clear();
    }

    public static Collection combineSet(Collection c1, Collection c2, int operation) throws GothicException {
        if (operation != 4) {
            throw new GothicException("Unknown set operation " + operation);
        }
        Set result = new Set(c1.elementType);
        for (Object element : c1.elements) {
            if (!c2.elements.contains(element)) {
                result.addElement(element);
            }
        }
        for (Object element : c2.elements) {
            if (!c1.elements.contains(element)) {
                result.addElement(element);
            }
        }
        return result;
    }

    /** A new empty collection of the same kind. */
    Collection empty() throws GothicException {
        return new Collection(type, elementType, unique);
    }

    /** A copy whose object references are read through the version. */
    Collection bind(Version version) throws GothicException {
        Collection copy = empty();
        for (Object element : elements) {
            copy.elements.add(Version.bind(element, version));
        }
        return copy;
    }

    int index(int selector, Object position) throws GothicException {
        int i;
        if (selector == 0 && position instanceof Integer) {
            i = ((Integer) position).intValue() - 1;
        } else if (selector == 2) {
            i = 0;
        } else if (selector == 3) {
            i = elements.size() - 1;
        } else {
            throw new GothicException("Unknown element selector " + selector);
        }
        if (i < 0 || i >= elements.size()) {
            throw new GothicException("No element at position " + (i + 1) + " of " + elements.size());
        }
        return i;
    }
}
