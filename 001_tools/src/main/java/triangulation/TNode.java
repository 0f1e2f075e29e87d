package triangulation;

import java.util.ArrayList;

import tools.Distance;
import tools.WelvatroCoordPair;

/*****************************   Class TNode   *********************************/
public class TNode//creates a node object and Holds all a node's edges references
{
	/**Coordinate. */
	public WelvatroCoordPair xy;
	/**elevation value if z exists*/
	public double z;
	/**List of all TIN edges (TEdge) connected to this node. */
        public ArrayList edgesList = null;/*A vector of TEdges references that contain current node*/
        /**
         * Stays null in the constructors that take no objId, which is why toString catches
         * NullPointerException.
         */
        public ArrayList featureList = null;/**List of all source objects from which this node originated */
        
	// construction
	public TNode()
	{
		// featureList is left null here.
		this.xy = new WelvatroCoordPair();
		edgesList = new ArrayList();
	}
	public TNode(WelvatroCoordPair xyIn, String objId)
	{
		edgesList = new ArrayList();
		xy = xyIn;
		// -9999.0 is the z given when no elevation is passed. The no-argument constructor leaves z
		// at 0.0 instead.
		z = -9999.0;
                featureList = new ArrayList();                
                featureList.add(objId);
	}
	public TNode(WelvatroCoordPair xyIn, double zIn, String objId)
	{
		edgesList = new ArrayList();
		xy = xyIn;
		z = zIn;
                featureList = new ArrayList();                
                featureList.add(objId);                
	}
	public TNode(double inX, double inY)
	{
		xy = new WelvatroCoordPair(inX,inY);
		z = -9999.0;
		edgesList = new ArrayList();
	}
        public TNode(double inX, double inY, String objId)
	{
		xy = new WelvatroCoordPair(inX,inY);
		z = -9999.0;
		edgesList = new ArrayList();
                featureList = new ArrayList();                
                featureList.add(objId);  
	}
	public TNode(double inX, double inY, double inZ)
	{
		xy = new WelvatroCoordPair(inX,inY);
		z = inZ;
		edgesList = new ArrayList();
	}
         public TNode(double inX, double inY, double inZ, String objId)
	{
		xy = new WelvatroCoordPair(inX,inY);
		z = inZ;
		edgesList = new ArrayList();
                featureList = new ArrayList();                
                featureList.add(objId);  
	}
	public void AddRefToEdge(TEdge inEdge) throws NullPointerException
	{
		// There is no duplicate check, so adding the same edge twice lists it twice.
		edgesList.add(inEdge);
	}
        /**method returns a list of edges bordering the node and belonging to the outside ghost triangles */
        ArrayList GetAllHullEdges()
        {
            ArrayList hullEdge = new ArrayList();
            for (int i = 0; i < edgesList.size(); i++)
            {
                TEdge tmpEdge = (TEdge) edgesList.get(i);
                // An edge counts as a hull edge when it has a ghost triangle. The result is empty
                // if none do.
                if (tmpEdge.GetGhostTriangle() != null)
                    hullEdge.add(tmpEdge);
            }
            return hullEdge;
        }
        TEdge GetNextHullEdge(TEdge inEdge)//method returns the edge in the counter clockwise direction on the ConvexHull
        {
            TEdge nextEdge = null;
            boolean found = false;
            int i = 0;
            if (edgesList.size() == 1)//there is only the current edge incident on this node
            {
                nextEdge = inEdge;
                found = true;
            }
            else//look for the next edge counterclockwise on the convex hull
            {
                //look for a loose edge
                while (!found && i < edgesList.size())
                {
                    nextEdge = (TEdge)edgesList.get(i);
                    if ( (nextEdge != inEdge) && (nextEdge.TestLooseOnConvexHull()) )
                        found = true;
                    i++;
                }
                //no loose edge found, looking for next edge on convex hull
                for (i = 0; !found && i < edgesList.size(); i++)
                {
                    nextEdge = (TEdge)edgesList.get(i);
                    if ( (nextEdge != inEdge) && (nextEdge.TestOnConvexHull()) )
                        found = true;
                }
            }
            if (!found)
            {
                nextEdge = inEdge;//no next edge found on hull, returns same
            }
            return nextEdge;
        }
        TEdge GetNextHullEdge(TTriangle inGhost)//method returns the edge in the counter clockwise direction on the ConvexHull
        {
            TEdge nextEdge = null;
            // The current hull edge is taken to be edge1 of the ghost. The candidates are edge1 of
            // the ghost's two neighbours, and the first one that touches this node and differs
            // from inEdge is kept.
            TEdge inEdge = inGhost.edge1;
            boolean found = false;
            int i = 0;
            if (edgesList.size() == 1)//there is only the current edge incident on this node
            {
                nextEdge = inEdge;
                found = true;
            }
            else//look for the next edge counterclockwise on the convex hull
            {
                found = true;
                nextEdge =inGhost.adjTri2.edge1; 
                // The empty statement means the candidate is accepted and found stays true.
                if ( ((nextEdge.node1 == this) || (nextEdge.node2 == this)) && (nextEdge != inEdge) );
                else
                {
                    nextEdge = inGhost.adjTri3.edge1;
                    if ( ((nextEdge.node1 == this) || (nextEdge.node2 == this)) && (nextEdge != inEdge) );
                    else
                    {
                        found = false;
                        if (Triangulation.debug)
                            System.out.println("Failed to find the next edge on convex hull, returns same");
                    }
                }
            }
            if (!found)
                nextEdge = inEdge;//no next edge found on hull, returns same
            return nextEdge;
        }
            //a ghost triangle represents a concave hole
            //for this node, only one edge of this node is in the sawing area
            //the sawing area is delimited by this node, the angle of the sawing area
            //and a concave side. This method selects the edge following the sawing area
            //edge on the concave side
            TEdge GetNextEdgeinSawingArea(TEdge inEdge)//method returns the next edge in the counter clockwise direction in the sawing area
        {

            TEdge nextEdge = null;
            boolean found = false;
            int i = 0;
            if (edgesList.size() == 1)//there is only the current edge incident on this node
            {
                nextEdge = inEdge;
                found = true;
            }
            else//look for the next edge counterclockwise belonging to the sawing area
            {
                //look for the sawing area edges
                while (!found && i < edgesList.size())
                {
                    nextEdge = (TEdge)edgesList.get(i);
                    // The first flagged edge in edgesList order other than inEdge is chosen. If
                    // there is none, inEdge comes back.
                    if ( (nextEdge != inEdge) && (nextEdge.inSawingArea) )
                        found = true;
                    i++;
                   
                }
            }
            if (!found)
                nextEdge = inEdge;//no next edge found
            return nextEdge;
        }
        /** Method tests if this node lies on or inside the circle defined by the
         * triplet passed as argument */
        public boolean TestNodeOnOrInsideCircumCircle(TNode pt1, TNode pt2, TNode pt3)
        {
            WelvatroCoordPair center = null;
            // A member of the triplet counts as on the circle, and it returns before any
            // circumcenter is computed.
            if ( (pt1 == this) || (pt2 == this) || (pt3 == this) )//point is triplet, is "on" circle
                return true;
            center = Triangulation.GetCircumCenter(pt1, pt2, pt3);
            double dist = Math.sqrt(Distance.GetDistPow2(center.x, center.y, this.xy.x, this.xy.y));
            double radius = Math.sqrt(Distance.GetDistPow2(center.x, center.y, pt1.xy.x, pt1.xy.y));
            // Together with the next test, this returns true whenever dist <= radius + tol. For
            // example, with radius 10 and tol 0.001, dist 10.0005 is accepted.
            if (radius - dist > Triangulation.tol)//the difference is large enough to be significant
                return true;
            if (Math.abs(dist - radius) <= Triangulation.tol)
                return true;
            return false;
        }
	/** Method tests if this node lies on the circle defined by the triplet passed as arguments */
	public boolean TestNodeOnCircumCircle(TNode pt1, TNode pt2, TNode pt3)
	{
		WelvatroCoordPair center = null;
                if ( (pt1 == this) || (pt2 == this) || (pt3 == this) )//point is triplet, is "on" circle
                    return true;
		center = Triangulation.GetCircumCenter(pt1, pt2, pt3);
		double dist = Distance.GetDistPow2(center.x, center.y, this.xy.x, this.xy.y);
		double radius = Distance.GetDistPow2(center.x, center.y, pt1.xy.x, pt1.xy.y);
		// dist and radius are squared here, so dist + radius - 2*sqrt(dist*radius) equals (D -
		// R)^2 for the true distances D and R. The test is therefore |D - R| <= tol. For example,
		// D = 10 and R = 10.0005 give 2.5e-7, which passes when tol = 0.001 (tol^2 = 1e-6).
		if (dist + radius - 2 * Math.sqrt(dist * radius) <= Math.pow(Triangulation.tol, 2))
			return true;
		return false;
	}
	public double DistToCircle(TNode pt1, TNode pt2, TNode pt3)
	{
		WelvatroCoordPair center = null;
                if ( (pt1 == this) || (pt2 == this) || (pt3 == this) )//point is triplet, is "on" circle
                    return 0.0;
		center = Triangulation.GetCircumCenter(pt1, pt2, pt3);
		// The result is signed: positive outside the circle, negative inside, and 0.0 for a
		// triplet member.
		double dist = Distance.getDist(center.x, center.y, this.xy.x, this.xy.y);
		double radius = Distance.getDist(center.x, center.y, pt1.xy.x, pt1.xy.y);
		if (Triangulation.debug)
			System.out.println("distToCircle: dist = " + (dist - radius));
		return (dist - radius);
	}
	/** Method tests if the 4 nodes passed as arguments lie on the circle defined by any 3 points */
	public static boolean TestFourPointsOnCircle(TNode pt1, TNode pt2, TNode pt3, TNode pt4)
	{
		// Each point is tested against the circle of the other three, and all four checks must
		// hold.
		boolean res = (pt1.TestNodeOnCircumCircle(pt2, pt3, pt4) && pt2.TestNodeOnCircumCircle(pt1, pt3, pt4) && pt3.TestNodeOnCircumCircle(pt1, pt2, pt4) && pt4.TestNodeOnCircumCircle(pt1, pt2, pt3));
		if (Triangulation.debug)
			System.out.println("testFourptsOnCircle: " + res);
		return	res;

	}
	public boolean TestNodeInsideCircumCircle(TNode pt1, TNode pt2, TNode pt3)
	{
		WelvatroCoordPair center = null;
                // Unlike the on-circle tests, a member of the triplet counts as not inside.
                if ( (pt1 == this) || (pt2 == this) || (pt3 == this) )//point is part of triplet, not inside
                    return false;
		center = Triangulation.GetCircumCenter(pt1, pt2, pt3);
		double dist = Distance.GetDistPow2(center.x, center.y, this.xy.x, this.xy.y);
		double radius = Distance.GetDistPow2(center.x, center.y, pt1.xy.x, pt1.xy.y);
		if (radius <= dist)//this is point obviously outside
                    return false;
		// Same squared form as the on-circle test. It returns true only when the node is inside by
		// more than tol, so a node within tol of the circle counts as not inside.
		if (radius + dist - 2 * Math.sqrt(radius * dist) > Math.pow(Triangulation.tol, 2))
			return true;
		return false;
	}

