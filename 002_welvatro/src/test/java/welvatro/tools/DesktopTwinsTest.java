/*
 * Drives the twin, dual and traffic-island-link tools against the fixture's sample desktop and
 * checks what they leave behind: the questions they ask, the meso objects they create, and the
 * `__controlling_meso` values they set. Each test opens a fresh DesktopFixture and runs a tool,
 * sometimes with a dialog reply, then reads objects back by id or by class. A click at world
 * coordinates selects a feature, and a true flag adds it to the selection. After a pick tool has
 * run, the next click answers its pick instead. Every assertion depends on the sample's fixed ids,
 * so changing the sample data changes these numbers.
 */
package welvatro.tools;

import static org.junit.Assert.*;

import gothic.descriptor.List;
import gothic.main.GothicObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/** The desktop's twins, duals and traffic island links, on the sample. */
public class DesktopTwinsTest {
    /**
     * Caps each test at 60 seconds, so a tool that stops responding fails its test instead of
     * stalling the whole run.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    /**
     * Dialog texts from a pick tool whose click finds no twin: NOTHING for a click on empty space,
     * NO_TWIN for a link that no meso controls.
     */
    static final String NOTHING = "The cursor does not point to a feature of a selected class";
    static final String NO_TWIN = "The cursor does not point to an agent road twin";

    /**
     * Clearing removes every agent_road_twins object and deletes objects 14 to 17, while objects 1
     * and 13 on either side of that range survive.
     */
    @Test
    public void clearAllTwins() throws Exception {
        DesktopFixture d = DesktopFixture.open(null);
        d.run(new ClearAllTwins());
        assertEquals(java.util.List.of("Twins cleared"), d.dialogs);
        assertEquals(0, d.ofClass("agent_road_twins").size());
        for (int id : new int[] {14, 15, 16, 17}) {
            assertFalse(d.exists(id));
        }
        assertTrue(d.exists(1) && d.exists(13));
    }

    /**
     * The tool asks before it creates anything. Even with "No", the asserts show objects 16 and 17
     * already gone, object 14 kept and object 34's __agent_status at 1, so those steps happen
     * before the question.
     */
    @Test
    public void populateAllTwins() throws Exception {
        DesktopFixture d = DesktopFixture.open(null);
        d.run(new PopulateAllTwins(), "No");
        assertEquals(java.util.List.of("4 items in centrelines list - create meso and place on stack?"), d.dialogs);
        assertEquals(0, d.ofClass("agent_road_centrelines").size());
        assertEquals(1, d.value(34, "__agent_status"));
        assertFalse(d.exists(16) || d.exists(17));
        assertTrue(d.exists(14));

        // A fresh desktop is needed because the "No" run already changed the sample. With "Yes",
        // one centrelines meso controls objects 30 to 33, and the log reports 4 sub-agents,
        // matching the 4 items in the question.
        d = DesktopFixture.open(null);
        d.run(new PopulateAllTwins(), "Yes");
        GothicObject meso = d.ofClass("agent_road_centrelines").get(0);
        for (int id = 30; id <= 33; id++) {
            assertEquals(meso, d.value(id, "__controlling_meso"));
        }
        assertTrue(d.out, d.out.contains("activated " + meso + " (status 0, 4 sub-agents)"));
    }

