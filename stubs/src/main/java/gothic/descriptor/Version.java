package gothic.descriptor;

import gothic.main.GothicException;
import gothic.main.GothicObject;
import gothic.support.TopologyStore;
import gothic.support.rv.VersionConstructObjectRV;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for a handle on a version of the host's database: the dataset is held in memory and
 * shared by every handle on it. GothicObject.getVersion() gives a new handle, and destroy()
 * releases the handle only.
 * Values are stored as copies: a geometry or a collection read from an object is the reader's
 * own, and references in it are read through the reader's version. Writes take effect at once;
 * a cache transaction remembers the state at its start, so that a rollback restores it, and its
 * commit hands back a dictionary from each object made in it to the committed object.
 * Settings are named values of the version itself (the map scale, the agent scheduler, markups,
 * topology data).
 */
public class Version {
    /** What every handle on the version shares. */
    private static class Data {
        Schema schema;
        LinkedHashMap<Integer, Row> rows = new LinkedHashMap<Integer, Row>();
        int nextId = 1;
        LinkedHashMap<Integer, Row> saved;
        int savedNextId;
        ArrayList<GothicObject> made = new ArrayList<GothicObject>();
        HashMap<String, Object> settings = new HashMap<String, Object>();
        Space space = new Space();
        ValidateMessage validateMessage = new ValidateMessage();
    }

    /** A stored object: its class and its values. */
    private static class Row {
        final int classId;
        final HashMap<String, Object> values;

        Row(int classId, HashMap<String, Object> values) {
            this.classId = classId;
            this.values = values;
        }
    }

    /** What the last commit found wrong ("" when nothing). */
    public static class ValidateMessage {
        public String message = "";
    }

    private final Data data;

    public Version(Schema schema) {
        data = new Data();
        data.schema = schema;
    }

    private Version(Data data) {
        this.data = data;
    }

    /** A new handle on the same version. */
    public Version copyHandle() {
        return new Version(data);
    }

    public Schema getSchema() throws GothicException {
        return data.schema;
    }

    public SpatialIndex getSpatialIndex() throws GothicException {
        return new SpatialIndex(this);
    }

    public Space getSpace() throws GothicException {
        return data.space;
    }

    public Object getSetting(String name) {
        return data.settings.get(name);
    }

    public void setSetting(String name, Object value) {
        data.settings.put(name, value);
    }

    public void startCacheTransaction() throws GothicException {
        if (data.saved != null) {
            throw new GothicException("A cache transaction is already open");
        }
        data.saved = new LinkedHashMap<Integer, Row>();
        for (Map.Entry<Integer, Row> e : data.rows.entrySet()) {
            Row row = e.getValue();
            data.saved.put(e.getKey(), new Row(row.classId, new HashMap<String, Object>(row.values)));
        }
        data.savedNextId = data.nextId;
        data.made.clear();
        data.validateMessage.message = "";
    }

    public void commitCacheTransaction() throws GothicException {
        if (data.saved == null) {
            throw new GothicException("No cache transaction is open");
        }
        TopologyStore.commit(this);
        data.saved = null;
    }

    public Dict commitCacheTransactionDict() throws GothicException {
        commitCacheTransaction();
        Dict dict = new Dict();
        for (GothicObject made : data.made) {
            dict.put(made, new GothicObject(this, made.getId()));
        }
        data.made.clear();
        return dict;
    }

    public void rollbackCacheTransaction() throws GothicException {
        if (data.saved == null) {
            throw new GothicException("No cache transaction is open");
        }
        data.rows = data.saved;
        data.nextId = data.savedNextId;
        data.saved = null;
        data.made.clear();
    }

    public GothicObject createObject(int classId) throws GothicException {
        data.schema.getClassName(classId);
        int id = data.nextId++;
        data.rows.put(id, new Row(classId, new HashMap<String, Object>()));
        GothicObject object = new GothicObject(this, id);
        if (data.saved != null) {
            data.made.add(object);
        }
        return object;
    }

    public VersionConstructObjectRV constructObject(String className, Vr initialValues) throws GothicException {
        VersionConstructObjectRV rv = new VersionConstructObjectRV();
        rv.retobjId = createObject(data.schema.getClassId(className));
        if (initialValues != null) {
            modifyObject(rv.retobjId.getId(), initialValues);
        }
        return rv;
    }

    public ValidateMessage getValidateMessage() throws GothicException {
        return data.validateMessage;
    }

    public void destroy() {
    }

    /** Every stored object, in the order it was made, read through this handle. */
    public ArrayList<GothicObject> allObjects() {
        ArrayList<GothicObject> objects = new ArrayList<GothicObject>();
        for (Integer id : data.rows.keySet()) {
            objects.add(new GothicObject(this, id));
        }
        return objects;
    }

    /** Stores an object read from a dataset file under its own id. */
    public GothicObject addObject(int id, String className) throws GothicException {
        if (data.rows.containsKey(id)) {
            throw new GothicException("Object #" + id + " exists already");
        }
        data.rows.put(id, new Row(data.schema.getClassId(className), new HashMap<String, Object>()));
        data.nextId = Math.max(data.nextId, id + 1);
        return new GothicObject(this, id);
    }

    /** Whether the object's value was written in the open cache transaction (false outside one). */
    public boolean writtenInTransaction(int id, String name) {
        Row now = data.rows.get(id);
        if (data.saved == null || now == null) {
            return false;
        }
        Row before = data.saved.get(id);
        return before == null ? now.values.containsKey(name) : before.values.get(name) != now.values.get(name);
    }

    public int getClassIdOf(int id) throws GothicException {
        return row(id).classId;
    }

    public Object readValue(int id, String name) throws GothicException {
        Object value = row(id).values.get(name);
        if (value instanceof Geometry) {
            return ((Geometry) value).copy();
        }
        return bind(value, this);
    }

    public void writeValue(int id, String name, Object value) throws GothicException {
        Row row = row(id);
        if (value == null) {
            row.values.remove(name);
        } else if (value instanceof Geometry) {
            row.values.put(name, ((Geometry) value).copy());
        } else {
            row.values.put(name, bind(value, null));
        }
    }

    public void destructObject(int id) throws GothicException {
        row(id);
        data.rows.remove(id);
    }

    public void modifyObject(int id, Vr values) throws GothicException {
        for (Map.Entry<String, Object> e : ((ValueRecord) values).values.entrySet()) {
            writeValue(id, e.getKey(), e.getValue());
        }
    }

    /** The value with its object references read through the version (none: unbound). */
    static Object bind(Object value, Version version) throws GothicException {
        if (value instanceof GothicObject) {
            GothicObject object = (GothicObject) value;
            GothicObject copy = object.isFlagged() ? object.copySetFlag(object.getFlag()) : object.copyUnsetFlag();
            copy.setVersion(version);
            return copy;
        }
        if (value instanceof Collection) {
            return ((Collection) value).bind(version);
        }
        return value;
    }

    private Row row(int id) throws GothicException {
        Row row = data.rows.get(id);
        if (row == null) {
            throw new GothicException("Object #" + id + " does not exist");
        }
        return row;
    }
}
