/*
 * Exercises the agent, schema, collection, twin meso and query helpers on one small dataset parsed
 * from text before every test, so changes made by one test never reach the next. Each DATA line
 * holds an object id, its class and tab separated attribute values. In a value, @n refers to
 * object n, @n:k adds a flag value k to that reference, and dict, list and set build collections.
 * GothicObject handles are made afresh by id, and the ids helpers turn results into sorted sets,
 * so only membership is compared.
 */
package welvatro.tools;

import static org.junit.Assert.*;

import gothic.descriptor.Collection;
import gothic.descriptor.Dataset;
import gothic.descriptor.Dict;
import gothic.descriptor.List;
import gothic.descriptor.Query;
import gothic.descriptor.Schema;
import gothic.descriptor.Set;
import gothic.descriptor.Version;
import gothic.main.GothicException;
import gothic.main.GothicObject;
import gothic.support.Iq;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;

/** The data-model helpers on a small dataset: agents, schema, collections, twin mesos, queries. */
public class AgentDataTest {
    /**
     * Object 1 is the top agent with subagents in several states. Object 6 is a meso under it
     * holding 7 and 8. Objects 10 to 15 form three twin pairs linked by Pair1 and PairBack, and 20
     * to 33 are the links and centre lines they refer to.
     */
    static final String DATA = String.join("\n",
        "1\tAGENT_TOP_LEVEL\t__agent_status=0\t__subagents=dict(@2='live' @3='delegated' @4='pre-creation' @5='live' @6='live')",
        "2\tBuilding_polygon\t__agent_status=0",
        "3\tBuilding_polygon\t__agent_status=0",
        "4\tRoad_Link_polyline\t__agent_status=0",
        "5\tRoad_Link_polyline\t__agent_status=1",
        "6\tAGENT_URBAN\t__agent_status=0\t__controlling_meso=@1\t__subagents=dict(@7='live' @8='live')",
        "7\tRoad_Link_polyline\t__agent_status=0\t__controlling_meso=@6\troadnat='Dual Carriageway'",
        "8\tBuilding_polygon\t__agent_status=0\troadnat='Dual Carriageway'",
        "10\tagent_road_twins\tPair1=@11:5\tLinks=list(@20:0 @21:1)\tconnected_to_twin=@12\ttwin_to_connectors=set(@13 @15)"
            + "\tCLCs=set(@30)\tTags=set(@31)\ttwin_to_centreline=@32\ttwin_to_centreline_links=set(@33)",
        "11\tagent_road_twins\tPairBack=@10:0\tLinks=list(@22:0)\tconnected_to_twin=@14",
        "12\tagent_road_twins\tPair1=@13:9\tLinks=list(@23:0 @24:0)\tconnected_to_twin=@10",
        "13\tagent_road_twins\tPairBack=@12\tLinks=list(@29:0)\tconnected_to_twin=@10",
        "14\tagent_road_twins\tPair1=@15:12\tLinks=list(@25:1)\tStrap=list(@26:0)",
        "15\tagent_road_twins\tPairBack=@14\tLinks=list(@27:0)\tStrap=list(@28:1)\tconnected_to_twin=@10",
        "16\tagent_road_duals",
        "20\tRoad_Link_polyline\tlength_road=10.5\t__controlling_meso=@10\troadnat='Traffic Island Link'",
        "21\tRoad_Link_polyline\tlength_road=4.5\t__controlling_meso=@10\troadnat='Traffic Island Link At Junction'",
        "22\tRoad_Link_polyline\tlength_road=3.0\t__controlling_meso=@11\troadnat='Dual Carriageway'",
        "23\tRoad_Link_polyline\t__controlling_meso=@16\troadnat='Single Carriageway'",
        "24\tRoad_Link_polyline", "25\tRoad_Link_polyline", "26\tRoad_Link_polyline",
        "27\tRoad_Link_polyline", "28\tRoad_Link_polyline", "29\tRoad_Link_polyline",
        "30\tRoad_Centre_polyline\troadnat='Traffic Island Link'", "31\tRoad_Centre_polyline",
        "32\tRoad_Centre_polyline", "33\tRoad_Centre_polyline");

    Version version;
    Schema schema;

    /**
     * Rerun before each test and called again inside twinPairBookkeeping to start over from DATA.
     */
    @Before
    public void load() throws GothicException {
        schema = Schema.read(getClass().getResourceAsStream("/gothic-schema.txt"));
        version = Dataset.read(schema, new StringReader(DATA));
    }

