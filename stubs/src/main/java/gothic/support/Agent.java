package gothic.support;

import gothic.descriptor.Dict;
import gothic.descriptor.Version;
import gothic.main.GothicException;
import gothic.main.GothicObject;

/**
 * Stand-in for the host's agent set-up (the agent engine is not rebuilt). initialise gives an
 * agent the bookkeeping the code reads: "__agent_status" 0 (live) when it has none, so that a
 * deleted agent (1) stays deleted, and "__subagents", a dictionary of the objects whose
 * "__controlling_meso" is this agent, each with the state it had there before or else "active".
 */
public class Agent {
    public static void initialise(Version version, GothicObject agent) throws GothicException {
        GothicObject self = agent.copyUnsetFlag();
        self.setVersion(version);
        if (self.getValue("__agent_status") == null) {
            self.setValue("__agent_status", Integer.valueOf(0));
        }
        Dict before = (Dict) self.getValue("__subagents");
        Dict subAgents = new Dict();
        for (GothicObject object : version.allObjects()) {
            GothicObject meso = (GothicObject) object.getValue("__controlling_meso");
            if (meso != null && meso.sameAs(self)) {
                boolean known = before != null && before.testInCollection(object);
                subAgents.put(object, known ? before.getValue(object) : "active");
            }
        }
        self.setValue("__subagents", subAgents);
    }
}
