package welvatro.tools;

import gothic.descriptor.AgentScheduler;
import gothic.descriptor.Collection;
import gothic.descriptor.Dict;
import gothic.descriptor.Query;
import gothic.descriptor.QueryIterator;
import gothic.descriptor.Version;
import gothic.jade.desktop.GothicApplication;
import gothic.jade.desktop.GothicDocument;
import gothic.jade.desktop.GothicFunction;
import gothic.jade.dialog.GothicOptionPane;
import gothic.main.GothicException;
import gothic.main.GothicObject;
import gothic.support.Agent;
import gothic.support.rv.QueryIteratorIteratorGetAndStepRV;
import gothic.support.rv.VersionConstructObjectRV;

import java.util.ArrayList;

import javax.swing.JOptionPane;

/**
 * Menu function that gathers all "agent_road_twins" into one "agent_road_centrelines" meso and
 * schedules it.
 */
public class PopulateAllTwins extends GothicFunction 
{
// Repopulate agent list into the controlling meso object.
	
  public String myFunctionName() 
  {
    return "Collect all Twins -> Centrelines Agent";
  }

  public void myFunction()  throws GothicException
  {
      try {                               
    	  
    	ArrayList objList = new ArrayList();

	    // Get access to the current document and its version.
	    GothicApplication currentApp=GothicApplication.getApplication();    	       	    
	    GothicDocument doc = currentApp.getCurrentDocument();
	    
   	    Version version=doc.getVersion();
		Query query_id=new Query();
		
	    query_id.setVersion(version);
	    query_id.setString("All | x:('agent_road_twins' in x.classes)");
	    query_id.compile();
	   
	    QueryIterator it;

	    it=query_id.getIterator(null,null);
	    QueryIteratorIteratorGetAndStepRV itstep=it.iteratorGetAndStep();
		
        // Cleanup runs in one transaction before the user is asked. Twins are cleaned, and orphans
        // marked deleted, even if the answer is No.
        version.startCacheTransaction();
        
		while (!itstep.eoi){
			//	Get access to the fields
			GothicObject objectId=(GothicObject)itstep.value.getValue(7,version);	    
			objectId.setVersion(version);
	
			// Only twins in a meso pair are collected. Any other twin is deleted and given status
			// 1, which MesoTools treats as deleted.
			if (TwinMesoTools.isMemberOfMesoPair(objectId)) {
				// Clean up attributes. Don't delete micros from meso (false).
				TwinMesoTools.cleanTwin(objectId, version, false);
				objList.add(objectId);
			}
			else {
				// Delete it as it's not part of any meso (true).
				TwinMesoTools.cleanTwin(objectId, version, true);
				// mark the agent as deleted
				objectId.setValue("__agent_status",new Integer(1));
			}
	    
		itstep=it.iteratorGetAndStep();
		}
		
		version.commitCacheTransaction();

		int numElements = objList.size();
		int yes = GothicOptionPane.showYesNoQuestionDialog(null, numElements +  " items in centrelines list - create meso and place on stack?");
		
	    // 0 is taken as the confirming answer.
	    if (yes == 0) {
	    	if (numElements > 0){
	    		// Construct a new meso object.
	    	    version.startCacheTransaction();
	    		VersionConstructObjectRV constructObjId=version.constructObject("agent_road_centrelines",null);
	    		GothicObject builtObject=constructObjId.retobjId;
	    		Collection transacDict = version.commitCacheTransactionDict();
	    		// Use the committed object from the dictionary returned on commit.
	    		GothicObject newObject = (GothicObject)((Dict)transacDict).getValue(builtObject);
	    		transacDict.destroy();
	    		
	    		newObject.setVersion(version);

	    		//Put the micros' controlling meso variables in the twins.
	    		version.startCacheTransaction();
	    		for (int i = 0; i < objList.size();i++) { //run through objList
		    		GothicObject tmpObj = (GothicObject)objList.get(i);
		    		tmpObj.setValue("__controlling_meso",newObject);		
	    		}
	    		version.commitCacheTransaction();
	 			// Get the agent scheduler, or create one if one doesn't exisit
	 			boolean present = AgentScheduler.checkSchedulerExists(version,"AGENT_SCHEDULER_OBJECT");
	 			AgentScheduler agentSched;
	 			
	 			if (present) {
	 			    System.out.println("present");
		 		    agentSched=AgentScheduler.findScheduler(version,"AGENT_SCHEDULER_OBJECT");
	 			}	 
	 			else {
	 			    System.out.println("not present");
		 		    agentSched=new AgentScheduler(version,"AGENT_SCHEDULER_OBJECT");				
	 			}   
	 
	 			// Put the twins on to the agent scheduler - these could come from disparate parts of the road network
	 			for (int i = 0; i < objList.size();i++) {
	 				// Members are initialised before the meso, and only the meso is added to the
	 				// scheduler.
	 				Agent.initialise(version,(GothicObject)objList.get(i));
	 			}
	 			Agent.initialise(version,newObject);
		 		agentSched.addEntry(newObject);
		 		

 				System.out.println("===============================================");				
 				System.out.println("===============================================");					
		 		agentSched.activate(null);
	 		}
		    else
		    	JOptionPane.showMessageDialog(currentApp.getFrame(),"No twins in list ");
	    }

      }
      catch (GothicException ge) 
      {
      	System.out.println("Error:"+ge.getMessage());
    	ge.print();
		throw new GothicException("Operation failed" + ge.toString());     
      }
		
	}

}
