/*
 * Static helpers that keep twin meso pairs in order: the first half of a pair refers to its
 * partner through Pair1, the second half points back through PairBack, and the integer flag
 * carried on the Pair1 reference is read as the pair type. cleanTwin and unconnectMeso remove
 * objects and connections hanging off a meso. createGeometries walks both halves' Links and any
 * Strap lists to build one ring geometry into a GroupOfGeometries. validateStraddle,
 * validateOffshoot and the end-point helpers check how a pair touches neighbouring twin mesos. The
 * methods set the working Version on each fetched object before reading it, and many catch and
 * print GothicException, so callers get a default return value instead.
 */
package welvatro.tools;

import gothic.descriptor.Collection;
import gothic.descriptor.Dict;
import gothic.descriptor.Geometry;
import gothic.descriptor.List;
import gothic.descriptor.Schema;
import gothic.descriptor.Set;
import gothic.descriptor.Space;
import gothic.descriptor.ValueRecord;
import gothic.descriptor.Version;
import gothic.descriptor.Vr;
import gothic.main.GothicException;
import gothic.main.GothicObject;
import gothic.support.MarkupObject;
import gothic.support.Quadx;
import gothic.support.rv.VersionConstructObjectRV;
import gothic.support.util.CoordPair;

import java.util.ArrayList;

/**
 * Holds only static methods and small public holder classes; nothing is kept between calls, so
 * every method takes the Version and any output object as arguments.
 */
public class TwinMesoTools {
    
    /**
     * Destroys every object in the meso's CLCs and Tags sets and clears both attributes. Only when
     * removeCentreline is true does it also destroy the twin_to_centreline object and each member
     * of twin_to_centreline_links and clear those attributes. A GothicException stops the
     * remaining steps and is printed, not rethrown.
     */
    public static void cleanTwin(GothicObject mesoId, Version version, boolean removeCentreline) {
        /*  If the meso already has old twin-related objects associated with it,
        *  eg agent_road_twin_centreline(s), then we should destroy these before
        *  recreating them  */
        
        Set tags = null;
        Set clcs = null;
        Set centreLineLinks = null;
        
        try {
            // remove any CLC in the CLCs set of this meso
            clcs = (Set)mesoId.getValue("CLCs");
            if (clcs != null) {
                // Set elements are fetched by 1-based index up to numberOfElements(); each one is
                // bound to the given version before destructObject is called on it.
                for(int i=1; i<=clcs.numberOfElements(); i++) {
                    GothicObject nextId = (GothicObject)clcs.getElement(0,new Integer(i));
                    nextId.setVersion(version); 
                    nextId.destructObject();
                }
                // The attribute is cleared only after the loop, so the meso no longer refers to
                // the objects just destroyed.
                mesoId.setValue("CLCs", null);
            }            
            
            // remove any tags in the Tags set of this meso
            tags = (Set)mesoId.getValue("Tags");
            if (tags != null) {
                for(int i=1; i<=tags.numberOfElements(); i++) {
                    GothicObject nextId = (GothicObject)tags.getElement(0,new Integer(i));
                    nextId.setVersion(version); 
                    nextId.destructObject();
                }
                mesoId.setValue("Tags", null);
            }            

            // remove any twin_to_centreline object
            GothicObject nextId = (GothicObject)mesoId.getValue("twin_to_centreline");
            // The centreline reference is always read, but it is destroyed and cleared only when
            // the caller asked for centreline removal.
            if (nextId != null && removeCentreline) {
                System.out.println( " - " + nextId);
                nextId.setVersion(version); 
                nextId.destructObject();
                mesoId.setValue("twin_to_centreline", null);
            }            
            
            // remove any twin_to_centreline_links objects
            centreLineLinks = (Set)mesoId.getValue("twin_to_centreline_links");
            if (centreLineLinks != null && removeCentreline) {
                for(int i=1; i<=centreLineLinks.numberOfElements(); i++) {
                    nextId = (GothicObject)centreLineLinks.getElement(0,new Integer(i));
                    nextId.setVersion(version); 
                    nextId.destructObject();
                }
                mesoId.setValue("twin_to_centreline_links", null);
            } 
            
        } catch (GothicException e) {
            e.printStackTrace();
        } finally {
            // The fetched set handles are released on every path, including after a caught
            // exception.
            if (clcs != null) { clcs.destroy(); }
            if (tags != null) { tags.destroy(); }
            if (centreLineLinks != null) { centreLineLinks.destroy(); }
        }
                   
     }

    
    /**
     * Returns the meso itself when it holds Pair1. Otherwise it follows PairBack and returns a
     * flag-free copy of that reference, or null when neither attribute is set. Example: a
     * second-half meso with Pair1 null and PairBack pointing at meso A yields A without its flag.
     */
    public static GothicObject firstOfMesoPair(GothicObject mesoId) throws GothicException {
        /*  Given a twin meso, return the corresponding first of the pair's meso */
        GothicObject pairedMesoId = (GothicObject)mesoId.getValue("Pair1");
        if (pairedMesoId == null) {
            GothicObject firstOfPair = (GothicObject)mesoId.getValue("PairBack");
            if (firstOfPair != null) {
                mesoId = firstOfPair.copyUnsetFlag();
            } else {
                mesoId = null;
            }
        }
        return mesoId;
    }
    

    /**
     * True exactly when Pair1 is set; a meso that only has PairBack is a second half and gives
     * false.
     */
    public static boolean isFirstOfMesoPair(GothicObject mesoId) throws GothicException {
        /*  Return true if this meso is the first of a twin meso pair */
        GothicObject pairedMesoId = (GothicObject)mesoId.getValue("Pair1");
        if (pairedMesoId != null) {
            return true;
        } else {
            return false;
        }
    }
    

    /**
     * Checks Pair1 and falls back to PairBack, so either half of a pair gives true and only a meso
     * with neither gives false.
     */
    public static boolean isMemberOfMesoPair(GothicObject mesoId) throws GothicException {
        /*  Return true if this mesoId is part of a twin meso pair */
        GothicObject pairedMesoId = (GothicObject)mesoId.getValue("Pair1");
        if (pairedMesoId == null) {
            pairedMesoId = (GothicObject)mesoId.getValue("PairBack");
        }
        if (pairedMesoId != null) {
            return true;
        } else {
            return false;
        }
    }
    

