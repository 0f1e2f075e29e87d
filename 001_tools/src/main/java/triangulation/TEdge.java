package triangulation;

import java.util.ArrayList;

/*****************************   Class TEdge   *********************************/
/**
 * Edge of the triangulation from node1 to node2; triLeft and triRight are the triangles on its
 * left and right (a ghost triangle where the edge is on the convex hull). The constructors do
 * not register the edge with its nodes: Triangulation.BuildEdge does that for the edges it
 * keeps, so an edge built only to be forced stays unknown to the nodes.
 */
public class TEdge implements Comparable
{
	public TNode node1;
	public TNode node2;
	public TTriangle triLeft = null;
	public TTriangle triRight = null;
	public double length;
	/** ids of the features this edge was forced for; null until the first one */
	public ArrayList featureList = null;
	/** marks a hull edge of a half facing the other half while they are sawn together */
	public boolean inSawingArea = false;
	public boolean constrained = false;

	public TEdge(TNode inNode1, TNode inNode2)
	{
		this(inNode1, inNode2, false);
	}
	public TEdge(TNode inNode1, TNode inNode2, boolean inConstrained)
	{
		node1 = inNode1;
		node2 = inNode2;
		constrained = inConstrained;
		length = tools.Distance.getDist(node1.xy.x, node1.xy.y, node2.xy.x, node2.xy.y);
	}
	/** the ghost triangle beside this edge, or null when the edge is not on the hull */
	public TTriangle GetGhostTriangle()
	{
		if (triLeft != null && triLeft.node1 == null)
			return triLeft;
		if (triRight != null && triRight.node1 == null)
			return triRight;
		return null;
	}
	/** true for an edge with ghosts on both sides, i.e. hanging loose on a line of nodes */
	public boolean TestLooseOnConvexHull()
	{
		return (triLeft != null && triLeft.node1 == null && triRight != null && triRight.node1 == null);
	}
	public boolean TestOnConvexHull()
	{
		return (GetGhostTriangle() != null);
	}
	/** 1 when the two edges cross at a point inside both of them, else 0 */
	public int TestEdgesIntersect(TEdge other)
	{
		double s1 = Triangulation.Side(node1, node2, other.node1), s2 = Triangulation.Side(node1, node2, other.node2);
		double s3 = Triangulation.Side(other.node1, other.node2, node1), s4 = Triangulation.Side(other.node1, other.node2, node2);
		double tol = Triangulation.tol;
		if (((s1 > tol && s2 < -tol) || (s1 < -tol && s2 > tol)) && ((s3 > tol && s4 < -tol) || (s3 < -tol && s4 > tol)))
			return 1;
		return 0;
	}
	public void PrintEdge()
	{
		System.out.println("Edge x1=" + node1.xy.x + ", y1=" + node1.xy.y + ", x2=" + node2.xy.x + ", y2=" + node2.xy.y);
	}
	/** edges order by length */
	public int compareTo(Object o)
	{
		return Double.compare(length, ((TEdge)o).length);
	}
}
