package welvatro.tools;

import gothic.descriptor.AgentMapSpecs;
import gothic.descriptor.Collection;
import gothic.descriptor.Geometry;
import gothic.descriptor.List;
import gothic.descriptor.Set;
import gothic.descriptor.Space;
import gothic.descriptor.Version;
import gothic.main.GothicException;
import gothic.main.GothicObject;
import gothic.support.Quadx;
import gothic.support.rv.GeometrySlMarkAnalyseRV;
import gothic.support.util.CoordPair;

import java.util.ArrayList;

import tools.Angle;
import triangulation.Triangulation;

/**
 *
 * Various usefull geometric functions.
 *
 */
public class GeomTools {

  /**
   * Absolute tolerance for tolEq and every end-point match in this class. Changing it affects all
   * of them.
   */
  public static double tol = 0.0001;

  /**
   * Add a point to a line at the line's nearest position to that point,
   * unless a vertex of the line already lies within tolerance of it.
   * @param line
   * @param pt
   */
  static void AddPointToLine (Geometry line, Geometry pt) throws GothicException {

    //Test if point is not already within tolerance of one existing
    // link vertice
    double x = pt.spGetCoord().x;
    double y = pt.spGetCoord().y;
    // The shared tolerance from Triangulation is used here, not GeomTools.tol.
    double dist = line.mNearestVertex(1, x, y);
    if (dist > Triangulation.tol) {
      //if new point, add it at the nearest position on the line
      line.mNearestPosition(1, pt.spGetCoord().x, pt.spGetCoord().y);
      // The vertex is inserted at mark 1, so mNearestPosition must run first to place that mark on
      // the line.
      line.slAddVertex(0, 1, x, y);
    }
  }

  /**
   * Get a road widgh from various of its characteristics.
   * @param object
   * @param scale map scale, read from the map specifications if not positive
   * @return
   */
  static public double getWidth (GothicObject object, double scale) {

    double width = 0;
    Version vacId = object.getVersion();
    //get model scale from MapSpecs
    if (scale <= 0) {
      try {
        AgentMapSpecs mapSpecs = AgentMapSpecs.forVersion(vacId);
        scale = mapSpecs.getScale();
        mapSpecs.destroy();
      }
      catch (GothicException ge) {
        System.out.println("Map Specifications not set, default is 1:50k");
        scale = 50000;
      }
    }

    try {
      String className = object.getGothicClassName();
      String desc_term = (String) object.getValue("desc_term");
      String roadnat = (String) object.getValue("roadnat");
      //different rules for road and RoadCenter
      // We will use different width for Dual CWY Roads
      if (className.equals("Road_Link_polyline") || !roadnat.equals("Dual Carriageway")) { //single CWY
        if (desc_term.equals("Motorway")) {
          width = 0.8 * scale / 1000.0;
        }
        else if (desc_term.equals("A Road")) {
          width = 0.8 * scale / 1000.0;
        }
        else if (desc_term.equals("B Road")) {
          width = 0.8 * scale / 1000.0;
        }
        else if (desc_term.equals("Minor Road")) {
          width = 0.6 * scale / 1000.0;
        }
        else if (desc_term.equals("Local Street")) {
          width = 0.6 * scale / 1000.0;
        }
        else {
          width = 0.6 * scale / 1000.0;
        }
      }
      else if (className.equals("Road_Centre_polyline")) {
        // Dual CWY, RoadCenter
        if (desc_term.equals("Motorway")) {
          width = 1.35 * scale / 1000.0;
        }
        else if (desc_term.equals("A Road")) {
          width = 1.45 * scale / 1000.0;
        }
        else if (desc_term.equals("B Road")) {
          width = 1.45 * scale / 1000.0;
        }
        else if (desc_term.equals("Minor Road")) {
          width = 1.05 * scale / 1000.0;
        }
        else if (desc_term.equals("Local Street")) {
          width = 1.05 * scale / 1000.0;
        }
        else {
          width = 1.05 * scale / 1000.0;
        }
      }
      // Width is the scale-based width minus a fixed 7.5. Example at 1:50000: single carriageway
      // Motorway 0.8 * 50000 / 1000 = 40, so 32.5; dual Motorway centre 1.35 * 50 = 67.5, so 60.
      width -= 7.5;
    }
    catch (GothicException ge) {
      ge.printStackTrace();
      System.out.println("Error in method getWidth");
    }
    finally {
      // The Version taken from the object is released here on every path, including after a lookup
      // failure.
      if (vacId != null) {
        vacId.destroy();
      }
    }
    return width;
  }

  static public boolean tolEq (double a, double b) {
     // Inclusive, and applied to each coordinate separately, so point matches are a square box,
     // not a circle.
     if (Math.abs(a - b) <= GeomTools.tol) {
      return true;
    }
    else {
      return false;
    }
  }

  public static double GetAngle (double x1, double y1,
                                 double x2, double y2) throws GothicException {


    // atan2 gives (0,0) a direction of 0, so identical points are rejected here.
    if (x1 == x2 && y1 == y2) {
      throw new GothicException("Can't compute angle, two points are identical");
    }
    //get angle from -Pi to Pi
    return Math.atan2(y2 - y1, x2 - x1);
  }

  public static double GetProjDirection (double x, double y, Geometry lineGeom) {

    double angle = 0;
    try {
      lineGeom.mNearestPosition(1, x, y);
      CoordPair xy = lineGeom.mGetCoord(1);
      // Direction from the given point toward its nearest position on the line. A point on the
      // line gives atan2(0,0) = 0, and so does a failure.
      angle = Math.atan2(xy.y - y, xy.x - x);
    }
    catch (GothicException ge) {
      ge.printStackTrace();
      System.out.println("Error in GetProjDirection");
    }
    return angle;
  }

