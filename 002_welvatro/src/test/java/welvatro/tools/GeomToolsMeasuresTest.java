/*
 * Checks GeomTools' yes/no tests on lines, points and segments, its angles, projections and areas,
 * and Centroid's centre of mass for areas. Each check uses hand-made WKT shapes whose answers can
 * be worked out by hand. Calls given a geometry of the wrong kind, such as a line for an area,
 * must throw GothicException.
 */
package welvatro.tools;

import static org.junit.Assert.*;
import static welvatro.tools.GeomTestData.*;

import gothic.descriptor.Geometry;
import gothic.main.GothicException;
import gothic.support.util.CoordPair;

import org.junit.Test;

/** Geometry predicates and measures of GeomTools, and Centroid. */
public class GeomToolsMeasuresTest {
    static final String SQUARE = "POLYGON ((0 0, 10 0, 10 10, 0 10, 0 0))";

    @Test
    public void linePredicates() throws Exception {
        Geometry line = geom("LINESTRING (0 0, 10 0)");
        assertTrue(GeomTools.TestDisjointLines(line, geom("LINESTRING (0 5, 10 5)")));
        assertFalse(GeomTools.TestDisjointLines(line, geom("LINESTRING (5 -5, 5 5)")));
        // apart, but the ends meet within tolerance
        assertFalse(GeomTools.TestDisjointLines(line, geom("LINESTRING (10.00005 0, 20 0)")));

        Geometry other = geom("LINESTRING (20 5, 10 0)");
        // With true and positions 1 and 2, the shared end (10 0) is found, and the next asserts
        // read x = 10 at those positions.
        assertTrue(GeomTools.TestLineShareEndVertex(line, other, true, 1, 2));
        assertEquals(10, line.mGetCoord(1).x, 0);
        assertEquals(10, other.mGetCoord(2).x, 0);
        assertFalse(GeomTools.TestLineShareEndVertex(line, geom("LINESTRING (0 5, 10 5)"), false, 0, 0));
        assertTrue(GeomTools.TestPtOnLineEnd(line, 10, 0));
        assertFalse(GeomTools.TestPtOnLineEnd(line, 5, 0));
    }

    @Test
    public void anglesAndProjections() throws Exception {
        assertTrue(GeomTools.PtOnLeftSideOfVector(0, 0, 10, 0, 5, 5));
        assertFalse(GeomTools.PtOnLeftSideOfVector(0, 0, 10, 0, 5, -5));
        // Angles are measured from the positive x axis, counter-clockwise: straight up is π/2.
        assertEquals(Math.PI / 2, GeomTools.GetAngle(0, 0, 0, 1), 1e-12);
        try {
            GeomTools.GetAngle(1, 1, 1, 1);
            fail("identical points have no angle");
        } catch (GothicException expected) {
        }
        Geometry line = geom("LINESTRING (0 0, 10 0)");
        // Straight down from (5 5) to the line along y = 0 is -π/2.
        assertEquals(-Math.PI / 2, GeomTools.GetProjDirection(5, 5, line), 1e-12);
        // A ray from (5 5) at -π/4 drops 5 over 5 and meets y = 0 at (10 0).
        CoordPair xy = GeomTools.GetDirectedProjOnGeom(line, 5, 5, -Math.PI / 4);
        assertEquals(10, xy.x, 1e-9);
        assertEquals(0, xy.y, 1e-9);
        // From the square's centre, a ray at angle 0 meets the east side at (10 5).
        xy = GeomTools.GetDirectedProjOnGeom(geom(SQUARE), 5, 5, 0);
        assertEquals(10, xy.x, 1e-9);
        assertEquals(5, xy.y, 1e-9);
    }

    @Test
    public void areasAndVectors() throws Exception {
        assertEquals(100, GeomTools.GetArea(geom(SQUARE)), 1e-9);
        // The parts are summed: 100 plus two triangles with legs of 2, each of area 2, gives 104.
        assertEquals(104, GeomTools.GetArea(geom("MULTIPOLYGON (((0 0, 10 0, 10 10, 0 10, 0 0)), ((20 0, 22 0, 22 2, 20 0)), ((30 0, 32 0, 32 2, 30 0)))")), 1e-9);
        try {
            GeomTools.GetArea(geom("LINESTRING (0 0, 10 0)"));
            fail("a line has no area");
        } catch (GothicException expected) {
        }
        assertTrue(GeomTools.TestColinear(0, 0, 1, 1, 2, 2));
        assertFalse(GeomTools.TestColinear(0, 0, 1, 1, 2, 0));
        assertTrue(GeomTools.TestPtOnVector(5, 0, 0, 0, 10, 0));
        assertFalse(GeomTools.TestPtOnVector(15, 0, 0, 0, 10, 0));
        // Crossing diagonals give 1, segments meeting at the end (10 0) give 2, and parallel
        // segments 5 apart give -1.
        assertEquals(1, GeomTools.TestVectorsIntersect(0, 0, 10, 10, 0, 10, 10, 0));
        assertEquals(2, GeomTools.TestVectorsIntersect(0, 0, 10, 0, 10, 0, 10, 10));
        assertEquals(-1, GeomTools.TestVectorsIntersect(0, 0, 10, 0, 0, 5, 10, 5));
    }

    @Test
    public void centroidOfSimpleAreas() throws Exception {
        CoordPair c = Centroid.GetCentroid(geom(SQUARE));
        assertEquals(5, c.x, 1e-9);
        assertEquals(5, c.y, 1e-9);
        // an L shape below the x axis, its ring clockwise
        Geometry l = geom("POLYGON ((0 -30, 0 -10, 10 -10, 10 -20, 20 -20, 20 -30, 0 -30))");
        // Splitting the L into a 10×20 block (area 200, centre 5, -20) and a 10×10 block (area
        // 100, centre 15, -25) gives x = (1000+1500)/300 = 25/3 and y = (-4000-2500)/300 = -65/3.
        c = Centroid.GetCentroid(l);
        assertEquals(25.0 / 3, c.x, 1e-9);
        assertEquals(-65.0 / 3, c.y, 1e-9);
        // The bounding box still reaches y = -30 after the centroid call.
        assertEquals(-30, l.getMbr().yLo, 0);
        try {
            Centroid.GetCentroid(geom("LINESTRING (0 0, 10 0)"));
            fail("a line has no centroid here");
        } catch (GothicException expected) {
        }
    }
}
