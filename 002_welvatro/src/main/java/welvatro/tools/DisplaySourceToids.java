/*
 * Lists the "toid" of every object in the selected "AGENT_RURAL_BUILDING_AMALGAM" object's
 * "SOURCE_OBJECTS" set, one per line, in an information dialog. Nothing happens without a
 * selection, and a read error is reported instead of showing the dialog.
 */
package welvatro.tools;

import gothic.descriptor.Mark;
import gothic.descriptor.Set;
import gothic.descriptor.Version;
import gothic.jade.desktop.GothicApplication;
import gothic.jade.desktop.GothicFunction;
import gothic.jade.dialog.GothicOptionPane;
import gothic.main.GothicException;
import gothic.main.GothicObject;

public class DisplaySourceToids extends GothicFunction {
	
	public String myFunctionName(){
		return "Display Source TOIDs";
	}
	
	public void myFunction(){
		Version ver = GothicApplication.getApplication().getCurrentDocument().getVersion();
		
		GothicObject feature = SelectedObjects.getSelectedObject("AGENT_RURAL_BUILDING_AMALGAM");
		if (feature == null) return;
		
		String message = "This object was generalised from objects\nwith the following TOIDs:\n\n";
		
		try{
			Set sourceObjs = (Set)feature.getValue("SOURCE_OBJECTS");
			Mark mark = sourceObjs.mark(2,null,0);
			while (mark.isValid()){
				GothicObject building = (GothicObject)mark.getNextMarkedElement();
				// Each member of the set is bound to the current version before its TOID is read.
				building.setVersion(ver);
				String toid = (String)building.getValue("toid");
				message += toid + "\n";
			}
			// The set and its mark are released once every TOID has been appended.
			sourceObjs.destroy();
			mark.destroy();
		}catch(GothicException x){
			GothicApplication.handleError("An error occured while tracing TOIDs.",x);
			return;
		}
		
		GothicOptionPane.showInformationDialog(null,message);
	}
}
