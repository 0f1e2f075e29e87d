/*
 * Wraps Lull calls on a version's topology settings: face maintenance, whether a class is
 * topological or spaghetti, the optimise_modify setting, topology rules and the last topology
 * error. Setters throw GothicException when the returned status is not Lull.GOTH__NORMAL, and the
 * three getters first compile a small embedded Lull function, returning null if that compile
 * fails. structureObject builds on these: it saves two settings, rewrites an object's geometry
 * inside a cache transaction, checks for errors and restores the settings in a finally block,
 * while structureObjects and structureClass repeat it over collections. The remaining methods walk
 * node, link and geometry objects, passing them through unflagObject and releasing the descriptors
 * they obtain with destroy().
 */
package welvatro.tools;

import gothic.descriptor.Bag;
import gothic.descriptor.Collection;
import gothic.descriptor.Geometry;
import gothic.descriptor.List;
import gothic.descriptor.Mark;
import gothic.descriptor.Query;
import gothic.descriptor.Schema;
import gothic.descriptor.Set;
import gothic.descriptor.ValueRecord;
import gothic.descriptor.Version;
import gothic.main.GothicException;
import gothic.main.GothicObject;
import gothic.support.Lull;

import java.util.ArrayList;

/**
* A class for controling topology and providing higher level functions on <code>edge</code>s
*/

public class Topology {
	/**
	 * Rule types for the topoRuleType argument of addTopoRule, forwarded unchanged to
	 * topoprim_add_rule.
	 */
	public final static int TOPOP_SHARE_NODE = 0;
	public final static int TOPOP_NODE_SPLIT_LINK = 1;
	public final static int TOPOP_LINK_SPLIT_LINK = 4;
	
	/**
	 * Name under which LULL_FUNCTION1_TEXT is compiled and then called by getClassTopoStatus; the
	 * function returns the spaghetti flag of class_name, or the result of error_report_status when
	 * the primitive fails.
	 */
	private final static String LULL_FUNCTION1 = "topoprim_test_spaghetti_class_JAVA";
	private final static String LULL_FUNCTION1_TEXT = "function boolean "+LULL_FUNCTION1+"(VAC vac_id, string class_name)   \n"+
													 "begin   \n"+
													 "\tinteger st;   \n"+
													 "\tboolean ret_enable;  \n"+
													 "   \n"+
													 "\tst := topoprim_test_spaghetti_class(vac_id, class_name, ret_enable);   \n"+
													 "\tif (st != GOTH__NORMAL) then return error_report_status(st);  \n"+
												   	 "   \n"+
													 "\treturn ret_enable;  \n"+
												   	 "end;";
	
	/**
	 * Compiled and called by getOptimiseModifyStatus; it reads optimise_modify through
	 * topoprim_get_data in the same way.
	 */
	private final static String LULL_FUNCTION2 = "topoprim_get_opt_mod_data_JAVA";
	private final static String LULL_FUNCTION2_TEXT = "function boolean "+LULL_FUNCTION2+"(VAC vac_id)   \n"+
													 "begin   \n"+
													 "\tinteger st;   \n"+
												   	 "\tboolean ret_enable;  \n"+
												   	 "   \n"+
													 "\tst := topoprim_get_data(vac_id, \"optimise_modify\", ret_enable);   \n"+
													 "\tif (st != GOTH__NORMAL) then return error_report_status(st);  \n"+
												   	 "   \n"+
													 "\treturn ret_enable;  \n"+
												   	 "end;";
	
