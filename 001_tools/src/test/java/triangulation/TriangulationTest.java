/*
 * Builds triangulations from point lists, node lists and features, then checks their structure
 * with shared helpers. AssertCovers requires counter clockwise triangles whose areas sum to the
 * convex hull area, one closed ring of ghost triangles and an edge at every node. AssertDelaunay
 * adds the empty circumcircle check. The cases cover random, gridded, collinear, duplicate and
 * nearly co-circular points, forcing features and single edges, and removing nodes one by one with
 * a full check after each step; seeded Random instances keep every run the same.
 */
package triangulation;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import org.junit.Test;

import com.vividsolutions.jts.geom.Coordinate;

import tools.WelvatroCoordPair;

public class TriangulationTest
{
	/**
	 * Twice the signed area of a, b, c; positive exactly when the three turn counter clockwise.
	 */
	static double Cross(TNode a, TNode b, TNode c)
	{
		return (b.xy.x - a.xy.x) * (c.xy.y - a.xy.y) - (b.xy.y - a.xy.y) * (c.xy.x - a.xy.x);
	}

	/** area of the convex hull (monotone chain) */
	static double HullArea(ArrayList nodes)
	{
		ArrayList p = new ArrayList(nodes);
		// Sorts by x, then by y, as the monotone chain needs.
		p.sort((a, b) -> ((TNode)a).xy.x != ((TNode)b).xy.x ? Double.compare(((TNode)a).xy.x, ((TNode)b).xy.x) : Double.compare(((TNode)a).xy.y, ((TNode)b).xy.y));
		// Room for the lower chain, the upper chain and the repeated start point.
		TNode[] h = new TNode[2 * p.size() + 1];
		int k = 0;
		for (int pass = 0; pass < 2; pass++)
			for (int i = 0, lo = k + 1; i < p.size(); i++)
			{
				TNode n = (TNode)p.get(pass == 0 ? i : p.size() - 1 - i);
				// Pops while the turn is not strictly left, so collinear hull points are dropped.
				// lo stops the upper pass from popping into the finished lower chain.
				while (k >= (pass == 0 ? 2 : lo) && Cross(h[k - 2], h[k - 1], n) <= 0)
					k--;
				h[k++] = n;
			}
		double area = 0;
		// Shoelace sum over the chain. The upper pass ends back at the first sorted node, so the
		// last pair closes the polygon.
		for (int i = 0; i + 1 < k; i++)
			area += (h[i].xy.x * h[i + 1].xy.y - h[i + 1].xy.x * h[i].xy.y) / 2;
		return area;
	}

	/** a Delaunay triangulation of its nodes, with its ghosts in one ring round the hull */
	static void AssertDelaunay(Triangulation t) throws Exception
	{
		AssertCovers(t, true);
	}

	/** counter clockwise triangles covering the hull, ghosts in one ring round it */
	static void AssertCovers(Triangulation t, boolean delaunay) throws Exception
	{
		assertTrue("dual refs", t.TestTrianglesDualRefs());
		double area = 0;
		int ghosts = 0;
		TTriangle ghost = null;
		for (Object o : t.triangleList)
		{
			TTriangle tri = (TTriangle)o;
			// A triangle with no node1 is a ghost outside the hull; it is counted and skipped.
			if (tri.node1 == null)
			{
				ghosts++;
				ghost = tri;
				continue;
			}
			assertTrue("counter clockwise", Cross(tri.node1, tri.node2, tri.node3) > 0);
			area += Cross(tri.node1, tri.node2, tri.node3) / 2;
			// Checks every node against every triangle, so it costs triangles × nodes and is only
			// run when delaunay is set.
			for (int i = 0; delaunay && i < t.nodeList.size(); i++)
				assertFalse("empty circle", ((TNode)t.nodeList.get(i)).TestNodeInsideCircumCircle(tri.node1, tri.node2, tri.node3));
		}
		// The relative tolerance is 1e-6 of the area, and never below 1e-6.
		assertEquals("covers the hull", HullArea(t.nodeList), area, 1e-6 * Math.max(1, area));
		int ring = 0;
		// Follows adjTri2 from one ghost and stops when it comes back, reaches a null link or
		// passes the ghost count. Ring equals ghosts only if all ghosts lie on one closed cycle.
		for (TTriangle g = ghost; g != null && (ring == 0 || g != ghost) && ring <= ghosts; g = g.adjTri2)
			ring++;
		assertEquals("one ghost ring", ghosts, ring);
		// Every node must have at least one edge, so no input point was left out of the mesh.
		for (Object n : t.nodeList)
			assertFalse("node used", ((TNode)n).edgesList.isEmpty());
	}

