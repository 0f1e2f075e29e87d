package triangulation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import tools.Angle;
import tools.WelvatroCoordPair;

/*****************************   Class Triangulation   *********************************/
/**
 * Delaunay triangulation built by divide and conquer (see TriangulationStringIDs). Triangles
 * are counter clockwise, with ghost triangles round the hull (see TTriangle).
 *
 * Sawing two halves together: the cut is vertical at odd depth (subTri1 left of subTri2) and
 * horizontal at even depth (subTri1 below subTri2). Seen from the cut, one half is on the left
 * and one on the right: at even depth, turned a quarter turn, subTri2 is the left one. The
 * junction nodes are the ends of the lower common tangent of the two hulls (bottom, or left at
 * even depth), the stop nodes those of the upper one (top, or right). The halves' hull sides
 * between them face each other; their ghosts are removed, the edges that cannot stay are cut
 * (Guibas-Stolfi), and the seam is laced with triangles from the junction up to the stop.
 */
public abstract class Triangulation
{
	/** distance tolerance, also used as an angle tolerance in radians */
	public static double tol = 0.0001;
	public static boolean debug = false;

	public ArrayList nodeList = new ArrayList();
	public ArrayList edgeList = new ArrayList();
	public ArrayList triangleList = new ArrayList();
	/** feature id (or feature) to the ArrayList of its nodes, in order */
	public HashMap FeatureNodeRefs = new HashMap();
	/** in a half: its hull nodes facing the other half, junction to stop; in the parent: the
	 * seam, as pairs (left node, right node) of its successive cross edges */
	public ArrayList sawingNodes = new ArrayList();
	public int depth = 1;
	public double splitVal;
	public Triangulation subTri1, subTri2, parentTri;
	public TNode stopNode1, stopNode2, juncNode1, juncNode2;
	public TEdge prevEdge1, prevEdge2;

	public static WelvatroCoordPair GetCircumCenter(TNode pt1, TNode pt2, TNode pt3)
	{
		double bx = pt2.xy.x - pt1.xy.x, by = pt2.xy.y - pt1.xy.y;
		double cx = pt3.xy.x - pt1.xy.x, cy = pt3.xy.y - pt1.xy.y;
		double d = 2.0 * (bx * cy - by * cx), b2 = bx * bx + by * by, c2 = cx * cx + cy * cy;
		return new WelvatroCoordPair(pt1.xy.x + (cy * b2 - by * c2) / d, pt1.xy.y + (bx * c2 - cx * b2) / d);
	}