	/**
	 * Called by reportLastTopoError; returns an empty string when topoprim_report_last_error2
	 * reports no error, otherwise one formatted line with the error name, the x and y position and
	 * the position-valid flag.
	 */
	private final static String LULL_FUNCTION3 = "topoprim_report_last_error_JAVA";
	private final static String LULL_FUNCTION3_TEXT = "function string "+LULL_FUNCTION3+"(VAC vac_id)   \n"+
													 "begin   \n"+
													 "\tinteger st;   \n"+
												   	 "\tboolean had_an_error, position_valid;  \n"+
												     "   real x_pos, y_pos; \n"+
												   	 "\tstring error_name, ret_string; \n"+
												   	 "   \n"+
												   	 "   ret_string := \"\";  \n"+
												   	 "   \n"+
													 "\tst := topoprim_report_last_error2(vac_id, had_an_error, position_valid, x_pos, y_pos, error_name);   \n"+
													 "\tif (st != GOTH__NORMAL) then return error_report_status(st);  \n"+
												   	 "   \n"+
												   	 "   if (had_an_error) then \n"+
												   	 "   begin   \n"+
												   	 "      st := goth_sprintf(ret_string, \"Topology error %s at (%f, %f), position valid: %b\", error_name, x_pos, y_pos, position_valid); \n"+
													 "\t   if (st != GOTH__NORMAL) then return error_report_status(st);  \n"+
												   	 "   end; \n"+
												   	 "   \n"+
													 "\treturn ret_string;  \n"+
												   	 "end;";
	
	/** Sets face maintaince mode in version. Should be switched off if disambuating, if applicable.	 */
	public static void enableFaceMaintanance(Version version,boolean enable)
				throws GothicException {

		// The primitive sets maintain_faces on the "default" manifold and returns a status code
		// that is checked below.
		Integer status = (Integer)Lull.callLull("topoprim_set_manifold_data",new Object[] {version,"default","maintain_faces",new Boolean(enable)},2);
		// Any status but GOTH__NORMAL throws, with a message that depends on the requested
		// direction.
		if (!status.equals(Lull.GOTH__NORMAL)) if (enable) throw new GothicException("Failed to enable face maintanance"); else throw new GothicException("Failed to disable face maintanance");
	}
	
	/** Changes 'topologicalness' of a class in a VAC. */
	public static void setClassTopoStatus(Version version,String className,boolean enable) throws GothicException {
		// The primitive takes a spaghetti flag, so the argument is inverted: enable=true passes
		// false and makes the class topological.
		Integer status = (Integer)Lull.callLull("topoprim_make_spaghetti_class",new Object[] {version,className,new Boolean(!enable)},2);
		if (!status.equals(Lull.GOTH__NORMAL)) if (enable) throw new GothicException("Failed to make class topological"); else throw new GothicException("Failed to make class spaghetti");
	}
	
	/** Returns 'topologicalness' of a class in a VAC. */
	public static Boolean getClassTopoStatus(Version version,String className) throws GothicException {
		// The helper is compiled on every call before it is used; a failed compile returns null
		// rather than throwing.
		if (!ClarityLull.compile(LULL_FUNCTION1_TEXT)) return null;
		
		Boolean isSpaghetti = (Boolean)Lull.callLull(LULL_FUNCTION1,new Object[] {version,className},6);
		// Inverts the spaghetti result so that true means topological, matching the meaning of
		// setClassTopoStatus.
		return new Boolean(!isSpaghetti.booleanValue());
	}
	
	/** Returns 'optimise_modify'	 */
	public static Boolean getOptimiseModifyStatus(Version version) throws GothicException {
		if (!ClarityLull.compile(LULL_FUNCTION2_TEXT)) return null;

		Boolean isOptimiseEnabled = (Boolean)Lull.callLull(LULL_FUNCTION2,new Object[] {version},6);
		return isOptimiseEnabled;
	}
	
	/** Sets 'optimise_modify'	 */
	public static void setOptimiseModifyStatus(Version version,boolean enable) throws GothicException {
		Integer status = (Integer)Lull.callLull("topoprim_set_data",new Object[] {version,"optimise_modify",new Boolean(enable)},2);
		if (!status.equals(Lull.GOTH__NORMAL)) if (enable) throw new GothicException("Failed to enable optimise modify"); else throw new GothicException("Failed to disable optimise modify");
	}
	
