/*
 * Starts the interactive twin-unpairing tool by pushing a new UnpairTwinOperation onto the
 * function's operation stack, where it waits for the user's click.
 */
package welvatro.tools;

import gothic.jade.desktop.GothicFunction;
import gothic.main.GothicException;

public class UnpairTwinMeso extends GothicFunction
{

    @Override
    public String myFunctionName()
    {
      return "Unpair a Single Paired Twin" ;
    }

    protected void myFunction() throws GothicException
    {
      if(  this.getStack() != null ) // only when an operation stack is available
      {
      this.getStack().pushOp( new UnpairTwinOperation( this ) ) ;
      }
    }
}
