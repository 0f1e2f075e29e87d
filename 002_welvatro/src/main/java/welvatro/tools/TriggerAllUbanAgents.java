/*
 * Desktop function that selects every AGENT_URBAN object through Iq, finds the scheduler named
 * AGENT_SCHEDULER_OBJECT or creates it, and removes four interrupt levels. It then initialises
 * each agent, registers it with the scheduler, steps the scheduler once and prints the elapsed
 * whole minutes. A GothicException is passed to GothicApplication.handleError along with the time
 * spent before it.
 */
package welvatro.tools;

import gothic.descriptor.AgentScheduler;
import gothic.descriptor.Collection;
import gothic.descriptor.Version;
import gothic.jade.desktop.GothicApplication;
import gothic.jade.desktop.GothicFunction;
import gothic.main.GothicException;
import gothic.main.GothicObject;
import gothic.support.Agent;
import gothic.support.Iq;

/**
* triggers all the Agent_Urban agents to activate 
*/

public class TriggerAllUbanAgents extends GothicFunction { 
	public String myFunctionName() {
		return "Trigger All Urban Meso Agents";
	}

	public void myFunction() {
		
		long initTime = System.currentTimeMillis();
		
		try {
			Version version = GothicApplication.getApplication().getCurrentDocument().getVersion();
																												
			//get a list of all the AGENT_URBAN from the Query editor
			Collection allUrbanAgents = Iq.select(version,"AGENT_URBAN",null,1,null);
			
			//try looking for the scheduler;
			String schedName = "AGENT_SCHEDULER_OBJECT";			
			// Reuses an existing scheduler of that name instead of creating a second one.
			boolean schedExists = AgentScheduler.checkSchedulerExists(version,schedName);
			AgentScheduler scheduler;
			if(schedExists) scheduler = AgentScheduler.findScheduler(version,schedName);
			else scheduler = new AgentScheduler(version,schedName);
			
			// The listed interrupt levels are removed from the version before any agent is
			// registered.
			AgentScheduler.deleteInterruptLevel(version,0x20);
			AgentScheduler.deleteInterruptLevel(version,0x04);
			AgentScheduler.deleteInterruptLevel(version,0x08);
			AgentScheduler.deleteInterruptLevel(version,0x10);
			
			System.out.println("num urban areas = " + allUrbanAgents.numberOfElements());
			try {
				// Elements are read by 1-based position, up to numberOfElements inclusive.
				for(int i=1; i<=allUrbanAgents.numberOfElements(); i++){
					GothicObject currentAgent = (GothicObject)allUrbanAgents.getElement(0,new Integer(i));
					currentAgent.setVersion(version);
					Agent.initialise(version,currentAgent);
					scheduler.addEntry(currentAgent);
				}
			} finally {
				// The query result is destroyed even when initialising or adding an agent fails.
				allUrbanAgents.destroy();
			}
				
			
			System.out.println("num entries in scheduler: " + scheduler.getNumEntries());	
			// Steps the scheduler once, only after all agents are registered.
			scheduler.step(null);
			//global way to activate the scheduler: put all agents into action			
			System.out.println("done in " + (System.currentTimeMillis()-initTime)/(1000*60) + " minutes");	
			
		} catch (GothicException e) {
			// Elapsed time uses integer division by 60000 ms, so a 90-second run prints 1.
			System.out.println("stopped after " + (System.currentTimeMillis()-initTime)/(1000*60) + " minutes");	
			GothicApplication.handleError("An error occured while the agent was processing.",e);	
		}
	
	}
}
