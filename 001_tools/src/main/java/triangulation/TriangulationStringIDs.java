package triangulation;

import com.vividsolutions.jts.geom.Coordinate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tools.Angle;
import tools.WelvatroCoordPair;

public class TriangulationStringIDs extends Triangulation
{
    public TriangulationStringIDs()
    {}

    /**
    * Constructor
    */
   public TriangulationStringIDs(ArrayList coordList) throws TriangulationException
   {
      int nbElts = coordList.size();
      nodeList = new ArrayList(nbElts);
      edgeList = new ArrayList();
      triangleList = new ArrayList();
      // Odd depth splits and sorts in x, even depth in y. Each child gets depth+1, so the split
      // axis alternates down the tree.
      depth = 1;  // first grand son is x, second is y, third is x, .... depth othr than 1 used in recursive calls
      TNode newNode;

      try {
        for (int i = 0; i < nbElts ; i++)
        {
            // The (String) cast selects the TNode constructor that takes an ID. Nodes built here
            // carry a null ID. Every element of coordList must be a WelvatroCoordPair.
            newNode = new TNode((WelvatroCoordPair)coordList.get(i), (String)null);
            nodeList.add(newNode);
        }

        // With three or fewer nodes this constructor only fills nodeList; no edge or triangle is
        // built here.
        if (nbElts > 3) // split if more than three nodes
        {
            HeapSortNodesX();  // sort Nodes in X
            // Sorting in x first places equal coordinates next to each other for the duplicate
            // filter. nbElts is then re-read because the filter can shrink the list.
            FilterMultipleNodes();
            nbElts = nodeList.size();
            if (nbElts < 2) return; // a single distinct node: nothing to split or build
            // Split value is the midpoint of the two middle x values. For example, with 6 sorted
            // nodes and x values of 4 at index 2 and 6 at index 3, splitVal is 5.0. The lower half
            // takes indices 0 to 2 and the upper half takes 3 to 5.
            splitVal = (((TNode)nodeList.get(nbElts/2 - 1)).xy.x +
                        ((TNode)nodeList.get(nbElts/2)).xy.x)/2.0;
            // subList is a view on nodeList. The child constructor copies it into its own
            // ArrayList, so both triangulations share the same TNode objects but not the list.
            subTri1 = new TriangulationStringIDs(nodeList.subList(0, nbElts/2), depth+1);
            subTri1.parentTri = this;
            subTri2 = new TriangulationStringIDs(nodeList.subList(nbElts/2, nbElts), depth+1);
            subTri2.parentTri = this;
            SawSubTriangulations();  // lace subtriangulations together
        }

        return;
      } catch (TriangulationException te) { throw te;}
   }


   /**
    * Constructor with z values
    */
   public TriangulationStringIDs(ArrayList coordList, ArrayList zList) throws TriangulationException
   {
      int nbElts = coordList.size();
      nodeList = new ArrayList(nbElts);
      edgeList = new ArrayList();
      triangleList = new ArrayList();
      depth = 1;  // first grand son is x, second is y,
        // third is x, .... depth othr than 1 used in recursive calls
      TNode newNode;

      // Each xy coordinate needs exactly one z value, in the same order.
      if (zList.size() != nbElts)
          throw new TriangulationException("Error, not the same number of xy coordinates and z values");

      try
      {

          for (int i = 0; i < nbElts ; i++)
          {
              // zList elements must be Double, or the cast throws ClassCastException.
              newNode = new TNode((WelvatroCoordPair)coordList.get(i), ((Double)zList.get(i)).doubleValue(), (String)null);
              nodeList.add(newNode);
          }

          if (nbElts > 3) // split if more than three nodes
          {
              HeapSortNodesX();  // sort Nodes in X
              FilterMultipleNodes();
              nbElts = nodeList.size(); // After duplicate node filter
              if (nbElts < 2) return; // a single distinct node: nothing to split or build
              splitVal = (((TNode)nodeList.get(nbElts/2 - 1)).xy.x +
                          ((TNode)nodeList.get(nbElts/2)).xy.x)/2.0;
              subTri1 = new TriangulationStringIDs(nodeList.subList(0, nbElts/2), depth+1);
              subTri1.parentTri = this;
              subTri2 = new TriangulationStringIDs(nodeList.subList(nbElts/2, nbElts), depth+1);
              subTri2.parentTri = this;
              SawSubTriangulations();  // lace subtriangulations together
          }

          return;
      }
      catch (TriangulationException te) { throw te;}

   }


