package gothic.main;

import gothic.descriptor.Version;
import gothic.descriptor.Vr;

/**
 * Stand-in for the host's object reference: the id of a stored object, the version it is read
 * through, and an optional flag that travels with the reference. Two references are equal when
 * they name the same object with the same flag; sameAs ignores the flag. Copies keep the version.
 */
public class GothicObject {
    private int id;
    private boolean flagged;
    private int flag;
    private Version version;

    public GothicObject() {
    }

    public GothicObject(Version version, int id) {
        this.version = version;
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public Object getValue(String attributeName) throws GothicException {
        return bound().readValue(id, attributeName);
    }

    public void setValue(String attributeName, Object value) throws GothicException {
        bound().writeValue(id, attributeName, value);
    }

    public void setVersion(Version version) throws GothicException {
        this.version = version;
    }

    public Version getVersion() {
        return version == null ? null : version.copyHandle();
    }

    public String getGothicClassName() throws GothicException {
        return bound().getSchema().getClassName(getGothicClassId());
    }

    public int getGothicClassId() throws GothicException {
        return bound().getClassIdOf(id);
    }

    public void destructObject() throws GothicException {
        bound().destructObject(id);
    }

    public void modifyObject(Vr valueRecord) throws GothicException {
        bound().modifyObject(id, valueRecord);
    }

    public GothicObject copyUnsetFlag() throws GothicException {
        return new GothicObject(version, id);
    }

    public GothicObject copySetFlag(int flag) throws GothicException {
        GothicObject copy = new GothicObject(version, id);
        copy.flagged = true;
        copy.flag = flag;
        return copy;
    }

    public int getFlag() throws GothicException {
        return flag;
    }

    public boolean isFlagged() throws GothicException {
        return flagged;
    }

    public boolean sameAs(GothicObject other) throws GothicException {
        return other != null && other.id == id;
    }

    public boolean equals(Object other) {
        if (!(other instanceof GothicObject)) {
            return false;
        }
        GothicObject o = (GothicObject) other;
        return o.id == id && o.flagged == flagged && o.flag == flag;
    }

    public int hashCode() {
        return id * 31 + flag;
    }

    public String toString() {
        String name = "object";
        try {
            name = getGothicClassName();
        } catch (GothicException | RuntimeException e) {
            // an unbound or destroyed object is shown without its class
        }
        return name + "#" + id + (flagged ? ":" + flag : "");
    }

    private Version bound() throws GothicException {
        if (version == null) {
            throw new GothicException("Object #" + id + " is not bound to a version");
        }
        return version;
    }
}
