package gothic.support;

import gothic.descriptor.Collection;
import gothic.descriptor.Query;
import gothic.descriptor.Version;
import gothic.main.GothicException;

/**
 * Stand-in for the host's quick selection: select(version, className, null, 1, null) gives the
 * objects of the class and of its subclasses, as a query 'className' in x.classes would. The
 * other arguments are not read: no caller passes anything else.
 */
public class Iq {
    public static Collection select(Version version, String className, Object a, int b, Object c) throws GothicException {
        return Query.doSimple(version, "All | x:('" + className + "' in x.classes)", null);
    }
}