    /**
     * Pair attributes are consulted only when the link's controlling meso exists and is of class
     * agent_road_twins; any other link gives false without reading pair data.
     */
    public static boolean isMemberOfAgentRoadTwinPair(GothicObject linkId) throws GothicException {
        /*  Return true if this agent_road_link is a twin of another agent_road_link */
        GothicObject mesoId = (GothicObject)linkId.getValue("__controlling_meso");
        if (mesoId != null && mesoId.getGothicClassName().equals("agent_road_twins")) {
            return isMemberOfMesoPair(mesoId);
        } else {
            return false;
        }
    }
    
    
    /**
     * Builds a new object of the given class whose only supplied value is the geometry. The id
     * returned by constructObject is used just as the key into the dict obtained by committing the
     * cache transaction, and the object found there is bound to the version and returned.
     * Exceptions are not caught and propagate to the caller.
     */
    public static GothicObject createNewLine(String type, Version version, Geometry geomId) throws GothicException {
        /*  The object is constructed inside a cache transaction; the new object is then
        *  looked up in the committed transaction dict. */
    	Collection transacDict = null;

    	// The transaction must be open before constructObject so that the construction is part of
    	// the dict returned at commit.
    	version.startCacheTransaction();

    	Vr vrId = new ValueRecord();
        ((ValueRecord)vrId).addValue("geometry", 28, geomId);	     	
    	VersionConstructObjectRV newLineRV = version.constructObject(type, vrId);
        GothicObject newId = newLineRV.retobjId;

    	// The committed dict is indexed by newId to obtain the object actually built.
    	transacDict = version.commitCacheTransactionDict();
    	GothicObject newBuiltObject = (GothicObject)((Dict)transacDict).getValue(newId);
    	newBuiltObject.setVersion(version);

    	// Only the transaction dict and the value record are released; the returned object is not
    	// destroyed here.
    	transacDict.destroy();
    	vrId.destroy();
        return newBuiltObject;
    }


