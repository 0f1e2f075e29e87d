/*
 * Checks Distance's nearest-point results between single geometries and its distance matrices, on
 * small WKT shapes. A single-pair result is five numbers: the distance, then x and y on the first
 * geometry, then x and y on the second. For example, point (0 10) to the line along y = 0 gives
 * {10, 0, 10, 0, 0}. Each matrix is indexed by object id from 1, with -1 on the diagonal. With the
 * cutoff on, every distance above the limit also becomes -1.
 */
package welvatro.tools;

import static org.junit.Assert.*;
import static welvatro.tools.GeomTestData.*;

import gothic.descriptor.Set;
import gothic.descriptor.Version;
import gothic.jade.desktop.GothicApplication;
import gothic.main.GothicObject;

import java.util.Arrays;

import org.junit.Test;

/** Distances between points, lines and areas, and distance matrices. */
public class DistanceTest {
    @Test
    public void minimalDistancesBetweenGeometries() throws Exception {
        assertArrayEquals(new double[] {10, 0, 10, 0, 0},
            Distance.MinDistFrom1To2(geom("POINT (0 10)"), geom("LINESTRING (-5 0, 5 0)")), 1e-9);
        String line = "LINESTRING (0 0, 10 0)";
        String area = "POLYGON ((4 5, 6 5, 6 7, 4 7, 4 5))";
        // from the line's vertices only, then both ways with the points given as (line, area)
        assertArrayEquals(new double[] {Math.sqrt(41), 0, 0, 4, 5},
            Distance.MinDistFrom1To2(geom(line), geom(area)), 1e-9);
        assertArrayEquals(new double[] {5, 4, 0, 4, 5}, Distance.MinDistBetween(geom(line), geom(area)), 1e-9);
        // The rectangle's edge x = 10 and the vertical line x = 12 are 2 apart, at (10 0) and (12
        // 0).
        assertArrayEquals(new double[] {2, 10, 0, 12, 0},
            Distance.MinDistBetween(geom("POLYGON ((0 0, 10 0, 10 5, 0 5, 0 0))"), geom("LINESTRING (12 -10, 12 20)")), 1e-9);
        // crossing the outline between vertices: 0, at the crossing nearest the closest vertex
        assertArrayEquals(new double[] {0, 5, 0, 5, 0},
            Distance.MinDistBetween(geom("POLYGON ((0 0, 10 0, 10 5, 0 5, 0 0))"), geom("LINESTRING (5 -10, 5 20)")), 1e-9);
    }

    @Test
    public void distanceMatrices() throws Exception {
        Version version = load(
            "1\tBuilding_polygon\tgeometry=POINT (0 10)",
            "2\tRoad_Link_polyline\tgeometry=LINESTRING (-5 0, 5 0)",
            "3\tBuilding_polygon\tgeometry=POLYGON ((20 0, 30 0, 30 10, 20 10, 20 0))",
            "4\tBuilding_polygon\tgeometry=POINT (0 13)",
            "5\tRoad_Link_polyline\tgeometry=LINESTRING (25 -5, 25 15)");
        // The objects built next carry only ids 1 to 5 from the lines loaded above.
        GothicApplication.open(version, "distances");
        Set objects = new Set(7);
        for (int id = 1; id <= 5; id++) {
            objects.addElement(new GothicObject(null, id));
        }
        // Polygon 3's nearest corner (20 10) lies 20 and 3 away from point 4 at (0 13): √(400+9).
        double far = Math.sqrt(409);
        double[][] all = Distance.MinDistMatrix(objects, false, 0);
        assertEquals("[-1.0, 10.0, 20.0, 3.0]", Arrays.toString(Arrays.copyOfRange(all[1], 1, 5)));
        assertEquals("[10.0, -1.0, 15.0, 13.0]", Arrays.toString(Arrays.copyOfRange(all[2], 1, 5)));
        assertEquals(far, all[3][4], 1e-9);
        // With the cutoff 12, distances 20 and √409 exceed it and become -1. A crossing stays at
        // 0.
        double[][] near = Distance.MinDistMatrix(objects, true, 12);
        assertEquals("[-1.0, 10.0, -1.0, 3.0]", Arrays.toString(Arrays.copyOfRange(near[1], 1, 5)));
        assertEquals(-1, near[3][4], 0);
        assertEquals(0, near[3][5], 0); // 5 crosses 3
        assertEquals("[-1.0, 10.0, 20.0, 3.0]", Arrays.toString(Arrays.copyOfRange(Distance.MinDistMatrixOld(objects, false, 0)[1], 1, 5)));
        double[][] old = Distance.MinDistMatrixOld(objects, true, 12);
        assertEquals("[-1.0, 10.0, -1.0, 3.0]", Arrays.toString(Arrays.copyOfRange(old[1], 1, 5)));
        // The older matrix with the cutoff drops 15 and 13 from row 2.
        assertEquals("[10.0, -1.0, -1.0, -1.0]", Arrays.toString(Arrays.copyOfRange(old[2], 1, 5)));
        assertEquals(0, old[3][5], 0);
    }
}