    /**
     * Only one-way flagged links join by default: links 1 to 4 and 18 make 5 items, and the
     * warning covers unflagged links 5 to 8. Those keep their earlier meso, object 32 for link 5.
     */
    @Test
    public void populateAllDuals() throws Exception {
        DesktopFixture d = DesktopFixture.open(null); // flagged 1-4 and 18, unflagged 5-8
        d.run(new PopulateAllDuals());
        assertEquals(java.util.List.of("Warning - some duals' one-way flags were not set. These links will be ignored. \n"
                + "5 one-way flagged items in duals list - create meso and place on stack?"), d.dialogs);
        GothicObject meso = d.ofClass("agent_road_duals").get(0);
        for (int id : new int[] {1, 2, 3, 4, 18}) {
            assertEquals(meso, d.value(id, "__controlling_meso"));
        }
        assertEquals(d.object(32), d.value(5, "__controlling_meso"));
        assertTrue(d.out.contains("activated " + meso + " (status 0, 5 sub-agents)"));

        // A flag of -1 counts as set: links 5 to 8 join the 5 others for 9 flagged items. "No"
        // then leaves no duals meso.
        d = DesktopFixture.open(null);
        for (int id = 5; id <= 8; id++) {
            d.object(id).setValue("flag", -1);
        }
        d.run(new PopulateAllDuals(), "No");
        assertEquals(java.util.List.of("9 one-way flagged items in duals list - create meso and place on stack?"), d.dialogs);
        assertEquals(0, d.ofClass("agent_road_duals").size());

        // Once the five flags are cleared, no link is flagged at all, and the whole list is
        // offered as "unflagged" with no warning. Link 7 then joins the new meso.
        d = DesktopFixture.open(null);
        for (int id : new int[] {1, 2, 3, 4, 18}) {
            d.object(id).setValue("flag", null);
        }
        d.run(new PopulateAllDuals());
        assertEquals(java.util.List.of("9 one-way unflagged items in duals list - create meso and place on stack?"), d.dialogs);
        assertEquals(d.ofClass("agent_road_duals").get(0), d.value(7, "__controlling_meso"));
    }

    @Test
    public void populateSelectedDuals() throws Exception {
        DesktopFixture d = DesktopFixture.open(null);
        d.click(200, 220, false);
        d.click(200, 200, true); // the dual links 1 and 3
        d.run(new PopulateSelectedDuals());
        assertEquals(java.util.List.of("2 items in duals list - create meso and place on stack?"), d.dialogs);
        GothicObject duals = d.ofClass("agent_road_duals").get(0);
        assertEquals(duals, d.value(1, "__controlling_meso"));
        assertEquals(duals, d.value(3, "__controlling_meso"));
        // Link 2 was not selected, so it keeps its earlier meso, object 30.
        assertEquals(d.object(30), d.value(2, "__controlling_meso"));

        // A selection of traffic island links also becomes an agent_road_duals meso, so the class
        // now holds 2 objects.
        d.click(520, 240, false);
        d.click(580, 240, true); // the traffic island links 9 and 10
        d.run(new PopulateSelectedDuals());
        assertEquals(java.util.List.of("2 items in duals list - create meso and place on stack?"), d.dialogs);
        assertEquals(d.value(9, "__controlling_meso"), d.value(10, "__controlling_meso"));
        assertEquals(2, d.ofClass("agent_road_duals").size());

        // A refused mixed selection and an empty one both leave the count at 2, so neither run
        // creates a meso.
        d.click(200, 220, false);
        d.click(520, 240, true);
        d.run(new PopulateSelectedDuals());
        assertEquals(java.util.List.of("Mixed selection of dual(s) and TIL(s) not allowed."), d.dialogs);
        d.click(450, 400, false);
        d.run(new PopulateSelectedDuals());
        assertEquals(java.util.List.of("No objects selected."), d.dialogs);
        assertEquals(2, d.ofClass("agent_road_duals").size());
    }

    /**
     * Only links 9 and 10 are traffic island links here. Their meso is of class agent_road_duals,
     * the same class the dual tools use.
     */
    @Test
    public void populateAllTrafficIslandLinks() throws Exception {
        DesktopFixture d = DesktopFixture.open(null);
        d.run(new PopulateAllTrafficIslandLinks());
        assertEquals(java.util.List.of("2 items in traffic island links list - create meso and place on stack?"), d.dialogs);
        GothicObject meso = d.ofClass("agent_road_duals").get(0);
        assertEquals(meso, d.value(9, "__controlling_meso"));
        assertEquals(meso, d.value(10, "__controlling_meso"));
        assertTrue(d.out.contains("activated " + meso + " (status 0, 2 sub-agents)"));
    }