   /**
    * Constructor with a list of nodes
    *
    * @param inNodeList    list of nodes
    * @param inDepth    - level in main tree
    */
   public TriangulationStringIDs(List inNodeList, int inDepth) throws TriangulationException
   {
      int nbElts = inNodeList.size();
      // Copies the incoming list so the sorts below do not reorder the caller's list.
      nodeList = new ArrayList(inNodeList);
      edgeList = new ArrayList();
      triangleList = new ArrayList();
      depth = inDepth;  // first grand son is x, second is y,
        // third is x, .... depth othr than 1 used in recursive calls

      try {
        if (nbElts > 3) // split if more than three nodes
        {
            if ((depth % 2) == 0) // if depth is even, sort and split in Y
            {
                HeapSortNodesY();
                splitVal = (((TNode)nodeList.get(nbElts/2 - 1)).xy.y +
                            ((TNode)nodeList.get(nbElts/2)).xy.y)/2.0;
            }
            else      // if depth is odd, sort and split in X
            {
                HeapSortNodesX();
                splitVal = (((TNode)nodeList.get(nbElts/2 - 1)).xy.x +
                            ((TNode)nodeList.get(nbElts/2)).xy.x)/2.0;
            }
            subTri1 = new TriangulationStringIDs(nodeList.subList(0, nbElts/2), depth+1);
            subTri1.parentTri = this;
            // Each half is checked right after it is built, so a broken half aborts before any
            // sawing.
            if (subTri1.TestTrianglesDualRefs() != true) throw new TriangulationException("test1 dual refs failed");
            subTri2 = new TriangulationStringIDs(nodeList.subList(nbElts/2, nbElts), depth+1);
            subTri2.parentTri = this;
            if (subTri2.TestTrianglesDualRefs() != true) throw new TriangulationException("test2 dual refs failed");
            SawSubTriangulations();  // lace subtriangulations together
        }
        else if (nbElts == 3)   // just build the triangle
        {

           if (TTriangle.TestColinear((TNode)nodeList.get(0), (TNode)nodeList.get(1), (TNode)nodeList.get(2)) == false)
           {
                // Non-colinear: a single triangle, with ghost triangles added around its hull.
                BuildTriangle();
                AddGhostTrianglesToTriangle((TTriangle)triangleList.get(0));
           }
           else
           {
              // colinear nodes
              WelvatroCoordPair xy0 = ((TNode)nodeList.get(0)).xy;
              WelvatroCoordPair xy1 = ((TNode)nodeList.get(1)).xy;
              WelvatroCoordPair xy2 = ((TNode)nodeList.get(2)).xy;
              TEdge edge1 = null, edge2 = null;

              // Colinear case: the middle node is joined to each end node and the two ends are not
              // joined. The x axis is used only when all three x values differ; otherwise y
              // decides. A product of differences below zero means that node lies strictly between
              // the others. For example, x0=2, x1=1, x2=3 gives (2-1)*(2-3) = -1, so node 0 is in
              // the middle.
              if (((xy0.x != xy1.x) && (xy0.x != xy2.x) && (xy1.x != xy2.x)))
              {
                 // do split x
                 if ((xy0.x - xy1.x)*(xy0.x - xy2.x) < 0.0) // 0 in middle
                 {
                    // Node 0 is the first argument of both edges, so the edges run away from it in
                    // opposite directions. That puts the left ghost of one on the same side as the
                    // right ghost of the other, which is why left is paired with right.
                    edge1 = BuildEdge((TNode)nodeList.get(0), (TNode)nodeList.get(1));
                    AddGhostTrianglesToEdge(edge1);
                    edge2 = BuildEdge((TNode)nodeList.get(0), (TNode)nodeList.get(2));
                    AddGhostTrianglesToEdge(edge2);

                    ((TNode)nodeList.get(0)).UpdateDualRefsBetweenGhosts(edge1.triLeft, edge2.triRight);
                    ((TNode)nodeList.get(0)).UpdateDualRefsBetweenGhosts(edge2.triLeft, edge1.triRight);
                }
                else if ((xy1.x - xy0.x)*(xy1.x - xy2.x) < 0.0)
                {
                   // x1 in middle
                    edge1 = BuildEdge((TNode)nodeList.get(0), (TNode)nodeList.get(1));
                    // Edge1 ends at node 1 and edge2 starts there, so both edges run the same way
                    // and left ghosts pair with left ghosts.
                    AddGhostTrianglesToEdge(edge1);

                    edge2 = BuildEdge((TNode)nodeList.get(1), (TNode)nodeList.get(2));
                    AddGhostTrianglesToEdge(edge2);

                    ((TNode)nodeList.get(1)).UpdateDualRefsBetweenGhosts(edge1.triLeft, edge2.triLeft);
                    ((TNode)nodeList.get(1)).UpdateDualRefsBetweenGhosts(edge1.triRight, edge2.triRight);
                }
                else
                {
                    // x2 in middle
                     edge1 = BuildEdge((TNode)nodeList.get(0), (TNode)nodeList.get(2));
                     // Node 2 is the second argument of both edges, so they point toward it from
                     // opposite sides and left pairs with right.
                     AddGhostTrianglesToEdge(edge1);

                     edge2 = BuildEdge((TNode)nodeList.get(1), (TNode)nodeList.get(2));
                     AddGhostTrianglesToEdge(edge2);

                     ((TNode)nodeList.get(2)).UpdateDualRefsBetweenGhosts(edge1.triLeft, edge2.triRight);
                     ((TNode)nodeList.get(2)).UpdateDualRefsBetweenGhosts(edge2.triLeft, edge1.triRight);
                }


              }
              else    // do split y
              {
                 // do split y
                 if ((xy0.y - xy1.y)*(xy0.y - xy2.y) < 0.0) // 0 in middle
                 {
                    edge1 = BuildEdge((TNode)nodeList.get(0), (TNode)nodeList.get(1));
                    AddGhostTrianglesToEdge(edge1);
                    edge2 = BuildEdge((TNode)nodeList.get(0), (TNode)nodeList.get(2));
                    AddGhostTrianglesToEdge(edge2);

                    ((TNode)nodeList.get(0)).UpdateDualRefsBetweenGhosts(edge1.triLeft, edge2.triRight);
                    ((TNode)nodeList.get(0)).UpdateDualRefsBetweenGhosts(edge2.triLeft, edge1.triRight);

                 }
                 else if ((xy1.y - xy0.y)*(xy1.y - xy2.y) < 0.0)
                 {
                    // y1 in middle
                    edge1 = BuildEdge((TNode)nodeList.get(0), (TNode)nodeList.get(1));
                    AddGhostTrianglesToEdge(edge1);
                    edge2 = BuildEdge((TNode)nodeList.get(1), (TNode)nodeList.get(2));
                    AddGhostTrianglesToEdge(edge2);

                    ((TNode)nodeList.get(1)).UpdateDualRefsBetweenGhosts(edge1.triLeft, edge2.triLeft);
                    ((TNode)nodeList.get(1)).UpdateDualRefsBetweenGhosts(edge1.triRight, edge2.triRight);

                 }
                 else
                 {
                   // y2 in middle
                    edge1 = BuildEdge((TNode)nodeList.get(0), (TNode)nodeList.get(2));
                    AddGhostTrianglesToEdge(edge1);
                    edge2 = BuildEdge((TNode)nodeList.get(1), (TNode)nodeList.get(2));
                    AddGhostTrianglesToEdge(edge2);

                    ((TNode)nodeList.get(2)).UpdateDualRefsBetweenGhosts(edge1.triLeft, edge2.triRight);
                    ((TNode)nodeList.get(2)).UpdateDualRefsBetweenGhosts(edge2.triLeft, edge1.triRight);

                }
              }
           }

           // Three-node results are checked here; on failure the constructor prints and throws.
           if (TestTrianglesDualRefs() != true)
           {
                System.out.println("failed 3");
                throw new TriangulationException("Dual on three nodes tri failed");
           }

        }
        else if (nbElts == 2)
        {
            // Two nodes give one edge with a ghost on each side. With zero or one node nothing is
            // built and no error is raised.
            BuildEdge((TNode)nodeList.get(0), (TNode)nodeList.get(1));
            AddGhostTrianglesToEdge((TEdge)edgeList.get(0));
            if (TestTrianglesDualRefs() != true)
            {
                System.out.println("failed 2");
                throw new TriangulationException("Dual on 2 nodes tri failed");
            }

        }

        return;
      }
      catch (TriangulationException te) { throw te;}
   }


