/*
 * Runs each agent command through DesktopFixture as a user would, on the sample dataset or on a
 * two-object dataset. Each test checks what the command leaves behind: the agents it created, the
 * scheduler's entry count and its saved values. It also checks the activation lines printed to
 * standard output and the messages of the dialogs shown. Order checks compare the positions of the
 * printed lines within the captured output.
 */
package welvatro.tools;

import static org.junit.Assert.*;

import gothic.descriptor.AgentScheduler;
import gothic.descriptor.Dict;
import gothic.descriptor.Geometry;
import gothic.main.GothicObject;

import com.vividsolutions.jts.geom.Envelope;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/** The desktop's top level agent and the agent triggers, on the sample. */
public class DesktopAgentsTest {
    /**
     * Fails any test that runs past 60 seconds instead of letting a blocked GUI wait stall the
     * build.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    /**
     * This prefix starts each printed activation line; the tests search the output for it followed
     * by an agent's class and id.
     */
    static final String ACTIVATED = "AGENT_SCHEDULER_OBJECT: activated ";

    @Test
    public void createTopLevelAgent() throws Exception {
        // The two objects span 0..500 by 0..300.
        DesktopFixture d = DesktopFixture.open("1\tBuilding_polygon\tgeometry=POLYGON ((0 0, 10 0, 10 10, 0 0))\n"
                + "2\tRoad_Link_polyline\tgeometry=LINESTRING (200 100, 500 300)\n");
        d.run(new CreateTopLevelAgent());
        assertEquals(List.of(), d.dialogs);
        List<GothicObject> top = d.ofClass("AGENT_TOP_LEVEL");
        assertEquals(1, top.size());
        com.vividsolutions.jts.geom.Geometry area = ((Geometry) top.get(0).getValue("geometry")).toJts();
        // Example: the 0..500 by 0..300 extent grows by 100 on each side to -100..600 by
        // -100..400, which gives an area of 700 * 500 = 350000.
        assertEquals(new Envelope(-100, 600, -100, 400), area.getEnvelopeInternal());
        assertEquals(700 * 500, area.getArea(), 1e-9);
        assertEquals(0, top.get(0).getValue("__agent_status"));
    }

    @Test
    public void triggerSelectedAgent() throws Exception {
        DesktopFixture d = DesktopFixture.open(null);
        d.click(650, 620, false); // the urban agent 50, away from its blocks
        d.run(new TriggerSelectedAgent());
        assertEquals(List.of(), d.dialogs);
        // The agent is activated at once rather than queued, so the scheduler stays empty, and its
        // sub-agents end up as 60 and 61.
        assertTrue(d.out, d.out.contains(ACTIVATED + "AGENT_URBAN#50 (status 0, 2 sub-agents)"));
        assertEquals(0, d.scheduler().getNumEntries());
        Dict subAgents = (Dict) d.value(50, "__subagents");
        assertEquals(2, subAgents.numberOfElements());
        assertTrue(subAgents.testInCollection(d.object(60)) && subAgents.testInCollection(d.object(61)));

        // Nothing is under this point, so the empty selection raises the single-object dialog and
        // nothing is activated.
        d.click(450, 400, false);
        d.run(new TriggerSelectedAgent());
        assertEquals(List.of("Please select a single object."), d.dialogs);
        assertFalse(d.out.contains(ACTIVATED));
    }

    @Test
    public void triggerSelectedUrbanAgentQueuesOnTheStoredScheduler() throws Exception {
        DesktopFixture d = DesktopFixture.open(null);
        d.click(900, 620, false); // the urban agent 51
        d.run(new TriggerSelectedUrbanAgent());
        AgentScheduler scheduler = d.scheduler();
        // This command only queues the agent: one entry, no activation line, and the status is
        // still 0.
        assertEquals(1, scheduler.getNumEntries());
        assertFalse(d.out.contains(ACTIVATED));
        assertEquals(0, d.value(51, "__agent_status"));
        // A second trigger finds the same stored scheduler, and the entry count stays at 1.
        d.run(new TriggerSelectedUrbanAgent());
        assertSame(scheduler, d.scheduler());
        assertEquals(1, scheduler.getNumEntries());
    }