	/** signed distance of p from the line a->b, positive on the left */
	static double Side(TNode a, TNode b, TNode p)
	{
		double dx = b.xy.x - a.xy.x, dy = b.xy.y - a.xy.y;
		return (dx * (p.xy.y - a.xy.y) - dy * (p.xy.x - a.xy.x)) / Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * How far c turns left off the line a->b: the signed smallest height of the triangle, 0.0
	 * within the rounding of the coordinates
	 */
	static double Turn(TNode a, TNode b, TNode c)
	{
		double ab = Math.hypot(b.xy.x - a.xy.x, b.xy.y - a.xy.y), bc = Math.hypot(c.xy.x - b.xy.x, c.xy.y - b.xy.y);
		double ca = Math.hypot(a.xy.x - c.xy.x, a.xy.y - c.xy.y);
		double h = Side(a, b, c) * ab / Math.max(ab, Math.max(bc, ca));
		return (Math.abs(h) <= Math.max(Ulps(a), Math.max(Ulps(b), Ulps(c)))) ? 0.0 : h;
	}
	/** the rounding error of a coordinate difference at the node */
	private static double Ulps(TNode n)
	{
		return 16 * Math.ulp(Math.max(Math.abs(n.xy.x), Math.abs(n.xy.y)));
	}

	/** true when p lies inside the circle through a, b, c (counter clockwise), without tolerance */
	static boolean InCircle(TNode a, TNode b, TNode c, TNode p)
	{
		double ax = a.xy.x - p.xy.x, ay = a.xy.y - p.xy.y, bx = b.xy.x - p.xy.x, by = b.xy.y - p.xy.y;
		double cx = c.xy.x - p.xy.x, cy = c.xy.y - p.xy.y;
		return ((ax * ax + ay * ay) * (bx * cy - cx * by) + (bx * bx + by * by) * (cx * ay - ax * cy)
		        + (cx * cx + cy * cy) * (ax * by - bx * ay)) > 0.0;
	}

	// ----------------------------------------------------------- sorting and building

	public void HeapSortNodesX()
	{
		HeapSort(nodeList, false);
	}
	public void HeapSortNodesY()
	{
		HeapSort(nodeList, true);
	}
	/** sorts on x then y (on y then x when byY) */
	private static void HeapSort(List nodes, boolean byY)
	{
		for (int i = nodes.size() / 2 - 1; i >= 0; i--)
			SiftDown(nodes, i, nodes.size(), byY);
		for (int end = nodes.size() - 1; end > 0; end--)
		{
			Collections.swap(nodes, 0, end);
			SiftDown(nodes, 0, end, byY);
		}
	}
	private static void SiftDown(List nodes, int i, int n, boolean byY)
	{
		while (2 * i + 1 < n)
		{
			int c = 2 * i + 1;
			if (c + 1 < n && Before((TNode)nodes.get(c), (TNode)nodes.get(c + 1), byY))
				c++;
			if (!Before((TNode)nodes.get(i), (TNode)nodes.get(c), byY))
				return;
			Collections.swap(nodes, i, c);
			i = c;
		}
	}
	private static boolean Before(TNode a, TNode b, boolean byY)
	{
		double a1 = byY ? a.xy.y : a.xy.x, b1 = byY ? b.xy.y : b.xy.x;
		if (a1 != b1)
			return a1 < b1;
		return byY ? a.xy.x < b.xy.x : a.xy.y < b.xy.y;
	}

	/**
	 * Drops from the x-sorted nodeList every node lying on a kept one, up to rounding. The kept node
	 * takes over the dropped one's features, also in FeatureNodeRefs.
	 */
	public void FilterMultipleNodes()
	{
		ArrayList kept = new ArrayList();
		HashMap replaced = new HashMap();
		for (int i = 0; i < nodeList.size(); i++)
		{
			TNode node = (TNode)nodeList.get(i), same = null;
			for (int j = kept.size() - 1; same == null && j >= 0 && node.xy.x - ((TNode)kept.get(j)).xy.x <= Ulps(node); j--)
				if (Math.abs(node.xy.y - ((TNode)kept.get(j)).xy.y) <= Ulps(node))
					same = (TNode)kept.get(j);
			if (same == null)
				kept.add(node);
			else
			{
				replaced.put(node, same);
				if (node.featureList != null && same.featureList == null)
					same.featureList = new ArrayList();
				for (int f = 0; node.featureList != null && f < node.featureList.size(); f++)
					if (!same.featureList.contains(node.featureList.get(f)))
						same.featureList.add(node.featureList.get(f));
			}
		}
		nodeList.clear();
		nodeList.addAll(kept);
		for (Object refs : FeatureNodeRefs.values())
			for (int i = 0; !replaced.isEmpty() && i < ((ArrayList)refs).size(); i++)
				if (replaced.containsKey(((ArrayList)refs).get(i)))
					((ArrayList)refs).set(i, replaced.get(((ArrayList)refs).get(i)));
	}

	public TEdge BuildEdge(TNode n1, TNode n2)
	{
		TEdge edge = new TEdge(n1, n2);
		n1.AddRefToEdge(edge);
		n2.AddRefToEdge(edge);
		edgeList.add(edge);
		return edge;
	}

	/** the triangle of the three (not colinear) nodes of nodeList */
	public void BuildTriangle()
	{
		TNode a = (TNode)nodeList.get(0), b = (TNode)nodeList.get(1), c = (TNode)nodeList.get(2);
		if (Side(a, b, c) < 0)
		{
			b = c;
			c = (TNode)nodeList.get(1);
		}
		TEdge ab = BuildEdge(a, b), bc = BuildEdge(b, c), ca = BuildEdge(c, a);
		NewTriangle(a, b, c, bc, ca, ab);
	}

	public void AddGhostTrianglesToTriangle(TTriangle tri) throws TriangulationException
	{
		TTriangle[] ghosts = new TTriangle[3];
		for (int k = 1; k <= 3; k++)
			ghosts[k - 1] = NewTriangle(null, Node(tri, k + 2), Node(tri, k + 1), Edge(tri, k), null, null);
		for (int k = 1; k <= 3; k++)
			Node(tri, k).UpdateDualRefsBetweenGhosts(ghosts[k % 3], ghosts[(k + 1) % 3]);
	}

	/** a ghost on each side of a lone edge, each the other's neighbour at both ends */
	public void AddGhostTrianglesToEdge(TEdge edge) throws TriangulationException
	{
		TTriangle left = NewTriangle(null, edge.node1, edge.node2, edge, null, null);
		TTriangle right = NewTriangle(null, edge.node2, edge.node1, edge, null, null);
		edge.node1.UpdateDualRefsBetweenGhosts(left, right);
		edge.node2.UpdateDualRefsBetweenGhosts(left, right);
	}

	/**
	 * True when every triangle and its neighbour across each of its edges refer to each other
	 * and to that edge, and every edge has a triangle on both sides.
	 */
	public boolean TestTrianglesDualRefs()
	{
		for (int i = 0; i < triangleList.size(); i++)
		{
			TTriangle t = (TTriangle)triangleList.get(i);
			for (int k = 1; k <= 3; k++)
			{
				TTriangle adj = Adj(t, k);
				TEdge edge = Edge(t, k);
				int back = (adj == null) ? 0 : SlotOf(adj, Node(t, k + 2), Node(t, k + 1));
				if (back == 0 || Adj(adj, back) != t || Edge(adj, back) != edge)
					return false;
				if ((edge == null) != (Node(t, k + 1) == null || Node(t, k + 2) == null))
					return false;
				if (edge != null && (SideOf(edge, Node(t, k + 1)) != t || SideOf(edge, Node(t, k + 2)) != adj))
					return false;
			}
		}
		for (int i = 0; i < edgeList.size(); i++)
			if (((TEdge)edgeList.get(i)).triLeft == null || ((TEdge)edgeList.get(i)).triRight == null)
				return false;
		return true;
	}

	public void PrintNodeListCoords(List nodes)
	{
		for (int i = 0; i < nodes.size(); i++)
			System.out.println("node " + i + ": x= " + ((TNode)nodes.get(i)).xy.x + ", y= " + ((TNode)nodes.get(i)).xy.y);
	}

	// ----------------------------------------------------------- iterative node insertion

	/**
	 * A half with no real triangle (its nodes on one line) is not sawn; nor are halves that come
	 * within tol of each other across the cut, for their tangents are then not to be trusted.
	 */
	public boolean TestSubTriRequiresIterativeNodeInsertion(Triangulation subTri)
	{
		double max1 = -Double.MAX_VALUE, min2 = Double.MAX_VALUE;
		for (int i = 0; subTri == subTri1 && i < subTri1.nodeList.size(); i++)
			max1 = Math.max(max1, (depth % 2 == 1) ? ((TNode)subTri1.nodeList.get(i)).xy.x : ((TNode)subTri1.nodeList.get(i)).xy.y);
		for (int i = 0; subTri == subTri1 && i < subTri2.nodeList.size(); i++)
			min2 = Math.min(min2, (depth % 2 == 1) ? ((TNode)subTri2.nodeList.get(i)).xy.x : ((TNode)subTri2.nodeList.get(i)).xy.y);
		return (subTri == subTri1 && min2 - max1 <= tol) || Flat(subTri);
	}
	/** true when the triangulation has no real triangle: its nodes lie on one line */
	private static boolean Flat(Triangulation tri)
	{
		for (int i = 0; i < tri.triangleList.size(); i++)
			if (((TTriangle)tri.triangleList.get(i)).node1 != null)
				return false;
		return true;
	}

	/**
	 * Inserts the nodes of tri1 one by one into tri2 (all at once when they all lie on one line
	 * with tri2's); the result goes to this triangulation.
	 */
	public void AddNodes1ToTri2(Triangulation tri1, Triangulation tri2) throws TriangulationException
	{
		for (int i = 0; i < tri1.nodeList.size(); i++)
			((TNode)tri1.nodeList.get(i)).edgesList.clear();
		ArrayList line = new ArrayList(tri2.nodeList);
		line.addAll(tri1.nodeList);
		SortAlongLine(line);
		boolean onLine = Flat(tri2);
		for (int i = 1; onLine && i < line.size() - 1; i++)
			onLine = Turn((TNode)line.get(0), (TNode)line.get(line.size() - 1), (TNode)line.get(i)) == 0.0;
		if (onLine)
		{
			tri2.BuildLine(line);
			tri2.nodeList.clear();
			tri2.nodeList.addAll(line);
		}
		for (int i = 0; !onLine && i < tri1.nodeList.size(); i++)
			tri2.InsertNode((TNode)tri1.nodeList.get(i));
		edgeList.addAll(tri2.edgeList);
		triangleList.addAll(tri2.triangleList);
	}

	/**
	 * Bowyer-Watson: the triangles whose circle holds p (for a ghost: p beyond its hull edge)
	 * make a hole, which is filled with triangles joining p to the hole's rim. Into a line of
	 * nodes, a node on that line is threaded; a node off it starts the triangles anew.
	 */
	private void InsertNode(TNode p) throws TriangulationException
	{
		if (Flat(this))
		{
			ArrayList line = new ArrayList(nodeList);
			SortAlongLine(line);
			if (line.size() < 2 || Turn((TNode)line.get(0), (TNode)line.get(line.size() - 1), p) == 0.0)
			{
				line.add(p);
				BuildLine(line);
				nodeList.add(p);
				return;
			}
			// off the line: a triangle of p and the line's ends, into which its other nodes go
			edgeList.clear();
			triangleList.clear();
			nodeList.clear();
			for (int i = 0; i < line.size(); i++)
				((TNode)line.get(i)).edgesList.clear();
			nodeList.add(line.get(0));
			nodeList.add(line.get(line.size() - 1));
			nodeList.add(p);
			BuildTriangle();
			AddGhostTrianglesToTriangle((TTriangle)triangleList.get(0));
			for (int i = 1; i < line.size() - 1; i++)
				InsertNode((TNode)line.get(i));
			return;
		}
		nodeList.add(p);
		// the seed: a ghost in conflict, else the triangle holding p (or p on its edge) the
		// deepest, else the triangle p is nearest to
		TTriangle seed = null;
		int bestTier = -1;
		double best = 0.0;
		for (int i = 0; i < triangleList.size(); i++)
		{
			TTriangle t = (TTriangle)triangleList.get(i);
			int tier = (t.node1 == null) ? (InConflict(t, p) ? 2 : 0) : 1;
			double in = (t.node1 == null) ? Turn(t.node2, t.node3, p) : Double.MAX_VALUE;
			for (int k = 1; t.node1 != null && k <= 3; k++)
			{
				in = Math.min(in, Turn(Node(t, k + 1), Node(t, k + 2), p));
				if (Turn(Node(t, k + 1), Node(t, k + 2), p) < 0.0 && !OnEdge(Node(t, k + 1), Node(t, k + 2), p))
					tier = 0;
			}
			if (tier > bestTier || (tier == bestTier && in > best))
			{
				seed = t;
				bestTier = tier;
				best = in;
			}
		}
		// the hole; where p does not turn left off a rim edge (a flat triangle would follow),
		// the triangle beyond that edge joins the hole too
		ArrayList hole = new ArrayList();
		HashSet inHole = new HashSet();
		hole.add(seed);
		inHole.add(seed);
		for (int i = 0; i < hole.size(); i++)
		{
			TTriangle t = (TTriangle)hole.get(i);
			for (int k = 1; k <= 3; k++)
			{
				TTriangle nb = Adj(t, k);
				TNode u = Node(t, k + 1), v = Node(t, k + 2);
				if (!inHole.contains(nb) && (InConflict(nb, p) || (nb.node1 != null && Turn(u, v, p) <= 0.0)))
				{
					hole.add(nb);
					inHole.add(nb);
				}
			}
		}
		ArrayList rim = new ArrayList();
		HashSet inner = new HashSet();
		for (int i = 0; i < hole.size(); i++)
		{
			TTriangle t = (TTriangle)hole.get(i);
			for (int k = 1; k <= 3; k++)
				if (!inHole.contains(Adj(t, k)))
					rim.add(new Object[] {Node(t, k + 1), Node(t, k + 2), Edge(t, k), Adj(t, k)});
				else if (Edge(t, k) != null)
					inner.add(Edge(t, k));
		}
		triangleList.removeAll(inHole);
		edgeList.removeAll(inner);
		for (Object e : inner)
		{
			((TEdge)e).node1.edgesList.remove(e);
			((TEdge)e).node2.edgesList.remove(e);
		}
		HashMap spokes = new HashMap();
		TTriangle ghostIn = null, ghostOut = null;
		for (int i = 0; i < rim.size(); i++)
		{
			Object[] r = (Object[])rim.get(i);
			TNode u = (TNode)r[0], v = (TNode)r[1];
			TTriangle t = NewTriangle(u, v, p, Spoke(v, p, spokes), Spoke(u, p, spokes), (TEdge)r[2]);
			if (u == null)
			{
				v.UpdateDualRefsBetweenGhosts(t, (TTriangle)r[3]);
				ghostIn = t;
			}
			else if (v == null)
			{
				u.UpdateDualRefsBetweenGhosts(t, (TTriangle)r[3]);
				ghostOut = t;
			}
		}
		if (ghostIn != null)
			p.UpdateDualRefsBetweenGhosts(ghostIn, ghostOut);
		// a node the hole swallowed lies on a new edge, within rounding: it goes in again
		ArrayList around = GetAllNodes(hole);
		for (int i = 0; i < around.size(); i++)
			if (around.get(i) != null && ((TNode)around.get(i)).edgesList.isEmpty() && nodeList.remove(around.get(i)))
				InsertNode((TNode)around.get(i));
	}
	private boolean InConflict(TTriangle t, TNode p)
	{
		if (t.node1 == null)
			return Turn(t.node2, t.node3, p) > 0.0 || (Turn(t.node2, t.node3, p) == 0.0 && OnEdge(t.node2, t.node3, p));
		return InCircle(t.node1, t.node2, t.node3, p);
	}
	/** p within tol of the segment u-v, strictly between its ends */
	private static boolean OnEdge(TNode u, TNode v, TNode p)
	{
		double dx = v.xy.x - u.xy.x, dy = v.xy.y - u.xy.y;
		double t = ((p.xy.x - u.xy.x) * dx + (p.xy.y - u.xy.y) * dy) / (dx * dx + dy * dy);
		return (Math.abs(Side(u, v, p)) <= tol && t > 0.0 && t < 1.0);
	}
	private TEdge Spoke(TNode n, TNode p, HashMap spokes)
	{
		if (n == null)
			return null;
		if (!spokes.containsKey(n))
			spokes.put(n, BuildEdge(n, p));
		return (TEdge)spokes.get(n);
	}
	/** sorts nodes lying on one line along it: on x, or on y where the line is steeper */
	private static void SortAlongLine(List line)
	{
		double w = 0.0, h = 0.0;
		for (int i = 1; i < line.size(); i++)
		{
			w = Math.max(w, Math.abs(((TNode)line.get(i)).xy.x - ((TNode)line.get(0)).xy.x));
			h = Math.max(h, Math.abs(((TNode)line.get(i)).xy.y - ((TNode)line.get(0)).xy.y));
		}
		HeapSort(line, h > w);
	}
	/** rebuilds this triangulation as the chain of edges through the colinear nodes, sorted along their line */
	private void BuildLine(ArrayList line) throws TriangulationException
	{
		SortAlongLine(line);
		edgeList.clear();
		triangleList.clear();
		for (int i = 0; i < line.size(); i++)
			((TNode)line.get(i)).edgesList.clear();
		TEdge prev = null;
		for (int i = 1; i < line.size(); i++)
		{
			TEdge edge = BuildEdge((TNode)line.get(i - 1), (TNode)line.get(i));
			AddGhostTrianglesToEdge(edge);
			if (prev != null)
			{
				edge.node1.UpdateDualRefsBetweenGhosts(prev.triLeft, edge.triLeft);
				edge.node1.UpdateDualRefsBetweenGhosts(prev.triRight, edge.triRight);
			}
			prev = edge;
		}
	}

	// ----------------------------------------------------------- sawing

	/** the half on the left of the cut (see the class comment) */
	private Triangulation LeftHalf()
	{
		return (depth % 2 == 1) ? subTri1 : subTri2;
	}

	/** this half's node nearest the cut, the one nearest the stop end among equals */
	public TNode GetClosestNodeStop()
	{
		return GetClosestNode(true);
	}
	/** this half's node nearest the cut, the one nearest the junction end among equals */
	public TNode GetClosestNodeJunc()
	{
		return GetClosestNode(false);
	}
	private TNode GetClosestNode(boolean stop)
	{
		boolean vertical = (parentTri.depth % 2 == 1), first = (this == parentTri.subTri1);
		TNode best = null;
		for (int i = 0; i < nodeList.size(); i++)
		{
			TNode n = (TNode)nodeList.get(i);
			double a = vertical ? n.xy.x : n.xy.y, b = vertical ? n.xy.y : n.xy.x;
			double bestA = (best == null) ? 0 : vertical ? best.xy.x : best.xy.y, bestB = (best == null) ? 0 : vertical ? best.xy.y : best.xy.x;
			if (best == null || (first ? a > bestA : a < bestA) || (a == bestA && (stop ? b > bestB : b < bestB)))
				best = n;
		}
		return best;
	}

	/** the hull edge at a node of this half that leads away from the stop, toward the junction */
	public TEdge GetFirstNextEdge(TNode node)
	{
		return Ghost(node, this == parentTri.LeftHalf()).edge1;
	}
	/** the ghost at a hull node whose hull edge leaves it (node2) or reaches it (node3) */
	private static TTriangle Ghost(TNode node, boolean leaving)
	{
		for (int i = 0; i < node.edgesList.size(); i++)
		{
			TEdge e = (TEdge)node.edgesList.get(i);
			if (e.triLeft != null && e.triLeft.node1 == null && (leaving ? e.triLeft.node2 : e.triLeft.node3) == node)
				return e.triLeft;
			if (e.triRight != null && e.triRight.node1 == null && (leaving ? e.triRight.node2 : e.triRight.node3) == node)
				return e.triRight;
		}
		return null;
	}

	/** vertical cut: moves the stop nodes up both hulls to the upper tangent */
	public void GetStopNodeTop(TEdge nextEdge1, TEdge nextEdge2)
	{
		WalkTangent(true, true, nextEdge1, nextEdge2);
	}
	/** horizontal cut: moves the stop nodes right along both hulls to the right tangent */
	public void GetStopNodeRight(TEdge nextEdge1, TEdge nextEdge2)
	{
		WalkTangent(true, false, nextEdge1, nextEdge2);
	}
	/** vertical cut: moves the junction nodes down both hulls to the lower tangent */
	public void GetBottomJunction()
	{
		WalkTangent(false, true, prevEdge1, prevEdge2);
	}
	/** horizontal cut: moves the junction nodes left along both hulls to the left tangent */
	public void GetLeftJunction()
	{
		WalkTangent(false, false, prevEdge1, prevEdge2);
	}
	/**
	 * Each node moves along its hull edge while the next node lies beyond the line joining the
	 * two nodes: above it for the stop, below it for the junction (the line taken from the left
	 * half's node to the right half's).
	 */
	private void WalkTangent(boolean stop, boolean vertical, TEdge edge1, TEdge edge2)
	{
		TNode n1 = stop ? stopNode1 : juncNode1, n2 = stop ? stopNode2 : juncNode2;
		double sign = (stop == vertical) ? 1.0 : -1.0;
		boolean moved = true;
		while (moved)
		{
			moved = false;
			TNode next = Other(edge1, n1);
			if (sign * Turn(n1, n2, next) > 0.0)
			{
				edge1 = next.GetNextHullEdge(edge1.GetGhostTriangle());
				n1 = next;
				moved = true;
			}
			next = Other(edge2, n2);
			if (sign * Turn(n1, n2, next) > 0.0)
			{
				edge2 = next.GetNextHullEdge(edge2.GetGhostTriangle());
				n2 = next;
				moved = true;
			}
		}
		if (stop)
		{
			stopNode1 = n1;
			stopNode2 = n2;
		}
		else
		{
			juncNode1 = n1;
			juncNode2 = n2;
		}
	}
	private static TNode Other(TEdge edge, TNode node)
	{
		return (edge.node1 == node) ? edge.node2 : edge.node1;
	}

	/**
	 * In a half: its hull from the parent's junction to the parent's stop node, walked from the
	 * initial marks (the walks meet at the marks), becomes sawingNodes; the ghosts of that
	 * side overlap the other half and are removed.
	 */
	public void RemoveOverlapInSawingNodes(TNode markNodeStop, TNode markNodeJunc)
	{
		boolean left = (this == parentTri.LeftHalf()), first = (this == parentTri.subTri1);
		sawingNodes.clear();
		sawingNodes.addAll(HullWalk(markNodeJunc, first ? parentTri.juncNode1 : parentTri.juncNode2, left));
		Collections.reverse(sawingNodes);
		ArrayList walk = HullWalk(markNodeJunc, markNodeStop, !left);
		sawingNodes.addAll(walk.subList(1, walk.size()));
		walk = HullWalk(markNodeStop, first ? parentTri.stopNode1 : parentTri.stopNode2, !left);
		sawingNodes.addAll(walk.subList(1, walk.size()));
		for (int i = 1; i < sawingNodes.size(); i++)
		{
			TEdge edge = ((TNode)sawingNodes.get(i - 1)).GetEdgeToOtherNode((TNode)sawingNodes.get(i));
			edge.inSawingArea = true;
			Cut(edge.GetGhostTriangle());
		}
		RemoveCut(triangleList);
	}
	/**
	 * Hull nodes from 'from' to 'to', following the hull edges that leave (or reach) each node;
	 * it stops short, without 'to', if the hull comes round without meeting it.
	 */
	private ArrayList HullWalk(TNode from, TNode to, boolean leaving)
	{
		ArrayList walk = new ArrayList();
		walk.add(from);
		for (TNode n = from; n != to && Ghost(n, leaving) != null && walk.size() <= nodeList.size(); walk.add(n))
			n = leaving ? Ghost(n, leaving).node3 : Ghost(n, leaving).node2;
		return walk;
	}
	/** the triangle is taken out: its edges and neighbours forget it and it is marked stop */
	private static void Cut(TTriangle t)
	{
		if (t == null || t.stop)
			return;
		for (int k = 1; k <= 3; k++)
		{
			if (Edge(t, k) != null && Edge(t, k).triLeft == t)
				Edge(t, k).triLeft = null;
			if (Edge(t, k) != null && Edge(t, k).triRight == t)
				Edge(t, k).triRight = null;
		}
		t.RemoveAdjRefToThisTri();
		t.stop = true;
	}
	private static void RemoveCut(ArrayList triangles)
	{
		ArrayList kept = new ArrayList();
		for (int i = 0; i < triangles.size(); i++)
			if (!((TTriangle)triangles.get(i)).stop)
				kept.add(triangles.get(i));
		triangles.clear();
		triangles.addAll(kept);
	}

	/**
	 * Walks the seam from the junction nodes to the stop nodes (Guibas-Stolfi merge) and cuts
	 * the edges of the halves that cannot stay, with their triangles: an edge from a seam node
	 * to its candidate goes when the next neighbour lies inside the circle through the seam edge
	 * and the candidate. The seam is kept in sawingNodes for PerformSawing (it stops short if
	 * no candidate is left, or after more steps than a seam can take).
	 */
	public void RemoveInvalidTriangles()
	{
		boolean vertical = (depth % 2 == 1);
		TNode l = vertical ? juncNode1 : juncNode2, r = vertical ? juncNode2 : juncNode1;
		TNode stopL = vertical ? stopNode1 : stopNode2, stopR = vertical ? stopNode2 : stopNode1;
		HashSet cutEdges = new HashSet();
		sawingNodes.clear();
		sawingNodes.add(l);
		sawingNodes.add(r);
		while ((l != stopL || r != stopR) && sawingNodes.size() < 4 * (nodeList.size() + 1))
		{
			TNode lc = Candidate(l, r, true, cutEdges), rc = Candidate(r, l, false, cutEdges);
			if (lc == null && rc == null)
				break;
			if (lc == null || (rc != null && InCircle(l, r, lc, rc)))
				r = rc;
			else
				l = lc;
			sawingNodes.add(l);
			sawingNodes.add(r);
		}
		subTri1.edgeList.removeAll(cutEdges);
		subTri2.edgeList.removeAll(cutEdges);
		RemoveCut(subTri1.triangleList);
		RemoveCut(subTri2.triangleList);
	}
	/**
	 * The candidate at node n of the seam edge n-other: n's first neighbour turning from the
	 * seam edge (counter clockwise in the left half, clockwise in the right one), or null when
	 * it is not above the seam edge. An edge with a ghost beside it is on the outer hull and
	 * is never cut.
	 */
	private TNode Candidate(TNode n, TNode other, boolean left, HashSet cutEdges)
	{
		ArrayList nbs = new ArrayList(), turns = new ArrayList();
		double base = Angle.GetAngle(n.xy.x, n.xy.y, other.xy.x, other.xy.y);
		for (int i = 0; i < n.edgesList.size(); i++)
		{
			TNode c = Other((TEdge)n.edgesList.get(i), n);
			double a = Angle.GetAngle(n.xy.x, n.xy.y, c.xy.x, c.xy.y);
			double turn = left ? Angle.AngleVariation(base, a) : Angle.AngleVariation(a, base);
			int j = 0;
			while (j < turns.size() && ((Double)turns.get(j)).doubleValue() < turn)
				j++;
			nbs.add(j, c);
			turns.add(j, Double.valueOf(turn));
		}
		if (nbs.isEmpty())
			return null;
		TNode cand = (TNode)nbs.get(0);
		for (int i = 1; i < nbs.size() && Above(n, other, left, cand) && n.GetEdgeToOtherNode(cand).GetGhostTriangle() == null
		                && InCircle(left ? n : other, left ? other : n, cand, (TNode)nbs.get(i)); i++)
		{
			TEdge edge = n.GetEdgeToOtherNode(cand);
			Cut(edge.triLeft);
			Cut(edge.triRight);
			n.edgesList.remove(edge);
			cand.edgesList.remove(edge);
			cutEdges.add(edge);
			cand = (TNode)nbs.get(i);
		}
		return Above(n, other, left, cand) ? cand : null;
	}
	private static boolean Above(TNode n, TNode other, boolean left, TNode c)
	{
		return (left ? Turn(n, other, c) : Turn(other, n, c)) > 0.0;
	}

	/**
	 * Laces the seam found by RemoveInvalidTriangles: each step adds a triangle on the last
	 * cross edge, and ghosts close the hull below the first and above the last one. False when
	 * the seam's branches cross (a new triangle would hold an edge of a half, or the seam does
	 * not reach the stop nodes); then nothing is laced.
	 */
	public boolean PerformSawing() throws TriangulationException
	{
		boolean vertical = (depth % 2 == 1);
		int n = sawingNodes.size();
		TNode l = (TNode)sawingNodes.get(0), r = (TNode)sawingNodes.get(1);
		TNode stopL = (TNode)sawingNodes.get(n - 2), stopR = (TNode)sawingNodes.get(n - 1);
		if (stopL != (vertical ? stopNode1 : stopNode2) || stopR != (vertical ? stopNode2 : stopNode1)
		    || !Walked(subTri1, juncNode1, stopNode1) || !Walked(subTri2, juncNode2, stopNode2))
			return Unsaw();
		TTriangle outL1 = Ghost(l, true), outR1 = Ghost(r, false), outL2 = Ghost(stopL, false), outR2 = Ghost(stopR, true);
		TEdge first = BuildEdge(l, r), base = first;
		for (int i = 2; i < n; i += 2)
		{
			TNode nl = (TNode)sawingNodes.get(i), nr = (TNode)sawingNodes.get(i + 1);
			boolean leftStep = (nl != l);
			TEdge side = leftStep ? l.GetEdgeToOtherNode(nl) : r.GetEdgeToOtherNode(nr);
			if (side == null || Crosses(leftStep ? r : l, leftStep ? nl : r, leftStep ? l : nr))
				return Unsaw();
			TEdge next = BuildEdge(nl, nr);
			if (leftStep)
				NewTriangle(l, r, nl, next, side, base);
			else
				NewTriangle(l, r, nr, side, next, base);
			base = next;
			l = nl;
			r = nr;
		}
		TTriangle bottom = NewTriangle(null, first.node2, first.node1, first, null, null);
		TTriangle top = NewTriangle(null, l, r, base, null, null);
		// a half whose whole hull faced the other one keeps no ghost at its seam node: there
		// the two new ghosts follow each other
		first.node1.UpdateDualRefsBetweenGhosts(bottom, (outL1 != null) ? outL1 : top);
		first.node2.UpdateDualRefsBetweenGhosts(bottom, (outR1 != null) ? outR1 : top);
		l.UpdateDualRefsBetweenGhosts(top, (outL2 != null) ? outL2 : bottom);
		r.UpdateDualRefsBetweenGhosts(top, (outR2 != null) ? outR2 : bottom);
		sawingNodes.clear();
		return true;
	}
	/**
	 * True when an edge of m (the seam node that stays) turns into the new triangle, i.e.
	 * lies between m->next and m->prev, the triangle's edges at m, or runs along one of them.
	 */
	private static boolean Crosses(TNode m, TNode next, TNode prev)
	{
		for (int i = 0; i < m.edgesList.size(); i++)
		{
			TNode x = Other((TEdge)m.edgesList.get(i), m);
			if (x != next && x != prev && Turn(m, next, x) >= 0.0 && Turn(m, prev, x) <= 0.0)
				return true;
		}
		return false;
	}
	/** true when the half's sawing nodes run from its junction to its stop node */
	private static boolean Walked(Triangulation half, TNode junc, TNode stop)
	{
		return (half.sawingNodes.get(0) == junc && half.sawingNodes.get(half.sawingNodes.size() - 1) == stop);
	}
	private boolean Unsaw()
	{
		for (int i = 0; i < edgeList.size(); i++)
		{
			((TEdge)edgeList.get(i)).node1.edgesList.remove(edgeList.get(i));
			((TEdge)edgeList.get(i)).node2.edgesList.remove(edgeList.get(i));
		}
		edgeList.clear();
		triangleList.clear();
		sawingNodes.clear();
		return false;
	}

	// ----------------------------------------------------------- local edits

	/**
	 * The triangles crossed by the edge, walking from node1 to node2; empty when the edge
	 * already exists. Throws when the edge runs through a node.
	 */
	public ArrayList GetCrossingTriangles(TEdge edge) throws TriangulationException
	{
		ArrayList crossed = new ArrayList();
		TNode from = edge.node1, to = edge.node2, left = null, right = null;
		TTriangle tri = null;
		if (from.GetEdgeToOtherNode(to) != null)
			return crossed;
		ArrayList around = from.GetTriangles();
		for (int i = 0; tri == null && i < around.size(); i++)
		{
			TTriangle t = (TTriangle)around.get(i);
			int k = (t.node1 == from) ? 1 : (t.node2 == from) ? 2 : 3;
			if (t.node1 != null && Side(from, to, Node(t, k + 1)) < -tol && Side(from, to, Node(t, k + 2)) > tol)
			{
				tri = t;
				right = Node(t, k + 1);
				left = Node(t, k + 2);
			}
		}
		while (tri != null)
		{
			crossed.add(tri);
			TTriangle next = Adj(tri, SlotOf(tri, right, left));
			TNode apex = (next == null) ? null : Node(next, SlotOf(next, left, right));
			if (apex == to)
			{
				crossed.add(next);
				return crossed;
			}
			if (apex == null || Math.abs(Side(from, to, apex)) <= tol)
				break;
			if (Side(from, to, apex) > 0)
				left = apex;
			else
				right = apex;
			tri = next;
		}
		throw new TriangulationException("GetCrossingTriangles failed, the edge runs through a node or off the triangulation");
	}

	public ArrayList GetAllEdges(ArrayList triangles)
	{
		ArrayList edges = new ArrayList();
		for (int i = 0; i < triangles.size(); i++)
			for (int k = 1; k <= 3; k++)
				if (Edge((TTriangle)triangles.get(i), k) != null && !edges.contains(Edge((TTriangle)triangles.get(i), k)))
					edges.add(Edge((TTriangle)triangles.get(i), k));
		return edges;
	}

	/** the nodes of the triangles, once each; a ghost brings a null */
	public ArrayList GetAllNodes(ArrayList triangles)
	{
		ArrayList nodes = new ArrayList();
		for (int i = 0; i < triangles.size(); i++)
			for (int k = 1; k <= 3; k++)
				if (!nodes.contains(Node((TTriangle)triangles.get(i), k)))
					nodes.add(Node((TTriangle)triangles.get(i), k));
		return nodes;
	}

	public abstract void ForceEdge(TEdge inEdge, ArrayList outEdges, ArrayList inEdges) throws TriangulationException;

	public ArrayList Merge(Triangulation localTri, HashMap nodeMap, ArrayList removedEdges) throws TriangulationException
	{
		return Merge(localTri, nodeMap, removedEdges, null);
	}
	/**
	 * Fills the hole left by removed triangles with the local triangulation's triangles that
	 * lie in it, mapped back to this triangulation's nodes (nodeMap: local node to node); returns
	 * the edges it adds. A local triangle is in the hole when it rests on a rim edge from the
	 * hole's side (that side empty or a triangle of a removed edge), or when the removed node
	 * lay inside its circle; the hole then spreads across local edges this triangulation lacks.
	 * A rim edge the local triangulation lacks (a forced edge, not Delaunay) is first forced
	 * into it. A local triangulation of nodes on one line brings its edges alone.
	 */
	public ArrayList Merge(Triangulation localTri, HashMap nodeMap, ArrayList removedEdges, TNode removedNode) throws TriangulationException
	{
		HashSet gone = new HashSet();
		gone.add(null);
		for (int i = 0; i < removedEdges.size(); i++)
		{
			gone.add(((TEdge)removedEdges.get(i)).triLeft);
			gone.add(((TEdge)removedEdges.get(i)).triRight);
		}
		HashMap local = new HashMap();
		for (int i = 0; i < localTri.nodeList.size(); i++)
			local.put(nodeMap.get(localTri.nodeList.get(i)), localTri.nodeList.get(i));
		for (int i = 0; i < localTri.nodeList.size(); i++)
		{
			TNode n = (TNode)localTri.nodeList.get(i), main = (TNode)nodeMap.get(n);
			for (int j = 0; j < main.edgesList.size(); j++)
			{
				TEdge e = (TEdge)main.edgesList.get(j);
				TNode other = (TNode)local.get(Other(e, main));
				if (other != null && (gone.contains(e.triLeft) || gone.contains(e.triRight)) && n.GetEdgeToOtherNode(other) == null)
					localTri.ForceEdge(new TEdge(n, other, true), new ArrayList(), new ArrayList());
			}
		}
		ArrayList hole = new ArrayList();
		HashSet inHole = new HashSet();
		for (int i = 0; i < localTri.triangleList.size(); i++)
		{
			TTriangle t = (TTriangle)localTri.triangleList.get(i);
			boolean in = (t.node1 != null && removedNode != null && removedNode.TestNodeInsideCircumCircle(t.node1, t.node2, t.node3));
			for (int k = 1; t.node1 != null && k <= 3; k++)
			{
				TEdge edge = MainEdge(t, k, nodeMap);
				in = in || (edge != null && gone.contains(SideOf(edge, (TNode)nodeMap.get(Node(t, k + 1)))));
			}
			if (in)
			{
				hole.add(t);
				inHole.add(t);
			}
		}
		for (int i = 0; i < hole.size(); i++)
			for (int k = 1; k <= 3; k++)
			{
				TTriangle nb = Adj((TTriangle)hole.get(i), k);
				if (nb.node1 != null && !inHole.contains(nb) && MainEdge((TTriangle)hole.get(i), k, nodeMap) == null)
				{
					hole.add(nb);
					inHole.add(nb);
				}
			}
		ArrayList added = new ArrayList();
		for (int i = 0; i < hole.size(); i++)
		{
			TTriangle t = (TTriangle)hole.get(i);
			TEdge[] edges = new TEdge[3];
			for (int k = 1; k <= 3; k++)
			{
				edges[k - 1] = MainEdge(t, k, nodeMap);
				if (edges[k - 1] == null)
				{
					edges[k - 1] = BuildEdge((TNode)nodeMap.get(Node(t, k + 1)), (TNode)nodeMap.get(Node(t, k + 2)));
					added.add(edges[k - 1]);
				}
			}
			NewTriangle((TNode)nodeMap.get(t.node1), (TNode)nodeMap.get(t.node2), (TNode)nodeMap.get(t.node3), edges[0], edges[1], edges[2]);
		}
		for (int i = 0; Flat(localTri) && i < localTri.edgeList.size(); i++)
		{
			TNode n1 = (TNode)nodeMap.get(((TEdge)localTri.edgeList.get(i)).node1), n2 = (TNode)nodeMap.get(((TEdge)localTri.edgeList.get(i)).node2);
			if (n1.GetEdgeToOtherNode(n2) == null)
				added.add(BuildEdge(n1, n2));
		}
		return added;
	}
	/** this triangulation's edge matching edge k of a local triangle, or null */
	private static TEdge MainEdge(TTriangle local, int k, HashMap nodeMap)
	{
		return ((TNode)nodeMap.get(Node(local, k + 1))).GetEdgeToOtherNode((TNode)nodeMap.get(Node(local, k + 2)));
	}

	/**
	 * Puts a ghost on each empty side of the given edges (all edges when null), then ties every
	 * ghost lacking its next ghost to the one whose hull edge is the first met turning from it
	 * round the shared node.
	 */
	public void AddMissingGhostTriangles(ArrayList edges) throws TriangulationException
	{
		if (edges == null)
			edges = edgeList;
		for (int i = 0; i < edges.size(); i++)
		{
			TEdge e = (TEdge)edges.get(i);
			if (e.triLeft == null)
				NewTriangle(null, e.node1, e.node2, e, null, null);
			if (e.triRight == null)
				NewTriangle(null, e.node2, e.node1, e, null, null);
		}
		for (int i = 0; i < triangleList.size(); i++)
		{
			TTriangle g = (TTriangle)triangleList.get(i), best = null;
			double bestTurn = 0.0;
			for (int j = 0; g.node1 == null && g.adjTri2 == null && j < g.node3.edgesList.size(); j++)
			{
				TEdge e = (TEdge)g.node3.edgesList.get(j);
				TTriangle h = (e.triLeft != null && e.triLeft.node1 == null && e.triLeft.node2 == g.node3) ? e.triLeft : e.triRight;
				if (h == null || h.node1 != null || h.node2 != g.node3 || h.adjTri3 != null)
					continue;
				double turn = Angle.AngleVariation(Angle.GetAngle(g.node3.xy.x, g.node3.xy.y, g.node2.xy.x, g.node2.xy.y),
				                                   Angle.GetAngle(g.node3.xy.x, g.node3.xy.y, h.node3.xy.x, h.node3.xy.y));
				if (turn == 0.0)
					turn = 2.0 * Math.PI;
				if (best == null || turn < bestTurn)
				{
					best = h;
					bestTurn = turn;
				}
			}
			if (best != null)
				g.node3.UpdateDualRefsBetweenGhosts(g, best);
		}
	}

	// ----------------------------------------------------------- triangle helpers

	/** node k of the triangle, k counted round (4 is node1 again) */
	private static TNode Node(TTriangle t, int k)
	{
		return (k % 3 == 1) ? t.node1 : (k % 3 == 2) ? t.node2 : t.node3;
	}
	private static TEdge Edge(TTriangle t, int k)
	{
		return (k == 1) ? t.edge1 : (k == 2) ? t.edge2 : t.edge3;
	}
	private static TTriangle Adj(TTriangle t, int k)
	{
		return (k == 1) ? t.adjTri1 : (k == 2) ? t.adjTri2 : t.adjTri3;
	}
	private static void SetAdj(TTriangle t, int k, TTriangle adj)
	{
		if (k == 1)
			t.adjTri1 = adj;
		else if (k == 2)
			t.adjTri2 = adj;
		else
			t.adjTri3 = adj;
	}
	/** k such that the triangle's edge opposite node k runs from 'from' to 'to', else 0 */
	private static int SlotOf(TTriangle t, TNode from, TNode to)
	{
		for (int k = 1; k <= 3; k++)
			if (Node(t, k + 1) == from && Node(t, k + 2) == to)
				return k;
		return 0;
	}
	/** the triangle on the edge's side that has the edge running from 'from' */
	private static TTriangle SideOf(TEdge edge, TNode from)
	{
		return (edge.node1 == from) ? edge.triLeft : edge.triRight;
	}
	/**
	 * Adds the counter clockwise triangle (a, b, c) with ea, eb, ec opposite a, b, c; a null
	 * node makes it a ghost. It takes its side of each edge and is tied to the triangle across.
	 */
	private TTriangle NewTriangle(TNode a, TNode b, TNode c, TEdge ea, TEdge eb, TEdge ec)
	{
		TTriangle t = new TTriangle();
		TNode[] nodes = {a, b, c};
		TEdge[] edges = {ea, eb, ec};
		int s = (b == null) ? 1 : (c == null) ? 2 : 0;
		t.node1 = nodes[s];
		t.node2 = nodes[(s + 1) % 3];
		t.node3 = nodes[(s + 2) % 3];
		t.edge1 = edges[s];
		t.edge2 = edges[(s + 1) % 3];
		t.edge3 = edges[(s + 2) % 3];
		t.parentTri = this;
		for (int k = 1; k <= 3; k++)
		{
			TEdge edge = Edge(t, k);
			if (edge == null)
				continue;
			TTriangle other = SideOf(edge, Node(t, k + 2));
			if (edge.node1 == Node(t, k + 1))
				edge.triLeft = t;
			else
				edge.triRight = t;
			SetAdj(t, k, other);
			if (other != null)
				SetAdj(other, SlotOf(other, Node(t, k + 2), Node(t, k + 1)), t);
		}
		triangleList.add(t);
		return t;
	}
}