  public static boolean PtOnLeftSideOfVector ( double x1, double y1,
                                                double x2, double y2,
                                                double xPt, double yPt) {
    boolean result = true;
    double angle1 = Angle.GetAngle(x1, y1, x2, y2);
    double angle2 = Angle.GetAngle(x1, y1, xPt, yPt);
    //if angle difference is between 0 and 180 deg
    // it is on the left side of vector
    double dAngle = angle2 - angle1;
    // dAngle lies in (-2Pi, 2Pi). Left means [0, Pi] or (-2Pi, -Pi]. Example: angle1 170 deg and
    // angle2 -170 deg give -340 deg, which is the same as +20 deg, so the point is on the left.
    // Points on the line through the vector also count as left.
    if (dAngle > Math.PI || (dAngle < 0 && dAngle > -Math.PI)) {
      result = false;
    }
    return result;
  }

  /**
   * Test and set mark for two lines that share an end vertex
   * @param slGeom1
   * @param slGeom2
   * @param setMark marks are only set if setMark = true
   * @param mark1
   * @param mark2
   * @return
   */
  public static boolean TestLineShareEndVertex (Geometry  slGeom1,
                                          Geometry  slGeom2,
                                          boolean   setMark,
                                          int       mark1,
                                          int       mark2) {
    boolean result = true;
    try {
      // End selector 3 is the start and 4 the end. Only the first matching pair is marked, in the
      // order start-start, start-end, end-start, end-end.
      CoordPair xy1 = slGeom1.slGetCoord(3,0);
      CoordPair xy2 = slGeom1.slGetCoord(4,0);
      CoordPair xy3 = slGeom2.slGetCoord(3,0);
      CoordPair xy4 = slGeom2.slGetCoord(4,0);
      if (GeomTools.tolEq(xy1.x, xy3.x) && GeomTools.tolEq(xy1.y, xy3.y)) {
        if (setMark) {
          slGeom1.slSetMark(mark1, 3, 0);
          slGeom2.slSetMark(mark2, 3, 0);
        }
      }
      else if (GeomTools.tolEq(xy1.x, xy4.x) && GeomTools.tolEq(xy1.y, xy4.y)) {
        if (setMark) {
          slGeom1.slSetMark(mark1, 3, 0);
          slGeom2.slSetMark(mark2, 4, 0);
        }
      }
      else if (GeomTools.tolEq(xy2.x, xy3.x) && GeomTools.tolEq(xy2.y, xy3.y)) {
        if (setMark) {
          slGeom1.slSetMark(mark1, 4, 0);
          slGeom2.slSetMark(mark2, 3, 0);
        }
      }
      else if (GeomTools.tolEq(xy2.x, xy4.x) && GeomTools.tolEq(xy2.y, xy4.y)) {
        if (setMark) {
          slGeom1.slSetMark(mark1, 4, 0);
          slGeom2.slSetMark(mark2, 4, 0);
        }
      }
      else {
        result = false;
      }
    }
    catch (GothicException ge) {
      ge.printStackTrace();
      System.out.println("Error testing if two lines share an end vertex");
    }
    return result;
  }


  public static boolean TestPtOnLineEnd ( Geometry  lineGeom,
                                          double x,
                                          double y) {

    boolean result = false;
    try {
      CoordPair xy = lineGeom.slGetCoord(3,0);
      if (GeomTools.tolEq(xy.x, x) && GeomTools.tolEq(xy.y, y)) {
        result = true;
      }
      else {
        xy = lineGeom.slGetCoord(4,0);
        if (GeomTools.tolEq(xy.x, x) && GeomTools.tolEq(xy.y, y)) {
          result = true;
        }
      }
    }
    catch (GothicException ge) {
      ge.printStackTrace();
    }
    return result;
  }