   /**
    * Builds the triangulation from the current node list.
    */
   public void BuildFromNodes() throws TriangulationException
   {
      TEdge edge1 = null, edge2= null;
      try {
        // Always sorts in x and filters duplicates, whatever the current depth.
        HeapSortNodesX();  // sort Nodes in X
        FilterMultipleNodes();

        int nbElts = nodeList.size();

        if (nbElts > 3) // split if more than three nodes
        {
            splitVal = (((TNode)nodeList.get(nbElts/2 - 1)).xy.x +
                        ((TNode)nodeList.get(nbElts/2)).xy.x)/2.0;
            subTri1 = new TriangulationStringIDs(nodeList.subList(0, nbElts/2), depth+1);
            subTri1.parentTri = this;
            if (subTri1.TestTrianglesDualRefs() != true) throw new TriangulationException("test dual refs failed");
            subTri2 = new TriangulationStringIDs(nodeList.subList(nbElts/2, nbElts), depth+1);
            subTri2.parentTri = this;
            if (subTri2.TestTrianglesDualRefs() != true) throw new TriangulationException("test2 dual refs failed");
            SawSubTriangulations();  // lace subtriangulations together
        }
        else if (nbElts == 3)   // just build the triangle
        {
           if (TTriangle.TestColinear((TNode)nodeList.get(0), (TNode)nodeList.get(1), (TNode)nodeList.get(2)) == false)
           {
                BuildTriangle();
                AddGhostTrianglesToTriangle((TTriangle)triangleList.get(0));
           }
           else
           {
              // colinear nodes
              WelvatroCoordPair xy0 = ((TNode)nodeList.get(0)).xy;
              WelvatroCoordPair xy1 = ((TNode)nodeList.get(1)).xy;
              WelvatroCoordPair xy2 = ((TNode)nodeList.get(2)).xy;
              if (((xy0.x != xy1.x) && (xy0.x != xy2.x) && (xy1.x != xy2.x)))
              {
                 // do split x
                 if ((xy0.x - xy1.x)*(xy0.x - xy2.x) < 0.0) // 0 in middle
                 {
                    edge1 = BuildEdge((TNode)nodeList.get(0), (TNode)nodeList.get(1));
                    // edgeList.get(0) and get(1) are the edges just built only when edgeList was
                    // empty on entry. RemoveNode2 clears it before calling this.
                    AddGhostTrianglesToEdge((TEdge)edgeList.get(0));
                    edge2 = BuildEdge((TNode)nodeList.get(0), (TNode)nodeList.get(2));
                    AddGhostTrianglesToEdge((TEdge)edgeList.get(1));

                    ((TNode)nodeList.get(0)).UpdateDualRefsBetweenGhosts(edge1.triLeft, edge2.triRight);
                    ((TNode)nodeList.get(0)).UpdateDualRefsBetweenGhosts(edge1.triRight, edge2.triLeft);
                 }
                 else if ((xy1.x - xy0.x)*(xy1.x - xy2.x) < 0.0)
                 {
                   // x1 in middle
                    edge1 = BuildEdge((TNode)nodeList.get(0), (TNode)nodeList.get(1));
                    AddGhostTrianglesToEdge((TEdge)edgeList.get(0));
                    edge2 = BuildEdge((TNode)nodeList.get(1), (TNode)nodeList.get(2));
                    AddGhostTrianglesToEdge((TEdge)edgeList.get(1));

                    ((TNode)nodeList.get(1)).UpdateDualRefsBetweenGhosts(edge1.triLeft, edge2.triLeft);
                    ((TNode)nodeList.get(1)).UpdateDualRefsBetweenGhosts(edge1.triRight, edge2.triRight);

                 }
                 else
                 {
                   // x2 in middle
                    edge1 = BuildEdge((TNode)nodeList.get(0), (TNode)nodeList.get(2));
                    AddGhostTrianglesToEdge((TEdge)edgeList.get(0));
                    edge2 = BuildEdge((TNode)nodeList.get(1), (TNode)nodeList.get(2));
                    AddGhostTrianglesToEdge((TEdge)edgeList.get(1));

                    ((TNode)nodeList.get(2)).UpdateDualRefsBetweenGhosts(edge1.triLeft, edge2.triRight);
                    ((TNode)nodeList.get(2)).UpdateDualRefsBetweenGhosts(edge1.triRight, edge2.triLeft);
                 }

              }
              else
              {
                 // do split y
                 if ((xy0.y - xy1.y)*(xy0.y - xy2.y) < 0.0) // 0 in middle
                 {
                    edge1 = BuildEdge((TNode)nodeList.get(0), (TNode)nodeList.get(1));
                    AddGhostTrianglesToEdge((TEdge)edgeList.get(0));
                    edge2 = BuildEdge((TNode)nodeList.get(0), (TNode)nodeList.get(2));
                    AddGhostTrianglesToEdge((TEdge)edgeList.get(1));

                    ((TNode)nodeList.get(0)).UpdateDualRefsBetweenGhosts(edge1.triLeft, edge2.triRight);
                    ((TNode)nodeList.get(0)).UpdateDualRefsBetweenGhosts(edge1.triRight, edge2.triLeft);

                 }
                 else if ((xy1.y - xy0.y)*(xy1.y - xy2.y) < 0.0)
                 {
                   // y1 in middle
                    edge1 = BuildEdge((TNode)nodeList.get(0), (TNode)nodeList.get(1));
                    AddGhostTrianglesToEdge((TEdge)edgeList.get(0));
                    edge2 = BuildEdge((TNode)nodeList.get(1), (TNode)nodeList.get(2));
                    AddGhostTrianglesToEdge((TEdge)edgeList.get(1));

                    ((TNode)nodeList.get(1)).UpdateDualRefsBetweenGhosts(edge1.triLeft, edge2.triLeft);
                    ((TNode)nodeList.get(1)).UpdateDualRefsBetweenGhosts(edge1.triRight, edge2.triRight);

                 }
                 else
                 {
                   // y2 in middle
                    edge1 = BuildEdge((TNode)nodeList.get(0), (TNode)nodeList.get(2));
                    AddGhostTrianglesToEdge((TEdge)edgeList.get(0));
                    edge2 = BuildEdge((TNode)nodeList.get(1), (TNode)nodeList.get(2));
                    AddGhostTrianglesToEdge((TEdge)edgeList.get(1));

                    ((TNode)nodeList.get(2)).UpdateDualRefsBetweenGhosts(edge1.triLeft, edge2.triRight);
                    ((TNode)nodeList.get(2)).UpdateDualRefsBetweenGhosts(edge1.triRight, edge2.triLeft);

                 }
              }
           }
        }
        else if (nbElts == 2)
        {
            BuildEdge((TNode)nodeList.get(0), (TNode)nodeList.get(1));
            AddGhostTrianglesToEdge((TEdge)edgeList.get(0));
        }
        else
        {
            // Fewer than two nodes after filtering: only a warning, no edge or triangle.
            System.out.println("Warning, only "+nbElts+" nodes in triangulation");
        }
        return;
      }
      catch (TriangulationException te) { throw te;}
   }

