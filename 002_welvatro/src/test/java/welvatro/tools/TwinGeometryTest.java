/*
 * Builds road-twin objects whose Links, Pair1/PairBack, Strap and connected_to_twin attributes
 * refer to road links, then structures the roads. The tests check that
 * TwinMesoTools.createGeometries closes a ring around each twin pair, that a self-crossing ring
 * fails the simple-area test, and that validateStraddle finds where a pair meets its neighbouring
 * twins.
 */
package welvatro.tools;

import static org.junit.Assert.*;
import static welvatro.tools.GeomTestData.geom;

import gothic.descriptor.Geometry;
import gothic.descriptor.List;
import gothic.descriptor.Schema;
import gothic.descriptor.Version;
import gothic.main.GothicObject;
import gothic.support.util.CoordPair;

import java.util.ArrayList;

import org.junit.Test;

/** Twin geometry on structured roads: the ring of a twin pair, its area test, the straddle check. */
public class TwinGeometryTest {
    /**
     * T and R are the tab-separated middle of a dataset line. R ends with the geometry attribute's
     * WKT type, so that a coordinate list can follow it.
     */
    static final String T = "\tagent_road_twins\t";
    static final String R = "\tRoad_Link_polyline\tgeometry=LINESTRING ";

    Version version;
    Schema schema;

    GothicObject object(int id) {
        return new GothicObject(version, id);
    }

    void load() throws Exception {
        version = GeomTestData.load(
            // 1 and 2: a pair straight-joined at both ends (9), 1 meets twin 3 at its end, 2's twin 5 at 1's start
            "1" + T + "Links=list(@11:0 @12:0)\tPair1=@2:9\tconnected_to_twin=@3",
            "2" + T + "Links=list(@21:0 @22:0)\tPairBack=@1\tconnected_to_twin=@5",
            "3" + T, "5" + T,
            "11" + R + "(0 0, 10 0)", "12" + R + "(10 0, 20 0)", "21" + R + "(0 10, 10 10)", "22" + R + "(10 10, 20 10)",
            "13" + R + "(20 0, 30 0)\t__controlling_meso=@3", "14" + R + "(-10 0, 0 0)\t__controlling_meso=@5",
            "15" + R + "(20 10, 30 10)",
            // 4 and 6: straps at both ends (3); 7 and 8: a twin in 7's strap makes a straight join (2)
            "4" + T + "Links=list(@31:0)\tPair1=@6:3\tStrap=list(@33:0)",
            "6" + T + "Links=list(@32:0)\tPairBack=@4\tStrap=list(@34:0)",
            "7" + T + "Links=list(@31:0)\tPair1=@8:2\tStrap=list(@1)", "8" + T + "Links=list(@32:0)",
            "31" + R + "(0 100, 20 100)", "32" + R + "(0 110, 20 110)", "33" + R + "(20 100, 20 110)", "34" + R + "(0 110, 0 100)");
        schema = version.getSchema();
        // The roads are structured so that createGeometries and the node lookups in the tests have
        // links and nodes to work with.
        Topology.structureClass(version, "Road_Link_polyline");
    }

    /**
     * Every list, the visited-node list and the 2×2 end-point array are created before the call,
     * and createGeometries fills them in. The second meso comes from the first one's Pair1
     * reference.
     */
    TwinMesoTools.GroupOfGeometries twin(int meso) throws Exception {
        TwinMesoTools.GroupOfGeometries g = new TwinMesoTools.GroupOfGeometries();
        g.contentsTwin = new List(7, true);
        g.contentsOneUnflag = new List(7, true);
        g.contentsTwoUnflag = new List(7, true);
        g.totalGothNodesVisited = new ArrayList();
        g.endPoints = new CoordPair[2][2];
        GothicObject pair = (GothicObject) object(meso).getValue("Pair1");
        assertTrue(TwinMesoTools.createGeometries(version, schema, null, object(meso), pair, g));
        assertTrue(g.geomTwin.slTestRing());
        return g;
    }