  /**
   *
   * @param line1
   * @param line2
   * @param blockingPoints : end points of line1 at which the lines must not
   * be joined (may be null)
   * @return a new line if they are adjacent or merges on 1 endpoint, null otherwise
   */
  static public Geometry AppendLines ( Geometry line1,
                                          Geometry line2,
                                          ArrayList blockingPoints) {

    Geometry appendGeom = null;
    Geometry tmpGeom = null;
    try {
      CoordPair xy1 = line1.slGetCoord(3,0);
      CoordPair xy2 = line1.slGetCoord(4,0);
      CoordPair xy3 = line2.slGetCoord(3,0);
      CoordPair xy4 = line2.slGetCoord(4,0);

      // blocked1 forbids joining at line1's start and blocked2 at line1's end. Blocking points
      // must be CoordPair and are matched per axis within tol.
      boolean blocked1 = false;
      boolean blocked2 = false;
      //Check block list
      if (blockingPoints != null) {
        for (int i = 0; i < blockingPoints.size(); i++) {
          CoordPair xy = (CoordPair) blockingPoints.get(i);
          if (GeomTools.tolEq(xy.x, xy1.x) && GeomTools.tolEq(xy.y, xy1.y)) {
            blocked1 = true;
          }
          if (GeomTools.tolEq(xy.x, xy2.x) && GeomTools.tolEq(xy.y, xy2.y)) {
            blocked2 = true;
          }
        }
      }

      if (!blocked1  && GeomTools.tolEq(xy1.x, xy3.x) && GeomTools.tolEq(xy1.y, xy3.y)) {
        // With only two vertices, line2 adds just its far end, so that vertex is added to line1
        // itself and a copy is returned. In this case the caller's line1 is modified.
        int nbVertices = line2.slCountVertices();
        if (nbVertices == 2) {
          line1.slAddVertex(3, 0, xy4.x, xy4.y);
          appendGeom = line1.copy();
        }
        else {
          appendGeom = line2.copy();
          // Reversed so line2's free end comes first. The shared vertex, now at the end, is
          // removed so it appears only once after line1 is joined on.
          appendGeom.slReverse();
          appendGeom.slRemoveVertex(4,0);
          appendGeom.slJoin(line1,true);
        }
      }
      else if (!blocked1 && GeomTools.tolEq(xy1.x, xy4.x) && GeomTools.tolEq(xy1.y, xy4.y)) {
        int nbVertices = line2.slCountVertices();
        if (nbVertices == 2) {
          line1.slAddVertex(3, 0, xy3.x, xy3.y);
          appendGeom = line1.copy();
        }
        else {
          appendGeom = line2.copy();
          appendGeom.slRemoveVertex(4,0);
          appendGeom.slJoin(line1,true);
        }
      }
      else if (!blocked2 && GeomTools.tolEq(xy2.x, xy4.x) && GeomTools.tolEq(xy2.y, xy4.y)) {
        int nbVertices = line2.slCountVertices();
        if (nbVertices == 2) {
          line1.slAddVertex(4, 0, xy3.x, xy3.y);
          appendGeom = line1.copy();
        }
        else {
          tmpGeom = line2.copy();
          // Reversed so the shared vertex is at the start of the copy and can be removed before
          // appending after line1's end.
          tmpGeom.slReverse();
          tmpGeom.slRemoveVertex(3,0);
          appendGeom = line1.copy();
          appendGeom.slJoin(tmpGeom,true);
        }
      }
      else if (!blocked2 && GeomTools.tolEq(xy2.x, xy3.x) && GeomTools.tolEq(xy2.y, xy3.y)) {
        int nbVertices = line2.slCountVertices();
        if (nbVertices == 2) {
          line1.slAddVertex(4, 0, xy4.x, xy4.y);
          appendGeom = line1.copy();
        }
        else {
          tmpGeom = line2.copy();
          tmpGeom.slRemoveVertex(3,0);
          appendGeom = line1.copy();
          appendGeom.slJoin(tmpGeom,true);
        }
      }
    }
    catch (GothicException ge) {
      ge.printStackTrace();
      System.out.println("Error joining two lines (function AppendLines)");
    }
    finally {
      if (tmpGeom != null) {
        tmpGeom.destroy();
      }
    }
    return appendGeom;
  }

  static public Geometry MergeLines (Geometry line01, Geometry line02, ArrayList blockingPoints) {

    Geometry line1 = null;
    Geometry line2 = null;
    Geometry mergedGeom = null;
    Geometry splitGeom = null;
    Geometry currentGeom = null;
    Geometry tmpGeom = null;
    ArrayList splitList = new ArrayList();
    try {
      line1 = line01.copy();
      line2 = line02.copy();
      splitList.add(line2);

      //first for each end vertex of line1,
      //if it hits a point of line2
      //split line2 in two parts
      //add each part to new lines list

      CoordPair xy1 = line1.slGetCoord(3,0);
      CoordPair xy2 = line1.slGetCoord(4,0);
      CoordPair xy3 = line2.slGetCoord(3,0);
      CoordPair xy4 = line2.slGetCoord(4,0);

      // Split line2 only where line1's start lies on its interior; a touch at line2's own end
      // needs no split. mNearestPosition places mark 1, and slSplit cuts there.
      double dist1 = line2.mNearestPosition(1, xy1.x, xy1.y);
      if (dist1 < tol && !TestPtOnLineEnd(line2,xy1.x, xy1.y)) {
        splitList.remove(line2);
        splitGeom = line2.slSplit(1);
        splitList.add(line2);
        splitList.add(splitGeom);
      }
      for (int i = 0; i < splitList.size(); i++) {
        currentGeom = (Geometry) splitList.get(i);
        dist1 = currentGeom.mNearestPosition(1, xy2.x, xy2.y);
        if (dist1 < tol && !TestPtOnLineEnd(currentGeom,xy2.x, xy2.y)) {
          splitList.remove(currentGeom);
          splitGeom = currentGeom.slSplit(1);
          splitList.add(currentGeom);
          splitList.add(splitGeom);
        }
      }

      // line1 is added only after line2 has been cut by line1's ends, so line1 itself is cut only
      // by line2's original ends xy3 and xy4, which were read before any split.
      splitList.add(line1);
      for (int i = 0; i < splitList.size(); i++) {
        currentGeom = (Geometry) splitList.get(i);
        dist1 = currentGeom.mNearestPosition(1, xy3.x, xy3.y);
        if (dist1 < tol && !TestPtOnLineEnd(currentGeom,xy3.x, xy3.y)) {
          splitList.remove(currentGeom);
          splitGeom = currentGeom.slSplit(1);
          splitList.add(currentGeom);
          splitList.add(splitGeom);
        }
      }

      for (int i = 0; i < splitList.size(); i++) {
        currentGeom = (Geometry) splitList.get(i);
        dist1 = currentGeom.mNearestPosition(1, xy4.x, xy4.y);
        if (dist1 < tol && !TestPtOnLineEnd(currentGeom,xy4.x, xy4.y)) {
          splitList.remove(currentGeom);
          splitGeom = currentGeom.slSplit(1);
          splitList.add(currentGeom);
          splitList.add(splitGeom);
        }
      }

      //clean up and remove duplicates
      for (int i = 0; i < splitList.size(); i++) {
        currentGeom = (Geometry) splitList.get(i);
        xy1 = currentGeom.slGetCoord(3,0);
        xy2 = currentGeom.slGetCoord(4,0);
        for (int j = i+1; j < splitList.size(); j++) {
          tmpGeom = (Geometry) splitList.get(j);
          // Two pieces with the same pair of end points count as the same stretch (an overlap of
          // the two inputs), and the later one is dropped. Only the ends are compared, not the
          // shape. j is stepped back because remove shifts later items down.
          if (TestPtOnLineEnd(tmpGeom,xy1.x, xy1.y) && TestPtOnLineEnd(tmpGeom,xy2.x, xy2.y)) {
            splitList.remove(j);
            tmpGeom.destroy();
            j = j-1;
          }
        }
      }

      //Now try to merge lines
      Geometry appendGeom = null;
      // The accumulated line is always element 0. After a successful append, j is reset so the
      // scan restarts from i+1 against the grown line, because a piece skipped earlier may now
      // touch its new end.
      for (int i = 0; i < splitList.size(); i++) {
        currentGeom = (Geometry) splitList.get(0);
        for (int j = i+1; j < splitList.size(); j++) {
          tmpGeom = (Geometry) splitList.get(j);

          // The accumulated line is passed as line2, so blockingPoints are checked against the
          // ends of the piece tmpGeom. Both inputs are destroyed on success because the result is
          // a separate geometry.
          appendGeom = AppendLines(tmpGeom, currentGeom, blockingPoints);

          if (appendGeom != null) {
            tmpGeom.destroy();
            currentGeom.destroy();
            splitList.set(0, appendGeom);
            splitList.remove(j);
            currentGeom = appendGeom;
            j = i;
          }
        }
      }
      //should have now only 1 Geometry in the splitList
      if (splitList.size() == 1) {
        mergedGeom = (Geometry) splitList.get(0);
      }
    }
    catch  (GothicException ge) {
      ge.printStackTrace();
      System.out.println("Error merging lines (function MergeLines)");
    }
    finally {
      // More than one piece left means the lines could not be merged into one. Every piece,
      // including the copies of both inputs, is destroyed and null is returned. With exactly one
      // piece, that piece is returned and the caller owns it.
      if (splitList.size() > 1) {
        for (int i = 0; i < splitList.size(); i++) {
          tmpGeom = (Geometry) splitList.get(i);
          if (tmpGeom != null) tmpGeom.destroy();
        }
      }
    }
    return mergedGeom;
  }

