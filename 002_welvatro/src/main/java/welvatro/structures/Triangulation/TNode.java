package welvatro.structures.Triangulation;

import java.util.ArrayList;

import welvatro.tools.DistanceVertices;
import welvatro.tools.WelvatroCoordPair;

/**
 * A vertex of the triangulation. It holds its planar position, an optional height, the edges that
 * meet at it and the ids of the features it came from.
 */
public class TNode {

	public WelvatroCoordPair xy;
	
	// -9999.0 is used when no Z value is given
	
	public double z;
	
	/**
	 * Holds TEdge objects meeting at this node, cast back on every read. It is never null after
	 * construction.
	 */
	public ArrayList edgesList = null;
	
	/**
	 * Only the constructors that take an objId create this list. The others leave it null, so
	 * check before reading it.
	 */
	public ArrayList featureList = null;
	
	/**
	 * z is left at 0.0 here, not -9999.0, so this node cannot be told apart from one given a real
	 * height of zero.
	 */
	public TNode () {
		
		this.xy = new WelvatroCoordPair();
		this.edgesList = new ArrayList();
		
	}
	
	public TNode (WelvatroCoordPair xyIn, String objId) {
		
		edgesList = new ArrayList();
		this.xy = xyIn;
		this.z = -9999.0;
		this.featureList = new ArrayList();
		featureList.add(objId);
	}
	
	public TNode (WelvatroCoordPair xyIn, double zIn, String objId) {
		
		edgesList = new ArrayList();
		this.xy = xyIn;
		this.z = zIn;
		this.featureList = new ArrayList();
		featureList.add(objId);
	}
	
	public TNode (double inX, double inY) {
		
		this.xy = new WelvatroCoordPair(inX, inY);
		this.z = -9999.0;
		this.edgesList = new ArrayList();
	}
	
	public TNode (double inX, double inY, double inZ) {
		
		this.xy = new WelvatroCoordPair(inX, inY);
		this.z = inZ;
		this.edgesList = new ArrayList();
	}



	public TNode (double inX, double inY, double inZ, String objId) {

		this.xy = new WelvatroCoordPair(inX, inY);
		this.z = inZ;
		this.edgesList = new ArrayList();
		this.featureList = new ArrayList();
		featureList.add(objId);

	}
	
	/**
	 * There is no duplicate check, so adding the same edge twice lists it twice.
	 */
	public void AddRefToEdge(TEdge inEdge) throws NullPointerException{
		
		edgesList.add(inEdge);
	}



	/**
	it is the responsibility of the caller to check whether
	this node is on the hull before calling this method
	**/

	ArrayList GetAllHullEdges () {

		ArrayList hullEdge = new ArrayList();
		TEdge tmpEdge;

		for (int i=0; i<edgesList.size(); i++) {

			tmpEdge = (TEdge) edgesList.get(i);
			// An edge counts as a hull edge only if it has a ghost triangle attached.
			if (tmpEdge.GetGhostTriangle() != null) {

				hullEdge.add(tmpEdge);
			}

		}

		return hullEdge;

	}




	/**
	it is the responsibility of the caller to check whether
	this node is on the hull before calling this method
	**/
	
	TEdge GetNextHullEdge (TEdge inEdge)  {
		
		TEdge nextEdge = null;
		boolean found = false;
		int i = 0;
		
		// With only one edge there is nowhere else to go, so the input edge comes back.
		if (edgesList.size() == 1) {
			
			nextEdge = inEdge;
			found = true;
			
		} else {
			
			
			// The loose hull test is tried first. The strict test runs only if no edge passes the
			// loose one. Failure returns inEdge, so callers detect it by comparing the result with
			// the argument.
			while ((! found) && (i < edgesList.size())) {
				
				nextEdge = (TEdge) edgesList.get(i);
				if ((nextEdge != inEdge) && (nextEdge.TestLooseOnConvexHull())) {
					
					found = true;
					
				}
				
				i++;
				
			}
			
			i = 0;
			while ((! found) && (i < edgesList.size())) {
				
				nextEdge = (TEdge) edgesList.get(i);
				if ((nextEdge != inEdge) && (nextEdge.TestOnConvexHull())) {
					
					found = true;
					
				}
				
				i++;
				
			}
		}

		if (!found) {
			
			nextEdge = inEdge;
		}
		return nextEdge;
	}

