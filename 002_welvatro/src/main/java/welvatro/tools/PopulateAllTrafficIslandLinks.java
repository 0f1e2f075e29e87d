/*
 * Builds a meso agent over every road link polyline whose road nature is Traffic Island Link or
 * Traffic Island Link At Junction. Unlike the duals tool, every matching link is kept whether or
 * not its one-way flag is set; the flag only chooses which confirmation prompt appears. On
 * confirmation, an agent_road_duals object is constructed and set as each link's
 * __controlling_meso. The links and the meso are then initialised, and only the meso is entered on
 * the named scheduler before it is activated.
 */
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

public class PopulateAllTrafficIslandLinks extends GothicFunction 
{
  public String myFunctionName() 
  {
	return "Collect All Traffic Island Links -> Twins";
  }
 
//	Repopulate agent list into the controlling meso object.
	
  public void myFunction()  throws GothicException
  {


      try {                               
   	    // Get access to the current document and its version.
   	    GothicDocument doc = GothicApplication.getApplication().getCurrentDocument();
   	    Version version=doc.getVersion();

		ArrayList objList = new ArrayList();

		Query query_id=new Query();
		
	    query_id.setVersion(version);
	    // Each of the two or clauses matches one road nature exactly.
	    query_id.setString("All | x:('Road_Link_polyline' in x.classes) and ((x.'roadnat' = 'Traffic Island Link At Junction') or (x.'roadnat' = 'Traffic Island Link'))");
	    query_id.compile();
	    
	    QueryIterator it;

	    it=query_id.getIterator(null,null);

	    								
	    QueryIteratorIteratorGetAndStepRV itstep=it.iteratorGetAndStep();
		
		// collect all the links and note whether any of them has a one-way flag set.
		boolean onewayFlagged = false;
		while (!itstep.eoi){
		
//			Get access to the fields
			GothicObject objId=(GothicObject)itstep.value.getValue(7,version);	    

            // onewayFlagged turns true at the first link whose flag is 1 or -1 and is never reset.
            // The leading test skips the flag reads once it is set.
            if (!onewayFlagged && (objId.getValue("flag")!=null && (((Integer)objId.getValue("flag")).intValue() == 1 || ((Integer)objId.getValue("flag")).intValue() == -1)) )
				onewayFlagged = true;

			// Links are added whatever their flag, so 5 links of which 1 is flagged give a prompt
			// reporting 5 items.
			objList.add(objId);
			itstep=it.iteratorGetAndStep();
		}
		
		int numElements = objList.size();
		int yes = 0;

		// The UNFLAGGED prompt appears only when no link has a flag of 1 or -1, which includes a
		// query that matches nothing.
		if (!onewayFlagged) {	
			yes = GothicOptionPane.showYesNoQuestionDialog(null, numElements + " one-way UNFLAGGED items in traffic island links list - create meso and place on stack?");
		}
		else
			yes = GothicOptionPane.showYesNoQuestionDialog(null, numElements + " items in traffic island links list - create meso and place on stack?");


	    if (yes == 0) {
	    	// With 0 links, a confirmed prompt shows the empty-list warning and nothing is built.
	    	if (numElements > 0){
	    		// Construct a new meso object.
	    	    version.startCacheTransaction();
	    		VersionConstructObjectRV constructObjId=version.constructObject("agent_road_duals",null);
	    		GothicObject builtObject=constructObjId.retobjId;
	    		Collection transacDict = version.commitCacheTransactionDict();
	    		// The value stored in the commit's dictionary under the object returned during the
	    		// transaction is the object that the links point to.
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
	 				Agent.initialise(version,(GothicObject)objList.get(i));
	 			}
	 			// Members and meso are all initialised, but the scheduler gets only the meso.
	 			Agent.initialise(version,newObject);
		 		agentSched.addEntry(newObject);
		 		

				System.out.println("===============================================");				
				System.out.println("===============================================");					
		 		agentSched.activate(null);
		 		}
		    else
		    	GothicOptionPane.showWarningDialog(null,"No duals in list ");
	    }
      }
      catch (GothicException ge) 
      {
      	System.out.println("Error:"+ge.getMessage());
    	ge.print();
		// The error is printed and rethrown with the message prefixed by Operation failed.
		throw new GothicException("Operation failed" + ge.toString());     

      }
     
	}
}
