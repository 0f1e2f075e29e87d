package gothic.support.rv;

import gothic.main.GothicObject;

/** Stand-in for the record Version.constructObject returns. */
public class VersionConstructObjectRV {
    public GothicObject retobjId;
}
