/*
 * Checks GeomTools selections against the square from (0 0) to (100 100): which roads and
 * buildings lie in or along it, which only touch it from outside, which lines run on its edge and
 * which areas sit beside a line. It then checks road widths, taken from the road class, its nature
 * and the map scale.
 */
package welvatro.tools;

import static org.junit.Assert.*;
import static welvatro.tools.GeomTestData.*;

import gothic.descriptor.Version;
import gothic.main.GothicObject;

import org.junit.Test;

/** Objects found in, along and around an area; the width of a road. */
public class SpatialSelectionTest {
    @Test
    public void objectsInAlongAndAroundAnArea() throws Exception {
        Version version = load(
            "1\tRoad_Link_polyline\tgeometry=LINESTRING (10 10, 50 50)",      // inside
            "2\tRoad_Link_polyline\tgeometry=LINESTRING (20 0, 80 0)",        // along the south edge
            "3\tRoad_Link_polyline\tgeometry=LINESTRING (100 50, 150 50)",    // touching from outside
            "4\tRoad_Link_polyline\tgeometry=LINESTRING (50 50, 150 50)",     // crossing
            "5\tRoad_Link_polyline\tgeometry=LINESTRING (200 200, 300 300)",  // far
            "6\tBuilding_polygon\tgeometry=POLYGON ((100 0, 200 0, 200 100, 100 100, 100 0))",  // sharing the east edge
            "7\tBuilding_polygon\tgeometry=POLYGON ((10 60, 30 60, 30 80, 10 80, 10 60))",      // inside
            "8\tBuilding_polygon\tgeometry=POLYGON ((90 40, 110 40, 110 45, 90 45, 90 40))");   // crossing the east edge
        int road = classId(version, "Road_Link_polyline");
        int[] both = {road, classId(version, "Building_polygon")};
        String area = "POLYGON ((0 0, 100 0, 100 100, 0 100, 0 0))";

        // Road 3 meets the square only at (100 50), so it is left out, while the crossing road 4
        // is kept.
        assertEquals("[1, 2, 4]", ids(GeomTools.GetObjectsInOrAlongArea(version, road, geom(area))));
        // Building 6 shares only the east edge and is left out; building 8 pokes across that edge
        // and is kept.
        assertEquals("[1, 2, 4, 7, 8]", ids(GeomTools.GetObjectsInOrAlongArea(version, both, geom(area))));
        // Only objects meeting the square on its boundary count here, so the crossing road 4 and
        // building 8 are not included.
        assertEquals("[3, 6]", ids(GeomTools.GetObjectsOutsideTouchingArea(version, both, geom(area))));
        assertEquals("[2]", ids(GeomTools.GetLinesAlongArea(version, both, geom(area))));
        // The line runs along building 6's west edge at x = 100, but it passes through the inside
        // of building 8 (x 90 to 110), so 8 is not adjacent.
        assertEquals("[6]", ids(GeomTools.GetAreaFeaturesAdjacentToLine(version, both, geom("LINESTRING (100 20, 100 80)"))));
    }

    @Test
    public void roadWidthByScaleAndCarriageway() throws Exception {
        Version version = load(
            "1\tRoad_Link_polyline\tdesc_term='Motorway'\troadnat='Single Carriageway'",
            "2\tRoad_Centre_polyline\tdesc_term='A Road'\troadnat='Dual Carriageway'",
            "3\tRoad_Link_polyline\tdesc_term='Minor Road'\troadnat='Dual Carriageway'",
            "4\tRoad_Centre_polyline\tdesc_term='B Road'\troadnat='Single Carriageway'");
        // The expected width is factor × (scale / 1000) − 7.5, where the scale is passed in
        // directly; for example 0.8 × 25 − 7.5 = 12.5.
        assertEquals(0.8 * 25 - 7.5, GeomTools.getWidth(new GothicObject(version, 1), 25000), 1e-9);
        version.setSetting("map_scale", 10000);
        // A scale of 0 makes the width come from the version's map_scale of 10000, so 1.45 × 10 −
        // 7.5 = 7.
        assertEquals(1.45 * 10 - 7.5, GeomTools.getWidth(new GothicObject(version, 2), 0), 1e-9);
        version.setSetting("map_scale", null);
        // no map specification: 1:50k; a link is single carriageway whatever its nature
        assertEquals(1.45 * 50 - 7.5, GeomTools.getWidth(new GothicObject(version, 2), 0), 1e-9);
        assertEquals(0.6 * 50 - 7.5, GeomTools.getWidth(new GothicObject(version, 3), 0), 1e-9);
        // A negative scale also falls back to the 1:50k default, giving 0.8 × 50 − 7.5 = 32.5.
        assertEquals(0.8 * 50 - 7.5, GeomTools.getWidth(new GothicObject(version, 4), -1), 1e-9);
    }
}
