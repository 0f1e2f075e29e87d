package welvatro.tools;

import static org.junit.Assert.*;
import static welvatro.tools.GeomTestData.geom;

import gothic.descriptor.Geometry;

import org.junit.Test;

/** The geometry tools that run compiled Lull: buffer, clean, shrink-wrapped hull. */
public class LullToolsTest {
    static String wkt(Geometry g) {
        return g.toJts().toText();
    }

    @Test
    public void bufferCompute() throws Exception {
        Geometry buffer = Buffer.compute(geom("LINESTRING (0 0, 10 0)"), 2.0, 0.5);
        assertEquals(2, buffer.getType());
        // a 10 x 4 band with round caps of radius 2, their arcs in chords of about 0.5
        assertEquals(40 + Math.PI * 4, buffer.toJts().getArea(), 0.3);
        assertTrue(buffer.toJts().contains(geom("POINT (11.9 0)").toJts()));
        // an empty buffer fails in Lull: compute answers null
        assertNull(Buffer.compute(geom("LINESTRING (0 0, 10 0)"), -1.0, 0.5));
    }

    @Test
    public void cleanGeometryCompute() throws Exception {
        // the turn at (5 0.1) is about 0.04 rad, at (10 0) and (10 10) a right angle
        assertEquals("LINESTRING (0 0, 10 0, 10 10)",
            wkt(CleanGeometry.compute(geom("LINESTRING (0 0, 5 0.1, 10 0, 10 10)"), 0.1)));
        assertEquals("LINESTRING (0 0, 5 0.1, 10 0, 10 10)",
            wkt(CleanGeometry.compute(geom("LINESTRING (0 0, 5 0.1, 10 0, 10 10)"), 0.01)));
        Geometry area = CleanGeometry.compute(geom("POLYGON ((0 0, 5 0.1, 10 0, 10 10, 0 10, 0 0))"), 0.1);
        assertEquals("POLYGON ((0 0, 10 0, 10 10, 0 10, 0 0))", wkt(area));
        // refused: a tolerance of pi/4 or more, a point; a ring cleaned to nothing fails in Lull
        assertNull(CleanGeometry.compute(geom("LINESTRING (0 0, 10 0, 10 10)"), Math.PI / 4));
        assertNotNull(CleanGeometry.compute(geom("LINESTRING (0 0, 10 0, 10 10)"), Math.PI / 4 - 0.01));
        assertNull(CleanGeometry.compute(geom("POINT (0 0)"), 0.1));
        assertNull(CleanGeometry.compute(geom("POLYGON ((0 0, 10 0, 20 0.1, 0 0))"), 0.1));
    }

    @Test
    public void shrinkWrappedHullCompute() throws Exception {
        // two 10 x 10 buildings 4 apart make one hull that covers them, the gap filled
        Geometry buildings = geom("MULTIPOLYGON (((0 0, 10 0, 10 10, 0 10, 0 0)), ((14 0, 24 0, 24 10, 14 10, 14 0)))");
        Geometry hull = ShrinkWrappedHull.compute(buildings);
        assertEquals(2, hull.getType());
        assertTrue(hull.toJts().covers(buildings.toJts()));
        assertTrue(hull.toJts().covers(geom("POLYGON ((0.5 0.5, 23.5 0.5, 23.5 9.5, 0.5 9.5, 0.5 0.5))").toJts()));
        assertEquals(240, hull.toJts().getArea(), 1.0);
        // nothing to wrap
        assertNull(ShrinkWrappedHull.compute(geom("MULTIPOLYGON EMPTY")));
    }
}