    /**
     * SelectTwin waits for a pick. Picking link 1 puts twin 30 and its pair 31 under one new
     * centrelines meso and leaves object 14 in place. The selection check proves the tool ends
     * after a single pick.
     */
    @Test
    public void stitchASinglePairedTwin() throws Exception {
        DesktopFixture d = DesktopFixture.open(null);
        d.run(new SelectTwin());
        d.click(200, 220, false); // the link 1 of the twin 30, paired with 31
        GothicObject meso = d.ofClass("agent_road_centrelines").get(0);
        assertEquals(meso, d.value(30, "__controlling_meso"));
        assertEquals(meso, d.value(31, "__controlling_meso"));
        assertTrue(d.out.contains("activated " + meso));
        assertTrue(d.exists(14));
        d.click(200, 220, false); // the operation has ended: this click selects
        assertEquals(1, d.app.getCurrentView().getStack().getSelectedObjects().getSize());

        // A click on empty space and a click on link 11 each give their own dialog, and neither
        // adds a centrelines meso.
        d.run(new SelectTwin());
        d.click(450, 400, false);
        assertEquals(java.util.List.of(NOTHING), d.dialogs);
        assertEquals(1, d.ofClass("agent_road_centrelines").size());
        d.run(new SelectTwin());
        d.click(750, 220, false); // the link 11, which no meso controls
        assertEquals(java.util.List.of(NO_TWIN), d.dialogs);
        // the stitch removed the twin's CLC and tag: unpairing it still removes its centrelines
        d.run(new UnpairTwinMeso());
        d.click(200, 220, false);
        assertFalse(d.exists(14) || d.exists(15));
    }

    /**
     * Twin 30 gets connectors 33 and 34. After the pick, the asserts show: its Pair1 cleared,
     * objects 14 to 16 removed, and one twin queued. Pair 32/33 stays intact, with 33 still
     * connected to twin 30. Object 32's Links list holds objects 6 and 5, each with flag 1, at
     * positions 2 and 3.
     */
    @Test
    public void unpairASinglePairedTwin() throws Exception {
        DesktopFixture d = DesktopFixture.open(null);
        gothic.descriptor.Set connectors = new gothic.descriptor.Set(7);
        connectors.addElement(d.object(33));
        connectors.addElement(d.object(34)); // in no pair: not queued
        d.object(30).setValue("twin_to_connectors", connectors);
        d.run(new UnpairTwinMeso());
        d.click(200, 220, false); // the link 1 of the twin 30, connected to the pair 32/33
        assertEquals(java.util.List.of("1 agent_road_twins have been placed on the stack for re-centrelining"), d.dialogs);
        assertNull(d.value(30, "Pair1"));
        assertFalse(d.exists(14) || d.exists(15) || d.exists(16));
        GothicObject pair = (GothicObject) d.value(32, "Pair1");
        assertEquals(33, pair.getId());
        assertEquals(14, pair.getFlag());
        assertNull(d.value(32, "connected_to_twin"));
        assertEquals(d.object(30), d.value(33, "connected_to_twin"));
        List links = (List) d.value(32, "Links");
        assertEquals(d.object(6).copySetFlag(1), links.getElement(2, null));
        assertEquals(d.object(5).copySetFlag(1), links.getElement(3, null));
        assertTrue(d.out.contains("activated agent_road_twins#32"));

        // Misses give the same dialog texts as with SelectTwin.
        d.run(new UnpairTwinMeso());
        d.click(450, 400, false);
        assertEquals(java.util.List.of(NOTHING), d.dialogs);
        d.run(new UnpairTwinMeso());
        d.click(750, 220, false);
        assertEquals(java.util.List.of(NO_TWIN), d.dialogs);
    }
}
