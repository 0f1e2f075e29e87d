/*
 * Reads the schema resource with one extra Junction_point class line and loads a small road
 * dataset before each test. The first test checks Topology's settings, then structures an object,
 * a set and a whole class under a crossing rule. The second builds the network with a node-sharing
 * tolerance and walks its links, nodes and real-world objects.
 */
package welvatro.tools;

import static org.junit.Assert.*;

import gothic.descriptor.Collection;
import gothic.descriptor.Dataset;
import gothic.descriptor.Schema;
import gothic.descriptor.Set;
import gothic.descriptor.Version;
import gothic.main.GothicException;
import gothic.main.GothicObject;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.io.StringReader;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;

/** Topology settings, structuring and network walking on a small road network. */
public class TopologyTest {
    static final String ROAD = "Road_Link_polyline";
    /**
     * Road 10 crosses road 1 at (5 0) without a vertex there; the crossing rule in the first test
     * is meant to catch this.
     */
    static final String DATA = String.join("\n",
        // a cross at (10 0): 1 from the west (a dead end at 0 0), 3 from the north, 2 and 4 leave it
        "1\tRoad_Link_polyline\tgeometry=LINESTRING (0 0, 10 0)",
        "2\tRoad_Link_polyline\tgeometry=LINESTRING (10 0, 20 0)",
        "3\tRoad_Link_polyline\tgeometry=LINESTRING (10 10, 10 0)",
        "4\tRoad_Link_polyline\tgeometry=LINESTRING (10 0, 10 -10)",
        // a closed triangle
        "5\tRoad_Link_polyline\tgeometry=LINESTRING (100 0, 110 0)",
        "6\tRoad_Link_polyline\tgeometry=LINESTRING (110 0, 105 10)",
        "7\tRoad_Link_polyline\tgeometry=LINESTRING (105 10, 100 0)",
        // two ends 0.05 apart, and a road crossing road 1
        "8\tRoad_Link_polyline\tgeometry=LINESTRING (200 0, 210 0)",
        "9\tRoad_Link_polyline\tgeometry=LINESTRING (210.05 0, 220 0)",
        "10\tRoad_Link_polyline\tgeometry=LINESTRING (5 5, 5 -5)",
        "11\tJunction_point\tgeometry=POINT (10 0)");

    Version version;
    Schema schema;

    @Before
    public void load() throws GothicException {
        // The leading newline keeps the appended Junction_point line from joining the last line of
        // the resource.
        schema = Schema.read(new SequenceInputStream(getClass().getResourceAsStream("/gothic-schema.txt"),
            new ByteArrayInputStream("\nJunction_point __agent_micro\n".getBytes())));
        version = Dataset.read(schema, new StringReader(DATA));
    }

    GothicObject road(int id) {
        return new GothicObject(version, id);
    }

    /** The objects of a collection or list as "id:flag". */
    static String flagged(Object objects) throws GothicException {
        StringBuilder s = new StringBuilder();
        // Collection does not implement Iterable, so it is first copied into a list. Anything else
        // must be Iterable, or the cast fails. Empty input gives "".
        for (Object o : objects instanceof Collection ? list((Collection) objects) : (Iterable<?>) objects) {
            GothicObject g = (GothicObject) o;
            s.append(g.getId()).append(g.isFlagged() ? ":" + g.getFlag() : "").append(' ');
        }
        return s.toString().trim();
    }

    static ArrayList<Object> list(Collection c) throws GothicException {
        ArrayList<Object> l = new ArrayList<Object>();
        // Selector 0 takes 1-based positions, so the loop runs from 1 to numberOfElements
        // inclusive.
        for (int i = 1; i <= c.numberOfElements(); i++) {
            l.add(c.getElement(0, i));
        }
        return l;
    }

    Collection links(int road) throws GothicException {
        // The test expects null here for a road that has not yet been structured.
        return (Collection) schema.applyMethod(road(road), "get_links", null);
    }

    GothicObject link(int road) throws GothicException {
        // Takes the first link (selector 2) and strips its flag, so that comparisons in the tests
        // use the bare link.
        return Topology.unflagObject(version, (GothicObject) links(road).getElement(2, null));
    }

