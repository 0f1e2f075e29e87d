/*
 * Builds a duals meso agent from the user's current selection. The selection may contain dual
 * carriageway links or traffic island links, but not both. The road nature of the first
 * Road_Link_polyline found sets the expected kind, and a link of the other kind marks the
 * selection as mixed and ends the scan. Duals without a one-way flag of 1 or -1 are skipped, while
 * traffic island links are always kept. On confirmation, the kept links are tied to a new
 * agent_road_duals object and scheduled in the same way as the whole-network tools.
 */
package welvatro.tools;

import gothic.descriptor.AgentScheduler;
import gothic.descriptor.Collection;
import gothic.descriptor.Dict;
import gothic.descriptor.Version;
import gothic.jade.desktop.GothicApplication;
import gothic.jade.desktop.GothicDocument;
import gothic.jade.desktop.GothicFunction;
import gothic.jade.dialog.GothicOptionPane;
import gothic.jade.operations.ObjectSelection;
import gothic.jade.operations.SelectedObject;
import gothic.main.GothicException;
import gothic.main.GothicObject;
import gothic.support.Agent;
import gothic.support.rv.VersionConstructObjectRV;

import java.util.ArrayList;
import java.util.Iterator;

public class PopulateSelectedDuals extends GothicFunction 
{
  public String myFunctionName() 
  {
	return "Collect Selected Duals or TILs -> Twins";
  }
 
//	Repopulate agent list into the controlling meso object.
	
  public void myFunction()  throws GothicException
  {

      try {                               
   	    // Get access to the current document and its version.
   	    GothicDocument doc = GothicApplication.getApplication().getCurrentDocument();
   	    Version version=doc.getVersion();

		ArrayList objList = new ArrayList();

		ObjectSelection objSelection = doc.getCurrentView().getStack().getSelectedObjects();
		
		 	
		// An empty selection returns before any prompt is shown or any object is built.
		if (objSelection.getSize() == 0) {
			GothicOptionPane.showWarningDialog(null,"No objects selected.");
			return;
			}
		
		 boolean typeSet = false;
 		 boolean mixed = false;
		 boolean dualBunch = false;
		 boolean onewayFlagged = true;


	     // The loop condition stops the scan as soon as mixed is set, so the objects after it are
	     // never read.
	     for (Iterator it = objSelection.getIteratorOverSelectedObjects(); it.hasNext() && !mixed;) {
				SelectedObject selObject = (SelectedObject)it.next();
				GothicObject objId = selObject.getGothicObject();
				// Objects of any other class are passed over and leave every flag unchanged.
				if (objId.getGothicClassName().equals ("Road_Link_polyline")){
					String roadNature = (String)objId.getValue("roadnat");
					// dualBunch is fixed by the first matching link: it is true only if that
					// link's nature is Dual Carriageway.
					if (!typeSet) {
						typeSet = true;
						dualBunch = roadNature.equals("Dual Carriageway");
					} 
					
					if (roadNature.equals("Dual Carriageway")) {
						if (!dualBunch) 
							mixed = true;		
						// A missing flag, or any value other than 1 or -1, clears onewayFlagged,
						// and continue leaves the link out of objList.
						if (objId.getValue("flag")==null || (((Integer)objId.getValue("flag")).intValue() != 1 && ((Integer)objId.getValue("flag")).intValue() != -1)){
							if (onewayFlagged)
								onewayFlagged = false;
							continue;
						}
						objList.add(objId);
					}
					else if (roadNature.startsWith("Traffic Island Link")) {
						if (dualBunch)
							mixed = true;
						objList.add(objId);
					}
					
				}	
	     }
	     
	    
		// A mixed selection returns without building anything, even if some links were already
		// gathered.
		if (mixed) {
			GothicOptionPane.showWarningDialog(null,"Mixed selection of dual(s) and TIL(s) not allowed.");
			return;
		}
		
			
		int numElements = objList.size();
		int yes = 0;
		
		
		// With 4 selected duals of which 1 is unflagged, objList holds 3 and the warning prompt
		// reports 3. A traffic island link selection never clears onewayFlagged, so it always gets
		// the plain prompt.
		if (!onewayFlagged && dualBunch)
			yes = GothicOptionPane.showYesNoQuestionDialog(null, "Warning - some duals' oneway flags were not set. These links will be ignored. \n" + numElements +  " items in duals list - create meso and place on stack?");
		else
			yes = GothicOptionPane.showYesNoQuestionDialog(null, numElements + " items in duals list - create meso and place on stack?");
	    if (yes == 0) {
	    	// If every selected dual was unflagged, objList is empty and a confirmed prompt only
	    	// shows a warning.
	    	if (numElements > 0){
	    		// Construct a new meso object.
	    	    version.startCacheTransaction();
	    		VersionConstructObjectRV constructObjId=version.constructObject("agent_road_duals",null);
	    		GothicObject builtObject=constructObjId.retobjId;
	    		Collection transacDict = version.commitCacheTransactionDict();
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
		 		    // The scheduler with the fixed name is reused if present and created
		 		    // otherwise.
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
	 			// The scheduler receives only the meso, after the members and the meso have all
	 			// been initialised.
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
		// The error is printed, then rethrown as a new GothicException prefixed with Operation
		// failed.
		throw new GothicException("Operation failed" + ge.toString());     

      }
     
	}
}
