package welvatro.gen.agents;

import gothic.descriptor.Dict;
import gothic.descriptor.Geometry;
import gothic.descriptor.Version;
import gothic.main.GothicException;
import gothic.main.GothicObject;
import gothic.support.Agent;

/** The urban block meso agent: an agent of class AGENT_URBAN_BLOCK whose geometry
 *  is the area of the block.
 */
public class AgentUrbanBlock {
	/** Creates the urban block agent holding the area and initialises it.
	 */
	public static GothicObject CreateFromArea(Version version, Geometry area) throws GothicException{
		version.startCacheTransaction();
		GothicObject gothObj;
		try{
			int classId = version.getSchema().getClassId("AGENT_URBAN_BLOCK");
			gothObj = version.createObject(classId);
			gothObj.setValue("geometry",area);
			Dict transDict = version.commitCacheTransactionDict();
			gothObj = (GothicObject)transDict.getValue(gothObj);
			transDict.destroy();
		}catch(GothicException x){
			version.rollbackCacheTransaction();
			throw x;
		}
		Agent.initialise(version,gothObj);
		return gothObj;
	}
}