	/**
	 * Returns the first edge in edgesList that joins the two nodes, or null if they are not
	 * connected.
	 */
	public TEdge GetEdgeToOtherNode(TNode otherNode)//method returns the edge joining this node to another node
	{
		int nb = edgesList.size();
		TEdge currentEdge = null;
                TEdge res = null;
		for (int i = 0; (res == null && i < nb); i++)
		{
			currentEdge = (TEdge) edgesList.get(i);
			if (currentEdge.node1 == otherNode)
                            res = currentEdge;
                        else if (currentEdge.node2 == otherNode)
                            res = currentEdge;
		}
		return (res);
	}
        public WelvatroCoordPair GetClosestVertexOnOppositeEdge(TTriangle tri)//method finds the closest point on the opposite edge
        {
            TEdge oppEdge = tri.GetOppositeEdge(this);
            // This local xy shadows the field, so the node's own coordinate is not reassigned.
            WelvatroCoordPair xy = TTriangle.Getproj(this, oppEdge);
            TTriangle.MoveProjToSegment(xy, oppEdge);
            return xy;
       }
        void UpdateDualRefsBetweenGhosts(TTriangle tri1, TTriangle tri2) throws TriangulationException
        {
           // The slot depends on this node's position: as node2 it links through adjTri3, and as
           // node3 through adjTri2. TestDualGhosts relies on the same rule.
           if (tri1.node2 == this)
           {
               tri1.adjTri3 = tri2;
           }
           else if (tri1.node3 == this)
           {
               tri1.adjTri2 = tri2;
           }
           else
           { 
               throw new TriangulationException("UpdateDualRefsBetweenGhosts failed, shared node does not belong to triangle 1");       

           }
            // tri1 is already updated at this point, so a throw for tri2 leaves a one-sided link.
            if (tri2.node2 == this)
           {
               tri2.adjTri3 = tri1;
           }
           else if (tri2.node3 == this)
           {
               tri2.adjTri2 = tri1;
           }
           else
           { 
               throw new TriangulationException("UpdateDualRefsBetweenGhosts failed, shared node does not belong to triangle 2");       

           }
        }
        public ArrayList GetTriangles()
        {
            ArrayList triangles = new ArrayList();
            TEdge edge;
            for (int i = 0; i < edgesList.size(); i++)
            {
                edge = (TEdge)edgesList.get(i);
                if (edge.triLeft != null)
                    if (!triangles.contains(edge.triLeft))
                        triangles.add(edge.triLeft);
                if (edge.triRight != null)
                    if (!triangles.contains(edge.triRight))
                        triangles.add(edge.triRight);
            }
            return triangles;
        }
        /**
         * Returns true only when ghost1's neighbour on this node's side links back to ghost1 under
         * the same node2/node3 slot rule. A null neighbour gives false. The method throws if this
         * node is node2 or node3 of neither ghost.
         */
        boolean TestDualGhosts(TTriangle ghost1) throws TriangulationException
        {
            if (ghost1.node2 == this)
            {
                TTriangle ghost2 = ghost1.adjTri3;
                if (ghost2 == null)
                {
                    return false;
                }
                if (ghost2.node2 == this)
                {
                    if (ghost2.adjTri3 == ghost1)
                        return true;
                    else
                        return false;
                }
                else if (ghost2.node3 == this)
                {
                    if (ghost2.adjTri2 == ghost1)
                        return true;
                    else
                        return false;
                }
               else
                    throw new TriangulationException("TestDualGhosts failed, case 1");       
            }
            else if (ghost1.node3 == this)
            {
                TTriangle ghost2 = ghost1.adjTri2;
                if (ghost2 == null)
                {
                    return false;
                }
                if (ghost2.node2 == this)
                {
                    if (ghost2.adjTri3 == ghost1)
                        return true;
                    else
                        return false;
                }
                else if (ghost2.node3 == this)
                {
                    if (ghost2.adjTri2 == ghost1)
                        return true;
                    else
                        return false;
                }
                else
                    throw new TriangulationException("TestDualGhosts failed, case 2");       
            }
            else
                throw new TriangulationException("TestDualGhosts failed, case 3");
        }
        public String toString()
        {
            try
            {
                // Falls back to "TNode" when featureList is null or empty.
                return "TNode: " + xy.x + ", " + xy.y + ", " + featureList.get(0).toString();
            }
            catch (IndexOutOfBoundsException | NullPointerException e)
            {
                return "TNode";
            }
        }
}
