package welvatro.tools;

import static org.junit.Assert.*;
import static welvatro.tools.GeomTestData.*;

import gothic.descriptor.Geometry;
import gothic.descriptor.Set;
import gothic.descriptor.Version;
import gothic.main.GothicObject;

import org.junit.Test;

/** Intersection points inserted into a polygon and the features near it. */
public class TopoToolsTest {
    @Test
    public void insertIntersectionsWritesBothGeometriesBack() throws Exception {
        Version version = load(
            "1\tBuilding_polygon\tgeometry=POLYGON ((0 0, 10 0, 10 10, 0 10, 0 0))",
            "2\tRoad_Link_polyline\tgeometry=LINESTRING (5 -5, 5 15)",
            "3\tRoad_Link_polyline\tgeometry=LINESTRING (-5 5, 0 5)",
            "4\tRoad_Link_polyline\tgeometry=LINESTRING (50 50, 60 60)",
            "5\tBuilding_polygon\tgeometry=POLYGON ((6 2, 20 2, 20 8, 6 8, 6 2), (12 4, 14 4, 14 6, 12 6, 12 4))");
        Set features = new Set(7);
        features.addElement(new GothicObject(version, 1));
        features.addElement(new GothicObject(version, 2));
        // the polygon's own class is searched too: it is not intersected with itself
        TopoTools.InsertIntersections(version, features,
            new int[] {classId(version, "Road_Link_polyline"), classId(version, "Building_polygon")});

        assertGeom("POLYGON ((0 0, 5 0, 10 0, 10 2, 10 8, 10 10, 5 10, 0 10, 0 5, 0 0))", geometry(version, 1));
        // a polygon neighbour keeps its hole
        assertGeom("POLYGON ((6 2, 10 2, 20 2, 20 8, 10 8, 6 8, 6 2), (12 4, 14 4, 14 6, 12 6, 12 4))", geometry(version, 5));
        assertGeom("LINESTRING (5 -5, 5 0, 5 10, 5 15)", geometry(version, 2));
        // the end already on the outline gets no second vertex; a far road is not touched
        assertGeom("LINESTRING (-5 5, 0 5)", geometry(version, 3));
        assertGeom("LINESTRING (50 50, 60 60)", geometry(version, 4));
        assertEquals(2, features.numberOfElements());
    }

    static Geometry geometry(Version version, int id) throws Exception {
        return (Geometry) new GothicObject(version, id).getValue("geometry");
    }
}