  /**
   * Returns true if lines do not intersect
   * @param line1 simple line
   * @param line2 simple line
   * @return
   */
  public static boolean TestDisjointLines (Geometry line1, Geometry line2) {

    boolean result = false;
    try {
      result = Geometry.testGeomIntersect(line1, line2) == 0 ? true : false;
      if (result) {
        // Sharing an end vertex within tol also counts as not disjoint.
        if (TestLineShareEndVertex(line1, line2, false, 0, 0)) {
          result = false;
        }
      }
    }
    catch (GothicException ge) {
      ge.printStackTrace();
      System.out.println("Error testing lines disjoint (function TestDisjointLines)");
    }
    return result;
  }

  public static Geometry BuildPerpLine (
      Space spaceId,
      double x1,
      double y1,
      double x2,
      double y2,
      double length ) {

    Geometry perpLine = null;
    try {
      double alpha = Angle.GetAngle(x1, y1, x2, y2);
      alpha = alpha + Math.PI/2; //add 90 deg to angle
      perpLine = Geometry.simpBuild(1, spaceId);
// The line is centred on (x1,y1), perpendicular to the direction toward (x2,y2), with total length
// 2 * length. Example: (0,0) toward (1,0) with length 5 gives (0,5) then (0,-5).
System.out.println("Perp Line : x1=" + (x1 +  Math.cos(alpha)*length) + ", y1=" + (y1 +length*Math.sin(alpha)));
      perpLine.slAddVertex(3,0, x1 +  Math.cos(alpha)*length, y1 +length*Math.sin(alpha));
      alpha = (alpha + Math.PI) % (2*Math.PI);
System.out.println("            x2=" + (x1 +  Math.cos(alpha)*length) + ", y2=" + (y1 +length*Math.sin(alpha)));
      perpLine.slAddVertex(4,0, x1 +  length*Math.cos(alpha), y1 + length*Math.sin(alpha));
    }
    catch (GothicException ge) {
      ge.printStackTrace();
      System.out.println("Error building a perpendicular line (function BuildPerpLine)");
    }
    return perpLine;
  }

  public static Collection GetCloseVertices(Geometry geomId, double xPt, double yPt, double maxDist) {

    Collection positionList = null;
    double maxDist2 = Math.pow(maxDist, 2);
    try {
      positionList = new List(2, true);
      // Mark 1 is used as the walking cursor, starting at the line's start vertex.
      geomId.slSetMark(1, 3, 0);
      int i = 1;
      GeometrySlMarkAnalyseRV markTest = geomId.slMarkAnalyse(1);

      while (true) {
        CoordPair xy = geomId.mGetCoord(1);
        // Distances are compared squared, so the tolerance in tolEq applies to the squared
        // distance. Stored positions are 1-based vertex numbers. Mark 1 of geomId is moved.
        double distTmp = Math.pow(xy.x - xPt, 2) + Math.pow(xy.y - yPt, 2);
        if (GeomTools.tolEq(distTmp, maxDist2) || distTmp <= maxDist2) {
          positionList.addElement(new Integer(i));
        }
        if (markTest.onEnd && markTest.whichEnd == 4) break;
        i = i + 1;
        geomId.mStepVertex(1, 1);
        markTest = geomId.slMarkAnalyse(1);
      }
    }
    catch (GothicException ge) {
      ge.printStackTrace();
      System.out.println("Error in function GetCloseVertices");
    }
    return positionList;
  }

