package welvatro.tools;

import gothic.descriptor.Geometry;
import gothic.main.GothicException;
import gothic.support.util.CoordPair;

public class Centroid
{


	public static CoordPair GetCentroid(Geometry inGeomId) throws GothicException
	{

		//*** Function computes the mass centre of a *simple* area ****
		//*************************************************************

		Geometry ringId;
		CoordPair pxy;
		double x,y,x1,y1;
		double xij,yij,cen_x,cen_y,ylow,ringArea;
		int i,nbPts;

	    cen_x = 0;
	    cen_y = 0;

	
		// Only type 2 geometry is accepted, and the formula assumes a single outer ring.
		if (inGeomId.getType() != 2)

			throw new GothicException("failed to compute centroid, geometry must ba a aimple area");

		else

		{
			// Works on a copy so the offset below never moves the caller's geometry. The copy is
			// destroyed before returning.
			Geometry geomId = inGeomId.copy();

			//*** We shift geometry through y axis if y is negative ****

			ylow = geomId.getMbr().yLo;
			// Shifts the shape so no y is negative. The same ylow is added back to cen_y
			// afterwards.
			if (ylow < 0.0) geomId.offset(0.0, -ylow);

			//*** Compute area of ring ***

			ringId = geomId.saGetRing(1,0,true);
			ringArea = ringId.slGetData().lineArea;
			ringId.destroy();

		    //*** Now compute centre of mass of polygon ***

		    nbPts = geomId.saCountVertices(1, 0);

			// Use a mark to step through the vertices
	        geomId.saSetMark (1, 0, 1, 3, 0.0);
			pxy = geomId.mGetCoord(1);
			x = pxy.x;
	        y = pxy.y;

		    // Each step takes the edge from the previous vertex to the current one. The terms are
		    // Green's theorem line integrals, divided by 6 * ringArea.
		    for (i=1;i<=nbPts;i++)
			{

				geomId.mStepVertex (1, 1);
				pxy = geomId.mGetCoord(1);
			    x1 = pxy.x;
	            y1 = pxy.y;

	            xij = -(y-y1) * (x*x + x*x1 + x1*x1);
		        yij = -(x1-x) * (y*y + y*y1 + y1*y1);
		        x = x1;
	            y = y1;

		        cen_x =  cen_x + xij/(6.0*ringArea);
		        cen_y =  cen_y + yij/(6.0*ringArea);

		    }

		    //*** Translate X,Y back ***

		    if (ylow < 0) cen_y += ylow;

			geomId.destroy();

			return new CoordPair(cen_x,cen_y);

		}
	}
	
}
