package gothic.descriptor;

import gothic.main.GothicException;

import java.util.ArrayList;

/** Stand-in for the host's mark: a cursor that walks a collection forwards. */
public class Mark {
    private final ArrayList<Object> elements;
    private int next;

    Mark(ArrayList<Object> elements, int start) {
        this.elements = elements;
        this.next = start;
    }

    public boolean isValid() throws GothicException {
        return next < elements.size();
    }

    public Object getNextMarkedElement() throws GothicException {
        if (!isValid()) {
            throw new GothicException("The mark is past the last element");
        }
        return elements.get(next++);
    }

    public void destroy() throws GothicException {
    }
}