	/** Returns a String describing the last 'topologyical' error.  */
	public static String reportLastTopoError(Version version) throws GothicException {		
		if (!ClarityLull.compile(LULL_FUNCTION3_TEXT)) return null;

		// An empty string means no recorded error; structureObject relies on this length test to
		// detect errors.
		String errorString = (String)Lull.callLull(LULL_FUNCTION3,new Object[] {version},8);
		return errorString;
	}
	
	/** Adds a rule to the list of topoly rules four the version	 */
	public static void addTopoRule(Version version,String className1,String className2,int topoRuleType,double tolerance) throws GothicException {
		// topoprim_add_rule takes the rule type between the two class names, and the tolerance
		// last.
		Integer status = (Integer)Lull.callLull("topoprim_add_rule",new Object[] {version,className1,new Integer(topoRuleType),className2,new Double(tolerance)},2);
		if (!status.equals(Lull.GOTH__NORMAL)) throw new GothicException("Failed to define topo rule");
		// Each rule is committed right after it is added, so a failed commit throws even though
		// the add itself succeeded.
		commitTopoRuleSet(version);
	}
		
	/** Commits list of topology rules */
	private static void commitTopoRuleSet(Version version) throws GothicException {
		Integer status = (Integer)Lull.callLull("topoprim_commit_rule_set",new Object[] {version},2);
		if (!status.equals(Lull.GOTH__NORMAL)) throw new GothicException("Failed to commit topo rule set");
	}
	
	/** Gets the RWO objects associated with the topo prim.	 */
	public static List getRWO(Version version,GothicObject topoPrim) throws GothicException {
		// Result list; it is returned empty when topoPrim is neither a node nor a link.
		List rwoList = new List(7,true);	
		
		// The class test and attribute reads below use the unflagged object bound to version.
		topoPrim = unflagObject(version,topoPrim);
		
		int nodeId = version.getSchema().getClassId("goth-node");
		int linkId = version.getSchema().getClassId("goth-link");
		
		String s;
		// Picks the attribute leading to geometry objects: goth-to-point for a node,
		// goth-link-to-line for a link.
		if (topoPrim.getGothicClassId() == nodeId) {
			s = "goth-to-point";
		} else if (topoPrim.getGothicClassId() == linkId) {
			s = "goth-link-to-line";
		} else {
			// its neither a link or node
			return rwoList;
		}
		
		Collection geomObjColn = (Collection)topoPrim.getValue(s);
		Mark mark = geomObjColn.mark(2,null,0);
		// Each geometry object is unflagged before goth-geometry-to-object is read, and the owner
		// found there is appended to the result.
		while(mark.isValid()) {
			GothicObject geomObj = (GothicObject)mark.getNextMarkedElement();
			geomObj = unflagObject(version,geomObj);
			GothicObject rwoObj = (GothicObject)geomObj.getValue("goth-geometry-to-object");	
			rwoList.addElement(rwoObj);
		}
		// The mark and the attribute collection are released here; the returned list belongs to
		// the caller.
		mark.destroy();
		geomObjColn.destroy();
						
		return rwoList;
	}
	
	/** Unflags an object and sets its version	 */
	public static GothicObject unflagObject(Version version,GothicObject flaggedObject) throws GothicException {
		// A flagged object is replaced by the result of copyUnsetFlag bound to version; an
		// unflagged one is rebound to version in place and returned itself.
		if (flaggedObject.isFlagged()) {
			GothicObject unflaggedObject = flaggedObject.copyUnsetFlag();
			unflaggedObject.setVersion(version);
			return unflaggedObject;
		} else {
			flaggedObject.setVersion(version);
			return flaggedObject;
		}
	}
	
