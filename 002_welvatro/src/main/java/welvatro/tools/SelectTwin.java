package welvatro.tools;

import gothic.jade.desktop.GothicFunction;
import gothic.main.GothicException;

/**
 * SelectTwin pushes a new SelectTwinOperation onto the stack
 * when the user selects SelectTwin
 */
public class SelectTwin extends GothicFunction
{	public String myFunctionName()
   {	return "Stitch a Single Paired Twin";	}
	
   /**
    * With no operation stack the tool does nothing.
    */
   protected void myFunction() throws GothicException
   {	if (getStack()!=null)
            getStack().pushOp(new SelectTwinOperation(this));
    }
}
