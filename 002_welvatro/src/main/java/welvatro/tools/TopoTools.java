package welvatro.tools;

import gothic.descriptor.Collection;
import gothic.descriptor.Geometry;
import gothic.descriptor.Set;
import gothic.descriptor.ValueRecord;
import gothic.descriptor.Version;
import gothic.main.GothicException;
import gothic.main.GothicObject;
import gothic.support.Quadx;

/**
 *  A static library of some advanced tools
 */
public class TopoTools
  {

    /**
     * InsertIntersections inserts, for every polygon feature given in
     * inFeatureList, the intersection points of its outline with the
     * features of classIds found near it into the geometries of both.
     */
   public static void InsertIntersections (Version version, Collection inFeatureList, int [] classIds)
          throws GothicException
     {
       GothicObject feature1 = null, feature2 = null;
       Geometry geom1 = null, geom2;
       Geometry line1 = null, line2 = null;
       Geometry interGeom = null, ptGeom = null, bufferGeom = null;
       int i, j, type1, type2;
       Set closeFeatures = null;
       ValueRecord vrId = null;

       // Features are read from and removed from featureList, so the loop empties that collection
       // and not inFeatureList.
       Collection featureList = inFeatureList.copy();

       while (featureList.numberOfElements() > 0)
          {
            feature1 = (GothicObject)featureList.getElement(2, null);
            feature1.setVersion(version);
            geom1 = (Geometry)feature1.getValue("geometry");
            type1 = geom1.getType();
            /* only polygon features are processed */
            if (type1 == 2)
               {
                 line1 = geom1.saGetRing(1, 0, true);
                 // A polygon whose outline fails this self-intersection test is left unchanged,
                 // and a message is printed.
                 if (line1.slTestSelfIntersect() != 3)
                    {
                      // The search area is a 0.1 buffer around the polygon, so features touching
                      // or crossing its outline are found.
                      bufferGeom = geom1.bufferCreate(0.1, 0.0);
                      closeFeatures = Quadx.inArea(version, classIds, bufferGeom);
                      /* process every feature found near the polygon */
                      for (i = 1; i<=closeFeatures.numberOfElements(); i++)
                         {
                            // closeFeatures is indexed from 1.
                            feature2 = (GothicObject)closeFeatures.getElement(0, new Integer(i));
                            // the polygon itself, found when its class is among classIds
                            if (feature2.equals(feature1))
                               continue;
                            feature2.setVersion(version);
                            geom2 = (Geometry)feature2.getValue("geometry");
                            type2 = geom2.getType();
                            if (type2 == 2)
                               {
                                 line2 = geom2.saGetRing(1, 0, true);
                                 geom2.destroy();
                               }
                            else
                               {
                                 line2 = geom2.copy();
                                 geom2.destroy();
                               }
                            /* Find the intersection of both lines */
                            interGeom = Geometry.combine(line1, line2, 2);
                            if (!interGeom.testClear())
                               {
                                 if (interGeom.getType() != 0)
                                    {
                                      // Only intersections of type 3 are split into single points.
                                      // Any other non-zero type throws and stops the whole run.
                                      if (interGeom.getType() == 3)
                                         {
                                           /* add every point of the intersection to both lines */
                                           for (j = 1; j<=interGeom.compCountSimple(0); j++)
                                              {
                                                ptGeom = interGeom.compGetSimple(6, j, true);
                                                GeomTools.AddPointToLine(line1, ptGeom);
                                                GeomTools.AddPointToLine(line2, ptGeom);
                                                ptGeom.destroy();
                                              }
                                         }
                                      else
                                         {
                                           /* other kinds of intersection are not supported */
                                           throw new GothicException("InsertIntersections failed, wrong type of intersection");
                                         }
                                    }
                                 else
                                    {
                                      /* add points to both lines */
                                      GeomTools.AddPointToLine(line1, interGeom);
                                      GeomTools.AddPointToLine(line2, interGeom);
                                    }
                               }
                            interGeom.destroy();
                            // A polygon neighbour takes its edited outer ring back, keeping its holes,
                            // and any other neighbour takes a copy of the edited line.
                            if (type2 == 2)
                               {
                                 geom2 = (Geometry)feature2.getValue("geometry");
                                 geom2.saAddOuterRing(line2, false, false, false);
                               }
                            else
                               geom2 = line2.copy();
                            // Each nearby feature is written back in its own cache transaction.
                            // Changes already committed stay in place if a later feature throws.
                            version.startCacheTransaction();
                            vrId = new ValueRecord();
                            vrId.addValue("geometry", 28, geom2);
                            feature2.modifyObject(vrId);
                            version.commitCacheTransaction();
                            /* prevent memory leak */
                            line2.destroy();
                            geom2.destroy();
                            vrId.destroy();
                         }
                      bufferGeom.destroy();
                      closeFeatures.destroy();
                      // line1 collects the intersection points from every nearby feature, and only
                      // then does the polygon take it back as its outer ring, written back once.
                      geom1.saAddOuterRing(line1, false, false, false);
                      version.startCacheTransaction();
                      vrId = new ValueRecord();
                      vrId.addValue("geometry", 28, geom1);
                      feature1.modifyObject(vrId);
                      version.commitCacheTransaction();
                      /* prevent memory leak */
                      vrId.destroy();
                    }
                 else
                    System.out.println("Problem, polygon outline self intersect, ignored in InsertIntersections");
                 line1.destroy();
               }
            geom1.destroy();
            // feature1 is removed on every pass, including when it is not a polygon or was
            // skipped. This removal is what ends the while loop, so it must stay outside the type
            // test.
            featureList.removeElement(feature1);
          }
     }
  }
