package welvatro.tools;

import gothic.descriptor.Collection;
import gothic.descriptor.Set;
import gothic.main.GothicException;
import gothic.main.GothicObject;

//***********************************************************************
//*** Class: AgentTools
//*** Description: Provides tools to work with agents.
//***********************************************************************

public class AgentTools
{

	
	//********************************************************************
	//*** Method GetAllControllingMesos
	//********************************************************************
	
	public static Collection GetAllControllingMesos(GothicObject agentId) throws GothicException
	{

		//*** Function returns all controlling mesos up the hierarchy ****
		//*****************************************************************
		
		Collection topMesos = new Set(7);
		
		GothicObject controlMeso;
		

		// The agent itself is not included. Collection starts with its direct controlling meso.
		controlMeso = (GothicObject)agentId.getValue("__controlling_meso");

		// The loop stops only on a null controlling meso, so the meso chain must end without a
		// cycle.
		while (controlMeso != null) {
			
		    topMesos.addElement(controlMeso);
			
			//*** Now return one step up the hierarchy (i.e. child -> parent meso) ***
			controlMeso = (GothicObject)controlMeso.getValue("__controlling_meso");
				
		}


		return topMesos;

	}
}