    GothicObject object(int id) {
        return new GothicObject(version, id);
    }

    /**
     * Collection elements are read with indexes 1 to numberOfElements; the TreeSet ignores order
     * and repeats.
     */
    static TreeSet<Integer> ids(Collection c) throws GothicException {
        TreeSet<Integer> ids = new TreeSet<Integer>();
        for (int i = 1; i <= c.numberOfElements(); i++) {
            ids.add(((GothicObject) c.getElement(0, i)).getId());
        }
        return ids;
    }

    static TreeSet<Integer> ids(Integer... ids) {
        return new TreeSet<Integer>(Arrays.asList(ids));
    }

    @Test
    public void agentHierarchy() throws GothicException {
        // With all flags false only live micros with status 0 come back: 2, and 7 and 8 through
        // the meso 6. All flags true add 3 (delegated), 4 (pre-creation) and 5 (status 1).
        assertEquals(ids(2, 7, 8), ids(MesoTools.GetAllMicros(object(1), false, false, false)));
        assertEquals(ids(2, 3, 4, 5, 7, 8), ids(MesoTools.GetAllMicros(object(1), true, true, true)));
        int[] links = {schema.getClassId("Road_Link_polyline")};
        // a micro of another class is dropped; below a meso every micro counts
        assertEquals(ids(7, 8), ids(MesoTools.GetAllClassedMicros(object(1), links, false, false, false)));
        assertEquals(ids(4, 5, 7, 8), ids(MesoTools.GetAllClassedMicros(object(1), links, false, true, true)));
        int[] micro = {schema.getClassId("__agent_micro")};
        // Building 2 sits directly under 1 yet passes the __agent_micro filter, so the named class
        // takes in its subclasses here.
        assertEquals(ids(2, 7, 8), ids(MesoTools.GetAllClassedMicrosPlus(object(1), micro, false, false, false)));
        // Follows __controlling_meso upward: 7 to 6 to 1. The top agent has none, so its result is
        // empty.
        assertEquals(ids(6, 1), ids(AgentTools.GetAllControllingMesos(object(7))));
        assertEquals(0, AgentTools.GetAllControllingMesos(object(1)).numberOfElements());

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output is captured, and the finally block restores System.out even if printing throws.
        System.setOut(new PrintStream(printed));
        try {
            PrintTools.PrintSubAgentStateDict((Dict) object(6).getValue("__subagents"), version);
        } finally {
            System.setOut(out);
        }
        // One line per live subagent of 6, class then object then state: the link 7 before the
        // building 8.
        assertTrue(printed.toString().matches("(?s)--- Road_Link_polyline \\S+ => live\\s+--- Building_polygon \\S+ => live\\s+"));
    }