    /**
     * Input and output holder for createGeometries. The caller must supply non-null contentsTwin,
     * contentsOneUnflag, contentsTwoUnflag and totalGothNodesVisited, plus an endPoints array of
     * at least 2 by 2, because createGeometries adds to these without creating them. It writes the
     * geometry fields and the strap flags.
     */
    public static class GroupOfGeometries {
    	/**
    	 * Ring made of the prepended strap links, the first half's links, the appended strap or a
    	 * bridging segment, and the second half's links in reverse order.
    	 */
    	public Geometry geomTwin;
    	/**
    	 * Join of the appended strap links alone, kept apart from the ring.
    	 */
    	public Geometry geomAppend;
    	/**
    	 * Copy of geomTwin taken right after the prepended strap was joined, set only when that
    	 * strap walk did not stop on a twin meso.
    	 */
    	public Geometry geomPrepend;
    	public List contentsTwin;
    	public List contentsOneUnflag;
    	public List contentsTwoUnflag;
    	/**
    	 * Row 0 receives coordinates from the first and last links of the first half, row 1 from
    	 * the first and last links of the second half.
    	 */
    	public CoordPair[][] endPoints;
    	/**
    	 * Whether a prepended strap is part of the result; derived from the pair type and cleared
    	 * for straps that reach a twin meso or for some pair types.
    	 */
    	public boolean strapPrepend;
    	public boolean strapAppend;
    	/**
    	 * Collects Topology.getGothNode results for each link of each half except the one with the
    	 * highest list index.
    	 */
    	public ArrayList totalGothNodesVisited;
    };
    
    
    /**
     * Joins the link geometries of a twin pair into one closed ring in obj.geomTwin. The order is
     * prepended strap links from the paired meso, mesoId's Links in order, then either appended
     * strap links from mesoId or a two-point segment bridging the halves, then the paired meso's
     * Links in reverse, then closing. pairedMesoId is the Pair1 reference with its flag still set,
     * because that flag selects the strap handling. Returns false after printing when any step
     * throws, including a null AppendLines result; obj may then be partly filled.
     */
    public static boolean createGeometries(Version version, Schema schema, Space spaceId, GothicObject mesoId, GothicObject pairedMesoId, 
    				GroupOfGeometries obj) throws GothicException {
        /*  From a twin meso, assemble the corresponding geometry  */
    	List contentsOne = null;
        List contentsTwo = null;
        List prepend = null;
        List append = null;
        Geometry geomId = null;
	    // Holds the bridging segment built for straight appends, released in the finally block.
	    Geometry geomTemp = null;
	    boolean firstGeom;
	    boolean firstAppend;
	    boolean success = true;

	    try {
	        firstGeom = true;
	        firstAppend = true;

        	contentsOne = (List)mesoId.getValue("Links");
        	// A flag-free copy of the reference is used for attribute reads, while the flagged
        	// original is kept so the pair type can be read next.
        	contentsTwo = (List)pairedMesoId.copyUnsetFlag().getValue("Links");

        	int match = pairedMesoId.getFlag();
    	
        	// matches with a prepended and/or appended strap
        	obj.strapPrepend = (match==3 || match==5 || match==8 || match==11 || match==12 || match==13);
        	obj.strapAppend = (match==2 || match==3 || match==10 || match==11 || match==12 || match==15);

        	boolean straightPrepend = (match==6 || match==9 || match==14 || match==15);
        	// These are only starting values: a strap walk with at least one element overwrites
        	// the matching straight flag with whether it stopped on an agent_road_twins object.
        	boolean straightAppend = (match==4 || match==5 || match==6 || match==7 || match==8 || match==9 || match==13 || match==14);

        	GothicObject microObjectId;

        	// deal with prepended straps
        	if (obj.strapPrepend) {
        		prepend = (List)pairedMesoId.copyUnsetFlag().getValue("Strap");
	            for (int i = 1; i <= prepend.numberOfElements(); i++) {
	                microObjectId = (GothicObject)prepend.getElement(0,new Integer(i));
	                microObjectId.setVersion(version);
	            	straightPrepend = microObjectId.getGothicClassName().equals("agent_road_twins");
	            	if (straightPrepend) { break; }
	            	obj.contentsTwin.addElement(microObjectId.copyUnsetFlag());
	            	geomId = (Geometry)microObjectId.copyUnsetFlag().getValue("geometry");
	                // The first geometry seen, strap or link, seeds geomTwin as a copy; later
	                // pieces are joined onto it, and a null AppendLines result is turned into an
	                // exception that ends the build.
	                if (firstGeom) {
	                    obj.geomTwin = geomId.copy();
	                    firstGeom = false;
	                } else {
	                	obj.geomTwin = GeomTools.AppendLines(obj.geomTwin, geomId, null);
	                	if (obj.geomTwin == null) {
	                		throw new GothicException("Failed to create geometry");
	                	}
	                }
	            }
	            // If the walk stopped on a twin meso, the prepended strap is dropped from the
	            // result flags; otherwise geomPrepend snapshots the ring, which at this point
	            // holds only strap links.
	            if (straightPrepend) {
	            	obj.strapPrepend = false;
	            } else {
	            	obj.geomPrepend = obj.geomTwin.copy();
	            }
            }

        	// assemble the geometry from the first pair of add_twins into one geometry
	        for (int i = 1; i <= contentsOne.numberOfElements(); i++) {
	            microObjectId = (GothicObject)contentsOne.getElement(0,new Integer(i));
	            microObjectId.setVersion(version);
	            obj.contentsTwin.addElement(microObjectId.copyUnsetFlag());
	            obj.contentsOneUnflag.addElement(microObjectId.copyUnsetFlag());
	            geomId = (Geometry)microObjectId.copyUnsetFlag().getValue("geometry"); 
	            // The first link uses mark 3 when its flag is 0 and mark 4 otherwise, and the last
	            // link uses the opposite pairing. With a single link both branches run on the same
	            // geometry and fill endPoints[0][0] and endPoints[0][1] from it.
	            if (i == 1) {
	            	if (microObjectId.getFlag() == 0) {
	            		geomId.slSetMark(1, 3, 0);
	            	} else {
	            		geomId.slSetMark(1, 4, 0);
	            	}
	            	obj.endPoints[0][0]=geomId.mGetCoord(1);
	            }
	            if (i == contentsOne.numberOfElements()) {
	            	if (microObjectId.getFlag() == 0) {
	            		geomId.slSetMark(1, 4, 0);
	            	} else {
	            		geomId.slSetMark(1, 3, 0);
	            	}
	            	obj.endPoints[0][1] = geomId.mGetCoord(1);
	            }
	            // Each link except the last adds a node; the link's flag-0 test is passed as the
	            // direction argument, and a one-link half adds none.
	            if (contentsOne.numberOfElements() > 1 && i != contentsOne.numberOfElements()) {
	            	obj.totalGothNodesVisited.add(Topology.getGothNode((microObjectId.getFlag()==0), microObjectId.copyUnsetFlag(), schema, version));
	            }
	            if (firstGeom) {
	                obj.geomTwin = geomId.copy();
	                firstGeom = false;
	            } else {
	            	obj.geomTwin = GeomTools.AppendLines(obj.geomTwin, geomId, null);
	            	if (obj.geomTwin == null) {
	            		throw new GothicException("Failed to create geometry");
	            	}
	            }
	        }
	        
	        // deal with appended straps
        	if (obj.strapAppend) {
        		append = (List)mesoId.getValue("Strap");
	            for (int i = 1; i <= append.numberOfElements(); i++) {
	                microObjectId = (GothicObject)append.getElement(0,new Integer(i));
	                microObjectId.setVersion(version);
	            	straightAppend = microObjectId.getGothicClassName().equals("agent_road_twins");
	            	if (straightAppend) { break; }
	            	obj.contentsTwin.addElement(microObjectId.copyUnsetFlag());
	            	geomId = (Geometry)microObjectId.copyUnsetFlag().getValue("geometry");
                	obj.geomTwin = GeomTools.AppendLines(obj.geomTwin, geomId, null);
                	if (obj.geomTwin == null) {
                		throw new GothicException("Failed to create geometry");
                	}
	                if (firstAppend) {
	                    obj.geomAppend = geomId.copy();
	                    firstAppend = false;
	                } else {
	                	obj.geomAppend = GeomTools.AppendLines(obj.geomAppend, geomId, null);
	                	if (obj.geomAppend == null) {
	                		throw new GothicException("Failed to create geometry");
	                	}
	                }
	            }
            }   
        	
            // When the pair needs a straight join, or the appended strap stopped on a twin meso, a
            // two-point line bridges the halves. Its points come from the link each half returns
            // for getElement(3, null), and the appended strap is then marked unused.
            if (straightAppend) {
            	geomTemp = Geometry.simpBuild(1,spaceId);
            	microObjectId = (GothicObject)contentsOne.getElement(3,null);
            	microObjectId.setVersion(version);
            	geomId = (Geometry)microObjectId.copyUnsetFlag().getValue("geometry"); 
            	// Same mark rule as a half's last link: mark 4 when the flag is 0, mark 3
            	// otherwise.
            	if (microObjectId.getFlag() == 0) {
            		geomId.slSetMark(1, 4, 0.0);
            	} else {
            		geomId.slSetMark(1, 3, 0.0);
            	}
            	CoordPair strapPoint = geomId.mGetCoord(1);
            	geomTemp.slAddVertex(4, 0, strapPoint.x, strapPoint.y);
            	microObjectId = (GothicObject)contentsTwo.getElement(3,null);
            	microObjectId.setVersion(version);
            	geomId = (Geometry)microObjectId.copyUnsetFlag().getValue("geometry"); 
            	if (microObjectId.getFlag() == 0) {
            		geomId.slSetMark(1, 4, 0.0);
            	} else {
            		geomId.slSetMark(1, 3, 0.0);
            	}
            	strapPoint = geomId.mGetCoord(1);
            	geomTemp.slAddVertex(4, 0, strapPoint.x, strapPoint.y);
            	// The bridge is appended before the second half's links, so the ring runs from the
            	// first half across to the second.
            	obj.geomTwin = GeomTools.AppendLines(obj.geomTwin, geomTemp, null);
            	if (obj.geomTwin == null) {
            		throw new GothicException("Failed to create geometry");
            	}
            	obj.strapAppend = false;
            }

            // assemble the geometry from the second pair of add_twins into the first geometry
	        for (int i = contentsTwo.numberOfElements(); i > 0; i--) {
	            microObjectId = (GothicObject)contentsTwo.getElement(0,new Integer(i));
	            microObjectId.setVersion(version);
	            obj.contentsTwin.addElement(microObjectId.copyUnsetFlag());
	            obj.contentsTwoUnflag.addElement(microObjectId.copyUnsetFlag());
	            geomId = (Geometry)microObjectId.copyUnsetFlag().getValue("geometry"); 
	            if (i == 1) {
	            	if (microObjectId.getFlag() == 0) {
	            		geomId.slSetMark(1, 3, 0);
	            	} else {
	            		geomId.slSetMark(1, 4, 0);
	            	}
	            	obj.endPoints[1][0]= geomId.mGetCoord(1);
	            }
	            if (i == contentsTwo.numberOfElements()) {
	            	if (microObjectId.getFlag() == 0) {
	            		geomId.slSetMark(1, 4, 0);
	            	} else {
	            		geomId.slSetMark(1, 3, 0);
	            	}
	            	obj.endPoints[1][1] = geomId.mGetCoord(1);
	            }
	            // The node skip is decided by list index, so here the first link visited (index n)
	            // is the one left out.
	            if (contentsTwo.numberOfElements() > 1 && i != contentsTwo.numberOfElements()) {
	            	obj.totalGothNodesVisited.add(Topology.getGothNode((microObjectId.getFlag()==0), microObjectId.copyUnsetFlag(), schema, version));
	            }
            	obj.geomTwin = GeomTools.AppendLines(obj.geomTwin, geomId, null);
            	if (obj.geomTwin == null) {
            		throw new GothicException("Failed to create geometry");
            	}
            }

	        // close the ring
            if (straightPrepend) {
    	        obj.geomTwin.slCloseRing();
            } else {
    	        obj.geomTwin.slRemoveVertex(4, 0);
    	        obj.geomTwin.slCloseRing();
            }
             
            // make sure we don't have strap degenerates
            if (obj.strapPrepend) {
            	if (match==12 || match==13) obj.strapPrepend = false;
            }
            if (obj.strapAppend) {
            	if (match==10 || match==11 || match==12 || match==15) obj.strapAppend = false;
            }

	    } catch (GothicException ge) {
	        ge.printStackTrace();
	        System.out.println("Failed to create geometries");
	        success = false;
	    } finally {
	    	// The fetched lists, the last fetched geometry and the bridge are released on every
	    	// path; the output fields in obj are left to the caller.
	    	if (contentsOne != null) { contentsOne.destroy(); }
	    	if (contentsTwo != null) { contentsTwo.destroy(); }
	    	if (prepend != null) { prepend.destroy(); }
	    	if (append != null) { append.destroy(); }
	    	if (geomId != null) { geomId.destroy(); }
	    	if (geomTemp != null) { geomTemp.destroy(); }
	    }

	    return success;

    }