  public static Collection GetObjectsInOrAlongArea(Version version, int classId,  Geometry areaGeom) throws GothicException {

    Collection objSet = null;
    Collection objSet2 = null;
    Geometry bufferGeom = null;
    GothicObject currentObj = null;
    Geometry currentGeom = null;
    try {
      //filter all element in the area
      objSet = Quadx.inArea(version, classId, areaGeom);
      // The 0.1 buffer also catches objects that only touch the boundary from outside. Each
      // candidate is then tested against the unbuffered area, and only code 2 is added to the
      // result set returned from the first query.
      bufferGeom = areaGeom.bufferCreate(0.1,0); //elements touching outside boundary of polygon are now inside
      Collection buffered = Quadx.inArea(version, classId, bufferGeom);
      objSet2 = Collection.combineSet(objSet, buffered, 4);
      buffered.destroy();
      int nbObj = objSet2.numberOfElements();
      for (int i = 1; i <= nbObj; i++) {
        currentObj = (GothicObject) objSet2.getElement(0,new Integer(i));
        currentObj.setVersion(version);

        //check element against original Geomtry, if it is intersect then add to list
        currentGeom = (Geometry) currentObj.getValue("geometry");
        int inter = Geometry.testGeomIntersect(areaGeom,currentGeom);
        if (inter == 2) {
          objSet.addElement(currentObj);
        }
        currentGeom.destroy();
      }
    }
    catch (GothicException ge) {
      ge.printStackTrace();
      throw new GothicException("Error in GetObjectsInOrAlongArea");
    }
    finally {
      if (objSet2 != null) {
        objSet2.destroy();
      }
      if (bufferGeom != null) {
        bufferGeom.destroy();
      }
    }

    return objSet;
  }

  public static Collection GetObjectsInOrAlongArea(Version version, int[] classIds,  Geometry areaGeom) throws GothicException {

    Collection objSet = null;
    Collection objSet2 = null;
    Geometry bufferGeom = null;
    GothicObject currentObj = null;
    Geometry currentGeom = null;
    try {
      //filter all element in the area
      objSet = Quadx.inArea(version, classIds, areaGeom);
      bufferGeom = areaGeom.bufferCreate(0.1,0); //elements touching outside boundary of polygn are now inside
      Collection buffered = Quadx.inArea(version, classIds, bufferGeom);
      objSet2 = Collection.combineSet(objSet, buffered, 4);
      buffered.destroy();
      int nbObj = objSet2.numberOfElements();
      for (int i = 1; i <= nbObj; i++) {
        currentObj = (GothicObject) objSet2.getElement(0,new Integer(i));
        currentObj.setVersion(version);

        //check element against original Geomtry, if it is intersect then add to list
        currentGeom = (Geometry) currentObj.getValue("geometry");
        int inter = Geometry.testGeomIntersect(areaGeom,currentGeom);
        if (inter == 2) {
          objSet.addElement(currentObj);
        }
        currentGeom.destroy();
      }
    }
    catch (GothicException ge) {
      ge.printStackTrace();
      throw new GothicException("Error in GetObjectsInOrAlongArea");
    }
    finally {
      if (objSet2 != null) {
        objSet2.destroy();
      }
      if (bufferGeom != null) {
        bufferGeom.destroy();
      }
    }

    return objSet;
  }

  /*
   * Get all objects of type given ids touching, but outside [!] a polygon area
   *
   */
  public static Collection GetObjectsOutsideTouchingArea(Version version, int[] classIds,  Geometry areaGeom) throws GothicException {

    Collection objSet = null;
    Collection objSet2 = null;
    Collection tmpObjSet = null;
    Geometry bufferGeom = null;
    GothicObject currentObj = null;
    Geometry currentGeom = null;
    try {
      //filter all element in the area
      objSet = Quadx.inArea(version, classIds, areaGeom);
      bufferGeom = areaGeom.bufferCreate(0.1,0); //elements touching outside boundary of polygon are now inside
      tmpObjSet = Quadx.inArea(version, classIds, bufferGeom);
      objSet2 = Collection.combineSet(objSet, tmpObjSet, 4);
      tmpObjSet.destroy();
      int nbObj = objSet2.numberOfElements();
      // The inside query is cleared only after combineSet has read it. The result then holds just
      // the objects whose intersection code against the unbuffered area is 1.
      objSet.clear();
      for (int i = 1; i <= nbObj; i++) {
        currentObj = (GothicObject) objSet2.getElement(0,new Integer(i));
        currentObj.setVersion(version);

        //check element against original Geomtry, if it is outside then add to list
        currentGeom = (Geometry) currentObj.getValue("geometry");
        int inter = Geometry.testGeomIntersect(areaGeom,currentGeom);
        if (inter == 1) {
          objSet.addElement(currentObj);
        }
        currentGeom.destroy();
      }
    }
    catch (GothicException ge) {
      ge.printStackTrace();
      throw new GothicException("Error in GetObjectsInOrAlongArea");
    }
    finally {
      if (objSet2 != null) {
        objSet2.destroy();
      }
      if (bufferGeom != null) {
        bufferGeom.destroy();
      }
    }

    return objSet;
  }

