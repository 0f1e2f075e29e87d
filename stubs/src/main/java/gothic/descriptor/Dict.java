package gothic.descriptor;

import gothic.main.GothicException;

import java.util.HashMap;

/**
 * Stand-in for the host's dictionary: its elements are the keys, in the order they were put, and
 * getValue gives the value stored for a key.
 */
public class Dict extends Collection {
    private final HashMap<Object, Object> values = new HashMap<Object, Object>();

    public Dict() {
        super(4, 7, true);
    }

    public Object getValue(Object key) throws GothicException {
        if (!values.containsKey(key)) {
            throw new GothicException("No value for key " + key);
        }
        return values.get(key);
    }

    public void put(Object key, Object value) throws GothicException {
        addElement(key);
        values.put(key, value);
    }

    Collection empty() throws GothicException {
        return new Dict();
    }

    public Collection copy() throws GothicException {
        Dict copy = new Dict();
        for (Object key : elements) {
            copy.put(key, values.get(key));
        }
        return copy;
    }

    Collection bind(Version version) throws GothicException {
        Dict copy = new Dict();
        for (Object key : elements) {
            copy.put(Version.bind(key, version), Version.bind(values.get(key), version));
        }
        return copy;
    }
}