    /**
     * Wraps geomTwin as the outer ring of a new area in spaceId and runs Quadx.inArea for
     * Road_Link_polyline objects inside it. The query result is destroyed without being inspected,
     * so the return value only reports whether building the area and running the query finished
     * without a GothicException.
     */
    public static boolean testGeometriesAreSimpleArea(Version version, Space spaceId, GroupOfGeometries objGeom) throws GothicException {
        /*  Build an area from the twin geometry and query the
        *  Road_Link_polyline objects inside it  */
	    Set internals = null;
	    boolean success = true;
        Geometry geomPolygon = null;   

	    try {
	    	
	    	geomPolygon = Geometry.simpBuild(2,spaceId);
	    	geomPolygon.saAddOuterRing(objGeom.geomTwin, false, true, true);
	    	int classId = version.getSchema().getClassId("Road_Link_polyline");
	    	internals = Quadx.inArea(version, classId, geomPolygon);
	    	
	    } catch (GothicException ge) {
	        ge.printStackTrace();
	        System.out.println("Failed to create simple area geometry");
	        success = false;
	    } finally {
	    	if (geomPolygon != null) { geomPolygon.destroy(); }
	    	if (internals != null) { internals.destroy(); }
	    }

	    return success;

    }


    /**
     * Sums the length_road value of each link in the meso's Links list, reading each through a
     * flag-free copy; an empty list gives 0.0. Exceptions are not caught here.
     */
    public static double getMesoLength(GothicObject objectId, Version version) throws GothicException {
    	List contents = null;
	    double length = 0.0;

	    contents = (List)objectId.getValue("Links");
	    // The counter is 0-based, but the fetch adds one because list elements are addressed from
	    // index 1.
	    for (int i = 0; i < contents.numberOfElements(); i++) {
            GothicObject microObjectId = (GothicObject)contents.getElement(0,new Integer(i+1));
            microObjectId.setVersion(version);
            length = length + ((Double)microObjectId.copyUnsetFlag().getValue("length_road")).doubleValue();
	    }
	    contents.destroy();
	    return length;
    }


