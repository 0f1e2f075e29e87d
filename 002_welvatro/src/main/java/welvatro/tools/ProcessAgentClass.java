/*
 * Prompts for a schema class name, finds every object of that class in the current document
 * version and runs each one through the agent scheduler named AGENT_SCHEDULER_OBJECT. If that
 * scheduler already exists it is reused; otherwise a new one is created. myFunction drives the
 * whole flow, and getClassName supplies the name or null, and null ends the run quietly. Before
 * the loop, the scheduler's trace level is set to 0 and five interrupt levels are deleted. Objects
 * are then initialised, added and activated one at a time, with progress printed to standard
 * output.
 */
package welvatro.tools;

import gothic.descriptor.AgentScheduler;
import gothic.descriptor.Collection;
import gothic.descriptor.Mark;
import gothic.descriptor.Query;
import gothic.descriptor.Version;
import gothic.jade.desktop.GothicApplication;
import gothic.jade.desktop.GothicFunction;
import gothic.main.GothicException;
import gothic.main.GothicObject;
import gothic.support.Agent;

import javax.swing.JOptionPane;


public class ProcessAgentClass extends GothicFunction
{
	
	public String myFunctionName()
	{
		return "Process Agent Class";
	}

	public void myFunction()
	{
		String className = null;
		String schedName = "AGENT_SCHEDULER_OBJECT";
		try
		{
			Version version = GothicApplication.getApplication().getCurrentDocument().getVersion();
			className = getClassName(version);
			// Null means the user cancelled the dialog or typed a class the schema does not have,
			// so no query is run.
			if(className == null)
			{
				return;
			}
			Collection objColn = Query.doSimple(version,
											"All | x:(x.class=\"" + className + "\")",
											null);
			// An empty result is destroyed here because the finally block below only guards the
			// processing loop.
			if(objColn.numberOfElements() == 0)
			{
				objColn.destroy();
				return;
			}
			AgentScheduler scheduler;
			GothicObject agentObj;
			boolean schedExists = AgentScheduler.checkSchedulerExists(version,schedName);
			if(schedExists)
				scheduler = AgentScheduler.findScheduler(version, schedName);
			else
				scheduler = new AgentScheduler(version, schedName);
			AgentScheduler.setTraceLevel(version, 0);
			AgentScheduler.deleteInterruptLevel(version, 32);
			AgentScheduler.deleteInterruptLevel(version, 4);
			AgentScheduler.deleteInterruptLevel(version, 8);
			AgentScheduler.deleteInterruptLevel(version, 16);
			AgentScheduler.deleteInterruptLevel(version, 1024);
			// The count is read once before the loop, so a progress line reads, for example, "3/10
			// processed" against the original total.
			int nels = objColn.numberOfElements(), numProcessed = 0;
			Mark mark = objColn.mark(2, null, 0);
			try {
				while(mark.isValid())
				{
					agentObj = (GothicObject)mark.getNextMarkedElement();
					agentObj.setVersion(version);
					Agent.initialise(version, agentObj);
					scheduler.addEntry(agentObj);
					System.out.println("===============================================");
					System.out.println("Processing agent: " + agentObj.toString());
					System.out.println("===============================================");
					scheduler.activate(null);
					numProcessed++;
					System.out.println("" + numProcessed + "/" + nels + " processed");
				}
			} finally {
				mark.destroy();
				objColn.destroy();
			}
		}
		catch(GothicException e)
		{
			GothicApplication.handleError("An error occured while the agents were processing.",e);
			return;
		}
	}

	private String getClassName(Version version)
		throws GothicException
	{
		String response;
		response = JOptionPane.showInputDialog(null,
											   "Enter the name of the class to process",
											   "Gothic class name",
											   JOptionPane.QUESTION_MESSAGE);
		// showInputDialog returns null when the user cancels the dialog.
		if(response == null)
			return null;
		boolean exists = version.getSchema().checkClassExists(response);
		if(exists)
			return response;
		else
		return null;
	}

		
}
