package welvatro.tools;

import gothic.descriptor.Dict;
import gothic.descriptor.Set;
import gothic.descriptor.Version;
import gothic.main.GothicException;
import gothic.main.GothicObject;

/**
 * Helpers that walk an agent's "__subagents" dictionary and collect micro agents, descending
 * through sub-agents that are not micros.
 */
public class MesoTools {
	/**
	 * Returns every micro below agentId. The three flags are passed down, so the same filters
	 * apply at every level. If a GothicException occurs mid-walk, the set found so far is
	 * returned; if it occurs before the set is created, null is returned.
	 */
	public static Set GetAllMicros(GothicObject agentId, boolean includeDelegated, boolean includeDeleted, boolean includeBC) {
        Set allMicros = null; 
        Dict subAgents = null;
        // get the version object that describes the version we are in
        Version version = agentId.getVersion();
        
        try {
            // go through the dictionary
            subAgents = (Dict) agentId.getValue("__subagents");
            allMicros = new Set(7);
            
            // Dictionary positions are 1-based: with 3 entries, i runs 1, 2, 3.
            int i = 1;
            while (i <= subAgents.numberOfElements()) {
                GothicObject subAgent = (GothicObject) subAgents.getElement(0, new Integer(i));
                // The dictionary value is the sub-agent's state string, e.g. "delegated" or
                // "pre-creation".
                String state = (String) subAgents.getValue(subAgent);
                // Read the sub-agent through the parent's version, so its status and class come
                // from the version being walked.
                subAgent.setVersion(version);

                // Only a status of 0 counts as not deleted.
                int status = ((Integer) subAgent.getValue("__agent_status")).intValue();

                // check class
                int[] baseClasses = version.getSchema().getAllBaseClasses(subAgent.getGothicClassId());
                // A sub-agent is a micro if "__agent_micro" is anywhere among its base classes.
                boolean isMicro = false;
                for (int j = 0; j < baseClasses.length; j++) {
                	if (baseClasses[j] == version.getSchema().getClassId("__agent_micro"))
                		isMicro = true;
				}
                // The filters are checked in order. A sub-agent that fails any one is skipped
                // whole, and its own sub-agents are never visited.
                if (!includeDelegated && state.equals("delegated")) {
                   	// skip this agent as it is delegated to someone else
                }
                else if (!includeBC && state.equals("pre-creation"))
                	// the micro has been created, but the variables are not populated with info. OK to ignore if live population is false
                	;
                else if (!includeDeleted && status != 0) 
                	// ignore deleted objects
                	;  
                else {
                	// Micros are leaves: their own sub-agents are never searched.
                	if (isMicro)
                		// if we're looking at a micro - add it to the list
                		allMicros.addElement(subAgent);
                	else
                		allMicros.merge(GetAllMicros(subAgent, includeDelegated, includeDeleted, includeBC),false);
                }
                i++;
            }
        }
        catch(GothicException ge) {
            ge.printStackTrace();
            System.out.println("Get all micros failed");
        }
        finally {
            // The dictionary and the version are destroyed even when the walk fails part way.
            if (subAgents != null) {
                subAgents.destroy();
            }
            if (version != null) {
                version.destroy();
            }
            
        }
        
        return allMicros;
	}

	/**
	 * Like GetAllMicros, but at this level keeps only sub-agents whose class id exactly matches
	 * one in classIds. Subclasses are not matched; see GetAllClassedMicrosPlus.
	 */
	public static Set GetAllClassedMicros(GothicObject agentId, int[] classIds, boolean includeDelegated, boolean includeDeleted, boolean includeBC) {
		Set allMicros = null; 
        Dict subAgents = null;
        // get the version object that describes the version we are in
        Version version = agentId.getVersion();
        
        try {
            // go through the dictionary
            subAgents = (Dict) agentId.getValue("__subagents");
            allMicros = new Set(7);
            
            int i = 1;
            
            while (i <= subAgents.numberOfElements()) {
                GothicObject subAgent = (GothicObject) subAgents.getElement(0, new Integer(i));
                String state = (String) subAgents.getValue(subAgent);
                subAgent.setVersion(version);
            	
                int status = ((Integer) subAgent.getValue("__agent_status")).intValue();

                // check class
                int[] baseClasses = version.getSchema().getAllBaseClasses(subAgent.getGothicClassId());
                boolean isMicro = false;
                for (int j = 0; j < baseClasses.length; j++) {
                	if (baseClasses[j] == version.getSchema().getClassId("__agent_micro"))
                		isMicro = true;
				}
                
                // This is an exact class match, not a base-class match, and it is tested whether
                // or not the sub-agent is a micro.
                boolean isRightClass = false;
                for (int j = 0 ; j < classIds.length; j++) {
                    if (classIds[j] == subAgent.getGothicClassId())
                        isRightClass = true; 
                }
  
                if (!includeDelegated && state.equals("delegated")) {
                   	// skip this agent as it is delegated to someone else
                }
                else if (!includeBC && state.equals("pre-creation"))
                	// the micro has been created, but the variables are not populated with info. OK to ignore if live population is false
                	;
                else if (!includeDeleted && status != 0) 
                	// ignore deleted objects
                	;  
                else {
                	// Micros of an unlisted class are dropped. Non-micros of an unlisted class are
                	// searched with GetAllMicros, so below this level every micro is returned
                	// whatever its class.
                	if (isRightClass)
                		// if we're looking at the right class of micro - add it to the list
                		allMicros.addElement(subAgent);
                	else {
                		// the basic module will handle the micros if they're the wrong class of micro
                		if (!isMicro)
                			allMicros.merge(GetAllMicros(subAgent, includeDelegated, includeDeleted, includeBC),false);
                	}
                }
                i++;
            }
        }
        catch(GothicException ge) {
            ge.printStackTrace();
            System.out.println("Get all micros failed");
        }
        finally {
            if (subAgents != null) {
                subAgents.destroy();
            }
            if (version != null) {
                version.destroy();
            }
            
        }
        
        return allMicros;
	}
	
	/**
	 * Adds the subclasses of classIds first, since GetAllClassedMicros matches class ids exactly.
	 */
	public static Set GetAllClassedMicrosPlus(GothicObject agentId, int[] classIds, boolean includeDelegated, boolean includeDeleted, boolean includeBC) throws GothicException {
		int[] classIdsPlusSubClasses = SchemaTools.expandWithSubClasses(agentId.getVersion().getSchema(), classIds);
		return GetAllClassedMicros(agentId, classIdsPlusSubClasses, includeDelegated, includeDeleted, includeBC);
	}
}