    static double area(Geometry ring) throws Exception {
        return Geometry.saBuildFromRing(ring).toJts().getArea();
    }

    static String xy(CoordPair... points) {
        StringBuilder s = new StringBuilder();
        for (CoordPair p : points) {
            s.append(" ").append(p.x).append(",").append(p.y);
        }
        return s.toString().trim();
    }

    @Test
    public void createGeometriesAndSimpleArea() throws Exception {
        load();
        TwinMesoTools.GroupOfGeometries g = twin(1);
        // The ring runs along roads 11 and 12, comes back along 22 and 21, and closes at (0 0);
        // this is why the second twin's links appear reversed as [22, 21].
        assertEquals("LINESTRING (0 0, 10 0, 20 0, 20 10, 10 10, 0 10, 0 0)", g.geomTwin.toJts().toText());
        assertEquals("[11, 12, 22, 21]", GeomTestData.elements(g.contentsTwin).toString());
        assertEquals("[22, 21]", GeomTestData.elements(g.contentsTwoUnflag).toString());
        // endPoints[i] holds the start and end of meso i's roads: (0 0) and (20 0) for twin 1, and
        // (0 10) and (20 10) for twin 2.
        assertEquals("0.0,0.0 20.0,0.0 0.0,10.0 20.0,10.0", xy(g.endPoints[0][0], g.endPoints[0][1], g.endPoints[1][0], g.endPoints[1][1]));
        assertEquals(Topology.getGothNode(false, object(12), schema, version), g.totalGothNodesVisited.get(0));
        assertEquals(Topology.getGothNode(false, object(22), schema, version), g.totalGothNodesVisited.get(1));
        assertFalse(g.strapPrepend || g.strapAppend);
        assertTrue(TwinMesoTools.testGeometriesAreSimpleArea(version, null, g));

        g = twin(4);
        // Straps at both ends give a prepend geometry from road 34 and an append geometry from
        // road 33. The ring encloses 20 × 10 = 200.
        assertTrue(g.strapPrepend && g.strapAppend);
        assertEquals(200, area(g.geomTwin), 1e-9);
        assertEquals("LINESTRING (0 110, 0 100)", g.geomPrepend.toJts().toText());
        assertEquals("LINESTRING (20 100, 20 110)", g.geomAppend.toJts().toText());

        // Twin 7's strap holds twin 1, not a road, so no append is made. Only roads 31 and 32
        // enter the ring, and the test expects an area of 100.
        g = twin(7);
        assertFalse(g.strapAppend);
        assertEquals("[31, 32]", GeomTestData.elements(g.contentsTwin).toString());
        assertEquals(100, area(g.geomTwin), 1e-9);

        // a ring crossing itself makes no simple area
        g.geomTwin = geom("LINESTRING (0 0, 10 10, 10 0, 0 10, 0 0)");
        assertFalse(TwinMesoTools.testGeometriesAreSimpleArea(version, null, g));
    }

    @Test
    public void validateStraddle() throws Exception {
        load();
        TwinMesoTools.PairOfHelpPoints help = new TwinMesoTools.PairOfHelpPoints();
        // Road 13 (controlled by twin 3) starts at (20 0), the end of road 12. Road 14 (controlled
        // by twin 5) ends at (0 0), the start of road 11.
        assertTrue(TwinMesoTools.validateStraddle(object(1), schema, version, help));
        // twin 3 is met at the end of road 12, twin 5 at the start of road 11
        assertEquals("0.0,0.0 20.0,0.0", xy(help.helpPoint1, help.helpPoint2));

        // when both mesos of the pair meet twin 3, the pair straddles it: not valid
        object(15).setValue("__controlling_meso", object(3));
        assertFalse(TwinMesoTools.validateStraddle(object(1), schema, version, new TwinMesoTools.PairOfHelpPoints()));
    }
}
