package welvatro.tools;

import gothic.descriptor.Collection;
import gothic.descriptor.Geometry;
import gothic.descriptor.Version;
import gothic.jade.desktop.GothicApplication;
import gothic.jade.desktop.GothicDocument;
import gothic.main.GothicException;
import gothic.main.GothicObject;
import gothic.support.rv.GeometrySlGetApproachPointsRV;
import gothic.support.util.CoordPair;
import tools.WelvatroCoordPair;

/**
 * a set of static functions to deal with distances :
 * <ul>
 * <li>calculation of the distance between 2 objects :
 * <ul><li> MinDistFrom1To2
 * <li> MinDistBetween
 * <li> GetDistPow2
 * </ul>
 * <li> distance matrix
 * <ul><li> MinDistMatrix
 * </ul>
 * </ul>
 *
 */
public class Distance extends GothicObject
{
    /**
     * calculate the minimal distance between 2 geometries
     * @param geom1, the first geometry (simple point, line or area)
     * @param geom2, the second geometry
     * @return {distance, x1, y1, x2, y2}, the smallest distance when calculation was done from geom1 to geom2,
     *         and the closest points on each geometry
     */
    public static double[] MinDistFrom1To2(Geometry geom1, Geometry geom2) throws GothicException
    {
        double[] result = new double[5]; //{distance, X1, Y1, X2, Y2}
        double x1 = 0, 
                y1 = 0, //the closest point from which we calculated
                x2 = 0, 
                y2 = 0, //the closest point in polygon2
                dist = 0,
                minDist = -1; //-1 meaning it has not been set
       Geometry lineId = null;
        // we first build the polygon ring
        // and deal with the case when geomtry is node first
        try
        {
        int geom1Type = geom1.getType();
        // A point needs no vertex walk, because its single coordinate is measured straight to
        // geom2.
        if (geom1Type == 0)
        {
            // if it is node we define the geom closured (from the poly to the nearest point on the other poly)
            x1 = geom1.spGetCoord().x;
            y1 = geom1.spGetCoord().y;
            // This also leaves mark 1 of geom2 at the nearest position, which mGetCoord(1) then
            // reads.
            minDist = geom2.mNearestPosition(1,x1,y1);
            x2 = geom2.mGetCoord(1).x;
            y2 = geom2.mGetCoord(1).y;
        }
        else if (geom1Type == 2)
        {
            // Only the outer ring is walked, so vertices of holes are never measured.
            lineId = geom1.saGetRing(1, 0, true);
            lineId.slSetMark(1, 3, 0);
            lineId.slOpenRing(1);
        }
        else if(geom1Type == 1)
        {
            // The line is copied so that opening a ring does not change the caller's geom1. The
            // copy is destroyed in the finally block.
            lineId = geom1.copy();
            if(lineId.slTestRing())
            {
                lineId.slSetMark(1, 3,0);
                lineId.slOpenRing(1);
            }
        }
        else
           throw new GothicException("Node can only be built for simple geometries");
        // Only vertices of geom1 are measured, so the reported point on geom1 is always one of its
        // vertices. MinDistBetween adds the reverse direction.
        if(lineId != null)
        {
            lineId.slSetMark(1, 3, 0);
            int nbPts = lineId.slCountVertices(); // number of points in the first polygon ring
            for (int i = 1; i <= nbPts; i++)
            {
                CoordPair xy = lineId.mGetCoord(1);
                dist = geom2.mNearestPosition(1,xy.x,xy.y);
                // A minDist of -1 means unset, so the first vertex always sets it. A line with no
                // vertices returns -1.
                if ((minDist == -1) || (dist < minDist))
                {
                    minDist = dist;
                    x1 = xy.x;
                    y1 = xy.y;
                    xy = geom2.mGetCoord(1);
                    x2 = xy.x;
                    y2 = xy.y;
                }
                // The step is skipped after the last vertex, so the mark never moves past the end.
                if (i<nbPts){
                    lineId.mStepVertex(1, 1); //step to the next vertex
                }
            }
        }
        }
        catch(GothicException ge)
        {ge.printStackTrace();
        throw new GothicException("MinDistFrom1To2 failed" + ge.getMessage());}
        finally
        {
            // This runs on both success and failure, so the ring or line copy is always released.
            if (lineId != null)
                lineId.destroy();
        }
        result[0] = minDist;
        result[1] = x1;
        result[2] = y1;
        result[3] = x2;
        result[4] = y2;
        return result;
    }