    /**
     * Clears connected_to_twin on the meso and on its Pair1 partner. Then, for each meso in
     * twin_to_connectors, it clears that meso's connected_to_twin and lowers the flag on its
     * pair's Pair1 reference by the table below. Returns the connectors set without destroying it,
     * so the caller owns it; the result is null when the meso has none, or when an exception was
     * printed before the set was read.
     */
    public static Set unconnectMeso(GothicObject mesoId, Version version) throws GothicException {
        /*  Update the connected_to_twin links for each increment so that they're not connected to the twin meso anymore either.  
        *  Return the connectors list for the calling routine to use when rebuilding the meso  */
    	List strap = null;
        Set connectors = null;
        GothicObject pairedMesoId = null;
    	GothicObject tempId;
    
     	try {
	        tempId = (GothicObject)mesoId.getValue("connected_to_twin");
	        if (tempId != null) {
	    	   mesoId.setValue("connected_to_twin", null);
	        }
	    
	        pairedMesoId = (GothicObject)mesoId.getValue("Pair1");
	        // Pair1 is dereferenced without a null check, so mesoId must be the first half of a
	        // pair.
	        tempId = (GothicObject)pairedMesoId.copyUnsetFlag().getValue("connected_to_twin");
	        if (tempId != null) {
	    	    pairedMesoId.copyUnsetFlag().setValue("connected_to_twin", null);
	        }
	    
	        // update the connected_to_twin of each connector of the twin meso

	        connectors = new Set(7);
	        connectors = (Set)mesoId.getValue("twin_to_connectors");
	   	 
			if (connectors != null) {
	            for (int i = 1; i <= connectors.numberOfElements(); i++) {
	            	GothicObject otherMesoId = (GothicObject)connectors.getElement(0,new Integer(i));
	            	otherMesoId.setVersion(version);
	           	    // remember whether we're on the first or second half of the meso we're untwinning
	           		boolean undoEnd = !isFirstOfMesoPair(otherMesoId);
	           	   	otherMesoId.copyUnsetFlag().setValue("connected_to_twin", null);

	           	    // work with the first of the pair, which holds the Pair1
	          	    otherMesoId = firstOfMesoPair(otherMesoId);
	          	    if (otherMesoId == null) continue; // a connector in no pair has no Pair1 to lower
	          	    otherMesoId.setVersion(version);
	            		    
	            	// The partner reference is read twice: once without its flag, to receive new
	            	// values, and once with it, to read the pair type.
	            	GothicObject otherPairedMesoId = ((GothicObject)otherMesoId.getValue("Pair1")).copyUnsetFlag();
	            	int typeOfEnd = ((GothicObject)otherMesoId.getValue("Pair1")).getFlag();

	            	// Maps each pair type to a new one. Types 7, 8, 10, 11, 14 and 15 change only
	            	// for a second-half connector, to 4, 5, 2, 3, 6 and 5. Types 9, 12 and 13
	            	// change in both cases. Only the second-half case moves connected_to_twin to
	            	// the partner and flips both halves' Links. Example: a first-half connector on
	            	// a type-13 pair becomes type 8, while a second-half one becomes type 15 and
	            	// gets the partner's Strap.
	            	switch(typeOfEnd) {
		            	case  7 :
		            			  if (undoEnd) { otherMesoId.setValue("Pair1",otherPairedMesoId.copySetFlag(4)); }
			 					  break;		  	
		            	case  8 :
		            			  if (undoEnd) { otherMesoId.setValue("Pair1",otherPairedMesoId.copySetFlag(5)); }
			 					  break;		  	
		            	case  9 :
		   	           			  if (undoEnd) { 
				   	 	       		otherMesoId.setValue("Pair1",otherPairedMesoId.copySetFlag(14));
			   	 	    			tempId = (GothicObject)otherMesoId.getValue("connected_to_twin");
	                    			otherMesoId.setValue("connected_to_twin", null);
	                    			// The first half's connected_to_twin is moved onto the partner
	                    			// before both halves are flipped.
	                    			otherPairedMesoId.setValue("connected_to_twin", tempId);	
			   					    flipLinks(otherMesoId, version);
			   					    flipLinks(otherPairedMesoId, version);
		            			} else {
				            		otherMesoId.setValue("Pair1",otherPairedMesoId.copySetFlag(14));
		            			}
			 					break;		  	
		            	case 10 :
		            			  if (undoEnd) { otherMesoId.setValue("Pair1",otherPairedMesoId.copySetFlag(2)); }
			 					  break;		  	
		            	case 11 :
		            			  if (undoEnd) { otherMesoId.setValue("Pair1",otherPairedMesoId.copySetFlag(3)); }
			 					  break;		  	
		            	case 12 :
		            			  if (undoEnd) {
				   	 	    		otherMesoId.setValue("Pair1",otherPairedMesoId.copySetFlag(11));
			   	 	    			tempId = (GothicObject)otherMesoId.getValue("connected_to_twin");
	                    			otherMesoId.setValue("connected_to_twin", null);
	                    			otherPairedMesoId.setValue("connected_to_twin", tempId);
			   					    flipLinks(otherMesoId, version);
				   					flipLinks(otherPairedMesoId, version);
				   					// The two halves' Strap lists are swapped, with strap holding
				   					// the partner's list across the two writes.
				   					strap = (List)otherPairedMesoId.getValue("Strap");
				   			   	    otherPairedMesoId.setValue("Strap", (List)otherMesoId.getValue("Strap"));		   			   	    
				   			   	    otherMesoId.setValue("Strap", strap);		   			   	    
		            			} else {
		            			    otherMesoId.setValue("Pair1",otherPairedMesoId.copySetFlag(11));
		            	   		}
			 					break;		  	
		            	case 13 :
		            			  if (undoEnd) {
		            			    otherMesoId.setValue("Pair1",otherPairedMesoId.copySetFlag(15));
			   	 	    			tempId = (GothicObject)otherMesoId.getValue("connected_to_twin");
	                    			otherMesoId.setValue("connected_to_twin", null);
	                    			otherPairedMesoId.setValue("connected_to_twin", tempId);	
			   					    flipLinks(otherMesoId, version);
			   					    flipLinks(otherPairedMesoId, version);
			   			   	   	    // Type 13 moves the partner's Strap onto the first half and
			   			   	   	    // clears the partner's, the opposite direction to type 15.
			   			   	   	    otherMesoId.setValue("Strap", (List)otherPairedMesoId.getValue("Strap"));
		   			   	   	    	otherPairedMesoId.setValue("Strap", null);
		            			} else {
		            				otherMesoId.setValue("Pair1",otherPairedMesoId.copySetFlag(8));
		            			}
			 					break;		  	
		            	case 14 :
		            			  if (undoEnd) { otherMesoId.setValue("Pair1",otherPairedMesoId.copySetFlag(6)); }
			 					  break;		  	
		            	case 15 :
		            			  if (undoEnd) {
				   	 	    		otherMesoId.setValue("Pair1",otherPairedMesoId.copySetFlag(5));
				   					// Type 15 flips both halves but leaves connected_to_twin in
				   					// place, and moves the first half's Strap to the partner.
				   					flipLinks(otherMesoId, version);
				   					flipLinks(otherPairedMesoId, version);
				   			   		otherPairedMesoId.setValue("Strap", (List)otherMesoId.getValue("Strap"));
				   			   	    otherMesoId.setValue("Strap", null);
		            			}
			 					break;		  	
		            	default :  break;		  			            	
	            	}
	           	}
	        }
     	} catch (GothicException e) {
     		e.printStackTrace();
     	}

        return connectors;
        
    }

    		
    /**
     * Output holder for validateStraddle; a field is assigned only when exactly one half touched
     * the straddled twin, otherwise it keeps its earlier value.
     */
    public static class PairOfHelpPoints {
		public CoordPair helpPoint1;
		public CoordPair helpPoint2;
    };

    
    /**
     * Runs up to two checks over the Links of both halves. Each check calls Topology.getNextLinks
     * from each link and looks for next links controlled by an agent_road_twins meso that is the
     * straddled meso or its Pair1. A check passes only when exactly one half touches it, and
     * getNextPoint on that half's matching link gives the help point. The type-9 check takes the
     * straddled meso from mesoId's connected_to_twin and writes obj.helpPoint2; the second check,
     * for types 7 to 9, 13 and 14, takes it from the partner and writes obj.helpPoint1.
     */
    public static boolean validateStraddle(GothicObject mesoId, Schema schema, Version version, PairOfHelpPoints obj) throws GothicException {
        /* Check that we're not straddling an agent road twin meso,
        *  and find the help points as well.
        */

    	List contents = null;

		boolean valid = true;

		ArrayList nextLinkList = new ArrayList();
		Geometry geomId = null;
		CoordPair helpPoint1 = new CoordPair();
		CoordPair helpPoint2 = new CoordPair();

		try {
    		// Pair1 must be set, and for the checked types so must connected_to_twin on the
    		// relevant half, since both are dereferenced directly.
    		GothicObject pairedMesoId = (GothicObject)mesoId.getValue("Pair1");
    		int typeOfPair = pairedMesoId.getFlag();
    		boolean crossingMeso1 = false;
    		boolean crossingMeso2 = false;

    		if (typeOfPair == 9) {
    			GothicObject straddledMesoId = (GothicObject)mesoId.getValue("connected_to_twin");
	        	GothicObject pairedStraddledMesoId = (GothicObject)straddledMesoId.getValue("Pair1");

	        	contents = (List)mesoId.getValue("Links");

	        	for (int i = 1; i <= contents.numberOfElements(); i++) {
	                GothicObject microObjectId = (GothicObject)contents.getElement(0,new Integer(i));
	                microObjectId.setVersion(version);
	            	boolean up = (microObjectId.getFlag() == 0);  // where the nextLink array is going to start from
	            	nextLinkList = Topology.getNextLinks(up, microObjectId.copyUnsetFlag(), schema, version);
	                for(int j=0; j<nextLinkList.size(); j++) {
            		    GothicObject nextLinkId = (GothicObject)nextLinkList.get(j);
	                	//  if we're straddling a twin meso, find the help point
	        	        GothicObject nextMesoId = (GothicObject)nextLinkId.copyUnsetFlag().getValue("__controlling_meso");	
	        	        if (nextMesoId != null       
        	        			&& nextMesoId.getGothicClassName().equals("agent_road_twins")
        	        	    	&& (nextMesoId.sameAs(straddledMesoId) || nextMesoId.sameAs(pairedStraddledMesoId))) {
                			crossingMeso1 = true;
                			// When several links match, each later match overwrites the help point
                			// found earlier.
                			helpPoint1 = getNextPoint(up, microObjectId);
        	        	}
	                }
    		    }
    		    
    			contents.clear();
                contents = (List)pairedMesoId.copyUnsetFlag().getValue("Links");

    		    for (int i = 1; i <= contents.numberOfElements(); i++) {
	                GothicObject microObjectId = (GothicObject)contents.getElement(0,new Integer(i));
	                microObjectId.setVersion(version);
	            	boolean up = (microObjectId.getFlag() == 0); // where the next link array is going to start from
	        	    nextLinkList = Topology.getNextLinks(up, microObjectId.copyUnsetFlag(), schema, version);
	        	    for(int j=0; j<nextLinkList.size(); j++) {
    		    	    GothicObject nextLinkId = (GothicObject)nextLinkList.get(j);
	                	//  if we're straddling a twin meso, find the help point
	            	    GothicObject nextMesoId = (GothicObject)nextLinkId.copyUnsetFlag().getValue("__controlling_meso");	
	            	    if (nextMesoId != null
	        	        		&& nextMesoId.getGothicClassName().equals("agent_road_twins")
	        	        	    && (nextMesoId.sameAs(straddledMesoId) || nextMesoId.sameAs(pairedStraddledMesoId))) {
	        	           	   	crossingMeso2 = true;
	        	        	   	helpPoint2 = getNextPoint(up, microObjectId);
	            	    }
	        	    } 
		        }
	            
	            if (crossingMeso1 && crossingMeso2) {      // straddles both meso's so it isn't 
	            	valid = false;
	            } else if (!crossingMeso1 && !crossingMeso2) {    // doesn't straddle either meso
	            	valid = false;
            	} else {    // only one is crossing a twin meso so use that for the help point
	        		if (crossingMeso1) {		
	        			obj.helpPoint2 = helpPoint1;
	        		} else if (crossingMeso2) {
	        			obj.helpPoint2 = helpPoint2;
	            	}
		        }
		    }

    		// The flags are reset so the second check is judged on its own. For types outside 7 to
    		// 9, 13 and 14 neither flag gets set, so the test below makes the result false.
    		crossingMeso1 = false;
    		crossingMeso2 = false;

		    if ((typeOfPair >= 7 && typeOfPair <= 9) || typeOfPair == 13 || typeOfPair == 14) {
		    	// deal with pairs that don't go all the way around i.e. not 10,11,12 and 15
		
				GothicObject straddledMesoId = (GothicObject)pairedMesoId.copyUnsetFlag().getValue("connected_to_twin");
		    	GothicObject pairedStraddledMesoId = (GothicObject)straddledMesoId.getValue("Pair1");
		    	
	    		contents = (List)mesoId.getValue("Links");

	    		// Links are walked from the last index down, and the direction is the reverse of
	    		// the first check: up is true when the link's flag is nonzero.
	    		for (int i = contents.numberOfElements(); i >= 1; i--) {
	                GothicObject microObjectId = (GothicObject)contents.getElement(0,new Integer(i));
	                microObjectId.setVersion(version);
	            	boolean up = (microObjectId.getFlag() != 0);
	
	            	nextLinkList = Topology.getNextLinks(up, microObjectId.copyUnsetFlag(), schema, version);
		            for(int j=0; j<nextLinkList.size(); j++) {
        			    GothicObject nextLinkId = (GothicObject)nextLinkList.get(j);
		    	        GothicObject nextMesoId = (GothicObject)nextLinkId.copyUnsetFlag().getValue("__controlling_meso");	
		    	        if (nextMesoId != null
        	        			&& nextMesoId.getGothicClassName().equals("agent_road_twins")
        	        			&& (nextMesoId.sameAs(straddledMesoId) || nextMesoId.sameAs(pairedStraddledMesoId))) {
        	        		crossingMeso1 = true;
        	        		helpPoint1 = getNextPoint(up, microObjectId);
		    	        }
	            	}
	        	}
	    		
                contents.clear();
                contents = (List)pairedMesoId.copyUnsetFlag().getValue("Links");

	        	for (int i = contents.numberOfElements(); i >= 1; i--) {
	        		GothicObject microObjectId = (GothicObject)contents.getElement(0,new Integer(i));
	        		microObjectId.setVersion(version);
	            	boolean up = (microObjectId.getFlag() != 0);
	
	            	nextLinkList = Topology.getNextLinks(up, microObjectId.copyUnsetFlag(), schema, version);
	                for(int j=0; j<nextLinkList.size(); j++) {
        			    GothicObject nextLinkId = (GothicObject)nextLinkList.get(j);
	                	GothicObject nextMesoId = (GothicObject)nextLinkId.copyUnsetFlag().getValue("__controlling_meso");
        	        	if (nextMesoId != null
        	        			&& nextMesoId.getGothicClassName().equals("agent_road_twins")
        	        			&& (nextMesoId.sameAs(straddledMesoId) || nextMesoId.sameAs(pairedStraddledMesoId))) {
        	        		crossingMeso2 = true;
        	        		helpPoint2 = getNextPoint(up, microObjectId);
	            	   	}
	               	}
		    	}
	    	}

		    // valid starts true and is only ever cleared, so the result is true only if each check
		    // that ran found exactly one touching half. Example: a type-14 pair touching only on
		    // the partner's links gives true, with obj.helpPoint1 taken from the partner's
		    // matching link.
		    if (crossingMeso1 && crossingMeso2) { // straddles both meso's so it isn't 
		    	valid = false;
		    } else if (!crossingMeso1 && !crossingMeso2) {    // doesn't straddle either meso
		    	valid = false;
		    } else {    // only one is crossing a twin meso so use that for the help point
	    		if (crossingMeso1) {		
	    			obj.helpPoint1 = helpPoint1;
	    		} else if (crossingMeso2) {
	    			obj.helpPoint1 = helpPoint2;
		       	} 
		    }
		} catch (GothicException e) {
			// After a printed exception, valid keeps its last value, which is still true if no
			// check had failed yet.
			e.printStackTrace();
		} finally {
			if (contents != null) { contents.destroy(); }
		}

		return valid;
     }
		        