	/**
	 * Turns a flat list x0, y0, x1, y1, ... into coordinate pairs; the list must have even length.
	 */
	static ArrayList Pairs(double... xy)
	{
		ArrayList l = new ArrayList();
		for (int i = 0; i < xy.length; i += 2)
			l.add(new WelvatroCoordPair(xy[i], xy[i + 1]));
		return l;
	}

	// point lists

	@Test
	public void randomPointsWithZ() throws Exception
	{
		Random rnd = new Random(11);
		ArrayList pts = new ArrayList(), z = new ArrayList();
		for (int i = 0; i < 600; i++)
		{
			pts.add(new WelvatroCoordPair(rnd.nextDouble() * 1000, rnd.nextDouble() * 500));
			z.add(Double.valueOf(i));
		}
		TriangulationStringIDs t = new TriangulationStringIDs(pts, z);
		AssertDelaunay(t);
		assertEquals(600, t.nodeList.size());
		for (Object n : t.nodeList)
			assertEquals(((TNode)n).z, z.get(pts.indexOf(((TNode)n).xy)));
		AssertDelaunay(new TriangulationStringIDs(new ArrayList(pts.subList(0, 5))));
	}

	@Test
	public void gridOfCoCircularNodes() throws Exception
	{
		ArrayList pts = new ArrayList();
		for (int i = 0; i < 15; i++)
			for (int j = 0; j < 11; j++)
				pts.add(new WelvatroCoordPair(0.1 * i, 0.1 * j));
		TriangulationStringIDs t = new TriangulationStringIDs(pts);
		AssertDelaunay(t);
		// 15 × 11 points make 14 × 10 square cells with two triangles each (280). The hull has 2 ×
		// (14 + 10) = 48 edges, each with one ghost. Every cell's corners are co-circular, so
		// either diagonal passes.
		assertEquals(2 * 14 * 10, t.triangleList.size() - 2 * (14 + 10));
	}

	@Test
	public void colinearRuns() throws Exception
	{
		ArrayList pts = new ArrayList();
		for (int i = 0; i < 40; i++)
			pts.add(new WelvatroCoordPair(0.1 * i, 0.3 * 0.1 * i + 0.7));
		TriangulationStringIDs line = new TriangulationStringIDs(new ArrayList(pts));
		assertTrue(line.TestTrianglesDualRefs());
		// Forty collinear points give 39 edges and no real triangle.
		assertEquals(39, line.edgeList.size());
		assertEquals(78, line.triangleList.size()); // ghosts only, one on each side of each edge
		pts.addAll(Pairs(1, 3, 2.5, 0, 2, 2.5, 3, 1.6, 0.5, 2, 0.5, 2.5, 0.5, 3, 0.5, 3.5));
		AssertDelaunay(new TriangulationStringIDs(pts));
		// a straight run with close steps among scattered points
		Random rnd = new Random(23);
		ArrayList mixed = new ArrayList();
		for (int i = 0; i < 20; i++)
			mixed.add(new WelvatroCoordPair(rnd.nextDouble() * 100, rnd.nextDouble() * 100));
		double t = 0;
		for (int i = 0; i < 6; i++)
		{
			// Alternates tiny steps (below 0.02) and long ones (below 5) along the unit direction
			// (0.8 0.6), so the run stays exactly straight.
			t += (i % 2 == 0 ? 0.02 : 5) * rnd.nextDouble();
			mixed.add(new WelvatroCoordPair(30 + 0.8 * t, 40 + 0.6 * t));
		}
		AssertDelaunay(new TriangulationStringIDs(mixed));
	}

	/** five of them on one line, the last just beyond the hull node before it */
	@Test
	public void elevenPoints() throws Exception
	{
		TriangulationStringIDs t = new TriangulationStringIDs(Pairs(-0.9422223406686581, 0.3349881501559051, -1.8844446813373161, 0.6699763003118102,
		        -5.653334044011949, 2.0099289009354306, -9.42222340668658, 3.349881501559051, -9.516445640753446, 3.3833803165746414,
		        11, 0, 10, 5, 14, -5, 16, -2, 12, 7, 15, 6));
		AssertDelaunay(t);
		int triangles = 0;
		for (Object o : t.triangleList)
			triangles += (((TTriangle)o).node1 != null) ? 1 : 0;
		// A triangulation of n nodes with b on its boundary has 2n − 2 − b triangles, so 15 from
		// 11 nodes means 5 boundary nodes.
		assertEquals(15, triangles);
	}

