/*
 * Asks the user for an agent class, queries every object of that class, and destroys each one
 * whose "__agent_status" is 1. Each destruction is committed in its own cache transaction. A
 * cancelled prompt or an unknown class ends the run quietly.
 */
package welvatro.tools;

import gothic.descriptor.Collection;
import gothic.descriptor.Mark;
import gothic.descriptor.Query;
import gothic.descriptor.Version;
import gothic.jade.desktop.GothicApplication;
import gothic.jade.desktop.GothicFunction;
import gothic.main.GothicException;
import gothic.main.GothicObject;

import javax.swing.JOptionPane;

public class DestroyDeletedAgents extends GothicFunction {

	public String myFunctionName(){
		return "Destroy Deleted Agents";
	}
	
	protected void myFunction() throws Exception {
		Version version = GothicApplication.getApplication().getCurrentDocument().getVersion();
		
		String className = getClassName(version);
		if (className == null) return;  //operation cancelled or unknown class
		
		// For a class named Road, the query reads All | x:(x.class="Road").
		String theQuery = new StringBuffer(100)
			.append("All | x:(x.class=\"")
			.append(className)
			.append("\")")
			.toString();
		Collection objColn = Query.doSimple(version, theQuery, null);
		
		// No mark has been made yet on an empty result, so only the collection needs releasing
		// here.
		if (objColn.numberOfElements() == 0) {
			objColn.destroy();
			return;
		}
		
		Mark mark = objColn.mark(2, null,
			0);
		
		while (mark.isValid()) {
			GothicObject agentObj = (GothicObject)mark.getNextMarkedElement();
			agentObj.setVersion(version);
			Integer status = (Integer)agentObj.getValue("__agent_status");
			// status 1 marks a deleted agent
			if (status.intValue() == 1) {
				version.startCacheTransaction();
				agentObj.destructObject();
				try{
					version.commitCacheTransaction();
				}catch(GothicException x){
					// A failed commit is rolled back, and the collection and mark are released
					// before rethrowing, so no transaction is left open.
					version.rollbackCacheTransaction();
					objColn.destroy();
					mark.destroy();
					throw x;
				}
				System.out.println("Destroyed deleted agent");
			}
		}
		objColn.destroy();
		mark.destroy();
	}
	
	private String getClassName(Version version)
	throws GothicException {
		String response = JOptionPane.showInputDialog(null,
			"Enter the name of agent class for which to destroy the deleted agents",
			"Gothic class name", JOptionPane.QUESTION_MESSAGE);
		// Swing returns null when the dialog is cancelled; a name absent from the schema also
		// yields null, so either case stops the caller.
		if (response == null) return null;
		boolean exists = version.getSchema().checkClassExists(response);
		if (exists) {
			return response;
		} else {
			return null;
		}
	}
	
	
}
