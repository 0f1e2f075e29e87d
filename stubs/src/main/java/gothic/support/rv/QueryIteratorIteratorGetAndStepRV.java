package gothic.support.rv;

import gothic.descriptor.Version;
import gothic.main.GothicException;
import gothic.main.GothicObject;

/** Stand-in for the record of one step of a query iterator. */
public class QueryIteratorIteratorGetAndStepRV {
    public boolean eoi;
    public Value value;

    /** The value found by a step: an object (type code 7). */
    public static class Value {
        private final GothicObject object;

        public Value(GothicObject object) {
            this.object = object;
        }

        public Object getValue(int type, Version version) throws GothicException {
            if (type != 7) {
                throw new GothicException("The value is an object (7), not of type " + type);
            }
            GothicObject copy = object.copyUnsetFlag();
            copy.setVersion(version);
            return copy;
        }
    }
}
