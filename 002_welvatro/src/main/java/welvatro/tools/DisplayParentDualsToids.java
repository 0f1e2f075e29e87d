/*
 * Lists the "toid" of every object in the selected "Road_Centre_polyline" object's "parent_duals"
 * list, one per line, in an information dialog. Without a selection it does nothing, and a read
 * error is reported instead of showing the dialog.
 */
package welvatro.tools;

import gothic.descriptor.List;
import gothic.descriptor.Mark;
import gothic.descriptor.Version;
import gothic.jade.desktop.GothicApplication;
import gothic.jade.desktop.GothicFunction;
import gothic.jade.dialog.GothicOptionPane;
import gothic.main.GothicException;
import gothic.main.GothicObject;

public class DisplayParentDualsToids extends GothicFunction {
	
	public String myFunctionName(){
		return "Display Parent Duals TOIDs";
	}
	
	public void myFunction(){
		Version ver = GothicApplication.getApplication().getCurrentDocument().getVersion();
		
		GothicObject feature = SelectedObjects.getSelectedObject("Road_Centre_polyline");
		if (feature == null) return;
		
		String message = "This object was generalised from objects\nwith the following TOIDs:\n\n";
		
		try{
			List sourceObjs = (List)feature.getValue("parent_duals");
			Mark mark = sourceObjs.mark(2,null,0);
			while (mark.isValid()){
				GothicObject oldDual = (GothicObject)mark.getNextMarkedElement();
				// Each listed object is bound to the current version before its TOID is read.
				oldDual.setVersion(ver);
				String toid = (String)oldDual.getValue("toid");
				message += toid + "\n";
			}
			// The list and the mark are released only after the whole message has been built.
			sourceObjs.destroy();
			mark.destroy();
		}catch(GothicException x){
			GothicApplication.handleError("An error occured while tracing TOIDs.",x);
			return;
		}
		
		GothicOptionPane.showInformationDialog(null,message);
	}
}
