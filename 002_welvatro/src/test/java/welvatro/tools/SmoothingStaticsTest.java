/*
 * Checks the smoothing functions of Smoothing directly on a zigzag with peaks 10 high. Simplifying
 * and resampling must stay on the original line. Each spline-like curve must pass through every
 * input vertex and bulge between them, and clamped and natural ends must give visibly different
 * start slopes. The ring spline accepts only closed lines, and a sampling step of 0 must be
 * refused.
 */
package welvatro.tools;

import static org.junit.Assert.*;
import static welvatro.tools.GeomTestData.*;

import gothic.descriptor.Geometry;
import gothic.main.GothicException;

import com.vividsolutions.jts.geom.Coordinate;

import org.junit.Test;

/** The smoothing statics of Smoothing (lineGaussian aside). */
public class SmoothingStaticsTest {
    static final String ZIGZAG = "LINESTRING (0 0, 10 10, 20 0, 30 10, 40 0)";

    @Test
    public void eachSmoothingVariant() throws Exception {
        Geometry line = geom(ZIGZAG);
        // Tolerance 20 exceeds every peak's distance from the chord (0 0)-(40 0), so only the ends
        // remain. With 5, all peaks stay.
        assertGeom("LINESTRING (0 0, 40 0)", Smoothing.lineDouglasPeucker(line, 20));
        assertGeom(ZIGZAG, Smoothing.lineDouglasPeucker(line, 5));
        // Each zigzag segment is √200 ≈ 14.1 long, cut into 3 pieces of at most 5, so 4×3 = 12
        // segments and 13 points.
        Geometry linear = Smoothing.lineLinear(line, 5);
        assertEquals(13, linear.toJts().getNumPoints());
        assertEquals(0, linear.toJts().distance(line.toJts()), 1e-9);

        Geometry akima = Smoothing.lineAkima(line, 1, 0, 0);
        assertCurveThrough(line, akima);
        Geometry clamped = Smoothing.lineCubicSplineFirst(line, 1, 0, 0, 1, 0, 1, 0);
        assertCurveThrough(line, clamped);
        // The zigzag starts at slope 1. The clamped start is nearly flat, the natural start
        // overshoots above 1, and McConalogue's follows the first segment at about 1.
        assertTrue(startSlope(clamped) < 0.2);
        Geometry natural = Smoothing.lineCubicSplineSecond(line, 1, 0, 0, 0, 0, 0, 0);
        assertCurveThrough(line, natural);
        assertTrue(startSlope(natural) > 1);
        Geometry mcConalogue = Smoothing.lineMcConalogue(line, 1, 0, 0);
        assertCurveThrough(line, mcConalogue);
        assertEquals(1, startSlope(mcConalogue), 0.1);

        Geometry square = geom("LINESTRING (0 0, 10 0, 10 10, 0 10, 0 0)");
        Geometry ring = Smoothing.lineCubicSplineRing(square, 1, 0, 0);
        assertCurveThrough(square, ring);
        assertTrue(ring.slTestRing());
        // A curve through the square's corners bulges outward, so its area exceeds the square's
        // 100.
        assertTrue(ring.slGetData().lineArea > 110);
        try {
            Smoothing.lineCubicSplineRing(line, 1, 0, 0);
            fail("an open line is no ring");
        } catch (GothicException expected) {
        }
        try {
            Smoothing.lineAkima(line, 0, 0, 0);
            fail("the sampling step must be positive");
        } catch (GothicException expected) {
        }
    }

    /** Every vertex of the line is kept, in order, and the curve leaves the line between them. */
    static void assertCurveThrough(Geometry line, Geometry curve) {
        Coordinate[] c = curve.toJts().getCoordinates();
        int k = 0;
        for (Coordinate v : c) {
            if (k < line.toJts().getNumPoints() && v.distance(line.toJts().getCoordinates()[k]) < 1e-9) {
                k++;
            }
        }
        assertEquals(line.toJts().getNumPoints(), k);
        assertTrue(c.length > 4 * line.toJts().getNumPoints());
        assertTrue(curve.toJts().getLength() > line.toJts().getLength() + 0.1);
    }

    /**
     * Uses the curve's first two points only, and divides by their x difference, so a vertical
     * first step gives an infinite or NaN slope.
     */
    static double startSlope(Geometry curve) {
        Coordinate[] c = curve.toJts().getCoordinates();
        return (c[1].y - c[0].y) / (c[1].x - c[0].x);
    }
}
