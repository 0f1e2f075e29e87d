/*
 * Checks two groups of helpers against one small tab-separated dataset of buildings, road links,
 * twin mesos and points. The first test merges objects given as a Set or as an array into one
 * composite geometry. The second test creates a new line object and reads the end points of the
 * chains of road links that the twin mesos 10 and 11 reference. Every test loads its own Version
 * from DATA.
 */
package welvatro.tools;

import static org.junit.Assert.*;
import static welvatro.tools.GeomTestData.*;

import gothic.descriptor.Geometry;
import gothic.descriptor.Set;
import gothic.descriptor.Version;
import gothic.main.GothicObject;
import gothic.support.util.CoordPair;

import org.junit.Test;

/** Composites from objects' geometries; new lines and end points of twin mesos. */
public class CompositeAndTwinTest {
    static final String[] DATA = {
        "1\tBuilding_polygon\tgeometry=POLYGON ((0 0, 10 0, 10 10, 0 10, 0 0))",
        "2\tBuilding_polygon\tgeometry=POLYGON ((20 0, 22 0, 22 2, 20 2, 20 0))",
        "10\tagent_road_twins\tLinks=list(@20:0 @21:1)\tPair1=@11:5",
        "11\tagent_road_twins\tLinks=list(@22:1)\tPairBack=@10:0",
        "20\tRoad_Link_polyline\tgeometry=LINESTRING (0 0, 10 0)",
        "21\tRoad_Link_polyline\tgeometry=LINESTRING (20 0, 10 0)",
        "22\tRoad_Link_polyline\tgeometry=LINESTRING (0 5, 20 5)",
        "30\tBuilding_polygon\tgeometry=POINT (0 0)",
        "31\tBuilding_polygon\tgeometry=POINT (20 0)",
        "32\tBuilding_polygon\tgeometry=POINT (20 5)"};

    @Test
    public void compositesFromCollectionsAndArrays() throws Exception {
        Version version = load(DATA);
        Set buildings = new Set(7);
        buildings.addElement(new GothicObject(null, 1));
        buildings.addElement(new GothicObject(null, 2));
        // The result for the two squares has an area of 10*10 + 2*2 = 104.
        Geometry areas = CollectionUtilities.collectionToCompGeom(version, buildings, 2);
        assertEquals(5, areas.getType());
        assertEquals(104, GeomTools.GetArea(areas), 1e-9);
        // An empty Set still gives a Geometry, and testClear reports it as clear.
        assertTrue(CollectionUtilities.collectionToCompGeom(version, new Set(7), 2).testClear());
        // Links 20 and 22 keep their array order as the two parts of the multi line string.
        Geometry lines = CollectionUtilities.arrayToCompGeom(version,
            new GothicObject[] {new GothicObject(null, 20), new GothicObject(null, 22)}, 1);
        assertGeom("MULTILINESTRING ((0 0, 10 0), (0 5, 20 5))", lines);
    }

    @Test
    public void newLineAndEndPointsOfTwinMesos() throws Exception {
        Version version = load(DATA);
        GothicObject line = TwinMesoTools.createNewLine("Road_Link_polyline", version, geom("LINESTRING (1 1, 2 2)"));
        assertEquals("Road_Link_polyline", line.getGothicClassName());
        assertGeom("LINESTRING (1 1, 2 2)", (Geometry) line.getValue("geometry"));

        GothicObject meso = new GothicObject(version, 10);
        // The caller allocates the 2x2 endPoints array, and getEndPoints fills it: row 0 for this
        // meso's chain and row 1 for its twin's.
        TwinMesoTools.PairOfEndPoints ends = new TwinMesoTools.PairOfEndPoints();
        ends.endPoints = new CoordPair[2][2];
        // Example: 20 gives 0,0 to 10,0, and reversed 21 gives 10,0 to 20,0, so row 0 is 0,0 to
        // 20,0; reversed 22 makes row 1 run from 20,5 to 0,5.
        TwinMesoTools.getEndPoints(meso, version, ends);
        // each link read in its flag's direction: 20 forwards, 21 and 22 backwards
        assertEquals("0,0 20,0 20,5 0,5", text(ends.endPoints[0][0]) + " " + text(ends.endPoints[0][1]) + " "
            + text(ends.endPoints[1][0]) + " " + text(ends.endPoints[1][1]));
        // Points 30 (0 0) and 32 (20 5) sit on a row's start, and 31 (20 0) sits only on an end,
        // so it is rejected.
        assertTrue(TwinMesoTools.isThisTheStartPoint(meso, version, new GothicObject(version, 30)));
        assertTrue(TwinMesoTools.isThisTheStartPoint(meso, version, new GothicObject(version, 32)));
        assertFalse(TwinMesoTools.isThisTheStartPoint(meso, version, new GothicObject(version, 31)));
    }

    /**
     * Casting to int truncates the coordinates, so the points compare as short text.
     */
    static String text(CoordPair xy) {
        return (int) xy.x + "," + (int) xy.y;
    }
}