      /**
    * This routine not only returns an ArrayList
    * of nodes, but also stores a copy of the nodelist
    * (in the same order) in a HashMap containing the
    * FeatureNodeRefs.
    */
   public ArrayList BuildNodesForGeom(String objID, ArrayList coords) throws TriangulationException
   {
      ArrayList featNodeList = new ArrayList();
      ArrayList nodeRefs = new ArrayList();
      for (int i = 0; i < coords.size(); i++)
      {
         TNode newNode = new TNode((WelvatroCoordPair)coords.get(i), objID);
         featNodeList.add(newNode);
         nodeRefs.add(newNode);
      }

      FeatureNodeRefs.put(objID, nodeRefs);

      return featNodeList;
   }

     /**
    * Alternative entry of geometries in the form of JTS coordinates.
    * This routine not only returns an ArrayList
    * of nodes, but also stores a copy of the nodelist
    * (in the same order) in a HashMap containing the
    * FeatureNodeRefs.
    *
    * @param coords   nodelist with coordinates for a geometry as input
    * @return Arraylist of node with unmodified coordinates
    */
   public ArrayList BuildNodesForGeom(String objID, Coordinate[] coords)  throws TriangulationException
   {
       return BuildNodesForGeom( objID, coords, null );
   }

   /**
    * Only x and y of each JTS Coordinate are kept. When feature is non-null, each node also lists
    * the feature, and the node list is stored under both the ID and the feature object. Both keys
    * then reach the same nodes.
    */
   public ArrayList BuildNodesForGeom(String objID, Coordinate[] coords, Object feature)  throws TriangulationException
   {
      ArrayList featNodeList = new ArrayList();
      ArrayList nodeRefs = new ArrayList();

      for (int i = 0; i < coords.length; i++)
      {
         TNode newNode = new TNode(new WelvatroCoordPair(coords[i].x, coords[i].y), objID);
         if (feature != null) newNode.featureList.add(feature);
         featNodeList.add(newNode);
         nodeRefs.add(newNode);
      }

      FeatureNodeRefs.put(objID, nodeRefs);
      if (feature != null) FeatureNodeRefs.put(feature, nodeRefs);

      return featNodeList;
   }



