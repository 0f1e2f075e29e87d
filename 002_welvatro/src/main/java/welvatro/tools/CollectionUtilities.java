/*
 * Merges the "geometry" values of several objects into one composite geometry, taking the objects
 * either from a marked collection or from an array. It also converts a collection of numeric
 * strings into integers. Each object is bound to the given version before its value is read, and
 * each fetched geometry is destroyed once it has been added.
 */
package welvatro.tools;

import gothic.descriptor.Bag;
import gothic.descriptor.Collection;
import gothic.descriptor.Geometry;
import gothic.descriptor.List;
import gothic.descriptor.Mark;
import gothic.descriptor.Set;
import gothic.descriptor.Version;
import gothic.main.GothicException;
import gothic.main.GothicObject;

//returns the joint geometry of a set of geometries, having the same object class, as a geometry composite.
public class CollectionUtilities{
	/**
	 * The composite is returned without being destroyed, so the caller releases it; an empty input
	 * gives an empty composite.
	 */
	public static Geometry collectionToCompGeom(Version ver, Collection sourceObjs, int dimensionality) throws GothicException{
		Geometry compGeom = Geometry.compBuild(dimensionality,ver.getSpace());
		Mark mark = sourceObjs.mark(2,null,0);
		while (mark.isValid()){
			GothicObject feature = (GothicObject)mark.getNextMarkedElement();
			feature.setVersion(ver);
			Geometry objGeom = (Geometry)feature.getValue("geometry");
			compGeom.compAddSimple(objGeom,false);
			objGeom.destroy();
		}
		mark.destroy();
		return compGeom;
	}
	
	public static Geometry arrayToCompGeom(Version ver, GothicObject[] sourceObjs, int dimensionality) throws GothicException{
		Geometry compGeom = Geometry.compBuild(dimensionality,ver.getSpace());
		for (int ii=0; ii<sourceObjs.length; ii++){
			GothicObject feature = sourceObjs[ii];
			feature.setVersion(ver);
			Geometry objGeom = (Geometry)feature.getValue("geometry");
			compGeom.compAddSimple(objGeom,false);
			objGeom.destroy();
		}
		return compGeom;
	}
	
	public static Collection stringCollectionToIntCollection(Collection stringCol) throws GothicException{
		Collection newCol;
		// Type 2 gives a Bag, type 3 a List that keeps the input's uniqueness setting, and type 1
		// a Set.
		if(stringCol.getType() == 2)
			newCol = new Bag(2);
		else if(stringCol.getType() == 3)
			newCol = new List(2, stringCol.elementsUnique());
		else if(stringCol.getType() == 1)
			newCol = new Set(2);
		else
			throw new GothicException ("Error in stringCollectionToIntCollection, input collection must be a bag," +
					" a set or a list");
		// Positions run from 1 to the count; "12" parses to 12, while non-numeric text throws a
		// NumberFormatException.
		for(int i=1; i <= stringCol.numberOfElements(); i++)
			newCol.addElement(new Integer(Integer.parseInt((String)stringCol.getElement(0, 
					new Integer(i)))));
		return newCol;
	}
}