    /**
     * Both directions are measured and the shorter one is kept; on a tie, the geom1-to-geom2
     * result wins. Entries 1-2 of the result always lie on geom1 and entries 3-4 on geom2.
     */
    public static double[] MinDistBetween(Geometry geom1, Geometry geom2)
        throws GothicException
    {
        double[] result1 = MinDistFrom1To2(geom1, geom2);
        double[] result2 = MinDistFrom1To2(geom2, geom1);
        if (result2[0] < result1[0])
        {
            result1[0] = result2[0];
            // The reverse result lists geom2's point first, so the pairs are swapped back.
            result1[1] = result2[3];
            result1[2] = result2[4];
            result1[3] = result2[1];
            result1[4] = result2[2];
        }
        // Lines or area outlines that cross meet at no vertex, so neither direction measures the
        // crossing.
        if (result1[0] > 0 && geom1.getType() != 0 && geom2.getType() != 0)
        {
            Geometry line1 = geom1.getType() == 2 ? geom1.saGetRing(1, 0, true) : geom1.copy();
            Geometry line2 = geom2.getType() == 2 ? geom2.saGetRing(1, 0, true) : geom2.copy();
            if (Geometry.testGeomIntersect(line1, line2) != 0)
            {
                CoordPair xy = Geometry.slMarkIntersect(line1, line2, 1, 1, result1[1], result1[2]);
                result1[0] = 0;
                result1[1] = result1[3] = xy.x;
                result1[2] = result1[4] = xy.y;
            }
            line1.destroy();
            line2.destroy();
        }
        return result1;
    }

    /**
     * build a matrix, dim[nbObj][nbObj]  fill it with positive values
     * @param objs a collection of GothicObjects with geometry as a polygon, cannot be a composite area
     * @param threshold whether distances greater than maxDist are replaced by -1
     * @param maxDist the maximal distance kept when threshold is set
     * @return the matrix with the distance between each polygon associated with this matrix
     */
    public static double[][] MinDistMatrix(Collection objs, boolean threshold, double maxDist)
        throws GothicException
    {
        double[][] distances = null;
        int nbObj = objs.numberOfElements();
        // Indices start at 1, so row and column 0 stay 0. For example, 3 objects give a 4x4 array
        // with 3 distances computed.
        distances = new double[nbObj+1][nbObj+1];
        
        GothicDocument doc = GothicApplication.getApplication().getCurrentDocument();
        // Geometries are read in the current document's version, whatever version the collection
        // came from.
        Version version = doc.getVersion();
        
        for (int i=1; i<= nbObj; i++)
        {
            GothicObject objI = (GothicObject)objs.getElement(0,new Integer(i));
            objI.setVersion(version);
            Geometry geomI = (Geometry)objI.getValue("geometry");
            for(int j = i + 1; j <= nbObj; j++)
            {
                GothicObject objJ = (GothicObject)objs.getElement(0,new Integer(j));
                objJ.setVersion(version);
                Geometry geomJ = (Geometry)objJ.getValue("geometry");
                double dist = MinDistBetween(geomI,geomJ)[0];
                // -1 marks both pairs beyond maxDist and the diagonal, so callers must read -1 as
                // "no distance".
                if (threshold && dist > maxDist)
                    dist = -1.;
                distances[i][j] = dist;
                // The matrix is symmetric, so each pair is computed only once.
                distances[j][i] = dist;
                geomJ.destroy();
            }
            distances[i][i] = -1; //we don't want to know our distance to ourself
            geomI.destroy();
        }
        return distances;
    }
    