   /**
    * This is the fundamental work of the triangulation
    */
   void SawSubTriangulations() throws TriangulationException
   {
    TNode markNode11 = null, markNode12 = null, markNode21 = null, markNode22 = null;
    try
    {
        if (debug)
        {
                System.out.println();
                System.out.println("new sawing, split = "+splitVal);

                PrintNodeListCoords(subTri1.nodeList);
                PrintNodeListCoords(subTri2.nodeList);

        }

        boolean normalProcess = true;

        if (TestSubTriRequiresIterativeNodeInsertion(subTri1))
        {
            // add nodes of subtri1 to subtri2 and exit
            AddNodes1ToTri2(subTri1, subTri2);
            normalProcess = false;
        }
        else if (TestSubTriRequiresIterativeNodeInsertion(subTri2))
        {
            // add nodes of subtri2 to subtri1 and exit
            AddNodes1ToTri2(subTri2, subTri1);
            normalProcess = false;
        }

        if (normalProcess == true)
        {

            // Stop and junction nodes are searched in each half separately. The cut is vertical at
            // odd depth and horizontal at even depth, matching the axis used for the split.
            stopNode1 = subTri1.GetClosestNodeStop();
            stopNode2 = subTri2.GetClosestNodeStop();
            markNode11 = stopNode1;  // Remember initial stops to later
            markNode21 = stopNode2;  // Remove triangles in saw areas

            prevEdge1 = subTri1.GetFirstNextEdge(stopNode1);
            prevEdge2 = subTri2.GetFirstNextEdge(stopNode2);

            if (depth%2 == 1) // sawing cut is verticle
            {
                TEdge nextEdge1, nextEdge2;
                if ((stopNode1 == prevEdge1.triLeft.node2) &&
                     (prevEdge1.triLeft.node1 == null))
                // if node is triLeft.node2 AND no ghost triangle is present
                    nextEdge1 = stopNode1.GetNextHullEdge(prevEdge1.triLeft);
                else
                    nextEdge1 = stopNode1.GetNextHullEdge(prevEdge1.triRight);

                if ((stopNode2 == prevEdge2.triRight.node3) &&
                     (prevEdge2.triRight.node1 == null))
                // if node is triRight.node3 AND no ghost triangle is present
                    nextEdge2 = stopNode2.GetNextHullEdge(prevEdge2.triRight);
                else
                    nextEdge2 = stopNode2.GetNextHullEdge(prevEdge2.triLeft);

                GetStopNodeTop(nextEdge1, nextEdge2);

                juncNode1 = subTri1.GetClosestNodeJunc();
                juncNode2 = subTri2.GetClosestNodeJunc();
                markNode12 = juncNode1;  // Remember initial junctions to later
                markNode22 = juncNode2;  // Remove triangles in saw areas
                prevEdge1 = subTri1.GetFirstNextEdge(juncNode1);
                prevEdge2 = subTri2.GetFirstNextEdge(juncNode2);
                GetBottomJunction();
            }
            else // sawing cuts is horizontal
            {
                TEdge nextEdge1, nextEdge2;
                if ((stopNode1 == prevEdge1.triLeft.node3) &&
                     (prevEdge1.triLeft.node1 == null))
                // if node is triLeft.node3 AND no ghost triangle is present
                    nextEdge1 = stopNode1.GetNextHullEdge(prevEdge1.triLeft);
                else
                    nextEdge1 = stopNode1.GetNextHullEdge(prevEdge1.triRight);
                if ((stopNode2 == prevEdge2.triRight.node2) &&
                     (prevEdge2.triRight.node1 == null))
                // if node is triRight.node2 AND no ghost triangle is present
                    nextEdge2 = stopNode2.GetNextHullEdge(prevEdge2.triRight);
                else
                    nextEdge2 = stopNode2.GetNextHullEdge(prevEdge2.triLeft);

                GetStopNodeRight(nextEdge1, nextEdge2);

                juncNode1 = subTri1.GetClosestNodeJunc();
                juncNode2 = subTri2.GetClosestNodeJunc();
                markNode12 = juncNode1;  // Remember initial junctions to later
                markNode22 = juncNode2;  // Remove triangles in saw areas
                prevEdge1 = subTri1.GetFirstNextEdge(juncNode1);
                prevEdge2 = subTri2.GetFirstNextEdge(juncNode2);
                GetLeftJunction();
            }

            if (debug)
            {
                System.out.println("Junc1= "+juncNode1.hashCode()+", junc 2 = "+juncNode2.hashCode());
                System.out.println("Junc1: x= "+juncNode1.xy.x+", y = "+juncNode1.xy.y);
                System.out.println("Junc2: x= "+juncNode2.xy.x+", y = "+juncNode2.xy.y);
                System.out.println("edge = "+juncNode1.GetEdgeToOtherNode(juncNode2));

                System.out.println("Stop1= "+stopNode1.hashCode()+", stop 2 = "+stopNode2.hashCode());
                System.out.println("stop1: x= "+stopNode1.xy.x+", y = "+stopNode1.xy.y);
                System.out.println("stop2: x= "+stopNode2.xy.x+", y = "+stopNode2.xy.y);
            }

            // REMOVE the overalp area
            subTri1.RemoveOverlapInSawingNodes(markNode11, markNode12);
            subTri2.RemoveOverlapInSawingNodes(markNode21, markNode22);
            RemoveInvalidTriangles();
            // PERFORM the split

            if (PerformSawing() == false) // i.e. branches crossing
            {
                // Lacing failed. Edges left on subTri1's nodes are cleared and subTri1 is rebuilt
                // at its own depth, so the split axes are the same. subTri2's nodes are then
                // inserted one by one into the rebuilt half.
                for (int i = 0; i < subTri1.nodeList.size(); i++)
                    ((TNode)subTri1.nodeList.get(i)).edgesList.clear();
                Triangulation newTri = new TriangulationStringIDs(subTri1.nodeList, subTri1.depth);
                subTri1 = newTri;
                AddNodes1ToTri2(subTri2, newTri);
                subTri1.edgeList.clear();
                subTri1.triangleList.clear();
                subTri1.nodeList.clear();
            }
            else
            {
                // After a successful saw, this triangulation takes over all edges and triangles,
                // and the children's lists are emptied. This runs only after PerformSawing, so
                // each edge and triangle sits in one list only.
                edgeList.addAll(subTri1.edgeList);
                edgeList.addAll(subTri2.edgeList);
                triangleList.addAll(subTri1.triangleList);
                triangleList.addAll(subTri2.triangleList);
                subTri1.edgeList.clear();
                subTri1.triangleList.clear();
                subTri1.nodeList.clear();
                subTri2.nodeList.clear();
                subTri2.edgeList.clear();
                subTri2.triangleList.clear();
                subTri1.sawingNodes.clear();
                subTri2.sawingNodes.clear();
            }
        }

        // Stop flags and sawing marks are reset and each triangle is pointed at this
        // triangulation. The next saw one level up then starts from clean flags; this runs on both
        // merge paths.
        for (int i = 0; i < triangleList.size(); i++)
        {
            ((TTriangle)triangleList.get(i)).stop = false;
            ((TTriangle)triangleList.get(i)).parentTri = this;
        }

        for (int i = 0; i < edgeList.size(); i++)
        {
            ((TEdge)edgeList.get(i)).inSawingArea = false;
        }

     return;
    }

     catch (NullPointerException te)
     {
        System.out.println("Sawing failed");
        if ((juncNode1 != null) && (juncNode2 != null))
        {
           System.out.println("Junc1= "+juncNode1.hashCode()+", junc 2 = "+juncNode2.hashCode());
           System.out.println("Junc1: x= "+juncNode1.xy.x+", y = "+juncNode1.xy.y);
           System.out.println("Junc2: x= "+juncNode2.xy.x+", y = "+juncNode2.xy.y);
           System.out.println("edge = "+juncNode1.GetEdgeToOtherNode(juncNode2));

           System.out.println("Stop1= "+stopNode1.hashCode()+", stop 2 = "+stopNode2.hashCode());
           System.out.println("stop1: x= "+stopNode1.xy.x+", y = "+stopNode1.xy.y);
           System.out.println("stop2: x= "+stopNode2.xy.x+", y = "+stopNode2.xy.y);
           System.out.println("split = "+splitVal+", depth = "+depth);
        }
        throw te;
     } catch (TriangulationException te)
     {
        System.out.println("Sawing failed");
        if ((juncNode1 != null) && (juncNode2 != null))
        {
           System.out.println("Junc1= "+juncNode1.hashCode()+", junc 2 = "+juncNode2.hashCode());
           System.out.println("Junc1: x= "+juncNode1.xy.x+", y = "+juncNode1.xy.y);
           System.out.println("Junc2: x= "+juncNode2.xy.x+", y = "+juncNode2.xy.y);
           System.out.println("edge = "+juncNode1.GetEdgeToOtherNode(juncNode2));

           System.out.println("Stop1= "+stopNode1.hashCode()+", stop 2 = "+stopNode2.hashCode());
           System.out.println("stop1: x= "+stopNode1.xy.x+", y = "+stopNode1.xy.y);
           System.out.println("stop2: x= "+stopNode2.xy.x+", y = "+stopNode2.xy.y);
           System.out.println("split = "+splitVal+", depth = "+depth);
        }
        throw te;
     }

   }

