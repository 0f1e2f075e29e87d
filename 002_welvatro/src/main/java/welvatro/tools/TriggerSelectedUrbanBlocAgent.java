/*
 * Creates a meso agent for the urban block under the current selection and queues it on the
 * document's shared agent scheduler. The selected object's "geometry" value is passed to
 * AgentUrbanBlock.CreateFromArea. The scheduler named AGENT_SCHEDULER_OBJECT is reused if it
 * exists and created otherwise, and it is not activated here.
 */
package welvatro.tools;

import gothic.descriptor.AgentScheduler;
import gothic.descriptor.Geometry;
import gothic.descriptor.Version;
import gothic.jade.desktop.GothicApplication;
import gothic.jade.desktop.GothicFunction;
import gothic.main.GothicException;
import gothic.main.GothicObject;

import welvatro.gen.agents.AgentUrbanBlock;

public class TriggerSelectedUrbanBlocAgent extends GothicFunction
{

	public String myFunctionName()
	{
		return "Trigger Selected Urban Block Meso Agent";
	}
	
	public void myFunction()
	{
		try
	      {  
			// With no selection the method returns before any scheduler is looked up or created.
			GothicObject selObj = SelectedObjects.getSelectedObject() ;
			
			if( selObj == null)
			{
				return ;
			}

	        // UnpairTwinOperation uses the same scheduler name, so both tools queue into one
	        // scheduler per version.
	        String schedName = "AGENT_SCHEDULER_OBJECT" ;

	        Version version = GothicApplication.getApplication().getCurrentDocument().getVersion() ;

	        boolean schedExists = AgentScheduler.checkSchedulerExists( version, schedName ) ;

	        AgentScheduler scheduler ;
	        if( schedExists )
	          scheduler = AgentScheduler.findScheduler( version, schedName ) ;
	        else
	          scheduler = new AgentScheduler( version, schedName ) ;

	        // clear any events left in the scheduler at these interrupt levels
	        AgentScheduler.deleteInterruptLevel( version, 32 ) ;
	        AgentScheduler.deleteInterruptLevel( version, 4 ) ;
	        AgentScheduler.deleteInterruptLevel( version, 8 ) ;
	        AgentScheduler.deleteInterruptLevel( version, 16 ) ;

	    	
	        Geometry geomId = (Geometry) selObj.getValue("geometry");

	        GothicObject mesoAgent = AgentUrbanBlock.CreateFromArea( version, geomId);

	        scheduler.addEntry( mesoAgent) ;
	        
	      }
	      catch( GothicException e )
	      {
	        // A GothicException from the lookup, the agent creation or the queuing is reported
	        // through the application error handler and does not propagate.
	        GothicApplication.handleError( "An error occured while the agent was processing.", e ) ;
	      }
	}

}