  /*
   * Assumes areaGeom is actually one simple area.
   */
  public static Collection GetLinesAlongArea (
      Version version,
      int[] classIds,
      Geometry areaGeom) throws GothicException {

    Collection objSet = null; //result Set
    Collection objSet2 = null;
    Geometry bufferGeom = null;
    Geometry ringGeom = null;
    GothicObject currentObj = null;
    Geometry currentGeom = null;
    try {
      //filter all element in the area and close to it
      bufferGeom = areaGeom.bufferCreate(0.1,0); //elements touching outside boundary of polygon
      ringGeom = areaGeom.saGetRing(1, 0, true); //get line for boundary

      // Mark 1 goes to the ring vertex nearest the origin, and the ring is opened there so it can
      // be tested as a simple line.
      ringGeom.mNearestVertex(1, 0, 0);
      ringGeom.slOpenRing(1); //gets rid of the vertex at end or start

      objSet2 = Quadx.inArea(version, classIds, bufferGeom);
      int nbObj = objSet2.numberOfElements();
      objSet = new Set(7);
      for (int i = 1; i <= nbObj; i++) {
        currentObj = (GothicObject) objSet2.getElement(0,new Integer(i));
        currentObj.setVersion(version);
        currentGeom = (Geometry) currentObj.getValue("geometry");

        // test if it is a line or a polygon
        if ( currentGeom.getType() != 1) {
          currentGeom.destroy();
          continue;
        }
        //check element against the boundary line of the area
        int inter = Geometry.testGeomIntersect(ringGeom,currentGeom);
System.out.println("feature found: " + currentObj.toString() + ", inter type = " + inter);
        if ( inter == 2) {
          objSet.addElement(currentObj);
        }
        currentGeom.destroy();
      }
    }
    catch (GothicException ge) {
      ge.printStackTrace();
      throw new GothicException("Error in GetObjectsInOrAlongArea");
    }
    finally {
      if (objSet2 != null) {
        objSet2.destroy();
      }
      if (bufferGeom != null) {
        bufferGeom.destroy();
      }
      if (ringGeom != null) {
        ringGeom.destroy();
      }
    }

    return objSet;
  }

  /*
   * Assumes lineGeom is actually one simple line.
   */
  public static Collection GetAreaFeaturesAdjacentToLine (
      Version version,
      int[] classIds,
      Geometry lineGeom) throws GothicException {

    Collection objSet = null; //result Set
    Collection objSet2 = null;
    Geometry bufferGeom = null;
    Geometry ringGeom = null;
    GothicObject currentObj = null;
    Geometry currentGeom = null;
    try {
      //filter all element in the area
      bufferGeom = lineGeom.bufferCreate(0.1,0); //elements touching line
      objSet2 = Quadx.inArea(version, classIds, bufferGeom);
      int nbObj = objSet2.numberOfElements();
      objSet = new Set(7);
      for (int i = 1; i <= nbObj; i++) {
        currentObj = (GothicObject) objSet2.getElement(0,new Integer(i));
        currentObj.setVersion(version);
        currentGeom = (Geometry) currentObj.getValue("geometry");

        // test if it is a line or a polygon
        if ( currentGeom.getType() != 2) {
          currentGeom.destroy();
          continue;
        }
        //check how the line lies relative to the polygon
        if ( lineGeom.areaTestGeomInclusion(currentGeom).inclusionType == 5) {
          objSet.addElement(currentObj);
        }
        currentGeom.destroy();
      }
    }
    catch (GothicException ge) {
      ge.printStackTrace();
      throw new GothicException("Error in GetObjectsInOrAlongArea");
    }
    finally {
      if (objSet2 != null) {
        objSet2.destroy();
      }
      if (bufferGeom != null) {
        bufferGeom.destroy();
      }
    }
    return objSet;
  }

  /**
   * Add vertices to a simple polyline so that no segment is greater than
   * a given distance
   * @param geomId Geometry
   * @param maxStep maximum distance between two vertices
   * @throws GothicException
   */
  public static void DensifySimpleLine (Geometry geomId, double maxStep) throws GothicException {

    boolean ring = false;
    try {
      if (geomId.getType() != 1) {
        throw new GothicException("wrong type of Geometry for DensifySimpleLine");
      }

      if (geomId.slTestRing()) {
        ring = true;
        // The ring is opened at its start vertex and closed again after densifying, so the closing
        // segment is densified like the others.
        geomId.slSetMark(1,3,0);
        geomId.slOpenRing(1);
      }
      geomId.slSetMark(1,3,0);
      double dist0 = 0;
      double dist1 = 0;
      GeometrySlMarkAnalyseRV markTest = geomId.slMarkAnalyse(1);
      int nbsteps = 0;
      while (markTest.whichEnd != 4) { //while not on last point
        geomId.mStepVertex(1,1);
        dist1 = geomId.slGetMarkedDistance(1);
        // Example: a 25 m segment with maxStep 10 gives nbsteps = ceil(2.5) = 3 and step 8.33, so
        // vertices are inserted at 8.33 and 16.67 m. Distances are cumulative from the start, so
        // the inserted vertices do not shift dist0 or dist1. maxStep must be positive.
        nbsteps = (int) Math.ceil((dist1-dist0)/maxStep);
        double step = (dist1 - dist0) / nbsteps;
        for (int i = 1; i < nbsteps; i++) {
          geomId.slMarkAtDistance(2, dist0 + i*step);
          CoordPair xy = geomId.mGetCoord(2);
          geomId.slAddVertex(0, 2, xy.x, xy.y);
        }
        dist0 = dist1;
        markTest = geomId.slMarkAnalyse(1);
      }
      if (ring) {
        geomId.slCloseRing();
      }
    }
    catch (GothicException ge) {
      System.out.println("DensifySimpleLine failed");
      throw ge;
    }
  }

  public static void DensifySimplePolygon (Geometry geomId, double maxStep) throws GothicException {

    Geometry lineGeom = null;
    if (geomId.getType() != 2) {
      throw new GothicException("wrong type of Geometry for DensifySimplePolygon");
    }
    //Assume simple polygon
    lineGeom = geomId.saGetRing(1, 0, false);
    DensifySimpleLine(lineGeom, maxStep);
    //re-set outer ring of existing polygon
    geomId.saAddOuterRing(lineGeom, false, false, false);
    lineGeom.destroy();
  }