	/**
	 * Looks only at the ghosts on either side of inGhost, adjTri2 before adjTri3. It takes the
	 * first whose edge1 touches this node and differs from inGhost.edge1, and returns
	 * inGhost.edge1 if neither qualifies.
	 */
	TEdge GetNextHullEdge (TTriangle inGhost)  {

	    TEdge nextEdge = null;
	    TEdge inEdge = inGhost.edge1;
		boolean found = false;
		int i = 0;

		if (edgesList.size() == 1) {

			nextEdge = inEdge;
			found = true;

		} else {

			found = true;
			nextEdge = inGhost.adjTri2.edge1;
			if (!( ((nextEdge.node1 == this) || (nextEdge.node2 == this))
				&& (nextEdge != inEdge))) {

				nextEdge = inGhost.adjTri3.edge1;
				if (!( ((nextEdge.node1 == this) || (nextEdge.node2 == this))
				    && (nextEdge != inEdge))) {

				    found = false;

				    if (Triangulation.debug) {
						System.out.println ("Failed to find the next edge on convex hull, returns same");
					}

				}

			}

		}

		if (!found) {

			nextEdge = inEdge;
		}
		return nextEdge;
	}





	/**
	 * Returns the first other edge marked inSawingArea, in list order, or inEdge if there is none.
	 */
	TEdge GetNextEdgeinSawingArea (TEdge inEdge)  {
		
		TEdge nextEdge = null;
		boolean found = false;
		int i = 0;
		
		if (edgesList.size() == 1) {
			
			nextEdge = inEdge;
			found = true;
			
		} else {
			
			
			while ((! found) && (i < edgesList.size())) {
				
				nextEdge = (TEdge) edgesList.get(i);
				if ((nextEdge != inEdge) && (nextEdge.inSawingArea)) {
					
					found = true;
					
				}
				
				i++;
				
			}

		}

		if (!found) {
			
			nextEdge = inEdge;
		}
		return nextEdge;
	}




	/**
	checks whether a node lies on or inside
	the circumcircle of the triangle
	*/
	
	public boolean TestNodeOnOrInsideCircumCircle (TNode pt1, TNode pt2, TNode pt3) {
		
		double dist = 0;
		WelvatroCoordPair center = null;
		
		// A vertex of the triangle always counts as on its circle.
		if ((pt1 == this) || (pt2 == this) || (pt3 == this)) {
			
			return true;
			
		} else {
			
			center = Triangulation.GetCircumCenter(pt1, pt2, pt3);
			
			dist = Math.sqrt(DistanceVertices.GetDistPow2(center.x, center.y, this.xy.x, this.xy.y));
			double radius = Math.sqrt(DistanceVertices.GetDistPow2(center.x, center.y, pt1.xy.x, pt1.xy.y));
			// The two tests together mean dist <= radius + tol.
			if ((radius - dist > Triangulation.tol) || (Math.abs(dist - radius) <= Triangulation.tol)) {
				
				return true;
			} else {
				
				return false;
			}
			
		}
	}
	
	
	
	/**
	checks whether a node lies on the circumcircle
	of the triangle, within the tolerance
	*/
	
