package welvatro.tools;

import static org.junit.Assert.assertTrue;

import gothic.descriptor.Collection;
import gothic.descriptor.Dataset;
import gothic.descriptor.Geometry;
import gothic.descriptor.Schema;
import gothic.descriptor.Version;
import gothic.main.GothicObject;

import com.vividsolutions.jts.io.WKTReader;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.TreeSet;

/** Shared setup of the geometry tests: geometries from WKT, small datasets, result checks. */
class GeomTestData {
    static Geometry geom(String wkt) throws Exception {
        return Geometry.fromJts(new WKTReader().read(wkt));
    }

    /** A version of the project's schema holding the given dataset lines. */
    static Version load(String... lines) throws Exception {
        Schema schema = Schema.read(GeomTestData.class.getResourceAsStream("/gothic-schema.txt"));
        return Dataset.read(schema, new StringReader(String.join("\n", lines)));
    }

    static int classId(Version version, String name) throws Exception {
        return version.getSchema().getClassId(name);
    }

    /** The elements of a collection in order, an object as its id. */
    static ArrayList<Object> elements(Collection collection) throws Exception {
        ArrayList<Object> elements = new ArrayList<Object>();
        for (int i = 1; i <= collection.numberOfElements(); i++) {
            Object e = collection.getElement(0, i);
            elements.add(e instanceof GothicObject ? (Object) ((GothicObject) e).getId() : e);
        }
        return elements;
    }

    /** The ids of the objects in a collection, sorted. */
    static String ids(Collection objects) throws Exception {
        return new TreeSet<Object>(elements(objects)).toString();
    }

    static void assertGeom(String expected, Geometry actual) throws Exception {
        String text = actual.toJts().toText();
        assertTrue("expected " + expected + " but was " + text, actual.toJts().equalsExact(geom(expected).toJts(), 1e-6));
    }
}