     /**
      * Reads one coordinate of the link's geometry, using mark 4 when up is true and mark 3
      * otherwise, and releases the fetched geometry before returning the coordinate.
      */
     private static CoordPair getNextPoint(boolean up, GothicObject microObjectId) throws GothicException {
                
        CoordPair endPoint;
                
        Geometry geomId = (Geometry)microObjectId.copyUnsetFlag().getValue("geometry"); 
        if (up) {
        	geomId.slSetMark(1, 4, 0);
        } else {
        	geomId.slSetMark(1, 3, 0);
       	}
        endPoint = geomId.mGetCoord(1);
        geomId.destroy();

        return endPoint;

    }
    		

    /**
     * Carries the endpoint array filled by getEndPoints; the caller must allocate it as at least 2
     * by 2, as isThisTheStartPoint does.
     */
    public static class PairOfEndPoints {
    	CoordPair[][] endPoints;
    };

    
    /**
     * Fills row 0 from mesoId's first and last links and row 1 from its Pair1 partner's first and
     * last links. Marks follow the createGeometries rule: 3 on a first link and 4 on a last link
     * when the link flag is 0, swapped otherwise. A printed exception leaves the remaining entries
     * unset.
     */
    public static void getEndPoints(GothicObject mesoId, Version version, PairOfEndPoints obj) throws GothicException {
    	
    	List contents = null;
	    Geometry geomId = null;

	    try {
	        contents = (List)mesoId.getValue("Links");
	    	GothicObject microObjectId = (GothicObject)contents.getElement(0,new Integer(1));
	    	microObjectId.setVersion(version);
	    	geomId = (Geometry)microObjectId.copyUnsetFlag().getValue("geometry"); 
	        if (microObjectId.getFlag() == 0) {
	        	geomId.slSetMark(1, 3, 0);
	        } else {
	        	geomId.slSetMark(1, 4, 0);
	        }
	        obj.endPoints[0][0] = geomId.mGetCoord(1);
	        microObjectId = (GothicObject)contents.getElement(0,new Integer(contents.numberOfElements()));
	        microObjectId.setVersion(version);
	        // The previous geometry is cleared before the variable is reused for the next link's
	        // geometry.
	        geomId.clear();
	    	geomId = (Geometry)microObjectId.copyUnsetFlag().getValue("geometry"); 
	        if (microObjectId.getFlag() == 0) {
	        	geomId.slSetMark(1, 4, 0);
	        } else {
	        	geomId.slSetMark(1, 3, 0);
	        }
	        obj.endPoints[0][1] = geomId.mGetCoord(1);
	        contents.clear();
	
		    // Pair1 is read without a null check, so mesoId must be the first half of its pair.
		    GothicObject pairedMesoId = (GothicObject)mesoId.getValue("Pair1");
	        contents = (List)pairedMesoId.copyUnsetFlag().getValue("Links");
	    	microObjectId = (GothicObject)contents.getElement(0,new Integer(1));
		    microObjectId.setVersion(version);
	        geomId.clear();
	    	geomId = (Geometry)microObjectId.copyUnsetFlag().getValue("geometry"); 
	        if (microObjectId.getFlag() == 0) {
	        	geomId.slSetMark(1, 3, 0);
	        } else {
	        	geomId.slSetMark(1, 4, 0);
	        }
	        obj.endPoints[1][0] = geomId.mGetCoord(1);
	        microObjectId = (GothicObject)contents.getElement(0,new Integer(contents.numberOfElements()));
	        microObjectId.setVersion(version);
	        geomId.clear();
	    	geomId = (Geometry)microObjectId.copyUnsetFlag().getValue("geometry"); 
	        if (microObjectId.getFlag() == 0) {
	        	geomId.slSetMark(1, 4, 0);
	        } else {
	        	geomId.slSetMark(1, 3, 0);
	        }
	        obj.endPoints[1][1] = geomId.mGetCoord(1);
	    } catch (GothicException e) {
	        e.printStackTrace();
	    } finally {
	    	if (contents != null) { contents.destroy(); }
	    	if (geomId != null) { geomId.destroy(); }
	    }
    	
    }