 /**
  * Remove intermediate vertices that are colinear (ie not changing the line geometry)
  * Assume Meter are used
  *
  * @param initGeom line or simple polygon
  * @param distTol minimal relevant distance between vertices
  * @return new simple line or polygn
  * @throws GothicException
  */
  public static Geometry FilterColinearPts (Geometry initGeom, double distTol) throws GothicException {

    Geometry newGeom = null;
    Geometry tmpGeom = null;
    try {
      newGeom = initGeom.copy();
      int geomType = newGeom.getType();
      if (geomType != 1 && geomType != 2 ) {
        System.out.println("Wrong type of geometry, FilterColinearPts "
                         + "only works on simple lines or simple areas");
      }
      else {
        // A polygon is processed as its outer ring and rebuilt afterwards. Any other type is
        // reported and returned as an unchanged copy.
        if (geomType == 2) { //newGeom is a polygn, we need to contract it
          tmpGeom = newGeom.saGetRing(1, 0, false);
          newGeom.destroy();
          newGeom = tmpGeom;
        }
        int nbVert = newGeom.slCountVertices();
        newGeom.slSetMark(1, 3, 0);
        for (int i = 1; i <= nbVert; i++) {
          //end vertices of lines are kept, the mark is only moved past the first one;
          // every vertex of a polygon ring is processed
          if (geomType != 2 && (i == 1 || i == nbVert)) {
            if (i == 1) {
              newGeom.mStepVertex(1,1);
            }
          }
          else {
            CoordPair xy = newGeom.mGetCoord(1);
            newGeom.mStepVertex(1,-1);
            CoordPair xyPrev = newGeom.mGetCoord(1);
            newGeom.mStepVertex(1, +2);
            CoordPair xyNext = newGeom.mGetCoord(1);
            double d1 = Math.sqrt(Math.pow(xy.x - xyPrev.x, 2)
                                + Math.pow(xy.y - xyPrev.y, 2));
            double d2 = Math.sqrt(Math.pow(xy.x - xyNext.x, 2)
                            + Math.pow(xy.y - xyNext.y, 2));
            double d3 = Math.sqrt(Math.pow(xyNext.x - xyPrev.x, 2)
                            + Math.pow(xyNext.y - xyPrev.y, 2));
            // Removal test by triangle inequality: d1 + d2 exceeds d3 only by how far the vertex
            // sits off the prev-next chord. Example: prev (0,0), vertex (5,0.1), next (10,0) gives
            // d1 = d2 ≈ 5.001 and d3 = 10, an excess of about 0.002, so with distTol 0.01 the
            // vertex is dropped.
            if (d1 + d2 - d3 < distTol) {
              // Mark 1 already sits on the next vertex; mark 2 is stepped back from it to reach
              // the current vertex, so after removal mark 1 is still on the vertex to test in the
              // next iteration.
              newGeom.mCopy(1,2);
              newGeom.mStepVertex(2,-1);
              newGeom.slRemoveVertex(0,2);
            }
          }
        }
        if (geomType == 2) { //expand back polygon
          tmpGeom = Geometry.saBuildFromRing(newGeom);
          newGeom.destroy();
          newGeom = tmpGeom;
        }
      }
    }
    catch (GothicException ge) {
      ge.printStackTrace();
      throw new GothicException("Error in FilterColinearPts, " + ge.toString());
    }
    return newGeom;
  }

  public static double GetArea(Geometry geomId) throws GothicException {

    if (geomId.getType() == 2) {
      return geomId.saGetData().totalArea;
    }
    else  if (geomId.getType() == 5) {
      Geometry tmpGeom = null;
      double area = 0;
      // A complex area (type 5) is summed over its simple areas. Any type other than 2 or 5
      // throws.
      for (int i = 1; i <= geomId.compCountSimple(2); i++) {
        tmpGeom = geomId.compGetSimple(8, i, true);
        area = area + tmpGeom.saGetData().totalArea;
        tmpGeom.destroy();
      }
      return area;
    }
    else {
      throw new GothicException("Error in Get area, geometry must be a simple or complex area");
    }
  }

/*------------------------------------------------------------------------/
/ Returns the nearest intersection of the line/polygon and the vector
/ starting at the given point in the given direction if the given point is
/ not on the line/polygon - otherwise, duplicates "x" and "y";
/-------------------------------------------------------------------------*/
  public static CoordPair GetDirectedProjOnGeom (
    Geometry geomIn, double x, double y, double angle) throws GothicException {

    Geometry lineGeom = null;
    double x0, y0, x1, y1, dist1, tmpDist;
    CoordPair xy;
    Geometry tmpGeom = null;

    tmpDist = geomIn.mNearestPosition(1, x, y);
    // Only an exact zero distance returns the given point unchanged; a point within tolerance is
    // still projected.
    if (tmpDist == 0) {
      xy = new CoordPair();
      xy.x = x;
      xy.y = y;
    }
    else {

      if (geomIn.getType() == 2) {
        dist1 = geomIn.saGetData().perimeter * 1000.0;
        lineGeom = geomIn.saGetRing(1, 0, true);
      }
      else if (geomIn.getType() == 1) {
        dist1 = geomIn.slGetData().lineLength * 1000.0;
        lineGeom = geomIn.copy();
      }
      else {
        throw new GothicException("Error in GetDirectedProjOnGeom, " +
                                  "geometry must be a simple line or area");
      }
      // compute vector ("line") from given position in direction of angle
      // and length = 1000 times the length of geomIn
      x0 = x + Math.cos(angle);
      y0 = y + Math.sin(angle);
      tmpDist = Distance.getDist(x,y,x0,y0);
      x1=x + dist1*(x0-x)/tmpDist;
      y1=y + dist1*(y0-y)/tmpDist;
      //x1 and y1 are now on the vector, far away from given point
      tmpGeom = Geometry.simpBuild(1, geomIn.getSpaceId());
      // The segment runs from the far point back to (x,y), and slMarkIntersect is given (x,y) as
      // the reference point.
      tmpGeom.slAddVertex(3, 0, x1, y1); //the farthest "away" point comes first...
      tmpGeom.slAddVertex(4, 0, x, y);
      //lineGeom is either copy of geomIn or ring of geomIn
      xy = Geometry.slMarkIntersect(lineGeom, tmpGeom, 1, 1, x, y);
      lineGeom.destroy();
      tmpGeom.destroy();
    }
    return xy;
  }