    public static double[][] MinDistMatrixOld(Collection objs, boolean threshold, double maxDist)
    throws GothicException
{
    double[][] distances = null;
    int nbObj = objs.numberOfElements();
    distances = new double[nbObj+1][nbObj+1];
    
    GothicDocument doc = GothicApplication.getApplication().getCurrentDocument();
    Version version = doc.getVersion();
    
    for (int i=1; i<= nbObj; i++)
    {
        GothicObject objI = (GothicObject)objs.getElement(0,new Integer(i));
        objI.setVersion(version);
        Geometry geomI = (Geometry)objI.getValue("geometry");
        int typeI = geomI.getType();
        //if areas, get outer ring
        if (typeI == 2){
            Geometry ringI = geomI.saGetRing(1,0,false);
            geomI.destroy();
            geomI = ringI;
        }
        for(int j = i + 1; j <= nbObj; j++)
        {
            GothicObject objJ = (GothicObject)objs.getElement(0,new Integer(j));
            objJ.setVersion(version);
            Geometry geomJ = (Geometry)objJ.getValue("geometry");
            int typeJ = geomJ.getType();
            double dist;
            
            if (typeI == 0 && typeJ == 0){
                //calculate dist as a Euclidean distance
                CoordPair cpI = geomI.spGetCoord();
                CoordPair cpJ = geomJ.spGetCoord();
                // Two points use plain Euclidean distance.
                dist = Math.sqrt(Math.pow(cpI.x - cpJ.x,2) + Math.pow(cpI.y - cpJ.y,2));
                if (threshold && dist > maxDist)
                    dist = -1.;
            }
            else {
                //at least one non-point geometry
                 // if areas, get outer ring
                     if (typeJ == 2){
                    Geometry ringJ = geomJ.saGetRing(1,0,false);
                    geomJ.destroy();
                    geomJ = ringJ;
                }
                // Without a threshold, the limit passed on is the distance from one vertex of
                // geomJ to the nearest vertex of geomI.
                double thresVal;
                if (threshold){
                    thresVal = maxDist;
                }
                else{
                    CoordPair coordPair = geomJ.slGetCoord(3, 0);
                    thresVal = geomI.slGetNearestVertices(coordPair.x, coordPair.y).minDist;
                }
                
                GeometrySlGetApproachPointsRV approach = Geometry.slGetApproachPoints(geomI,geomJ,thresVal);
                Collection dists1 = approach.list1;
                Collection dists2 = approach.list2;
                dists1.merge(dists2,false);
                int nbdist = dists1.numberOfElements();
                // The distance is the smallest value across both approach lists. If there are no
                // values at all, it is -1.
                if (nbdist >=1){
                    dist = (Double)dists1.getElement(2,null);
                    for (int k = 2; k<=nbdist; k++){
                        double tmpdist = (Double)dists1.getElement(0,new Integer(k));
                        if (tmpdist < dist){
                            dist = tmpdist;
                        }
                    }
                }
                else {
                    dist = -1;
                }
                dists1.destroy();
                dists2.destroy();
                // Lines that cross between vertices have no approach point at the crossing.
                if (Geometry.testGeomIntersect(geomI, geomJ) != 0)
                    dist = 0;
            }
            
            distances[i][j] = dist;
            distances[j][i] = dist;
            geomJ.destroy();
        }
        distances[i][i] = -1; //we don't want to know our distance to ourself
        geomI.destroy();
    }
    return distances;
}
    
        
    /**
     * calculate the square of the distance between 2 points,
     * without taking the square root
     * @param x1
     * @param y1
     * @param x2
     * @param y2
     * @return The square of the distance
     */
    public static double GetDistPow2(double x1,double y1,double x2, double y2)
    {
        // The square root is skipped, for comparisons only: (0,0) to (3,4) gives 25, where getDist
        // gives 5.
        return Math.pow(x2 - x1,2) + Math.pow(y2 - y1,2);
    }
    
    public static double getDist(CoordPair start, CoordPair end){
        double dist = Math.sqrt(Math.pow(end.x - start.x,2) + Math.pow(end.y - start.y,2));
        return dist;
    }
    
    public static double getDist(WelvatroCoordPair start, WelvatroCoordPair end){
        double dist = Math.sqrt(Math.pow(end.x - start.x,2) + Math.pow(end.y - start.y,2));
        return dist;
    }
    
    public static double getDist(double x1, double y1,double x2, double y2){
        double dist = Math.sqrt(Math.pow(x2 - x1,2) + Math.pow(y2 - y1,2));
        return dist;
    }
    
    /** do 2 coordPoints make the same point */
    public static boolean samePoint(CoordPair start, CoordPair end){
        // The comparison is exact, with no tolerance, so 0.1+0.2 and 0.3 count as different
        // points.
        if (end.x == start.x && end.y == start.y)
            return true;
        else
            return false;
    }
    
    public static boolean samePoint(WelvatroCoordPair start, WelvatroCoordPair end){
        if (end.x == start.x && end.y == start.y)
            return true;
        else
            return false;
    }
    
    /**
     * The mixed-type overloads let either argument order be used.
     */
    public static boolean samePoint(CoordPair start, WelvatroCoordPair end){
        if (end.x == start.x && end.y == start.y)
            return true;
        else
            return false;
    }
    
    public static boolean samePoint(WelvatroCoordPair start, CoordPair end){
        if (end.x == start.x && end.y == start.y)
            return true;
        else
            return false;
    }
}