    /**
     * Takes the point object's coordinate and compares it with endPoints[0][0] and endPoints[1][0]
     * from getEndPoints, the coordinates read from each half's first link. Returns true when
     * either Distance.samePoint call is true, and false when neither is or a GothicException was
     * caught.
     */
    public static boolean isThisTheStartPoint(GothicObject mesoId, Version version, GothicObject pointId) throws GothicException {
    	   
    	   boolean start = false;
    	   Geometry geomId = null;
    	   CoordPair target;
		   PairOfEndPoints obj = new PairOfEndPoints();
    	   
    	   try {
	       	   geomId = (Geometry)pointId.getValue("geometry"); 
	    	   target = geomId.spGetCoord();
		       obj.endPoints = new CoordPair[2][2];
    	       getEndPoints(mesoId, version, obj);
    		   start = (Distance.samePoint(target, obj.endPoints[0][0]) || Distance.samePoint(target, obj.endPoints[1][0]));

			} catch (GothicException e) {
				e.printStackTrace();
			} finally {
		       if (geomId != null) { geomId.destroy(); }
			}
	        
		   return start;
	        
	    }

    
    /**
     * Only pair type 12 is examined. When the partner's connected_to_twin meso is also mesoId's
     * connected_to_twin and that meso's own pair type is 12, the offshoot is invalid if its
     * connected_to_twin and its partner's are the same meso. Any other type, or a printed
     * exception, leaves it valid and null is returned.
     */
    public static GothicObject validateOffshoot(GothicObject mesoId) throws GothicException {
        /*  Check an offshoot. Returns null if it is valid, otherwise the offshoot meso. */
        boolean valid = true;
        GothicObject offshootMesoId = null;
        
        try {
	        GothicObject pairedMesoId = (GothicObject)mesoId.getValue("Pair1");
	        int typeOfPair = pairedMesoId.getFlag();
	        
	        if (typeOfPair == 12) {
	            offshootMesoId = (GothicObject)pairedMesoId.copyUnsetFlag().getValue("connected_to_twin");
	        	GothicObject otherEndsOffshootMesoId = (GothicObject)mesoId.getValue("connected_to_twin");
	        	GothicObject pairedOffshootMesoId = (GothicObject)offshootMesoId.getValue("Pair1");
	        	if (offshootMesoId.sameAs(otherEndsOffshootMesoId) && pairedOffshootMesoId.getFlag() == 12) {
		            GothicObject pointedToMesoId = (GothicObject)offshootMesoId.getValue("connected_to_twin");
	        	    GothicObject otherEndsPointedToMesoId = (GothicObject)pairedOffshootMesoId.copyUnsetFlag().getValue("connected_to_twin");
		            valid = !(pointedToMesoId.sameAs(otherEndsPointedToMesoId));
	        	}
	        }
	        
        } catch (GothicException e) {
        	e.printStackTrace();
        }
        
        if (valid) {
            return null;
        } else {
            return offshootMesoId;
        }

    }

    
    /**
     * Reverses the Links list and replaces each entry by a copy with flag 1 - flag, so flags 0 and
     * 1 swap, then writes the list back with modifyObject. Example: [a/0, b/1] becomes [b/0, a/1].
     * A printed exception skips the write-back.
     */
    private static void flipLinks(GothicObject objectId, Version version) throws GothicException {
        /*  Reverse the order of the Links of the object and toggle each link's flag  */
    	
        List contents = null;
        Vr vrId = null;
    	
        try {
	        contents = (List)objectId.getValue("Links");
	        contents.reverse();
	        for (int i = 1; i <= contents.numberOfElements(); i++) {
	            GothicObject nextId = (GothicObject)contents.getElement(0,new Integer(i));
	            nextId.setVersion(version); 			            
	            contents.changeElement(0, new Integer(i), nextId.copySetFlag(1 - nextId.getFlag()));
	        }

        	// The rebuilt list is stored through a value record between its own start and commit
        	// of a cache transaction.
        	version.startCacheTransaction();
	        vrId = new ValueRecord();
            ((ValueRecord)vrId).addValue("Links", 28, contents); 
            objectId.modifyObject(vrId);
            version.commitCacheTransaction();
	        	        	        
        } catch (GothicException e) {
            e.printStackTrace();
        } finally {
        	if (contents != null) { contents.destroy(); }
        	if (vrId != null) { vrId.destroy(); }
        }
    	
    }
    