	@Test
	public void duplicatePointsAreFiltered() throws Exception
	{
		// (4 0) and (0 0) repeat exactly and (2 1.0000000000000002) matches (2 1), leaving 6 of
		// the 9 points.
		ArrayList pts = Pairs(0, 0, 4, 0, 4, 3, 0, 3, 2, 1, 4, 0, 2, 1.0000000000000002, 0, 0, 1, 2);
		TriangulationStringIDs t = new TriangulationStringIDs(pts);
		assertEquals(6, t.nodeList.size());
		AssertDelaunay(t);
		// four copies of one point, with and without z: a single node, nothing built
		ArrayList z = new ArrayList(Collections.nCopies(4, 1.0));
		for (TriangulationStringIDs one : new TriangulationStringIDs[] {new TriangulationStringIDs(Pairs(2, 1, 2, 1, 2, 1, 2, 1)),
		                                                                 new TriangulationStringIDs(Pairs(2, 1, 2, 1, 2, 1, 2, 1), z)})
		{
			assertEquals(1, one.nodeList.size());
			assertEquals(0, one.edgeList.size());
		}
	}

	/** halves a tiny tilt apart across the cut, or whose seam would run over a node within tol */
	@Test
	public void nearlyDegenerateMerges() throws Exception
	{
		ArrayList pts = new ArrayList();
		// Pairs of direction k and x shift: each point lies at radius 10 in direction kπ/4, moved
		// right by 0, 1 or 2. Many quadruples are then almost co-circular.
		int[] dirShift = {7, 2, 1, 0, 0, 1, 2, 0, 6, 0, 5, 1, 7, 1, 7, 0, 1, 1, 0, 2, 2, 2, 5, 2};
		for (int i = 0; i < dirShift.length; i += 2)
			pts.add(new WelvatroCoordPair(10 * Math.cos(dirShift[i] * Math.PI / 4) + dirShift[i + 1], 10 * Math.sin(dirShift[i] * Math.PI / 4)));
		AssertDelaunay(new TriangulationStringIDs(pts));
		ArrayList nodes = new ArrayList();
		double[] xy = {1.6373017438042758, 524.3190659548012, 1.088183512162888, 527.142863315864, 2.5336453870083986, 529.168305316904,
		               1.556946699669104, 533.2610911239251, 3.6723017735317276, 540.8098085438779, 2.1813422692037454, 541.413632996465};
		for (int i = 0; i < xy.length; i += 2)
			nodes.add(new TNode(xy[i], xy[i + 1]));
		AssertDelaunay(new TriangulationStringIDs(nodes, 2));
	}

	@Test
	public void zCountMismatchRefused()
	{
		try
		{
			// Four points with an empty z list must be refused instead of built.
			new TriangulationStringIDs(Pairs(0, 0, 1, 0, 0, 1, 1, 1), new ArrayList());
			fail();
		}
		catch (TriangulationException te)
		{
			assertTrue(te.GetMessage().startsWith("Error, not the same number"));
		}
	}

	// features forced into the triangulation

	static void AssertFeature(TriangulationStringIDs t, String id)
	{
		// FeatureNodeRefs maps a feature id to its nodes in order; each consecutive pair must be
		// joined by an edge that lists the id.
		ArrayList nodes = (ArrayList)t.FeatureNodeRefs.get(id);
		for (int i = 1; i < nodes.size(); i++)
		{
			TEdge e = ((TNode)nodes.get(i - 1)).GetEdgeToOtherNode((TNode)nodes.get(i));
			assertTrue(id + " segment " + i, e != null && e.featureList.contains(id));
		}
	}

	@Test
	public void featuresForced() throws Exception
	{
		Random rnd = new Random(5);
		TriangulationStringIDs t = new TriangulationStringIDs();
		ArrayList bg = new ArrayList();
		for (int i = 0; i < 150; i++)
			bg.add(new WelvatroCoordPair(rnd.nextDouble() * 100, rnd.nextDouble() * 100));
		t.nodeList.addAll(t.BuildNodesForGeom("bg", bg));
		t.nodeList.addAll(t.BuildNodesForGeom("road", Pairs(2, 10, 40, 35, 97, 30)));
		Object river = "river-object";
		Coordinate[] ring = {new Coordinate(20, 50), new Coordinate(80, 55), new Coordinate(70, 90), new Coordinate(25, 85), new Coordinate(20, 50)};
		// The ring repeats its first coordinate to close, and river is passed as a key by which
		// the feature's node can later be fetched.
		t.nodeList.addAll(t.BuildNodesForGeom("pond", ring, river));
		t.BuildFromNodes();
		AssertDelaunay(t);
		for (String id : new String[] {"road", "pond"})
		{
			ArrayList out = new ArrayList(), in = new ArrayList();
			int before = t.edgeList.size();
			// ForceFeature fills out with the edges it deleted and in with those it created, so
			// the edge count must balance as asserted next.
			t.ForceFeature(id, out, in);
			assertFalse(out.isEmpty());
			assertEquals(before - out.size() + in.size(), t.edgeList.size());
			for (Object e : out)
				assertFalse(t.edgeList.contains(e));
			assertTrue(t.edgeList.containsAll(in));
			AssertFeature(t, id);
		}
		// Forced edges can break the empty circle rule, so only coverage is checked from here on.
		AssertCovers(t, false);
		// The key given to BuildNodesForGeom returns the pond's first node.
		assertSame(((ArrayList)t.FeatureNodeRefs.get("pond")).get(0), t.getFeatureNode(river));
		assertTrue(t.getFeatureNode("road").featureList.contains("road"));

		TNode a = (TNode)t.nodeList.get(0), b = (TNode)t.nodeList.get(t.nodeList.size() - 1);
		ArrayList out = new ArrayList(), in = new ArrayList();
		// Joins the first and last node across the mesh; every edge it removes must cross the new
		// one, as TestEdgesIntersect returning 1 confirms.
		t.ForceEdge(new TEdge(a, b, true), out, in);
		assertNotNull(a.GetEdgeToOtherNode(b));
		assertTrue(in.contains(a.GetEdgeToOtherNode(b)) && out.size() > 5);
		for (Object e : out)
			assertEquals(1, ((TEdge)e).TestEdgesIntersect(new TEdge(a, b)));
		AssertCovers(t, false);
	}