  public static boolean TestColinear (double x1, double y1, double x2, double y2,
                               double x3, double y3) {

    double angle1 = Angle.GetAngle(x1,y1,x2,y2) ;
    double angle2 = Angle.GetAngle(x1,y1,x3,y3) ;
    double angle3 = Angle.GetAngle(x2,y2,x3,y3) ;

    double diffAngle1 = Math.abs(angle2-angle1) ;
    // Each difference is folded into [0, Pi/2], so opposite directions count as the same line.
    // Example: angle 0 against Pi folds to 0. The test is collinear only if all three folded
    // differences are under Triangulation.tol radians.
    if (diffAngle1>Math.PI)
    diffAngle1 = 2*Math.PI - diffAngle1 ;
    if (diffAngle1>Math.PI/2)
    diffAngle1 = Math.PI - diffAngle1 ;
    double diffAngle2 = Math.abs(angle3-angle1) ;
    if (diffAngle2>Math.PI)
    diffAngle2 = 2*Math.PI - diffAngle2 ;
    if (diffAngle2>Math.PI/2)
    diffAngle2 = Math.PI - diffAngle2 ;
    double diffAngle3 = Math.abs(angle3-angle2) ;
    if (diffAngle3>Math.PI)
    diffAngle3 = 2*Math.PI - diffAngle3 ;
    if (diffAngle3>Math.PI/2)
    diffAngle3 = Math.PI - diffAngle3 ;

    if (Math.max(Math.max(diffAngle1,diffAngle2),diffAngle3)<Triangulation.tol) {
      return true ;
    }
    else
    return false ;
  }


  public static boolean TestPtOnVector (double ptx, double pty,
                                        double vx1, double vy1,
                                        double vx2, double vy2) {
    boolean res = false ;
    if (tolEq(ptx, vx1) && tolEq(pty, vy1)) {
      res = true ;
    }
    else if (tolEq(ptx, vx2) && tolEq(pty, vy2)) {
      res = true ;
    }
    else if (TestColinear(ptx, pty, vx1, vy1, vx2, vy2)) {
      // Betweenness is tested on the axis where the vector is longer. On a vertical vector
      // (0,0)-(0,10) the x products for (0,5) are 0, so y is used: 5 * -5 < 0.
      if (Math.abs(vx1 - vx2) > Math.abs(vy1 - vy2)) {
        if ((ptx - vx1)*(ptx - vx2) < 0) {
          res = true ;
        }
      }
      else {
        if ((pty - vy1)*(pty - vy2) < 0) {
          res = true ;
        }
      }
    }
    return res ;
  }

  public static int TestVectorsIntersect (double x11, double y11, double x12, double y12,
                                   double x21, double y21, double x22, double y22) {

    // 2 means the vectors touch or overlap at an endpoint within tol, 1 means they cross strictly
    // inside both, and -1 means neither (including parallel).
    if ( TestPtOnVector(x11, y11, x21, y21, x22, y22)
      || TestPtOnVector(x12, y12, x21, y21, x22, y22)
      || TestPtOnVector(x21, y21, x11, y11, x12, y12)
      || TestPtOnVector(x22, y22, x11, y11, x12, y12) ) {
      //vectors have at least one point in common
      return 2 ;
    }
    else {
      // vector line equation: y = a*x + b
      double a1,a2,b1,b2 ;
      // Vertical vectors are handled apart so no slope divides by zero.
      if (tolEq(x11, x12)) {
        //point 1 and 2 are verticaly locaed on vector one
        if (tolEq(x21, x22)) {
          //vectors I and II are parallele and both vertical
          return -1 ;
        }
        else {
          a2 = (y21-y22)/(x21-x22) ;
          b2 = y21 - a2*x21 ;
          double interY = a2*x11 + b2 ;
          double interX = x11 ;
          if ( (interY - y11)*(interY - y12) < 0
            && (interX - x21)*(interX - x22) < 0 ) {
            return 1 ;
          }
          else
          return -1 ;
        }
      }

      if (tolEq(x21, x22)) {
        //vector II is vertical and vector I is not
          a1 = (y12-y11)/(x12-x11) ;
          b1 = y11 - a1*x11 ;
          double interY = a1*x21 + b1 ;
          double interX = x21 ;
          if ( (interX - x11)*(interX - x12) < 0
            && (interY - y21)*(interY - y22) < 0 ) {
            return 1 ;
          }
          else
          return -1 ;
      }

      a1 = (y12-y11)/(x12-x11) ;
      b1 = y11 - a1*x11 ;
      a2 = (y21-y22)/(x21-x22) ;
      b2 = y21 - a2*x21 ;
      if (a1 == a2) {
        //vectors are parallel (they may coincide but that's above)
        return -1 ;
      }
      else {
        double interX = (b2-b1)/(a1-a2) ;
        double interY = a1*interX + b1 ;
        // The point lies on both lines and neither is vertical, so being strictly inside both x
        // ranges puts it inside both vectors.
        if (     (x11 - interX)*(x12 - interX) < 0
          && (x21 - interX)*(x22 - interX) < 0  ) {
          //interesection point in within the two parts of two vectors
          return 1 ;
        }
        else {
          return -1 ;
        }
      }
    }
  }

}
