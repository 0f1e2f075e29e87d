/*
 * Prints one line for each entry of a sub-agent state dictionary, showing the agent's class name
 * and hash code followed by its state string.
 */
package welvatro.tools;

import gothic.descriptor.Dict;
import gothic.descriptor.Version;
import gothic.main.GothicException;
import gothic.main.GothicObject;

public class PrintTools {
	  public static void PrintSubAgentStateDict(Dict myDict, Version version) throws GothicException {
		  try {
			  // Indices run from 1 up to numberOfElements. A GothicException is printed and not
			  // rethrown.
			  for (int i = 1; i <= myDict.numberOfElements() ;i++) {
				  GothicObject currentAgent = (GothicObject) myDict.getElement(0, new Integer(i));
				  currentAgent.setVersion(version);
				  String currentState = (String) myDict.getValue(currentAgent);
				  System.out.println("--- " + currentAgent.getGothicClassName() + " " + currentAgent.hashCode() + " => " + currentState);
			  }
		  } catch(GothicException ge) {
			   ge.printStackTrace();
			   System.out.println("Error in PrintSubAgentStateDict " + ge.toString() );   

		  }
	  }

}
