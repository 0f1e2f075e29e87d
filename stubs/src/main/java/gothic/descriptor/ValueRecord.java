package gothic.descriptor;

import gothic.main.GothicException;

import java.util.LinkedHashMap;

/**
 * Stand-in for the host's value record: attribute names with the values to write to an object
 * (modifyObject, constructObject). The type code of each value is not kept: the value's own
 * class tells it.
 */
public class ValueRecord extends Vr {
    final LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();

    public ValueRecord() throws GothicException {
    }

    public void addValue(String attributeName, int type, Object value) throws GothicException {
        values.put(attributeName, value);
    }
}