   /**
    * Forcing an edge, or section of an edge in the middle of
    * a triangulation.
    * The local edges crossing the inserted edge are removed,
    * a local subtriangulation is performed on either side of it
    * and the new edges are added to the triangulation.
    */
   public void ForceEdge(TEdge inEdge, ArrayList outEdges, ArrayList inEdges)
                                        throws TriangulationException
   {
      ArrayList crossingTriangles;
      ArrayList crossEdges;
      ArrayList crossNodes;
      ArrayList nodesSide1 = new ArrayList();
      ArrayList nodesSide2 = new ArrayList();
      HashMap nodeMap = new HashMap();
      TEdge tmpEdge;
      TTriangle tmpTri;
      int i, j;
      Triangulation localTr1 = null;
      Triangulation localTr2 = null;

      if (debug)
        System.out.println("Force edge x1="+inEdge.node1.xy.x+", y1="+inEdge.node1.xy.y+
                           ", x2="+inEdge.node2.xy.x+", y2="+inEdge.node2.xy.y);

      try {
          // Definition of the crossing triangles
          try {
                // A failure here means the edge cannot be inserted. The method returns without
                // changing any list.
                crossingTriangles = GetCrossingTriangles(inEdge);
          }
          catch (TriangulationException te)
          {
                System.out.println("Force edge x1="+inEdge.node1.xy.x+", y1="+inEdge.node1.xy.y+
                           ", x2="+inEdge.node2.xy.x+", y2="+inEdge.node2.xy.y+" aborted");
                // if it failed we can't insert the edge.
                return;
          }

          if (debug)
            System.out.println("nb of crossing triangles: "+crossingTriangles.size());

          // definition of the crossing edges
          crossEdges = GetAllEdges(crossingTriangles);

          // No edges means nothing to replace, so the method returns without changing anything.
          if (crossEdges.size() == 0)
          {
                System.out.println("Force edge x1="+inEdge.node1.xy.x+", y1="+inEdge.node1.xy.y+
                           ", x2="+inEdge.node2.xy.x+", y2="+inEdge.node2.xy.y+" aborted, no crossing triangles");
                return;
          }

          // removing wrong edges
          // Defined as triangle edges which do not intersect the inserted edge
          j = 0;
          // j advances only when an edge is kept, because removing shifts the next edge into slot
          // j. Only a result of 1 from TestEdgesIntersect counts as crossing.
          while (j < crossEdges.size())
          {
             tmpEdge = (TEdge)crossEdges.get(j);
             if (tmpEdge.TestEdgesIntersect(inEdge) != 1)
                crossEdges.remove(j);
             else
             j++;
          }

          // definition of the nodes areas on either side of the inserted edge
          crossNodes = GetAllNodes(crossingTriangles);
          // Endpoints are removed here and added back to both sides below, so each side holds them
          // exactly once.
          crossNodes.remove(inEdge.node1);
          crossNodes.remove(inEdge.node2);

          inEdge.node1.edgesList.remove(inEdge);
          inEdge.node2.edgesList.remove(inEdge);

          // Enumeration of the nodes crossed for later partitioning
          // Computing the variation of angle between the vector
          // definition the edge from node1 to node2 and the vector
          // definition the edge from node1 to the currently examined
          // node.  If this variation is lower than PI, then the node
          // belongs to side 1, otherwise it belongs to side 2.

          double angle1 = Angle.GetAngle(inEdge.node1.xy.x, inEdge.node1.xy.y,
                                        inEdge.node2.xy.x, inEdge.node2.xy.y);

          for (int i2 = 0; i2 < crossNodes.size(); i2++)
          {
             TNode tmpNode = (TNode)crossNodes.get(i2);

             // New basically unconstrained node for the subtriangulations
             TNode newTmpNode = new TNode(new WelvatroCoordPair(tmpNode.xy.x, tmpNode.xy.y), (String)null);
             nodeMap.put(newTmpNode, tmpNode);


             double angle2 = Angle.GetAngle(inEdge.node1.xy.x, inEdge.node1.xy.y,
                                            tmpNode.xy.x, tmpNode.xy.y);
             // A change of angle below PI from the edge direction puts the node on side 1;
             // anything else, including exactly PI, goes to side 2.
             if (Angle.AngleVariation(angle1, angle2) < Math.PI)
                    nodesSide1.add(newTmpNode);
             else
                    nodesSide2.add(newTmpNode);
          }

          // Adding the first and second nodes of the constrained edge
          TNode newTmpNode = new TNode(new WelvatroCoordPair(inEdge.node1.xy.x, inEdge.node1.xy.y), (String)null);
          nodeMap.put(newTmpNode, inEdge.node1); // For reattribution of node
          nodesSide1.add(newTmpNode);
          newTmpNode = new TNode(new WelvatroCoordPair(inEdge.node2.xy.x, inEdge.node2.xy.y), (String)null);
          nodeMap.put(newTmpNode, inEdge.node2); // For reattribution of node
          nodesSide1.add(newTmpNode);
          newTmpNode = new TNode(new WelvatroCoordPair(inEdge.node1.xy.x, inEdge.node1.xy.y), (String)null);
          nodeMap.put(newTmpNode, inEdge.node1); // For reattribution of node
          nodesSide2.add(newTmpNode);
          newTmpNode = new TNode(new WelvatroCoordPair(inEdge.node2.xy.x, inEdge.node2.xy.y), (String)null);
          nodeMap.put(newTmpNode, inEdge.node2); // For reattribution of node
          nodesSide2.add(newTmpNode);

          // subtriangulations on either sides of the inserted edge
          try {
            // Both local triangulations are built before any triangle or edge is taken out of this
            // triangulation's lists. A failure here leaves those lists as they were.
            localTr1 = new TriangulationStringIDs(nodesSide1, 1);
            localTr2 = new TriangulationStringIDs(nodesSide2, 1);
          } catch (TriangulationException te) {throw new TriangulationException("Local triangulation failed, "+te.GetMessage());}

          // Complete removal from parent tri
          triangleList.removeAll(crossingTriangles);

          // Also removing crossing edges
          for (i = 0; i < crossEdges.size(); i++)
          {
             // Crossing edges are detached from both nodes and from edgeList, and reported to the
             // caller through outEdges.
             tmpEdge = (TEdge)crossEdges.get(i);
             tmpEdge.node1.edgesList.remove(tmpEdge);
             tmpEdge.node2.edgesList.remove(tmpEdge);
             edgeList.remove(tmpEdge);
             outEdges.add(tmpEdge);
          }

          inEdges.addAll( Merge(localTr1, nodeMap, crossEdges) );

          inEdges.addAll( Merge(localTr2, nodeMap, crossEdges) );

          // Adjacency links to the crossing triangles are removed only after both merges have run.
          for (i = 0; i < crossingTriangles.size(); i++)
          // Also removing references to the crossing triangles
          {
             tmpTri = (TTriangle)crossingTriangles.get(i);
             tmpTri.RemoveAdjRefToThisTri();
          }

      }
      catch (NullPointerException te) {
          te.printStackTrace();
          System.out.println("Force Edge Failed on edge");
          inEdge.PrintEdge();
          throw new TriangulationException("Force Edge Failed"); }
      catch (TriangulationException te) {
          te.printStackTrace();
          System.out.println("Force Edge Failed on edge");
          inEdge.PrintEdge();
          throw new TriangulationException("Force Edge Failed");
      }
   }