    @Test
    public void schemaAndCollectionHelpers() throws GothicException {
        Set names = new Set(8);
        names.addElement("Road_Link_polyline");
        names.addElement("__agent_micro");
        int link = schema.getClassId("Road_Link_polyline");
        int micro = schema.getClassId("__agent_micro");
        // Ids come back in the order the names were added to the set.
        assertArrayEquals(new int[] {link, micro}, SchemaTools.getIdArrayFromClassNameSet(schema, names));
        Collection idSet = SchemaTools.getIdSetFromClassNameSet(schema, names);
        assertTrue(idSet.testInCollection(link) && idSet.testInCollection(micro));
        // The given class comes last and its subclass Road_Link_polyline is included, while
        // AGENT_URBAN is not.
        int[] expanded = SchemaTools.expandWithSubClasses(schema, new int[] {micro});
        assertEquals(micro, expanded[expanded.length - 1]);
        assertTrue(ArrayUtilities.testContains(expanded, link));
        assertFalse(ArrayUtilities.testContains(expanded, schema.getClassId("AGENT_URBAN")));
        Collection expandedNames = SchemaTools.expandClassNamesWithSubClasses(schema, names);
        // Counts every subclass of __agent_micro plus the class itself; the link, already a
        // subclass, is not counted twice.
        assertEquals(schema.getAllSubClasses(micro).length + 1, expandedNames.numberOfElements());
        assertTrue(expandedNames.testInCollection("Building_polygon"));
        assertArrayEquals(new int[] {link, micro},
            ArrayUtilities.GetArrayClassIdsFromNames(schema, new String[] {"Road_Link_polyline", "__agent_micro"}));

        // an unknown name: the error is printed and the array keeps 0 where the id failed
        names.addElement("No_such_class");
        assertArrayEquals(new int[] {link, micro, 0}, SchemaTools.getIdArrayFromClassNameSet(schema, names));

        List strings = new List(8, false);
        strings.addElement("12");
        strings.addElement("12");
        strings.addElement("-3");
        // The list result reports type 3, keeps the repeated "12" and parses "-3" as the third
        // element; the set built by toSet reports type 1 and holds two elements.
        Collection ints = CollectionUtilities.stringCollectionToIntCollection(strings);
        assertEquals(3, ints.getType());
        assertEquals(Integer.valueOf(-3), ints.getElement(3, null));
        Collection intSet = CollectionUtilities.stringCollectionToIntCollection(toSet(strings));
        assertEquals(1, intSet.getType());
        assertEquals(2, intSet.numberOfElements());
        try {
            // A dictionary is refused with a message asking for a bag.
            CollectionUtilities.stringCollectionToIntCollection(new Dict());
            fail("a dictionary is refused");
        } catch (GothicException e) {
            assertTrue(e.getMessage().contains("must be a bag"));
        }
        assertArrayEquals(new double[] {12, 12, -3}, ArrayUtilities.GetDoubleArrayFromCollectionOfStrings(strings), 0);
        List doubles = new List(7, false);
        doubles.addElement(2.5);
        doubles.addElement(-1.0);
        assertArrayEquals(new double[] {2.5, -1}, ArrayUtilities.GetArrayFromCollectionOfDoubles(doubles), 0);
    }

    /**
     * Merging into a Set drops the repeated "12".
     */
    static Set toSet(Collection c) throws GothicException {
        Set set = new Set(8);
        set.merge(c, false);
        return set;
    }

    @Test
    public void twinPairBookkeeping() throws GothicException {
        // 10 carries Pair1 and so is first; 11 carries only PairBack. 16 has neither and is in no
        // pair.
        assertTrue(TwinMesoTools.isFirstOfMesoPair(object(10)));
        assertFalse(TwinMesoTools.isFirstOfMesoPair(object(11)));
        assertTrue(TwinMesoTools.isMemberOfMesoPair(object(11)));
        assertFalse(TwinMesoTools.isMemberOfMesoPair(object(16)));
        assertTrue(TwinMesoTools.firstOfMesoPair(object(11)).sameAs(object(10)));
        assertNull(TwinMesoTools.firstOfMesoPair(object(16)));
        // Link 22 is controlled by twin 11 and counts; link 23 is controlled by 16, which is not a
        // twin.
        assertTrue(TwinMesoTools.isMemberOfAgentRoadTwinPair(object(22)));
        assertFalse(TwinMesoTools.isMemberOfAgentRoadTwinPair(object(23)));
        // Sums length_road over 10's Links: 10.5 + 4.5 = 15. The 3.0 of its partner's link 22 is
        // not included.
        assertEquals(15.0, TwinMesoTools.getMesoLength(object(10), version), 1e-9);

        TwinMesoTools.cleanTwin(object(10), version, false);
        java.util.List<GothicObject> left = version.allObjects();
        assertFalse(left.contains(object(30)) || left.contains(object(31)));
        assertTrue(left.contains(object(32)) && left.contains(object(33)));
        load();
        TwinMesoTools.cleanTwin(object(10), version, true);
        left = version.allObjects();
        assertFalse(left.contains(object(30)) || left.contains(object(31)) || left.contains(object(32)) || left.contains(object(33)));
    }

