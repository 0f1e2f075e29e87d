/*
 * Checks that a weighted edge's weight defaults to its length. Its weighted distance is the weight
 * times the distance between its two points, and sorting a list of edges orders them by that
 * weighted distance.
 */
package triangulation;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;

public class TWeightedEdgeTest
{
	@Test
	public void weightAndOrder()
	{
		TNode a = new TNode(0, 0), b = new TNode(3, 4);
		// Without an explicit weight, the weight is the node distance: (0 0) to (3 4) is 5, with
		// or without the boolean argument.
		assertEquals(5.0, new TWeightedEdge(a, b).getWeight(), 0);
		assertEquals(5.0, new TWeightedEdge(a, b, true).getWeight(), 0);
		GeometryFactory gf = new GeometryFactory();
		ArrayList edges = new ArrayList();
		double[] weights = {2, 0.5, 1};
		for (int i = 0; i < 3; i++)
			edges.add(new TWeightedEdge(a, b, weights[i], gf.createPoint(new Coordinate(0, 0)), gf.createPoint(new Coordinate(3.5 + i, 0))));
		assertEquals(7.0, ((TWeightedEdge)edges.get(0)).getWeightedDistance(), 1e-12);
		// Sorting puts 2.25 first, then 5.5, then the weight-2 edge at 7.
		Collections.sort(edges);
		assertEquals(0.5 * 4.5, ((TWeightedEdge)edges.get(0)).getWeightedDistance(), 1e-12);
		assertEquals(5.5, ((TWeightedEdge)edges.get(1)).getWeightedDistance(), 1e-12);
		assertEquals(2, ((TWeightedEdge)edges.get(2)).getWeight(), 0);
		// Without points the weighted distance is 0, whatever the weight.
		assertEquals(0.0, new TWeightedEdge(a, b, 3, null, null).getWeightedDistance(), 0);
	}
}
