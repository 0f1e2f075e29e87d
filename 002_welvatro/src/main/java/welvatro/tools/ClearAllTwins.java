package welvatro.tools;

import gothic.descriptor.Query;
import gothic.descriptor.QueryIterator;
import gothic.descriptor.Version;
import gothic.jade.desktop.GothicApplication;
import gothic.jade.desktop.GothicDocument;
import gothic.jade.desktop.GothicFunction;
import gothic.main.GothicException;
import gothic.main.GothicObject;
import gothic.support.rv.QueryIteratorIteratorGetAndStepRV;

import javax.swing.JOptionPane;

/**This helper to use as part of dataset cleaning takes each
 * twinned meso in turn and deletes it from the dataset.
 */
public class ClearAllTwins extends GothicFunction {
	
	
    
    /**
     * Name displayed in menu.
     */
    public String myFunctionName() {
        return "Clear All Twins from Dataset";
    }
	

	public void myFunction() throws GothicException {

	    try {
			GothicDocument doc = GothicApplication.getApplication().getCurrentDocument();
	        GothicApplication currentApp = GothicApplication.getApplication();
	        
			Version version = doc.getVersion();
			
	     	//Now find the ids of the mesos with agent_road_twins activity objects
	     	Query query_id = new Query();
			query_id.setVersion(version);
	     	// Selects every object whose classes include agent_road_twins.
	     	query_id.setString("All | x:('agent_road_twins' in x.classes)");
			query_id.compile();
			QueryIterator it = query_id.getIterator(null, null);
	     	QueryIteratorIteratorGetAndStepRV itstep = it.iteratorGetAndStep();
			
				// All deletions share one cache transaction. If an exception is thrown, it is rolled
				// back.
				version.startCacheTransaction();
			try {
				while (!itstep.eoi) 
				{
					GothicObject mesoId = (GothicObject) itstep.value.getValue(7, version);
					mesoId.setVersion(version);
				
					// The first meso of a pair is cleaned with TwinMesoTools before it is destroyed.
					// The second is destroyed directly.
					if (TwinMesoTools.isFirstOfMesoPair(mesoId)) {
					
						TwinMesoTools.cleanTwin(mesoId,version,true);
						mesoId.destructObject();
					 } else {
						// delete the second object in twin pair
						mesoId.destructObject();
					 }
				
			 								
					// The iterator advances only after the current meso is handled.
					itstep=it.iteratorGetAndStep();
				}
				version.commitCacheTransaction();
			} catch (GothicException x) {
				// the deletions made so far are undone
				version.rollbackCacheTransaction();
				throw x;
			}
			//And redraw the view
	     	doc.getCurrentView().redrawImage();

            JOptionPane.showMessageDialog(currentApp.getFrame(), "Twins cleared");
	        
	     	} catch (GothicException ge) 
			{
					System.out.println("Error:"+ge.getMessage());
					ge.print();
					// Rethrows with the original exception text appended to the message.
					throw new GothicException("Operation failed"+ge.toString());
			}
	}

	
	
}
