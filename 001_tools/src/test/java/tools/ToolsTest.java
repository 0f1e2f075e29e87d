/*
 * Checks the geometry helpers in tools against cases worked by hand. These are minimum distances
 * between JTS geometries and the matrix built from them, plain point distances, angle ranges, the
 * tolerance compare and an int array search. Geometries come from WKT through the Wkt helper, so
 * every expected value can be read off the coordinates.
 */
package tools;

import static org.junit.Assert.*;

import java.util.ArrayList;

import org.junit.Test;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.io.WKTReader;
import com.vividsolutions.jump.feature.Feature;

public class ToolsTest
{
	static Geometry Wkt(String wkt) throws Exception
	{
		return new WKTReader(new GeometryFactory()).read(wkt);
	}

	@Test
	public void distances() throws Exception
	{
		Geometry square = Wkt("POLYGON ((0 0, 4 0, 4 4, 0 4, 0 0))"), line = Wkt("LINESTRING (6 -1, 6 5, 10 5)");
		// Results read as distance, then a point on the first geometry, then the point on the
		// second: the square's corner (4 0) lies 2 from the line's segment x = 6 at (6 0).
		assertArrayEquals(new double[] {2, 4, 0, 6, 0}, Distance.MinDistFrom1To2(square, line), 1e-12);
		// the line's own vertices are farther (sqrt 5): the square's answer is taken, turned round
		assertArrayEquals(new double[] {2, 6, 0, 4, 0}, Distance.MinDistBetween(line, square), 1e-12);
		// The point (3 4) drops straight onto the segment y = 9 at (3 9), a distance of 9 − 4 = 5.
		assertArrayEquals(new double[] {5, 3, 4, 3, 9}, Distance.MinDistFrom1To2(Wkt("POINT (3 4)"), Wkt("LINESTRING (0 9, 8 9)")), 1e-12);
		// crossing between vertices: no vertex is near the other line, the crossing is at (2 2)
		assertArrayEquals(new double[] {0, 2, 2, 2, 2}, Distance.MinDistBetween(Wkt("LINESTRING (0 0, 4 4)"), Wkt("LINESTRING (0 4, 4 0)")), 1e-12);
		try
		{
			// A multipoint is refused with an exception whose message names the method.
			Distance.MinDistFrom1To2(Wkt("MULTIPOINT ((0 0), (1 1))"), line);
			fail();
		}
		catch (Exception e)
		{
			assertTrue(e.getMessage().startsWith("MinDistFrom1To2 failed"));
		}
		ArrayList feats = new ArrayList();
		for (Geometry g : new Geometry[] {square, line, Wkt("POINT (30 30)")})
			feats.add((Feature)() -> g);
		// With true, the diagonal and any pair farther apart than 10 hold -1. The point (30 30) is
		// hypot(26, 26), about 36.8, from the square's corner (4 4). The square and the line stay
		// at 2 in both directions.
		double[][] m = Distance.MinDistMatrix(feats, true, 10);
		assertEquals(2, m[0][1], 1e-12);
		assertEquals(2, m[1][0], 1e-12);
		assertEquals(-1, m[0][2], 0);
		assertEquals(-1, m[1][1], 0);
		// With false, the far pair keeps its real distance instead of -1.
		assertEquals(Math.hypot(26, 26), Distance.MinDistMatrix(feats, false, 10)[2][0], 1e-9);
		// GetDistPow2 returns the squared distance: 3² + 4² = 25 for the 3-4-5 triangle.
		assertEquals(25, Distance.GetDistPow2(1, 1, 4, 5), 0);
		assertEquals(5, Distance.getDist(1, 1, 4, 5), 0);
		assertEquals(5, Distance.getDist(new Coordinate(1, 1), new Coordinate(4, 5)), 0);
		assertEquals(5, Distance.getDist(new WelvatroCoordPair(1, 1), new WelvatroCoordPair(4, 5)), 0);
		// samePoint compares a JTS Coordinate with a WelvatroCoordPair exactly. A difference of
		// 0.000001 in y already counts as another point.
		assertTrue(Distance.samePoint(new Coordinate(1, 2), new WelvatroCoordPair(1, 2)));
		assertFalse(Distance.samePoint(new WelvatroCoordPair(1, 2), new Coordinate(1, 2.000001)));
	}

	@Test
	public void anglesToleranceAndArrays()
	{
		// GetAngle measures direction in [0, 2π): from (1 1) straight down to (1 0) is 1.5π, while
		// GetAngle2 gives the same direction signed as −0.5π.
		assertEquals(1.5 * Math.PI, Angle.GetAngle(1, 1, 1, 0), 1e-12);
		assertEquals(-0.5 * Math.PI, Angle.GetAngle2(1, 1, 1, 0), 1e-12);
		assertEquals(Math.PI, Angle.AngleVariation(1.5 * Math.PI, 0.5 * Math.PI), 1e-12);
		// MinAngleVariation takes the short way round through zero: 0.25π to 1.75π is 0.5π, not
		// 1.5π.
		assertEquals(0.5 * Math.PI, Angle.MinAngleVariation(0.25 * Math.PI, 1.75 * Math.PI), 1e-12);
		// tolEq accepts a difference of exactly tol and rejects twice tol.
		assertTrue(GeomTools.tolEq(1.0, 1.0 + GeomTools.tol));
		assertFalse(GeomTools.tolEq(1.0, 1.0 + 2 * GeomTools.tol));
		assertTrue(ArrayUtilities.testContains(new int[] {4, 7, 9}, 9));
		// An empty array contains nothing.
		assertFalse(ArrayUtilities.testContains(new int[] {}, 9));
	}
}
