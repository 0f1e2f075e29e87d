package welvatro.tools;

import gothic.descriptor.Dict;
import gothic.descriptor.Geometry;
import gothic.descriptor.SpatialIndex;
import gothic.descriptor.Version;
import gothic.jade.desktop.GothicApplication;
import gothic.jade.desktop.GothicFunction;
import gothic.main.GothicException;
import gothic.main.GothicObject;
import gothic.support.Agent;
import gothic.support.util.Envelope;

/** This class can be used to create the top level agent, whose geometry covers
 *  the data range of the version plus a margin.
 */
public class CreateTopLevelAgent extends GothicFunction {
	public String myFunctionName(){
		return "Create Top Level Agent";
	}
	
	public void myFunction(){		
		try{
			Version version = GothicApplication.getApplication().getCurrentDocument().getVersion();
			createTopLevelAgent(version);
		}catch(GothicException x){
			GothicApplication.handleError("Error while creating the top level agent.",x);
		}
	}
		
	/** Creates the top level agent and initialises it.
	 */
	public static GothicObject createTopLevelAgent(Version version) throws GothicException{
		SpatialIndex index = version.getSpatialIndex();
		Envelope env = index.getDataRange();
		// The data range is widened by 100 on every side, so an x range of 0..500 becomes
		// -100..600.
		Envelope coords = new Envelope(env.xLo-100,env.yLo-100,
			env.xHi+100,env.yHi+100);
		Geometry mbrGeom = Geometry.saBuildFromRegion(
			version.getSpace(),coords.xLo,coords.yLo,
			coords.xHi,coords.yHi);
		version.startCacheTransaction();
		GothicObject gothObj;
		try{
			int topLevelClassId = version.getSchema().getClassId("AGENT_TOP_LEVEL");
			gothObj = version.createObject(topLevelClassId);
			gothObj.setValue("geometry",mbrGeom);
			Dict transDict = version.commitCacheTransactionDict();
			// The commit maps the cached object to its committed counterpart, and that counterpart
			// is what gets initialised and returned.
			gothObj = (GothicObject)transDict.getValue(gothObj);
			transDict.destroy();
		}catch(GothicException x){
			// A failure is rolled back before rethrowing, so no cache transaction stays open.
			version.rollbackCacheTransaction();
			throw x;
		}finally{
			// The value is stored on the object, so the local geometry is released.
			mbrGeom.destroy();
		}
		// This runs only after a successful commit.
		Agent.initialise(version,gothObj);
		return gothObj;
	}
}
