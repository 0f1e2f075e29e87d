/*
 * Builds one duals meso agent from every road link polyline whose road nature is Dual Carriageway.
 * A query gathers the links and splits them into those with a one-way flag of 1 or -1 and those
 * without. Only the flagged ones are used, unless none are flagged, in which case the unflagged
 * ones are used instead. After the user confirms, a new agent_road_duals object becomes each
 * chosen link's __controlling_meso. All of them are initialised as agents, and only the meso is
 * entered on the named scheduler, which is then activated.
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

public class PopulateAllDuals extends GothicFunction 
{
  public String myFunctionName() 
  {
	return "Collect All Duals -> Twins";
  }
 
//	Repopulate agent list into the controlling meso object.
	
  public void myFunction()  throws GothicException
  {

      try {                               
   	    // Get access to the current document and its version.
   	    GothicDocument doc = GothicApplication.getApplication().getCurrentDocument();
   	    Version version=doc.getVersion();


		ArrayList objList = new ArrayList();
		ArrayList nullObjList = new ArrayList();

		Query query_id=new Query();
		
	    query_id.setVersion(version);
	    // The query must be compiled before an iterator can be taken from it.
	    query_id.setString("All | x:('Road_Link_polyline' in x.classes) and ((x.'roadnat' = 'Dual Carriageway'))");
	    query_id.compile();
	    
	    QueryIterator it;

	    it=query_id.getIterator(null,null);

	    								
	    // Each step carries the current value and an eoi marker. The loop advances only through
	    // the iteratorGetAndStep call at its end, so without that call it would never reach eoi.
	    QueryIteratorIteratorGetAndStepRV itstep=it.iteratorGetAndStep();
		
		// find the objects which have been flagged. If no objects are found, then search for unflagged objects.
		boolean onewayFlagged = true;
		while (!itstep.eoi){
		
//			Get access to the fields
			GothicObject objId=(GothicObject)itstep.value.getValue(7,version);	    

            // A missing flag counts as unflagged, and so does any value other than 1 or -1, such
            // as 0.
            if (objId.getValue("flag")!=null && (((Integer)objId.getValue("flag")).intValue() == 1 || ((Integer)objId.getValue("flag")).intValue() == -1))
				objList.add(objId);
			else {
				// One unflagged link is enough to keep onewayFlagged false for the rest of the
				// scan, which selects the warning prompt below.
				if (onewayFlagged)
					onewayFlagged = false;
				
				nullObjList.add(objId);
			}

			itstep=it.iteratorGetAndStep();
		}
		
		int numElements = objList.size();
		int yes = 0;
		// With 0 flagged and 4 unflagged links, objList takes the 4 unflagged ones and the
		// unflagged prompt is shown. With 3 flagged and 2 unflagged, objList holds 3,
		// onewayFlagged is false and the warning prompt reports 3.
		if (numElements == 0) {	
			objList.addAll(nullObjList);
			numElements = objList.size();
			yes = GothicOptionPane.showYesNoQuestionDialog(null, numElements + " one-way unflagged items in duals list - create meso and place on stack?");
		}
	
		else if (onewayFlagged)
			yes = GothicOptionPane.showYesNoQuestionDialog(null, numElements + " one-way flagged items in duals list - create meso and place on stack?");
		else 
			yes = GothicOptionPane.showYesNoQuestionDialog(null, "Warning - some duals' one-way flags were not set. These links will be ignored. \n" + numElements +  " one-way flagged items in duals list - create meso and place on stack?");
		
	    
		
	    
	    // Only a result of 0 goes on to build anything.
	    if (yes == 0) {
	    	if (numElements > 0){
	    		// Construct a new meso object.
	    	    version.startCacheTransaction();
	    		VersionConstructObjectRV constructObjId=version.constructObject("agent_road_duals",null);
	    		GothicObject builtObject=constructObjId.retobjId;
	    		Collection transacDict = version.commitCacheTransactionDict();
	    		// The committed dictionary is read with the object returned during the transaction
	    		// as its key, and the value found there is the object linked and scheduled below.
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
	 			// The fixed name AGENT_SCHEDULER_OBJECT means repeated runs reuse the same
	 			// scheduler.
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
		// The failure is printed and then rethrown as a new GothicException whose message starts
		// with Operation failed.
		throw new GothicException("Operation failed" + ge.toString());     

      }
     
	}
}