   /**
    * Method used to insert 3D vector features to the triangulation.
    * This one catches the nodes of the triangulation which are
    * related to the particular feature with the HashMap
    * FeatureNodeRefs, and inserts all pieces of that feature
    * one by one.
    * @param inFeature    feature ID
    * @param outEdges       list of removed edges
    * @param inEdges        list of modified/added
    *
    */

   public void ForceFeature(String inFeature, ArrayList outEdges, ArrayList inEdges)
                                    throws TriangulationException
   {
      TEdge edge;
      TNode node1, node2;
      ArrayList objNodes;
      ArrayList tmpOutEdges = new ArrayList();
      ArrayList tmpInEdges = new ArrayList();

      if (debug)
      {
        System.out.println("----------------------------------");
        System.out.println("Force feature "+inFeature.toString());
      }


      objNodes = (ArrayList)FeatureNodeRefs.get(inFeature);
      node1 = (TNode)objNodes.get(0);

      for (int k = 1; k < objNodes.size(); k++)
      {
          node2 = (TNode)objNodes.get(k);
          edge = node1.GetEdgeToOtherNode(node2);
          if (edge == null) // The edge does not exist yet, force it
          {
              // The third argument marks the edge as constrained.
              edge = new TEdge( node1, node2, true );
              ForceEdge( edge, tmpOutEdges, tmpInEdges);
              // cleanup of local edge remove and add back to parent triangulation where
              // required
              if (inEdges != null ){
                  // Reconciles the lists when forcing this segment deleted an edge that an earlier
                  // segment had reported as added. Such an edge is dropped from inEdges and from
                  // tmpOutEdges, so it appears in neither list. For example, an edge added while
                  // forcing segment 1 and removed while forcing segment 2 is reported nowhere.
                  ArrayList tempEdges = (ArrayList)inEdges.clone();
                  tempEdges.retainAll(tmpOutEdges);
                  inEdges.removeAll(tempEdges);
                  tmpOutEdges.removeAll(tempEdges);
                  inEdges.addAll(tmpInEdges);
              }
              // add removed edges to parent triangulation list
              if (outEdges != null) outEdges.addAll(tmpOutEdges);
              // clear local lists
              tmpOutEdges.clear();
              tmpInEdges.clear();
              // The edge is looked up again because ForceEdge inserts the merged local edges, not
              // the TEdge built above. If ForceEdge returned early without inserting, this stays
              // null and the segment gets no feature tag.
              edge = node1.GetEdgeToOtherNode(node2);
          }
          if (edge != null) // i.e. if the operation proceeded normally or edge already existed
          {
               // case of overlapping features: multiple ID
               if (edge.featureList == null) edge.featureList = new ArrayList();
               edge.featureList.add(inFeature);
          }
          node1 = node2;
      }
   }