    @Test
    public void topologySettingsAndStructuring() throws GothicException {
        // Each setter is read back at once. No topology error has happened yet, so the last error
        // report is empty.
        Topology.enableFaceMaintanance(version, true);
        Topology.setClassTopoStatus(version, ROAD, true);
        assertTrue(Topology.getClassTopoStatus(version, ROAD));
        Topology.setClassTopoStatus(version, ROAD, false);
        assertFalse(Topology.getClassTopoStatus(version, ROAD));
        Topology.setOptimiseModifyStatus(version, true);
        assertTrue(Topology.getOptimiseModifyStatus(version));
        assertEquals("", Topology.reportLastTopoError(version));

        // structuring one object: it gets a link; the class and optimise-modify are restored
        assertNull(links(1));
        assertTrue(Topology.structureObject(version, road(1)));
        assertEquals(1, links(1).numberOfElements());
        assertNull(links(2));
        assertFalse(Topology.getClassTopoStatus(version, ROAD));
        assertTrue(Topology.getOptimiseModifyStatus(version));

        // a crossing breaks the link-split-link rule: the commit is rolled back and reported
        Topology.addTopoRule(version, ROAD, ROAD, Topology.TOPOP_LINK_SPLIT_LINK, 0.0);
        // Road 1 now has a link, so road 10 crossing it at (5 0) breaks the rule with tolerance
        // 0.0.
        assertFalse(Topology.structureObject(version, road(10)));
        assertTrue(version.getValidateMessage().message.contains("link crosses link"));
        assertEquals("Topology error link crosses link at (5.000000, 0.000000), position valid: true",
            Topology.reportLastTopoError(version));
        assertNull(links(10));
        assertEquals("10", flagged(Topology.structureObjects(version, set(2, 10, 3))));
        assertEquals("", Topology.reportLastTopoError(version));
        assertEquals("10", flagged(Topology.structureClass(version, ROAD)));

        // refused: an unknown class, an unknown rule type
        String[] expected = {"Failed to make class topological", "Failed to define topo rule"};
        // Iteration 0 tries an unknown class and iteration 1 an unknown rule type (7). fail()
        // makes the test fail if either call returns normally.
        for (int i = 0; i < 2; i++) {
            try {
                if (i == 0) {
                    Topology.setClassTopoStatus(version, "No_class", true);
                } else {
                    Topology.addTopoRule(version, ROAD, ROAD, 7, 0.0);
                }
                fail();
            } catch (GothicException e) {
                assertEquals(expected[i], e.getMessage());
            }
        }
        try {
            Topology.getClassTopoStatus(version, "No_class");
            fail();
        } catch (GothicException e) {
            // Only the presence of 1136 in the message is checked, not the rest of its text.
            assertTrue(e.getMessage().contains("1136"));
        }
    }

    Set set(int... ids) throws GothicException {
        // Element type 7 holds objects, and a Set keeps only one copy of each road.
        Set s = new Set(7);
        for (int id : ids) {
            s.addElement(road(id));
        }
        return s;
    }

    @Test
    public void networkWalking() throws GothicException {
        // A tolerance of 0.1 covers the 0.05 gap between roads 8 and 9, so they share a node
        // (checked at 248).
        Topology.addTopoRule(version, ROAD, ROAD, Topology.TOPOP_SHARE_NODE, 0.1);
        Topology.structureClass(version, ROAD);
        // Structuring the junction class lets the cross node report junction 11 as its real-world
        // object at 258.
        Topology.structureClass(version, "Junction_point");

        // round the node at (10 0) clockwise from road 1: north, east, south; each flagged 0 when
        // it leaves the node, 1 when it comes in; nothing at the dead end
        assertEquals("3:1 2:0 4:0", flagged(Topology.getNextLinks(true, road(1), schema, version)));
        assertEquals("", flagged(Topology.getNextLinks(false, road(1), schema, version)));
        // From the start of road 4, roads 1 and 3 come into the node (flag 1) and road 2 leaves it
        // (0); road 4 itself is not listed.
        assertEquals("1:1 3:1 2:0", flagged(Topology.getNextLinks(false, road(4), schema, version)));
        assertEquals("9:0", flagged(Topology.getNextLinks(true, road(8), schema, version)));

        GothicObject link1 = link(1);
        // Going forward, link 1's next link is link 3 with flag 2. Going back from the dead end,
        // the result is link 1 itself with flag 1.
        assertEquals(link(3).copySetFlag(2), Topology.getNextGothLink(true, link1));
        assertEquals(link1.copySetFlag(1), Topology.getNextGothLink(false, link1));

        GothicObject cross = Topology.getGothNode(true, road(1), schema, version);
        // Road 3 runs from (10 10) to (10 0), so its end node is the same cross node as road 1's
        // end and road 2's start.
        assertEquals(cross, Topology.getGothNode(false, road(2), schema, version));
        assertEquals(cross, Topology.getGothNode(true, road(3), schema, version));
        assertNotEquals(cross, Topology.getGothNode(false, road(1), schema, version));
        assertEquals("11", flagged(Topology.getRWO(version, cross)));
        assertEquals("1", flagged(Topology.getRWO(version, link1)));
        // A road itself, as opposed to its link or node, has no real-world objects.
        assertEquals(0, Topology.getRWO(version, road(1)).numberOfElements());

        GothicObject flaggedLink = link1.copySetFlag(3);
        assertFalse(Topology.unflagObject(version, flaggedLink).isFlagged());
        // An unflagged object comes back as the same instance, not as a copy.
        assertSame(link1, Topology.unflagObject(version, link1));

        // Road 1 starts at the dead end, so its start node is returned. Road 5 is in the closed
        // triangle, and object 11 is a junction point; neither gives a dead end.
        assertEquals(Topology.getGothNode(false, road(1), schema, version), Topology.testNetworkDeadEnd(version, road(1)));
        assertNull(Topology.testNetworkDeadEnd(version, road(5)));
        assertNull(Topology.testNetworkDeadEnd(version, road(11)));
    }
}
