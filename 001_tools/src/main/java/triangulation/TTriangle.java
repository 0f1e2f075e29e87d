package triangulation;

import tools.Distance;
import tools.WelvatroCoordPair;

/*****************************   Class TTriangle   *********************************/
/**
 * Triangle (node1, node2, node3) counter clockwise; edgeK and adjTriK lie opposite nodeK. A
 * ghost triangle stands outside a hull edge: node1 == null, edge1 = the hull edge from node2 to
 * node3 with the outside on its left, edge2 == edge3 == null, adjTri1 the triangle inside the
 * edge, adjTri2 / adjTri3 the next ghosts at node3 / node2.
 */
public class TTriangle
{
	public TNode node1, node2, node3;
	public TEdge edge1, edge2, edge3;
	public TTriangle adjTri1, adjTri2, adjTri3;
	/** set on a triangle the sawing has cut away */
	public boolean stop = false;
	public Triangulation parentTri = null;

	public TEdge GetOppositeEdge(TNode node)
	{
		if (node == node1)
			return edge1;
		if (node == node2)
			return edge2;
		if (node == node3)
			return edge3;
		return null;
	}
	/** the neighbours forget this triangle */
	public void RemoveAdjRefToThisTri()
	{
		TTriangle[] adj = {adjTri1, adjTri2, adjTri3};
		for (int i = 0; i < 3; i++)
		{
			if (adj[i] == null)
				continue;
			if (adj[i].adjTri1 == this)
				adj[i].adjTri1 = null;
			if (adj[i].adjTri2 == this)
				adj[i].adjTri2 = null;
			if (adj[i].adjTri3 == this)
				adj[i].adjTri3 = null;
		}
	}
	/** true when the smallest height of the three nodes is within Triangulation.tol */
	public static boolean TestColinear(TNode n1, TNode n2, TNode n3)
	{
		double area2 = Math.abs((n2.xy.x - n1.xy.x) * (n3.xy.y - n1.xy.y) - (n2.xy.y - n1.xy.y) * (n3.xy.x - n1.xy.x));
		double longest = Math.max(Distance.getDist(n1.xy.x, n1.xy.y, n2.xy.x, n2.xy.y),
		                 Math.max(Distance.getDist(n2.xy.x, n2.xy.y, n3.xy.x, n3.xy.y), Distance.getDist(n3.xy.x, n3.xy.y, n1.xy.x, n1.xy.y)));
		return (longest == 0.0 || area2 / longest <= Triangulation.tol);
	}
	/** orthogonal projection of the node on the line of the edge */
	public static WelvatroCoordPair Getproj(TNode node, TEdge edge)
	{
		double dx = edge.node2.xy.x - edge.node1.xy.x, dy = edge.node2.xy.y - edge.node1.xy.y;
		double t = ((node.xy.x - edge.node1.xy.x) * dx + (node.xy.y - edge.node1.xy.y) * dy) / (dx * dx + dy * dy);
		return new WelvatroCoordPair(edge.node1.xy.x + t * dx, edge.node1.xy.y + t * dy);
	}
	/** moves a point of the edge's line onto the nearest end when it lies beyond it */
	public static void MoveProjToSegment(WelvatroCoordPair xy, TEdge edge)
	{
		double dx = edge.node2.xy.x - edge.node1.xy.x, dy = edge.node2.xy.y - edge.node1.xy.y;
		double t = ((xy.x - edge.node1.xy.x) * dx + (xy.y - edge.node1.xy.y) * dy) / (dx * dx + dy * dy);
		if (t < 0.0)
		{
			xy.x = edge.node1.xy.x;
			xy.y = edge.node1.xy.y;
		}
		else if (t > 1.0)
		{
			xy.x = edge.node2.xy.x;
			xy.y = edge.node2.xy.y;
		}
	}
}
