/*
 * Desktop function that initialises the one selected object as an agent, adds it to the scheduler
 * named AGENT_SCHEDULER_OBJECT (found or created), and activates that scheduler. Without a
 * selection it does nothing. It removes the same interrupt levels as the urban variants plus
 * 0x400, and it calls activate rather than step.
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
* triggers selected single agent to activate
*/

public class TriggerSelectedAgent extends GothicFunction { 
	public String myFunctionName() {
		return "Trigger Selected Agent";
	}

	public void myFunction() {
				
		GothicObject selObj=SelectedObjects.getSelectedObject();
		// With no selection the function returns before touching the version or the scheduler.
		if(selObj==null) return;
		
		//try looking for the scheduler;
		String schedName = "AGENT_SCHEDULER_OBJECT";
		
		try {	
		
			
			
			Version version = GothicApplication.getApplication().getCurrentDocument().getVersion();

			boolean schedExists = AgentScheduler.checkSchedulerExists(version,schedName);
			AgentScheduler scheduler;
			if(schedExists) scheduler = AgentScheduler.findScheduler(version,schedName);
			else scheduler = new AgentScheduler(version,schedName);
			
			AgentScheduler.deleteInterruptLevel(version,0x20);
			AgentScheduler.deleteInterruptLevel(version,0x04);
			AgentScheduler.deleteInterruptLevel(version,0x08);
			AgentScheduler.deleteInterruptLevel(version,0x10);
			AgentScheduler.deleteInterruptLevel(version,0x400);
										
			// The agent is initialised before it is added to the scheduler, as in the other
			// trigger functions.
			Agent.initialise(version,selObj);
			
			scheduler.addEntry(selObj);

            System.out.println("===============================================");
            System.out.println("===============================================");
			// Activation runs after the separator lines, so the scheduler's own output follows
			// them.
			scheduler.activate(null);
								
			
		} catch (GothicException e) {			
			GothicApplication.handleError("An error occured while the agent was processing.",e);	
		}

	}
	

    
}