	/** next to the first node, or further on */
	@Test
	public void edgeThroughANodeIsNotForced() throws Exception
	{
		TriangulationStringIDs t = new TriangulationStringIDs(Pairs(0, 0, 10, 0, 6, 0, 3, 1, 3, -1, 3, 0.3, 3, -0.3, 8, 1, 8, -1));
		int edges = t.edgeList.size();
		for (int[] ab : new int[][] {{0, 8}, {4, 2}})
		{
			TNode a = (TNode)t.nodeList.get(ab[0]), b = (TNode)t.nodeList.get(ab[1]);
			ArrayList out = new ArrayList(), in = new ArrayList();
			// In each case ForceEdge leaves the pair unjoined and both lists empty, so the edge
			// count and the Delaunay property stay as built.
			t.ForceEdge(new TEdge(a, b, true), out, in);
			assertNull(a.GetEdgeToOtherNode(b));
			assertTrue(out.isEmpty() && in.isEmpty());
		}
		assertEquals(edges, t.edgeList.size());
		AssertDelaunay(t);
	}

	// node removal

	@Test
	public void removeNode() throws Exception
	{
		Random rnd = new Random(3);
		ArrayList pts = new ArrayList();
		for (int i = 0; i < 80; i++)
			pts.add(i < 40 ? new WelvatroCoordPair(rnd.nextDouble() * 50, rnd.nextDouble() * 50) : new WelvatroCoordPair(i % 7, i % 5 + 60));
		TriangulationStringIDs t = new TriangulationStringIDs(pts);
		for (int k = 0; k < 60; k++)
		{
			TNode node = (TNode)t.nodeList.get(rnd.nextInt(t.nodeList.size()));
			ArrayList had = new ArrayList(node.edgesList), out = new ArrayList(), in = new ArrayList();
			t.RemoveNode(node, out, in);
			// The removed edges are the node's former edges, in the same order.
			assertEquals(had, out);
			assertTrue(t.edgeList.containsAll(in));
			assertFalse(t.nodeList.contains(node));
			AssertDelaunay(t);
		}
		TriangulationStringIDs line = new TriangulationStringIDs(Pairs(0, 0, 1, 1, 2, 2, 3, 3, 4, 4));
		// Null lists are accepted when the caller needs no report. On a collinear line the two
		// neighbours of the removed middle node get joined, leaving 3 edges.
		line.RemoveNode((TNode)line.nodeList.get(2), null, null);
		assertTrue(line.TestTrianglesDualRefs());
		assertEquals(3, line.edgeList.size());
		assertNotNull(((TNode)line.nodeList.get(1)).GetEdgeToOtherNode((TNode)line.nodeList.get(2)));
	}

	@Test
	public void removeNode2() throws Exception
	{
		Random rnd = new Random(4);
		ArrayList pts = new ArrayList();
		for (int i = 0; i < 60; i++)
			pts.add(new WelvatroCoordPair(rnd.nextInt(12), rnd.nextInt(12)));
		TriangulationStringIDs t = new TriangulationStringIDs(pts);
		while (t.nodeList.size() > 3)
		{
			TNode node = (TNode)t.nodeList.get(rnd.nextInt(t.nodeList.size()));
			t.RemoveNode2(node, null, null);
			assertFalse(t.nodeList.contains(node));
			AssertDelaunay(t);
		}
	}
}
