/*
 * Finds minimal distances between JTS geometries, plus helpers for point distance and point
 * equality. MinDistFrom1To2 measures from each vertex of one geometry to the nearest point of
 * another. MinDistBetween runs it in both directions, keeps the smaller, and then handles
 * crossings that no vertex reaches. MinDistMatrix calls MinDistBetween once for each unordered
 * pair of features and builds a symmetric matrix.
 */
package tools;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.operation.distance.DistanceOp;
import com.vividsolutions.jump.feature.Feature;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class Distance {

    /**
     * @return {minDist, x1, y1, x2, y2}: the minimal distance from the vertices
     *         of geom1 to geom2, with the vertex of geom1 and the closest point on geom2
     */
    public static double[] MinDistFrom1To2(Geometry geom1, Geometry geom2)
            throws Exception {
        double[] result = new double[5];
        double x1 = 0.0;
        double y1 = 0.0;
        double x2 = 0.0;
        double y2 = 0.0;
        double dist = 0.0;
        // -1 marks that no distance has been measured yet; the first vertex always replaces it,
        // since real distances are never negative.
        double minDist = -1.0;
        LineString lineId = null;

        try{
            if (geom1 instanceof Point) {
                Point pt = (Point) geom1;
                x1 = pt.getX();
                y1 = pt.getY();
                DistanceOp dop = new DistanceOp(pt,geom2);
                minDist = dop.distance();
                x2 = dop.closestPoints()[1].x;
                y2 = dop.closestPoints()[1].y;

            } else if (geom1 instanceof Polygon) {
                // Only the exterior ring's vertices are measured, so interior rings (holes) of a
                // polygon play no part in the result.
                Polygon poly = (Polygon) geom1;
                lineId = poly.getExteriorRing();
            } else if (geom1 instanceof LineString) {
                lineId = (LineString) geom1.clone();
            } else {
                throw new Exception(
                        "Node can only be built for simple geometries");
            }

            if (lineId != null) {
                int nbPts = lineId.getNumPoints();
                // the last point of a ring repeats the first one
                if (lineId.isRing()){
                    nbPts--;
                }
                for (int i = 0; i < nbPts; i++) {
                    Point pt = lineId.getPointN(i);
                    DistanceOp dop = new DistanceOp(pt,geom2);
                    dist = dop.distance();
                    double xt2 = dop.closestPoints()[1].x;
                    double yt2 = dop.closestPoints()[1].y;

                    // The strict < keeps the earliest vertex on ties, so the reported x1,y1 is the
                    // first closest vertex in ring order.
                    if (minDist==-1 || dist<minDist) {
                        minDist = dist;
                        x1 = pt.getX();
                        y1 = pt.getY();
                        x2 = xt2;
                        y2 = yt2;
                    }
                }
            }
        } catch (Exception ge) {
            ge.printStackTrace();
            // Any JTS failure, including the unsupported-geometry case above, is printed and then
            // rethrown as a single checked Exception.
            throw new Exception("MinDistFrom1To2 failed"+ge.getMessage());
        } finally {
            lineId = null;
        }

        result[0] = minDist;
        result[1] = x1;
        result[2] = y1;
        result[3] = x2;
        result[4] = y2;

        return result;
    }

    public static double[] MinDistBetween(Geometry geom1, Geometry geom2)
            throws Exception {
        // The vertices of each geometry are measured against the other one. A vertex of geom2 may
        // lie closer to geom1's edges than any vertex of geom1 does to geom2.
        double[] result1 = MinDistFrom1To2(geom1,geom2);
        double[] result2 = MinDistFrom1To2(geom2,geom1);

        // result2 measures from geom2, so its two point pairs are swapped. After the swap, indices
        // 1-2 always lie on geom1 and 3-4 on geom2.
        if (result2[0] < result1[0]) {
            result1[0] = result2[0];
            result1[1] = result2[3];
            result1[2] = result2[4];
            result1[3] = result2[1];
            result1[4] = result2[2];
        }
        // Segments that cross meet at no vertex, so neither direction measures the crossing.
        if (result1[0] > 0 && geom1.intersects(geom2)) {
            Coordinate[] closest = new DistanceOp(geom1, geom2).closestPoints();
            result1[0] = 0.0;
            result1[1] = closest[0].x;
            result1[2] = closest[0].y;
            result1[3] = closest[1].x;
            result1[4] = closest[1].y;
        }
        return result1;
    }

    public static double[][] MinDistMatrix(Collection objs, boolean threshold,
                                           double maxDist) throws Exception {
        int nbObj = objs.size();
        double[][] distances = new double[nbObj+1][nbObj+1];

        ArrayList features = new ArrayList();
        Iterator iter = objs.iterator();
        while (iter.hasNext()) {
            // Every element of objs must be a Feature, or the cast throws ClassCastException.
            Feature element = (Feature) iter.next();
            features.add(element);
        }

        for (int i=0;i<nbObj;i++){
            Feature objI =  (Feature) features.get(i);
            Geometry geomI = objI.getGeometry();
            // Starting j at i+1 computes each pair once; for 3 features that is 3 calls to
            // MinDistBetween instead of 9.
            for (int j=i+1;j<nbObj;j++){
                Feature objJ =  (Feature) features.get(j);
                Geometry geomJ = objJ.getGeometry();

                double dist = MinDistBetween(geomI, geomJ)[0];
                if(threshold && (dist > maxDist)) {
                    // -1 marks pairs farther apart than maxDist, so callers must treat negative
                    // entries as "no link", not as distances.
                    dist=-1;
                }

                distances[i][j] = dist;
                distances[j][i] = distances[i][j];

                geomJ = null;
            }
            // The diagonal also holds -1, so an object never counts as its own neighbour.
            distances[i][i] = -1;
            geomI = null;

        }
        return distances;
    }

    /**
     * The squared distance skips the square root and is enough for comparisons; (0,0) to (3,4)
     * gives 25.
     */
    public static double GetDistPow2(double x1, double y1, double x2, double y2) {
        return Math.pow(x2 - x1,2) + Math.pow(y2 - y1,2);
    }

    /**
     * Plain Euclidean distance, so (0,0) to (3,4) gives 5.
     */
    public static double getDist(Coordinate start, Coordinate end){
        double dist = Math.sqrt(  Math.pow(end.x-start.x,2)
                                + Math.pow(end.y-start.y,2));
        return dist;
    }

    public static double getDist(WelvatroCoordPair start, WelvatroCoordPair end){
        double dist = Math.sqrt(  Math.pow(end.x-start.x,2)
                                + Math.pow(end.y-start.y,2));
        return dist;
    }

    public static double getDist(double x1, double y1, double x2, double y2){
        double dist = Math.sqrt(  Math.pow(x2-x1,2)
                                + Math.pow(y2-y1,2));
        return dist;
    }

    public static boolean samePoint(Coordinate start, Coordinate end){
        // Exact floating-point equality, with no tolerance such as GeomTools.tolEq. Coordinates
        // that differ only by rounding count as different points.
        if ((end.x == start.x) && (end.y == start.y) ) {
            return true;
        }

        return false;
    }

    public static boolean samePoint(WelvatroCoordPair start, WelvatroCoordPair end){
        if ((end.x == start.x) && (end.y == start.y) ) {
            return true;
        }

        return false;
    }

    public static boolean samePoint(Coordinate start, WelvatroCoordPair end){
        if ((end.x == start.x) && (end.y == start.y) ) {
            return true;
        }

        return false;
    }

    public static boolean samePoint(WelvatroCoordPair start, Coordinate end){
        if ((end.x == start.x) && (end.y == start.y) ) {
            return true;
        }

        return false;
    }
}