   /**
    * Method to remove a node from a triangulation. This is
    * rather complex, since the nodes just around the considered node
    * must be used to build a new subtriangulation over the dig generated
    * within the triangulation.
    * @param nodeOut     node to remove
    * @param returnEdgesOut   removed edges
    * @param returnEdgesIn    created edges
    *
    */
   public void RemoveNode(TNode nodeOut, ArrayList returnEdgesOut, ArrayList returnEdgesIn)
                                      throws TriangulationException
   {
      ArrayList trianglesOut = null;
      ArrayList surroundingNodes = null;
      ArrayList newNodes = new ArrayList();
      HashMap nodeMap = new HashMap();
      Triangulation newTr = null;

      // Null result lists are replaced by local ones, so the work still runs but the caller
      // receives nothing.
      if (returnEdgesOut == null) returnEdgesOut = new ArrayList();
      if (returnEdgesIn == null) returnEdgesIn = new ArrayList();

      // Find affected triangles
      trianglesOut = nodeOut.GetTriangles();

      // Find affected polygon edges: all edges that contain the
      // node must be removed
      returnEdgesOut.addAll(nodeOut.edgesList);

      if (debug)
      System.out.println("remove node x = "+nodeOut.xy.x+", y = "+nodeOut.xy.y);

      // Find nodes that surround the removed node
      surroundingNodes = GetAllNodes(trianglesOut);
      surroundingNodes.remove(nodeOut); // remove the node point itself

      TNode tmpNode, newTmpNode;

       // resample nodelist for subtri construction
      for (int i = 0; i < surroundingNodes.size(); i++)
      {
        tmpNode = (TNode)surroundingNodes.get(i);
        if (tmpNode!=null)
        {
            newTmpNode = new TNode(new WelvatroCoordPair(tmpNode.xy.x, tmpNode.xy.y), (String)null);
            nodeMap.put(newTmpNode, tmpNode); // For reattribution of node
            newNodes.add(newTmpNode);
        }
      }

      // nodes for subtris constructed, finally creating subtri
      try {
        // Built before anything is removed, so a failure leaves this triangulation's lists
        // unchanged.
        newTr = new TriangulationStringIDs(newNodes, 1);
      } catch (TriangulationException te)
      {
            System.out.println("remove node x = "+nodeOut.xy.x+", y = "+nodeOut.xy.y+" failed");
            throw te;
      }
      // add the new edges to global tri and remove node and its edges

      // cleanup global triangulation
      triangleList.removeAll(trianglesOut);

      for (int i = 0; i < returnEdgesOut.size(); i++)
      {
         TEdge tmpEdge = (TEdge)returnEdgesOut.get(i);
         tmpEdge.node1.edgesList.remove(tmpEdge);
         tmpEdge.node2.edgesList.remove(tmpEdge);
         edgeList.remove(tmpEdge);
      }

         // Also removing the affected triangles
      for (int i = 0; i < trianglesOut.size(); i++)
      {
         TTriangle tmpTri = (TTriangle)trianglesOut.get(i);

         // edge1 is always present; edge2 and edge3 may be null. Only the side pointing at the
         // removed triangle is cleared, so surviving ring edges no longer refer to it.
         if (tmpTri.edge1.triLeft == tmpTri) tmpTri.edge1.triLeft = null;
         else if (tmpTri.edge1.triRight == tmpTri) tmpTri.edge1.triRight = null;

         if (tmpTri.edge2 != null)
              if (tmpTri.edge2.triLeft == tmpTri) tmpTri.edge2.triLeft = null;
              else if (tmpTri.edge2.triRight == tmpTri) tmpTri.edge2.triRight = null;

         if (tmpTri.edge3 != null)
              if (tmpTri.edge3.triLeft == tmpTri) tmpTri.edge3.triLeft = null;
              else if (tmpTri.edge3.triRight == tmpTri) tmpTri.edge3.triRight = null;

            tmpTri.RemoveAdjRefToThisTri();
      }
      try {
      returnEdgesIn.addAll( Merge(newTr, nodeMap, returnEdgesOut, nodeOut) );
      } catch (NullPointerException npe)
      {
          npe.printStackTrace();
                throw new TriangulationException("Merge failed due to java.lang.NullPointerException");
      }

      // Also removing node
      nodeOut.edgesList = null;
      nodeOut.featureList = null;
      nodeList.remove(nodeOut);

      // Runs after the merge, so the ghost check sees the final edge set.
      AddMissingGhostTriangles(null);
    if (returnEdgesOut == null) System.out.println("edges out null");
    }

    /**
     * Alternative removal that rebuilds everything from the remaining nodes. The node edge lists
     * and edgeList are cleared first, which BuildFromNodes relies on. The two result lists are
     * left untouched.
     */
    public void RemoveNode2(TNode nodeOut, ArrayList returnEdgesOut, ArrayList returnEdgesIn)
                                      throws TriangulationException  {
        edgeList.clear();
        triangleList.clear();
        nodeList.remove(nodeOut);
        for (int i=0; i<nodeList.size(); i++) {
            ((TNode)nodeList.get(i)).edgesList.clear();
        }
        BuildFromNodes();
   }

   public void RemoveFeature(String feat, ArrayList returnEdgesOut, ArrayList returnEdgesIn)
                                    throws TriangulationException
   {
   }

    public void InsertFeature(String feat, boolean constrained, double densifyInterval, ArrayList returnEdgesOut, ArrayList returnEdgesIn) throws TriangulationException {
    }

    /**
     * Linear search that returns the first node whose featureList holds the feature, or null.
     * Every node left in nodeList must have a non-null featureList; nodes removed by RemoveNode
     * are taken out of nodeList first.
     */
    public TNode getFeatureNode(Object feature) {
        for (int i = 0; i<nodeList.size(); i++) {
            TNode tn = (TNode)nodeList.get(i);
            if (tn.featureList.contains(feature)) {
                return tn;
            }
        }
        return null;
    }
}
