/*
 * Checks GeomTools' line editing on short WKT lines: joining two lines at shared ends, merging
 * touching or overlapping lines, inserting vertices so no segment exceeds a length, dropping
 * nearly colinear vertices, building a perpendicular, and finding vertices near a point. A join
 * result is compared by exact vertex order, within 1e-6, so reversed or reordered vertices fail.
 */
package welvatro.tools;

import static org.junit.Assert.*;
import static welvatro.tools.GeomTestData.*;

import gothic.descriptor.Geometry;
import gothic.main.GothicException;
import gothic.support.util.CoordPair;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/** Joining and editing lines with GeomTools. */
public class GeomToolsLinesTest {
    static final String L1 = "LINESTRING (0 0, 10 0)";

    /**
     * Each of line2's ends is tried against each end of line1, and line2 is reversed where needed.
     * A join at line1's end appends, and a join at its start prepends, so both east cases give one
     * vertex order and both west cases another.
     */
    @Test
    public void appendLinesJoinsAtEachEndPairing() throws Exception {
        String east = "LINESTRING (0 0, 10 0, 20 0, 20 10)";
        assertGeom(east, GeomTools.AppendLines(geom(L1), geom("LINESTRING (10 0, 20 0, 20 10)"), null));
        assertGeom(east, GeomTools.AppendLines(geom(L1), geom("LINESTRING (20 10, 20 0, 10 0)"), null));
        String west = "LINESTRING (-10 5, -10 0, 0 0, 10 0)";
        assertGeom(west, GeomTools.AppendLines(geom(L1), geom("LINESTRING (0 0, -10 0, -10 5)"), null));
        assertGeom(west, GeomTools.AppendLines(geom(L1), geom("LINESTRING (-10 5, -10 0, 0 0)"), null));
        // a two-vertex line2 adds its far end to line1 itself
        Geometry line1 = geom(L1);
        assertGeom("LINESTRING (0 0, 10 0, 10 10)", GeomTools.AppendLines(line1, geom("LINESTRING (10 10, 10 0)"), null));
        assertGeom("LINESTRING (-5 0, 0 0, 10 0)", GeomTools.AppendLines(geom(L1), geom("LINESTRING (0 0, -5 0)"), null));
        // a blocking point at line1's end forbids that join; apart lines give null too
        ArrayList<CoordPair> blocking = new ArrayList<CoordPair>(Arrays.asList(new CoordPair(10, 0)));
        assertNull(GeomTools.AppendLines(geom(L1), geom("LINESTRING (10 0, 20 0, 20 10)"), blocking));
        // Only the blocked end is refused: the join at (0 0) still succeeds.
        assertNotNull(GeomTools.AppendLines(geom(L1), geom("LINESTRING (0 0, -10 0, -10 5)"), blocking));
        assertNull(GeomTools.AppendLines(geom(L1), geom("LINESTRING (0 5, 10 5)"), null));
    }

    @Test
    public void mergeLinesJoinsTouchingAndOverlappingLines() throws Exception {
        assertGeom("LINESTRING (0 0, 10 0, 20 0)", GeomTools.MergeLines(geom(L1), geom("LINESTRING (10 0, 20 0)"), null));
        // The overlap from 5 to 10 is joined without repeating it, keeping the vertices of both
        // lines: 0, 5, 10, 15.
        assertGeom("LINESTRING (0 0, 5 0, 10 0, 15 0)", GeomTools.MergeLines(geom(L1), geom("LINESTRING (5 0, 15 0)"), null));
        // a T junction is split into three pieces that make no single line
        assertNull(GeomTools.MergeLines(geom(L1), geom("LINESTRING (5 0, 5 10)"), null));
    }

    /**
     * Densifying splits each segment on its own into equal pieces no longer than the limit. A
     * 25-long segment with limit 10 needs 3 pieces of 8.333. Each 10-long side of the ring with
     * limit 6 needs 2 pieces, giving 8 segments and 9 points.
     */
    @Test
    public void densifyAndFilterColinearPoints() throws Exception {
        Geometry line = geom("LINESTRING (0 0, 25 0)");
        GeomTools.DensifySimpleLine(line, 10);
        assertGeom("LINESTRING (0 0, 8.333333333 0, 16.666666667 0, 25 0)", line);
        Geometry ring = geom("LINESTRING (0 0, 10 0, 10 10, 0 10, 0 0)");
        GeomTools.DensifySimpleLine(ring, 6);
        assertEquals(9, ring.toJts().getNumPoints());
        assertTrue(ring.slTestRing());
        Geometry square = geom("POLYGON ((0 0, 10 0, 10 10, 0 10, 0 0))");
        GeomTools.DensifySimplePolygon(square, 4);
        assertGeom("POLYGON ((0 0, 3.333333333 0, 6.666666667 0, 10 0, 10 3.333333333, 10 6.666666667, 10 10,"
            + " 6.666666667 10, 3.333333333 10, 0 10, 0 6.666666667, 0 3.333333333, 0 0))", square);
        // The line variant refuses a polygon with a GothicException.
        try {
            GeomTools.DensifySimpleLine(square, 4);
            fail("an area is not a line");
        } catch (GothicException expected) {
        }

        // The vertex (5 0.001) is 0.001 off the straight path, within the tolerance 0.01, so it is
        // dropped. The right-angle corners are kept.
        assertGeom("LINESTRING (0 0, 10 0, 10 10)",
            GeomTools.FilterColinearPts(geom("LINESTRING (0 0, 5 0.001, 10 0, 10 10)"), 0.01));
        // on a ring every vertex is tested, its first one too
        assertGeom("POLYGON ((10 0, 10 10, 0 10, 0 0, 10 0))",
            GeomTools.FilterColinearPts(geom("POLYGON ((5 0, 10 0, 10 10, 0 10, 0 0, 5 0))"), 0.01));
    }

    @Test
    public void perpendicularLineAndCloseVertices() throws Exception {
        // The perpendicular is centred at (0 0) across the direction (0 0)→(1 0), reaching 5 to
        // each side, from the left side (0 5) to the right side (0 -5).
        assertGeom("LINESTRING (0 5, 0 -5)", GeomTools.BuildPerpLine(null, 0, 0, 1, 0, 5));
        Geometry line = geom("LINESTRING (0 0, 1 0, 5 0, 6 0, 20 0, 2 0)");
        // Indices are 1-based. Vertex 3 at exactly 5 from (0 0) is included, while vertex 4 at 6
        // and vertex 5 at 20 are not.
        assertEquals("[1, 2, 3, 6]", elements(GeomTools.GetCloseVertices(line, 0, 0, 5)).toString());
    }
}