    @Test
    public void unconnectMesoRemapsTheConnectorsPairs() throws GothicException {
        // Returns 10's twin_to_connectors, 13 and 15, and clears connected_to_twin on both halves
        // of the pair.
        Set connectors = TwinMesoTools.unconnectMeso(object(10), version);
        assertEquals(ids(13, 15), ids(connectors));
        assertNull(object(10).getValue("connected_to_twin"));
        assertNull(object(11).getValue("connected_to_twin"));
        // 9 from the second half becomes 14: connected_to_twin moves to the pair and the links flip
        assertEquals(object(13).copySetFlag(14), object(12).getValue("Pair1"));
        assertNull(object(12).getValue("connected_to_twin"));
        assertEquals(object(10), object(13).getValue("connected_to_twin"));
        List links = (List) object(12).getValue("Links");
        // From index 2, 12's Links hold 24 and then 23, both with flag 1 instead of 0.
        assertEquals(object(24).copySetFlag(1), links.getElement(2, null));
        assertEquals(object(23).copySetFlag(1), links.getElement(3, null));
        // 12 from the second half becomes 11 and the straps trade places
        assertEquals(object(15).copySetFlag(11), object(14).getValue("Pair1"));
        assertEquals(object(28).copySetFlag(1), ((List) object(14).getValue("Strap")).getElement(2, null));
        assertEquals(object(26).copySetFlag(0), ((List) object(15).getValue("Strap")).getElement(2, null));
        assertEquals(object(25).copySetFlag(0), ((List) object(14).getValue("Links")).getElement(2, null));
    }

    @Test
    public void offshootAndMarkups() throws GothicException {
        String data = "40\tagent_road_twins\tPair1=@41:12\tconnected_to_twin=@42\n"
            + "41\tagent_road_twins\tPairBack=@40\tconnected_to_twin=@42\n"
            + "42\tagent_road_twins\tPair1=@43:12\tconnected_to_twin=@40\n"
            + "43\tagent_road_twins\tPairBack=@42\tconnected_to_twin=@40\n";
        Version v = Dataset.read(schema, new StringReader(data));
        // Pairs 40/41 and 42/43 point at each other's first member, so 40's offshoot checks out as
        // 42.
        assertEquals(42, TwinMesoTools.validateOffshoot(new GothicObject(v, 40)).getId());
        new GothicObject(v, 43).setValue("connected_to_twin", new GothicObject(v, 41));
        // Once 43 points at 41 instead, the two halves of 42's pair disagree and no offshoot is
        // returned.
        assertNull(TwinMesoTools.validateOffshoot(new GothicObject(v, 40)));

        assertFalse(TwinMesoTools.queryVariousTwinMarkup(object(10), version));
        // Marks both links of 10, 20 and 21, with various_twin.
        TwinMesoTools.createVariousTwinMarkup(object(10), version, true, true, "no match");
        assertTrue(TwinMesoTools.getMarkupStatus(object(20), "various_twin"));
        assertTrue(TwinMesoTools.getMarkupStatus(object(21), "various_twin"));
        assertFalse(TwinMesoTools.getMarkupStatus(object(21), "other"));
        TwinMesoTools.removeMarkups(object(20), "various_twin");
        assertFalse(TwinMesoTools.getMarkupStatus(object(20), "various_twin"));
        // Only 21 is still marked, which is enough for the query to hold.
        assertTrue(TwinMesoTools.queryVariousTwinMarkup(object(10), version));
        // one link: one markup only
        TwinMesoTools.createVariousTwinMarkup(object(11), version, true, true, "no match");
        assertTrue(TwinMesoTools.getMarkupStatus(object(22), "various_twin"));
    }

    @Test
    public void queriesReturnWhatTheyName() throws GothicException {
        assertEquals(ids(10, 11, 12, 13, 14, 15), ids(Query.doSimple(version, "All | x:('agent_road_twins' in x.classes)", null)));
        // Building 8 also has roadnat 'Dual Carriageway' but fails the class test.
        assertEquals(ids(7, 22), ids(Query.doSimple(version,
            "All | x:('Road_Link_polyline' in x.classes) and ((x.'roadnat' = 'Dual Carriageway'))", null)));
        assertEquals(ids(20, 21), ids(Query.doSimple(version, "All | x:('Road_Link_polyline' in x.classes) and "
            + "((x.'roadnat' = 'Traffic Island Link At Junction') or (x.'roadnat' = 'Traffic Island Link'))", null)));
        // x.class matches the exact class name: the three buildings.
        assertEquals(ids(2, 3, 8), ids(Query.doSimple(version, "All | x:(x.class=\"Building_polygon\")", null)));
        assertEquals(ids(6), ids(Iq.select(version, "AGENT_URBAN", null, 1, null)));
        try {
            // A like comparison is refused with an error asking for '='.
            Query.doSimple(version, "All | x:(x.'roadnat' like 'Dual%')", null);
            fail("a form the stand-in does not take is refused");
        } catch (GothicException e) {
            assertTrue(e.getMessage().contains("'=' is expected"));
        }
    }
}