    /**
     * Deletes each markup on the object whose markup class name equals typeOfMarkup; a null array
     * from getMarkupsFromRWO leaves nothing to delete.
     */
    public static void removeMarkups (GothicObject objectId, String typeOfMarkup) throws GothicException{
	    MarkupObject[] markupIds;
	    
	    markupIds = MarkupObject.getMarkupsFromRWO(objectId);
        if (markupIds != null) {
            for (int i=0; i<markupIds.length; i++ ) {
                if (markupIds[i].getMarkupClassName().equals(typeOfMarkup)) {
                	 markupIds[i].delete();
                }
            }
        }
    	
    }

    
    /**
     * Replaces the various_twin markup on the link returned by getElement(3, null). When bothEnds
     * is requested and the meso has more than one link, it does the same for the link returned by
     * getElement(2, null). With unMatch and both ends, each markup text ends with " - far end -> "
     * and the other link; otherwise the text is markup unchanged.
     */
    public static void createVariousTwinMarkup (GothicObject objectId, Version version, boolean bothEnds, boolean unMatch, String markup) throws GothicException {
    	List contents = null;
    	GothicObject otherMicroObjectId = null;

    	try {
	        contents = (List)objectId.getValue("Links");
	        
	        // bothEnds is narrowed here, so a single-link meso never gets a second markup even
	        // when it was requested.
	        bothEnds = bothEnds && contents.numberOfElements() > 1;
	        if (bothEnds) {
		    	otherMicroObjectId = (GothicObject)contents.getElement(2,null);
		    	otherMicroObjectId.setVersion(version);
	        }
	        
	    	GothicObject microObjectId = (GothicObject)contents.getElement(3,null);
	        // The list is released as soon as the links are fetched; nulling it stops the finally
	        // block from destroying it a second time.
	        contents.destroy();
	        contents = null;
	        microObjectId.setVersion(version);

	        String output = markup;
	    	if (unMatch && bothEnds) {
	            output = markup + " - far end -> " + microObjectId.toString();
	    	}
	        // Old various_twin markups are removed before each new one is created, so a link is
	        // left with only the newly written markup of that class.
	        if (bothEnds) {
		        removeMarkups(otherMicroObjectId.copyUnsetFlag(), "various_twin");
		        new MarkupObject(version, "various_twin", otherMicroObjectId.copyUnsetFlag(), output);
	        }
	    	if (unMatch && bothEnds) {
	            output = markup + " - far end -> " + otherMicroObjectId.toString();
	    	}
	        removeMarkups(microObjectId.copyUnsetFlag(), "various_twin");
	        new MarkupObject(version, "various_twin", microObjectId.copyUnsetFlag(), output);

    	} catch (GothicException e) {
	        e.printStackTrace();
	    } finally {
	    	if (contents != null) { contents.destroy(); }
	    }

    }
    

    /**
     * Returns true when the link from getElement(2, null) or the one from getElement(3, null)
     * carries a various_twin markup. The second is checked only when the first has none, and a
     * printed exception yields false.
     */
    public static boolean queryVariousTwinMarkup (GothicObject objectId, Version version) throws GothicException {
    	List contents = null;
    	GothicObject otherMicroObjectId = null;
    	boolean present = false;
    	
    	try {
	        contents = (List)objectId.getValue("Links");
	        
	    	otherMicroObjectId = (GothicObject)contents.getElement(2,null);
	    	otherMicroObjectId.setVersion(version);
	    	GothicObject microObjectId = (GothicObject)contents.getElement(3,null);
	        microObjectId.setVersion(version);
    	        	
	        present = getMarkupStatus(otherMicroObjectId.copyUnsetFlag(), "various_twin");                      
	        if (!present) {
	        	present = getMarkupStatus(microObjectId.copyUnsetFlag(), "various_twin");
	        }
    	} catch (GothicException e) {
	        e.printStackTrace();
	    } finally {
	    	if (contents != null) { contents.destroy(); }
	    }
        
    	return present;
    
    }


    /**
     * Scans the markups on the object and returns true if any has the given class name; a null
     * array gives false.
     */
    public static boolean getMarkupStatus(GothicObject objectId, String typeOfMarkup) throws GothicException{
        MarkupObject[] markupIds;
        boolean present = false;
	    
	 	markupIds = MarkupObject.getMarkupsFromRWO(objectId);
 		if (markupIds != null) {
            for (int i=0; i<markupIds.length; i++ ) {
                if (markupIds[i].getMarkupClassName().equals(typeOfMarkup)) {
                   	present = true;
                }
            }
        }

		return present;
    	
    }
    
    
}
