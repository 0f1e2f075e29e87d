package gothic.descriptor;

import gothic.main.GothicException;
import gothic.main.GothicObject;
import gothic.support.rv.QueryIteratorIteratorGetAndStepRV;

import java.util.ArrayList;

/** Stand-in for the host's query iterator: it walks the objects a query found. */
public class QueryIterator {
    private final ArrayList<GothicObject> found;
    private int next;

    QueryIterator(ArrayList<GothicObject> found) {
        this.found = found;
    }

    public QueryIteratorIteratorGetAndStepRV iteratorGetAndStep() throws GothicException {
        QueryIteratorIteratorGetAndStepRV rv = new QueryIteratorIteratorGetAndStepRV();
        rv.eoi = next >= found.size();
        if (!rv.eoi) {
            rv.value = new QueryIteratorIteratorGetAndStepRV.Value(found.get(next++));
        }
        return rv;
    }
}
