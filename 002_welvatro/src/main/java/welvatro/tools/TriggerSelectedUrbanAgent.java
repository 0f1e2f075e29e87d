/*
 * Desktop function that initialises the selected object as an agent and adds it to the scheduler
 * named AGENT_SCHEDULER_OBJECT, creating the scheduler if it is absent. It neither steps nor
 * activates the scheduler.
 */
package welvatro.tools;

import gothic.descriptor.AgentScheduler;
import gothic.descriptor.Version;
import gothic.jade.desktop.GothicApplication;
import gothic.jade.desktop.GothicFunction;
import gothic.main.GothicException;
import gothic.main.GothicObject;
import gothic.support.Agent;

/**
* triggers selected urban agent to activate
*/

public class TriggerSelectedUrbanAgent extends GothicFunction { 
	public String myFunctionName() {
		return "Trigger Selected Urban Meso Agent";
	}

	public void myFunction() {
				
		try {
			GothicObject selObj=SelectedObjects.getSelectedObject();
			// A missing selection returns quietly, before the version is read.
			if(selObj==null) return;
			//try looking for the scheduler;
			String schedName = "AGENT_SCHEDULER_OBJECT";	
			Version version = GothicApplication.getApplication().getCurrentDocument().getVersion();
			boolean schedExists = AgentScheduler.checkSchedulerExists(version,schedName);
			AgentScheduler scheduler;
			if(schedExists) scheduler = AgentScheduler.findScheduler(version,schedName);
			else scheduler = new AgentScheduler(version,schedName);
			
			AgentScheduler.deleteInterruptLevel(version,0x20);
			AgentScheduler.deleteInterruptLevel(version,0x04);
			AgentScheduler.deleteInterruptLevel(version,0x08);
			AgentScheduler.deleteInterruptLevel(version,0x10);
										
			Agent.initialise(version,selObj);
			// The object is only registered here; running it is left to a later step or activate
			// on this scheduler.
			scheduler.addEntry(selObj);				
				
			
		} catch (GothicException e) {			
			GothicApplication.handleError("An error occured while the agent was processing.",e);	
		}
	
	}
}
