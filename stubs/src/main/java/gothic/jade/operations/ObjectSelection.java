package gothic.jade.operations;

import gothic.main.GothicObject;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Stand-in for the selection of a view: the selected objects in the order they were picked, each
 * once.
 */
public class ObjectSelection {
    private final ArrayList<SelectedObject> selected = new ArrayList<SelectedObject>();

    public int getSize() {
        return selected.size();
    }

    public Iterator getIteratorOverSelectedObjects() {
        return new ArrayList<SelectedObject>(selected).iterator();
    }

    /** Adds the object unless it is selected already. */
    public void add(GothicObject object) {
        if (!contains(object)) {
            selected.add(new SelectedObject(object));
        }
    }

    public void clear() {
        selected.clear();
    }

    public boolean contains(GothicObject object) {
        for (SelectedObject s : selected) {
            if (s.getGothicObject().getId() == object.getId()) {
                return true;
            }
        }
        return false;
    }

    public String toString() {
        return selected.toString();
    }
}