    @Test
    public void triggerAllUrbanAgents() throws Exception {
        DesktopFixture d = DesktopFixture.open(null);
        d.run(new TriggerAllUbanAgents());
        assertEquals(List.of(), d.dialogs);
        assertTrue(d.out.contains("num urban areas = 3"));
        assertTrue(d.out.contains("num entries in scheduler: 3"));
        // All three urban areas are queued and then activated in id order; 52 reports status 1,
        // and the queue ends empty.
        int a = d.out.indexOf(ACTIVATED + "AGENT_URBAN#50");
        int b = d.out.indexOf(ACTIVATED + "AGENT_URBAN#51");
        int c = d.out.indexOf(ACTIVATED + "AGENT_URBAN#52 (status 1");
        assertTrue(d.out, a >= 0 && a < b && b < c);
        assertEquals(0, d.scheduler().getNumEntries());
    }

    @Test
    public void triggerSelectedUrbanBlockAgent() throws Exception {
        DesktopFixture d = DesktopFixture.open(null);
        // With an empty selection the command stops at the dialog and creates no block agent.
        d.click(450, 400, false);
        d.run(new TriggerSelectedUrbanBlocAgent());
        assertEquals(List.of("Please select a single object."), d.dialogs);
        assertEquals(0, d.ofClass("AGENT_URBAN_BLOCK").size());

        d.click(660, 510, false); // the block area 60 inside the urban agent 50
        d.run(new TriggerSelectedUrbanBlocAgent());
        List<GothicObject> blocks = d.ofClass("AGENT_URBAN_BLOCK");
        assertEquals(1, blocks.size());
        // The new block agent takes an exact copy of area 60's geometry, starts at status 0 and is
        // queued once.
        assertTrue(((Geometry) blocks.get(0).getValue("geometry")).toJts().equalsExact(((Geometry) d.value(60, "geometry")).toJts()));
        assertEquals(0, blocks.get(0).getValue("__agent_status"));
        assertEquals(1, d.scheduler().getNumEntries());
    }

    @Test
    public void processAgentClass() throws Exception {
        DesktopFixture d = DesktopFixture.open(null);
        // The reply fills the class-name input dialog; an unknown class leaves the run without any
        // scheduler.
        d.run(new ProcessAgentClass(), "NoSuchClass");
        assertEquals(List.of("Enter the name of the class to process"), d.dialogs);
        assertFalse(AgentScheduler.checkSchedulerExists(d.version, "AGENT_SCHEDULER_OBJECT"));

        d.run(new ProcessAgentClass(), "AGENT_URBAN");
        int a = d.out.indexOf(ACTIVATED + "AGENT_URBAN#50");
        int b = d.out.indexOf(ACTIVATED + "AGENT_URBAN#51");
        int c = d.out.indexOf(ACTIVATED + "AGENT_URBAN#52");
        // Each urban agent is activated in id order, and the summary line "3/3 processed" is
        // printed after the last one.
        assertTrue(d.out, a >= 0 && a < b && b < c && d.out.indexOf("3/3 processed") > c);
    }

    @Test
    public void destroyDeletedAgents() throws Exception {
        DesktopFixture d = DesktopFixture.open(null);
        int before = d.version.allObjects().size();
        // An unknown class removes nothing; dialogs are checked only on the second run, because
        // each run clears the list.
        d.run(new DestroyDeletedAgents(), "NoSuchClass");
        assertEquals(before, d.version.allObjects().size());

        d.run(new DestroyDeletedAgents(), "AGENT_URBAN");
        assertEquals(List.of("Enter the name of agent class for which to destroy the deleted agents"), d.dialogs);
        assertFalse(d.exists(52));
        assertTrue(d.exists(50) && d.exists(51));
        // Only 52 goes, so the object count drops by exactly one.
        assertEquals(before - 1, d.version.allObjects().size());
    }
}