	/** Structures a topological primitive and returns <b>true</b> if successful.	 */
	public static boolean structureObject(Version version,GothicObject obj) throws GothicException {
		String className = obj.getGothicClassName();
		// Both settings are read before anything is changed so that the finally block can put them
		// back.
		boolean isTopo = Topology.getClassTopoStatus(version,className).booleanValue();
		boolean isOptMod = Topology.getOptimiseModifyStatus(version).booleanValue();
		boolean success = true;
		try {			
			// An error left over from earlier work is printed first and does not affect success.
			String errorString = Topology.reportLastTopoError(version);
			if (errorString.length() > 0) System.out.println(errorString);
			
			// The settings are changed for the length of this call only; the finally block
			// restores them even when an exception escapes.
			Topology.setOptimiseModifyStatus(version,false);
			Topology.setClassTopoStatus(version,className,true);
			
			//
			// The transaction is used here so that topological errors can be detected
			// when the cache transaction is committed.
			//
			Geometry geomId = (Geometry)obj.getValue("geometry");			
			version.startCacheTransaction();
			ValueRecord geomRecord = new ValueRecord();
			// The record holds the geometry just read, so modifyObject writes the same value back
			// to the object.
			geomRecord.addValue("geometry",28,geomId);
			// A failed modify rolls the transaction back before rethrowing, so no cache
			// transaction is left open.
			try {
				obj.modifyObject(geomRecord);
			} catch (GothicException x) {
				version.rollbackCacheTransaction();
				throw x;
			}
			geomId.destroy();
			geomRecord.destroy();
			try {				
				// A commit failure counts as a topology error: the transaction is rolled back, the
				// validation message is printed, and the method returns false instead of throwing.
				version.commitCacheTransaction();
			} catch (GothicException x) {				
				version.rollbackCacheTransaction();
				System.out.println(version.getValidateMessage().message);
				success = false;									
			}
									
			// An error reported after the commit also marks failure, even when the commit itself
			// succeeded.
			errorString = Topology.reportLastTopoError(version);
			if (errorString.length() > 0) {
				System.out.println(errorString);
				success = false;
			}						
		}  finally {
			Topology.setOptimiseModifyStatus(version,isOptMod);
			Topology.setClassTopoStatus(version,className,isTopo);
		}
		
		return success;
	}
	
	/** Structures a collection of topological primitive, returning a <b>Set</b> of failed objects */
	public static Set structureObjects(Version version,Collection objColn) throws GothicException {
		// Failures are collected instead of thrown, although a GothicException from
		// structureObject still ends the loop and propagates.
		Set failedObjects = new Set(7);
		boolean success;
		int nels = objColn.numberOfElements();int ii=0;
						
		Mark mark = objColn.mark(2,null,0);
		while(mark.isValid()) {
			GothicObject obj = (GothicObject)mark.getNextMarkedElement();
			// Each element is bound to version before structuring, and that same object is added
			// to failedObjects on failure.
			obj.setVersion(version);
			
			success = Topology.structureObject(version,obj);
			if (!success) failedObjects.addElement(obj);
			
			ii++;
			// Progress line; the third of ten objects prints "3/10 objects processed.".
			System.out.println(ii+"/"+nels+" objects processed.");
		}		
		// Only the mark is destroyed here; objColn stays owned by the caller.
		mark.destroy();
		
		return failedObjects;
	}		
	
	/** Structures all the objects in the version which are in a given class.	 */
	public static Set structureClass(Version version,String className) throws GothicException {
		// Selects every object in the version whose class equals className.
		Collection objColn = Query.doSimple(version,"All | x:(x.class=\""+className+"\")",null);
		System.out.println("Structuring class "+className);
		Set failedObjects = Topology.structureObjects(version,objColn);
		objColn.destroy();	
		return failedObjects;
	}
	
	
	/** performs some test on link networks attached to a rwo. Mainly to test if there are any dead ends.
	* @param version the version we are working on
	* @param rwoObj a rwo with a topological representation
	* @return null if ok, otherwise the node having only one link	
	 */
	public static GothicObject testNetworkDeadEnd(Version version, GothicObject rwoObj) throws GothicException {
		GothicObject deadEndNode = null;
		
		// get_links is applied through the schema to the real-world object; a null result means it
		// has no links and is reported as no dead end.
		List links = (List)version.getSchema().applyMethod(rwoObj,"get_links",null);
		if (links == null) {
			System.out.println("no links"); 
			return null;
		}
				
		Mark mark = links.mark(2,null,0);
		// For each link, both ends are checked: a node whose goth-node-to-link set has exactly one
		// member is a dead end.
		while(mark.isValid()) {
			GothicObject flink = (GothicObject)mark.getNextMarkedElement();
			GothicObject link = unflagObject(version,flink);
			Set nodes = (Set)link.getValue("goth-link-to-node");
			Mark mark2 = nodes.mark(2,null,0);
			while(mark2.isValid()) {
				GothicObject fnode = (GothicObject)mark2.getNextMarkedElement();
				GothicObject node = unflagObject(version,fnode);				 
				Set nodeLinks = (Set)node.getValue("goth-node-to-link");
				if (nodeLinks.numberOfElements() == 1) {
					nodeLinks.destroy();
					deadEndNode = node;
					// break leaves only the inner loop; the test after it stops the outer loop as
					// well, so the first dead end found is returned once its descriptors are
					// destroyed.
					break;
				}
				nodeLinks.destroy();
			}
			mark2.destroy();
			nodes.destroy();
			if (deadEndNode != null) break;
		}		
		mark.destroy();
		links.destroy();
		return deadEndNode;
	}
	
