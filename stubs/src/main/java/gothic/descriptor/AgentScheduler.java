package gothic.descriptor;

import gothic.main.GothicException;
import gothic.main.GothicObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Stand-in for the host's agent scheduler (no agent engine): a named queue of agents kept in the
 * version's setting "agent_schedulers". Queueing and activating are reported on standard output
 * (sub-agents too above trace level 0); step runs the agents queued when it starts, activate until
 * none is left. addEntry queues at interrupt level 0x04, the only level deleteInterruptLevel finds.
 */
public class AgentScheduler {
    private static final String SCHEDULERS = "agent_schedulers";
    private static final String TRACE_LEVEL = "agent_trace_level";
    private static final int ENTRY_LEVEL = 0x04;

    private final String name;
    private final Version version;
    private final ArrayList<GothicObject> entries = new ArrayList<GothicObject>();

    public AgentScheduler(Version version, String name) throws GothicException {
        if (checkSchedulerExists(version, name)) {
            throw new GothicException("There is a scheduler " + name + " already");
        }
        this.name = name;
        this.version = version.copyHandle();
        schedulers(version).put(name, this);
    }

    public static boolean checkSchedulerExists(Version version, String name) throws GothicException {
        return schedulers(version).containsKey(name);
    }

    public static AgentScheduler findScheduler(Version version, String name) throws GothicException {
        AgentScheduler scheduler = schedulers(version).get(name);
        if (scheduler == null) {
            throw new GothicException("There is no scheduler " + name);
        }
        return scheduler;
    }

    public static void deleteInterruptLevel(Version version, int level) throws GothicException {
        if (level == ENTRY_LEVEL) {
            for (AgentScheduler scheduler : schedulers(version).values()) {
                scheduler.entries.clear();
            }
        }
    }

    public static void setTraceLevel(Version version, int level) throws GothicException {
        version.setSetting(TRACE_LEVEL, Integer.valueOf(level));
    }

    public void addEntry(GothicObject agent) throws GothicException {
        GothicObject entry = agent.copyUnsetFlag();
        entry.setVersion(version);
        entries.add(entry);
        System.out.println(name + ": queued " + entry + " (" + entries.size() + " waiting)");
    }

    public void activate(Object arg) throws GothicException {
        while (!entries.isEmpty()) {
            step(arg);
        }
    }

    public void step(Object arg) throws GothicException {
        for (int n = entries.size(); n > 0; n--) {
            run(entries.remove(0));
        }
    }

    public int getNumEntries() throws GothicException {
        return entries.size();
    }

    private void run(GothicObject agent) throws GothicException {
        Dict subAgents = (Dict) agent.getValue("__subagents");
        int count = subAgents == null ? 0 : subAgents.numberOfElements();
        System.out.println(name + ": activated " + agent + " (status " + agent.getValue("__agent_status") + ", " + count + " sub-agents)");
        Integer trace = (Integer) version.getSetting(TRACE_LEVEL);
        for (int i = 1; trace != null && trace.intValue() > 0 && i <= count; i++) {
            Object subAgent = subAgents.getElement(0, Integer.valueOf(i));
            System.out.println("  " + subAgent + " => " + subAgents.getValue(subAgent));
        }
    }

    @SuppressWarnings("unchecked")
    private static LinkedHashMap<String, AgentScheduler> schedulers(Version version) {
        LinkedHashMap<String, AgentScheduler> all = (LinkedHashMap<String, AgentScheduler>) version.getSetting(SCHEDULERS);
        if (all == null) {
            all = new LinkedHashMap<String, AgentScheduler>();
            version.setSetting(SCHEDULERS, all);
        }
        return all;
    }
}