	public boolean TestNodeOnCircumCircle (TNode pt1, TNode pt2, TNode pt3) {
		
		double dist = 0;
		WelvatroCoordPair center = null;
		
		if ((pt1 == this) || (pt2 == this) || (pt3 == this)) {
			
			return true;
			
		} else {
			
			center = Triangulation.GetCircumCenter(pt1, pt2, pt3);
			
			dist = DistanceVertices.GetDistPow2 (center.x, center.y, this.xy.x, this.xy.y);
			double radius = DistanceVertices.GetDistPow2 (center.x, center.y, pt1.xy.x, pt1.xy.y);
			// Both values are squared distances, and d + r - 2*sqrt(d*r) = (sqrt d - sqrt r)^2. So
			// this tests abs(dist - radius) <= tol. Example: radius 5, dist 5.05, tol 0.1 gives
			// 0.0025 <= 0.01, which is true.
			if ((dist + radius) - (2 * Math.sqrt(dist * radius)) <= Math.pow(Triangulation.tol, 2)) {
				
				return true;
			} else {
				
				return false;
			}
			
		}
	}
	
	
	
	/**
	returns the distance of this node to the circumcircle
	of the triangle
	returns > 0 if the point is outside the circle
	*/
	
	public double DistToCircle(TNode pt1, TNode pt2, TNode pt3) {
		
		WelvatroCoordPair center = null;
		
		// Vertices give 0. Points inside the circle give a negative value.
		if ((pt1 == this) || (pt2 == this) || (pt3 == this)) {
			
			return 0;
			
		} else {
			
			center = Triangulation.GetCircumCenter(pt1, pt2, pt3);
			
			double dist = DistanceVertices.getDist (center.x, center.y, this.xy.x, this.xy.y);
			double radius = DistanceVertices.getDist (center.x, center.y, pt1.xy.x, pt1.xy.y);
			if (Triangulation.debug) {
				System.out.println("distToCircle: dist = " + (dist - radius));
			}
			return dist - radius;
			
		}
	}
	
	/**
	 * Each point is tested against the circle through the other three, and all four tests must
	 * pass.
	 */
	public static boolean TestFourPointsOnCircle (TNode pt1, TNode pt2, TNode pt3, TNode pt4) {
		
		boolean res = ((pt1.TestNodeOnCircumCircle (pt2, pt3, pt4)) && (pt2.TestNodeOnCircumCircle (pt1, pt3, pt4))
		 && (pt3.TestNodeOnCircumCircle (pt1, pt2, pt4)) && (pt4.TestNodeOnCircumCircle (pt1, pt2, pt3)));
		if (Triangulation.debug) {
			
			System.out.println("testFourptsOnCircle: " + res);
		}
		return res;
	}
	
	
	
	
	
	
	/**
	checks whether a node lies strictly inside
	the circumcircle of the triangle
	*/
	
	public boolean TestNodeInsideCircumCircle (TNode pt1, TNode pt2, TNode pt3) {
		
		double dist = 0;
		WelvatroCoordPair center = null;
		
		// Unlike the on-or-inside test, a vertex of the triangle is not counted as inside.
		if ((pt1 == this) || (pt2 == this) || (pt3 == this)) {
			
			return false;
			
		} else {
			
			center = Triangulation.GetCircumCenter(pt1, pt2, pt3);
			
			dist = DistanceVertices.GetDistPow2 (center.x, center.y, this.xy.x, this.xy.y);
			double radius = DistanceVertices.GetDistPow2 (center.x, center.y, pt1.xy.x, pt1.xy.y);
			if (radius <= dist) {
				
				return false;
				
			} else {
				
				// A point must lie more than tol inside the circle. Points within tol of the
				// circle count as on it, not inside.
				if ((radius + dist) - (2 * Math.sqrt(radius * dist)) > Math.pow(Triangulation.tol, 2)) {
					
					return true;
				} else {
					
					return false;
				}
				
			}

		}
	}
	
	
	public TEdge GetEdgeToOtherNode (TNode otherNode) {
		
		int nb = this.edgesList.size();
		TEdge currentEdge = null;
		TEdge res = null;
		
		// Stops at the first matching edge. Returns null when the two nodes share no edge.
		for (int i = 0; ((res == null) && (i < nb)); i++) {
			
			currentEdge = (TEdge) this.edgesList.get(i);
			if (currentEdge.node1 == otherNode) {
				
				res = currentEdge;
			} else if (currentEdge.node2 == otherNode) {
				
				res = currentEdge;
			}
			
		}
		
		return res;
	}
	


