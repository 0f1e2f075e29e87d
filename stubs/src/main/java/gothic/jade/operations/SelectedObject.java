package gothic.jade.operations;

import gothic.main.GothicObject;

/** Stand-in for one selected object: the object as read through the document's version. */
public class SelectedObject {
    private final GothicObject object;

    public SelectedObject(GothicObject object) {
        this.object = object;
    }

    public GothicObject getGothicObject() {
        return object;
    }

    public String toString() {
        return object.toString();
    }
}