	/**
	 * Starting from linkId's single goth-link, follows getNextGothLink around the ring until it
	 * comes back to the start, and for each other goth-link returns the object owning its line,
	 * with a direction flag set. Objects with no links give an empty list, and more than one
	 * goth-link only prints a message and also gives an empty list. Any GothicException is
	 * rethrown with the cause's text appended.
	 */
	public static ArrayList getNextLinks(boolean up,GothicObject linkId,Schema schema,Version version) throws GothicException {
		List linkColn = null;
		Bag gothLineColn = null;
		GothicObject lineId, lineUnfId;
		GothicObject gothLinkId, linkUnfId;		
		GothicObject nextId;
		ArrayList nextLinks=new ArrayList();
		
		try {
			linkColn = (List)schema.applyMethod(linkId,"get_links",null);
			if (linkColn == null) return nextLinks; // an object with no links
			if (	linkColn.numberOfElements() == 1){	//for node-node geometries
				gothLinkId = (GothicObject)linkColn.getElement(2,null);
				// The direction is flipped when the goth-link's flag is 0: for example, up=true
				// with flag 0 gives nextUp=false, and with flag 1 gives nextUp=true.
				boolean nextUp=up^(gothLinkId.getFlag()==0);						
				linkUnfId = gothLinkId.copyUnsetFlag();
				linkUnfId.setVersion(version);
				GothicObject startLink=linkUnfId;
				do{
					nextId=getNextGothLink(nextUp,linkUnfId);
					if (nextId == null) throw new GothicException("No next goth-link on the ring of " + linkUnfId);
					// An even flag on the goth-link just reached makes the next step go up.
					nextUp= nextId.getFlag()%2==0;
					linkUnfId = nextId.copyUnsetFlag();
					linkUnfId.setVersion(version);
					// The starting goth-link is not added; the loop ends when the ring returns to
					// it, and a missing neighbour throws instead of looping forever.
					if(!startLink.equals(linkUnfId)){
						// The previous line collection is destroyed before it is replaced; the
						// last one is released in finally.
						if (gothLineColn != null) gothLineColn.destroy();
						gothLineColn = (Bag)linkUnfId.getValue("goth-link-to-line");					
						lineId = (GothicObject)gothLineColn.getElement(2,null);
						lineUnfId = lineId.copyUnsetFlag();
						lineUnfId.setVersion(version);
						GothicObject nextLinkId=(GothicObject)lineUnfId.getValue("goth-geometry-to-object");
						int lineFlag;
						// The owner gets the line's flag when going up and its complement
						// otherwise: a line flag of 1 gives 1 going up and 0 going down.
						if(nextUp){
							lineFlag=lineId.getFlag();
						}else{
							lineFlag = 1 - lineId.getFlag();
						}
						nextLinks.add(nextLinkId.copySetFlag(lineFlag));
					}
				}while(!startLink.equals(linkUnfId));
			}else{	// for mesh-mesh links or line-line links(mere lines)
				System.out.println(" multi goth-link " +linkColn.numberOfElements() +":1 on link " + linkId);					
			}
		}catch ( GothicException e) {
			e.printStackTrace();
			throw new GothicException("Action getNextLinks failed" + e.toString());
		} finally {
			if (linkColn != null) linkColn.destroy();
			if (gothLineColn != null) gothLineColn.destroy();
		}
		return nextLinks;
	}
	