	/**
	It returns the closest point of the opposite edge of this node in
	the current triangle
	*/

	public WelvatroCoordPair GetClosestVertexOnOppositeEdge (TTriangle tri) {
		
		TEdge oppEdge = tri.GetOppositeEdge(this);
		WelvatroCoordPair xy = TTriangle.Getproj (this, oppEdge);
		// Clamps the projection onto the edge, so the result never lies beyond its end nodes.
		TTriangle.MoveProjToSegment (xy, oppEdge);
		return xy;
		
	}



	/**
	 * For ghosts, a shared node2 links through adjTri3 and a shared node3 through adjTri2. The
	 * call throws if this node is neither in either triangle, and then tri2 stays unlinked.
	 */
	void UpdateDualRefsBetweenGhosts (TTriangle tri1, TTriangle tri2) throws TriangulationException {

		if (tri1.node2 == this) {

			tri1.adjTri3 = tri2;

		} else if (tri1.node3 == this) {

			tri1.adjTri2 = tri2;

		} else {

			throw new TriangulationException("UpdateDualRefsBetweenGhosts failed, shared node does not belong to triangle 1");
		}


		if (tri2.node2 == this) {

			tri2.adjTri3 = tri1;

		} else if (tri2.node3 == this) {

			tri2.adjTri2 = tri1;

		} else {

			throw new TriangulationException("UpdateDualRefsBetweenGhosts failed, shared node does not belong to triangle 2");
		}


	}


	public ArrayList GetTriangles () {

		ArrayList triangles = new ArrayList();

		for (int i=0; i < edgesList.size(); i++) {

			TEdge edge = (TEdge) edgesList.get(i);

			// A triangle shared by two edges is added once. The contains check makes this
			// quadratic in the number of edges.
			if ((edge.triLeft != null) && (!triangles.contains(edge.triLeft))) {

				triangles.add(edge.triLeft);

			}
			if ((edge.triRight != null) && (!triangles.contains(edge.triRight))) {

				triangles.add(edge.triRight);

			}
		}

		return triangles;
	}



	/**
	 * True only if ghost1 and its neighbour on this node's side point back at each other. A
	 * missing neighbour gives false, and a neighbour not holding this node throws.
	 */
	boolean TestDualGhosts (TTriangle ghost1) throws TriangulationException {
		TTriangle ghost2 = null;

		if (ghost1.node2 == this) {

			ghost2 = ghost1.adjTri3;
			if (ghost2 == null) {

			    return false;
			}

			if (ghost2.node2 == this) {

				if (ghost2.adjTri3 == ghost1) {

					return true;
				} else {

					return false;
				}

			} else if (ghost2.node3 == this) {

				if (ghost2.adjTri2 == ghost1) {

					return true;
				} else {

					return false;
				}

			} else {

				throw new TriangulationException("TestDualGhosts failed, case 1");
			}

	    } else if (ghost1.node3 == this) {

			ghost2 = ghost1.adjTri2;
			if (ghost2 == null) {

			    return false;
			}

			// here it may happen that this node is also node3 in ghost2

			if (ghost2.node2 == this) {

				if (ghost2.adjTri3 == ghost1) {

					return true;
				} else {

					return false;
				}

			} else if (ghost2.node3 == this) {

				if (ghost2.adjTri2 == ghost1) {

					return true;
				} else {

					return false;
				}

			} else {

				throw new TriangulationException("TestDualGhosts failed, case 2");
			}

	    } else {

	        throw new TriangulationException("TestDualGhosts failed, case 3");
	    }



	}
	
}