	/**
	 * Looks at the two neighbours in goth-link-to-link-clockwise, positions 1 and 2, and returns
	 * the first whose flag matches the direction. A flag above 1 counts as up, and 0 or 1 as down.
	 * Null when neither matches; for example, flags 1 and 3 with up=true return the second
	 * neighbour.
	 */
	public static GothicObject getNextGothLink(boolean up,GothicObject linkId) throws GothicException {
		GothicObject nextLinkId=null;
        int nextLinkFlag;
        Set gothLinkColn = null;
		try {
			gothLinkColn = (Set)linkId.getValue("goth-link-to-link-clockwise");
            //look for the first oposit link
            for(int i=1;i<=2;i++){
                nextLinkId = (GothicObject)gothLinkColn.getElement(0,new Integer(i));
                nextLinkFlag=nextLinkId.getFlag();
                if(nextLinkFlag>1){
                    if(up){
                        gothLinkColn.destroy();
                        return nextLinkId;
                    }
                }else{
                    if(!up){
                        gothLinkColn.destroy();
                        return nextLinkId;
                    }
                }
            }
            gothLinkColn.destroy();
            return null;
        }catch ( GothicException e) {
			e.printStackTrace();
			throw new GothicException("Action getNextGothLink failed" + e.toString());
		}
	}
	
	/**
	 * Picks one of the two nodes of linkId's single goth-link and returns it unflagged. No
	 * goth-link, or more than one, throws.
	 */
	public static GothicObject getGothNode(boolean up,GothicObject linkId,Schema schema,Version version) throws GothicException {
		GothicObject gothLinkId, linkUnfId;		
		GothicObject nodeId=null;
        int nodeFlag;
		List linkColn = null;
		Set gothNodeColn = null;
		try {
			linkColn = (List)schema.applyMethod(linkId,"get_links",null);
			if (linkColn == null) throw new GothicException("no goth-link"); // an object with no links
			if (	linkColn.numberOfElements() == 1){	
				gothLinkId = (GothicObject)linkColn.getElement(2,null);
				// Uses the same flag-0 flip as getNextLinks.
				boolean gothUp=up^(gothLinkId.getFlag()==0);						
				linkUnfId = gothLinkId.copyUnsetFlag();
				linkUnfId.setVersion(version);
				gothNodeColn = (Set)linkUnfId.getValue("goth-link-to-node");					
                nodeId = (GothicObject)gothNodeColn.getElement(2,null);
                nodeFlag=nodeId.getFlag();
                // The first node is kept unless its flag is the one to skip, flag 0 going up and
                // flag 1 going down; in that case the other node is taken whatever its flag.
                if(gothUp){
                    if(nodeFlag==0){
                        nodeId = (GothicObject)gothNodeColn.getElement(3,null);
                        nodeFlag=nodeId.getFlag();
                    }                    
                }else{
                    if(nodeFlag==1){
                        nodeId = (GothicObject)gothNodeColn.getElement(3,null);
                        nodeFlag=nodeId.getFlag();
                    }
                }                
			}else{	// mesh link
				System.out.println(" multi goth-link " +linkColn.numberOfElements() +":1 on link " + linkId);	
				throw new GothicException("multi goth-link");			
			}
		}catch ( GothicException e) {
			e.printStackTrace();
			throw new GothicException("Action getGothNode failed" + e.toString());
		} finally {
			if (linkColn != null) linkColn.destroy();
			if (gothNodeColn != null) gothNodeColn.destroy();
		}
		// Unflagging happens after finally has released the collections.
		nodeId = Topology.unflagObject(version,nodeId);
		return nodeId;
	}	

}
