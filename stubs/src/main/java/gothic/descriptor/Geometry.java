/*
 * Holds each geometry as its own coordinate lists and converts it to JTS objects on demand (toJts)
 * and back (fromJts) for relations, measures, buffers and simplification; marks exist only on this
 * side and are reset by several edits that rebuild the vertex list (clear, saAddOuterRing,
 * slOpenRing, slSplit).
 */
package gothic.descriptor;

import gothic.main.GothicException;
import gothic.support.rv.GeometrySlGetApproachPointsRV;
import gothic.support.rv.GeometrySlMarkAnalyseRV;
import gothic.support.util.CoordPair;
import gothic.support.util.Envelope;

import com.vividsolutions.jts.densify.Densifier;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Dimension;
import com.vividsolutions.jts.geom.GeometryCollection;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.IntersectionMatrix;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Location;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.operation.valid.IsValidOp;
import com.vividsolutions.jts.simplify.DouglasPeuckerSimplifier;

import org.apache.commons.math3.analysis.interpolation.AkimaSplineInterpolator;
import org.apache.commons.math3.analysis.polynomials.PolynomialFunction;
import org.apache.commons.math3.analysis.polynomials.PolynomialSplineFunction;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.LUDecomposition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.function.Consumer;

/**
 * Stand-in for the host's geometry descriptor: the vertices of a point, a line or an area's outer
 * ring (plus holes), or a composite's simple parts; marks 1 and 2 are positions on the line or
 * outer ring. Relations, measures, buffers and simplification go to JTS, splines to commons-math.
 * Where the callers leave a meaning open, it decides:
 * - testGeomIntersect(g1, g2): 0 disjoint; 2 when a part of g2 of its own dimension lies in g1 or
 *   along g1's boundary (inside, crossing, along); 1 when they only touch (an end on the boundary,
 *   two areas sharing an edge, two lines crossing at a point).
 * - areaTestGeomInclusion (a line and an area, either way round): 1 the line inside, 2 outside
 *   apart, 3 outside touching, 4 crossing the boundary, 5 running along it for a stretch.
 * - saGetRing's and compGetSimple's booleans change nothing: the result is always a new copy (the
 *   one false caller keeps it after destroying the composite). slJoin's boolean is unused.
 * - saAddOuterRing(ring, unused, close, check): close = an open ring is closed first (else it is
 *   refused); check = the new area must be valid (testGeometriesAreSimpleArea relies on this).
 * - bufferCreate(width, vectorLength): the longest chord of the round parts, 0 = JTS's default.
 * - A ring is a line closed by slCloseRing (or read closed). On a ring the vertex counts leave out
 *   the closing repeat and marks step round it; slOpenRing keeps every vertex, the line then
 *   starting and ending at the mark's vertex. slTestSelfIntersect: 3 crossing itself, else 0.
 * - slSplit: this keeps start..mark, the new line mark..end. combine: only 2, the intersection.
 *   slGetData().lineArea: the signed area (counterclockwise positive) the closed line encloses.
 * - slGetApproachPoints: bags (element code 3, real) of the distances of each line's vertices to
 *   the other line that are within the threshold.
 * destroy() releases nothing (garbage collected); writeLull prints the geometry as WKT.
 */
public class Geometry {
    private static final GeometryFactory FACTORY = new GeometryFactory();

    private int type;
    private Space space;
    /** The point, the line's vertices, or an area's outer ring (closed). */
    private ArrayList<Coordinate> pts = new ArrayList<Coordinate>();
    private ArrayList<Coordinate[]> holes = new ArrayList<Coordinate[]>();
    private ArrayList<Geometry> parts = new ArrayList<Geometry>();
    /** A line closed into a ring. */
    private boolean ring;
    /** Marks by number: vertex index plus the fraction of the next segment; NaN when unset. */
    private double[] marks = {Double.NaN, Double.NaN, Double.NaN};

    private Geometry(int type, Space space) {
        this.type = type;
        this.space = space;
    }

    public static Geometry fromJts(com.vividsolutions.jts.geom.Geometry g) {
        Geometry geom = new Geometry(0, null);
        if (g instanceof Point) {
            addAll(geom.pts, g.getCoordinates());
        } else if (g instanceof LineString) {
            geom.type = 1;
            addAll(geom.pts, g.getCoordinates());
            geom.ring = ((LineString) g).isClosed() && geom.pts.size() >= 4;
        } else if (g instanceof Polygon) {
            Polygon p = (Polygon) g;
            geom.type = 2;
            addAll(geom.pts, p.getExteriorRing().getCoordinates());
            for (int i = 0; i < p.getNumInteriorRing(); i++) {
                geom.holes.add(p.getInteriorRingN(i).getCoordinates());
            }
        } else {
            geom.type = 3;
            for (int i = 0; i < g.getNumGeometries(); i++) {
                Geometry part = fromJts(g.getGeometryN(i));
                if (part.type > 2 || (i > 0 && part.type != geom.type - 3)) {
                    throw new IllegalArgumentException("A composite of mixed parts has no type: " + g);
                }
                geom.type = 3 + part.type;
                geom.parts.add(part);
            }
            if (g.isEmpty()) {
                geom.parts.clear();
                geom.type = g.getDimension() > 0 ? 3 + g.getDimension() : 3;
            }
        }
        return geom;
    }

    public com.vividsolutions.jts.geom.Geometry toJts() {
        if (type == 0) {
            return FACTORY.createPoint(pts.isEmpty() ? null : new Coordinate(pts.get(0)));
        } else if (type == 1) {
            return FACTORY.createLineString(array(pts));
        } else if (type == 2) {
            if (pts.isEmpty()) {
                return FACTORY.createPolygon(null, null);
            }
            LinearRing[] inner = new LinearRing[holes.size()];
            for (int i = 0; i < inner.length; i++) {
                inner[i] = FACTORY.createLinearRing(holes.get(i));
            }
            return FACTORY.createPolygon(FACTORY.createLinearRing(array(pts)), inner);
        }
        com.vividsolutions.jts.geom.Geometry[] g = new com.vividsolutions.jts.geom.Geometry[parts.size()];
        for (int i = 0; i < g.length; i++) {
            g[i] = parts.get(i).toJts();
        }
        if (type == 3) {
            return FACTORY.createMultiPoint(java.util.Arrays.copyOf(g, g.length, Point[].class));
        } else if (type == 4) {
            return FACTORY.createMultiLineString(java.util.Arrays.copyOf(g, g.length, LineString[].class));
        }
        return FACTORY.createMultiPolygon(java.util.Arrays.copyOf(g, g.length, Polygon[].class));
    }

    public static Geometry simpBuild(int dimension, Space space) throws GothicException {
        if (dimension != 1 && dimension != 2) {
            throw new GothicException("A simple geometry of dimension " + dimension + " can't be built empty");
        }
        return new Geometry(dimension, space);
    }

    public static Geometry spBuild(Space space, double x, double y) throws GothicException {
        Geometry point = new Geometry(0, space);
        point.pts.add(new Coordinate(x, y));
        return point;
    }

    public static Geometry compBuild(int dimension, Space space) throws GothicException {
        if (dimension < 0 || dimension > 2) {
            throw new GothicException("No composite of dimension " + dimension);
        }
        return new Geometry(3 + dimension, space);
    }

    public static Geometry saBuildFromRegion(Space space, double xLo, double yLo, double xHi, double yHi) throws GothicException {
        Geometry area = new Geometry(2, space);
        double[][] xy = {{xLo, yLo}, {xHi, yLo}, {xHi, yHi}, {xLo, yHi}, {xLo, yLo}};
        for (double[] c : xy) {
            area.pts.add(new Coordinate(c[0], c[1]));
        }
        return area;
    }

    public static Geometry saBuildFromRing(Geometry ring) throws GothicException {
        int n = ring.pts.size();
        if (ring.type != 1 || n < 4 || !ring.pts.get(0).equals2D(ring.pts.get(n - 1))) {
            throw new GothicException("An area needs a closed line of at least 4 vertices");
        }
        Geometry area = new Geometry(2, ring.space);
        addAll(area.pts, array(ring.pts));
        return area;
    }

    public static Geometry combine(Geometry g1, Geometry g2, int operation) throws GothicException {
        if (operation != 2) {
            throw new GothicException("Unknown combine operation " + operation);
        }
        try {
            return fromJts(g1.toJts().intersection(g2.toJts()));
        } catch (IllegalArgumentException e) {
            throw new GothicException("Can't combine: " + e.getMessage());
        }
    }

    public static int testGeomIntersect(Geometry g1, Geometry g2) throws GothicException {
        com.vividsolutions.jts.geom.Geometry a = g1.toJts();
        com.vividsolutions.jts.geom.Geometry b = g2.toJts();
        if (!a.intersects(b)) {
            return 0;
        }
        IntersectionMatrix im = a.relate(b);
        int inside = Math.max(im.get(Location.INTERIOR, Location.INTERIOR), im.get(Location.BOUNDARY, Location.INTERIOR));
        return inside == b.getDimension() ? 2 : 1;
    }

    public static GeometrySlGetApproachPointsRV slGetApproachPoints(Geometry g1, Geometry g2, double threshold) throws GothicException {
        GeometrySlGetApproachPointsRV rv = new GeometrySlGetApproachPointsRV();
        rv.list1 = approach(g1, g2, threshold);
        rv.list2 = approach(g2, g1, threshold);
        return rv;
    }

    public static CoordPair slMarkIntersect(Geometry line1, Geometry line2, int mark1, int mark2, double x, double y) throws GothicException {
        Coordinate best = null;
        Coordinate from = new Coordinate(x, y);
        for (Coordinate c : line1.toJts().intersection(line2.toJts()).getCoordinates()) {
            if (best == null || c.distance(from) < best.distance(from)) {
                best = c;
            }
        }
        if (best == null) {
            throw new GothicException("The lines do not intersect");
        }
        line1.marks[mark1] = line1.nearestPosition(best.x, best.y);
        line2.marks[mark2] = line2.nearestPosition(best.x, best.y);
        return new CoordPair(best.x, best.y);
    }

    public void destroy() {
    }

    public void clear() throws GothicException {
        pts.clear();
        holes.clear();
        parts.clear();
        ring = false;
        marks = new double[] {Double.NaN, Double.NaN, Double.NaN};
    }

    public Geometry copy() throws GothicException {
        Geometry copy = new Geometry(type, space);
        addAll(copy.pts, array(pts));
        for (Coordinate[] hole : holes) {
            copy.holes.add(array(java.util.Arrays.asList(hole)));
        }
        for (Geometry part : parts) {
            copy.parts.add(part.copy());
        }
        copy.ring = ring;
        copy.marks = marks.clone();
        return copy;
    }

    public int getType() throws GothicException {
        return type;
    }

    public Envelope getMbr() throws GothicException {
        com.vividsolutions.jts.geom.Envelope e = toJts().getEnvelopeInternal();
        if (e.isNull()) {
            throw new GothicException("An empty geometry has no bounding rectangle");
        }
        return new Envelope(e.getMinX(), e.getMinY(), e.getMaxX(), e.getMaxY());
    }

    public Space getSpaceId() throws GothicException {
        return space;
    }

    public void offset(double dx, double dy) throws GothicException {
        forEachCoordinate(c -> {
            c.x += dx;
            c.y += dy;
        });
    }

    public void rotate(double x, double y, double angle) throws GothicException {
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        forEachCoordinate(c -> {
            double dx = c.x - x;
            double dy = c.y - y;
            c.x = x + dx * cos - dy * sin;
            c.y = y + dx * sin + dy * cos;
        });
    }

    public Geometry bufferCreate(double width, double param2) throws GothicException {
        int segments = 8;
        if (param2 > 0) {
            segments = Math.max(1, (int) Math.ceil(Math.PI / 2 * Math.abs(width) / param2));
        }
        Geometry buffer = fromJts(toJts().buffer(width, segments));
        buffer.space = space;
        return buffer;
    }

    public boolean testClear() throws GothicException {
        return type < 3 ? pts.isEmpty() : parts.isEmpty();
    }

    public void writeLull(Object out) throws GothicException {
        System.out.println(toJts().toText());
    }

    /**
     * A new line through or near this line's vertices. "Douglas Peucker" {tolerance} and "Linear"
     * {maxSeparation} are JTS's simplifier and densifier. The splines ("Akima", "Cubic_1",
     * "Cubic_2", "Cubic_ring", "McConalogue") are curves through every vertex over the chord length
     * s, sampled every a along it; b and c are not used. Cubic_1 takes the first derivatives
     * (dx/ds, dy/ds) at the first and last vertex, Cubic_2 the second ones (0 = natural);
     * Cubic_ring is periodic on a ring; McConalogue is a cubic Hermite curve whose tangent at each
     * vertex is that of the parabola through it and its neighbours, the end ones along the end chords.
     * Akima (commons-math's) needs 5 vertices: on 2 to 4 it is the natural cubic (on 2 a straight line).
     */
    public Geometry smooth(String algorithm, Object[] parameters) throws GothicException {
        if (type != 1) {
            throw new GothicException("Only a simple line can be smoothed");
        }
        double[] p = new double[parameters.length];
        for (int i = 0; i < p.length; i++) {
            p[i] = ((Number) parameters[i]).doubleValue();
        }
        try {
            if (algorithm.equals("Douglas Peucker")) {
                return fromJts(DouglasPeuckerSimplifier.simplify(toJts(), p[0]));
            } else if (algorithm.equals("Linear")) {
                return fromJts(Densifier.densify(toJts(), p[0]));
            }
            return spline(algorithm, p);
        } catch (IllegalArgumentException e) {
            throw new GothicException(algorithm + " smoothing failed: " + e.getMessage());
        }
    }

    public CoordPair spGetCoord() throws GothicException {
        if (type != 0 || pts.isEmpty()) {
            throw new GothicException("Not a simple point");
        }
        return coordPair(pts.get(0));
    }

    public void compAddSimple(Geometry simple, boolean flag) throws GothicException {
        if (simple.type != type - 3) {
            throw new GothicException("A geometry of type " + simple.type + " can't join a composite of type " + type);
        }
        parts.add(simple.copy());
    }

    public int compCountSimple(int dimension) throws GothicException {
        return components(dimension).size();
    }

    public Geometry compGetSimple(int code, int index, boolean flag) throws GothicException {
        ArrayList<Geometry> found = components(code - 6);
        if (index < 1 || index > found.size()) {
            throw new GothicException("No simple geometry " + index + " of code " + code);
        }
        return found.get(index - 1).copy();
    }

    public Geometry saGetRing(int ring1, int ring2, boolean flag) throws GothicException {
        outerRing(ring1, ring2);
        Geometry line = new Geometry(1, space);
        addAll(line.pts, array(pts));
        line.ring = true;
        return line;
    }

    public int saCountVertices(int ring1, int ring2) throws GothicException {
        outerRing(ring1, ring2);
        return pts.size() - 1;
    }

    public void saSetMark(int ring1, int ring2, int mark, int selector, double offset) throws GothicException {
        outerRing(ring1, ring2);
        slSetMark(mark, selector, offset);
    }

    public void saAddOuterRing(Geometry ring, boolean flag1, boolean flag2, boolean flag3) throws GothicException {
        ArrayList<Coordinate> outer = new ArrayList<Coordinate>();
        addAll(outer, array(ring.pts));
        if (outer.size() > 0 && !outer.get(0).equals2D(outer.get(outer.size() - 1))) {
            if (!flag2) {
                throw new GothicException("The outer ring is not closed");
            }
            outer.add(new Coordinate(outer.get(0)));
        }
        Geometry area = new Geometry(2, space);
        area.pts = outer;
        area.holes = holes;
        if (type != 2 || outer.size() < 4 || (flag3 && !area.toJts().isValid())) {
            throw new GothicException("The ring makes no simple area");
        }
        pts = outer;
        marks = new double[] {Double.NaN, Double.NaN, Double.NaN};
    }

    public SaData saGetData() throws GothicException {
        SaData data = new SaData();
        com.vividsolutions.jts.geom.Geometry g = toJts();
        data.totalArea = g.getArea();
        data.perimeter = g.getLength();
        return data;
    }

    public void areaValidate() throws GothicException {
        IsValidOp op = new IsValidOp(toJts());
        if ((type != 2 && type != 5) || !op.isValid()) {
            throw new GothicException("Invalid area: " + (op.isValid() ? "type " + type : op.getValidationError()));
        }
    }

    public Inclusion areaTestGeomInclusion(Geometry other) throws GothicException {
        com.vividsolutions.jts.geom.Geometry line = toJts();
        com.vividsolutions.jts.geom.Geometry area = other.toJts();
        if (line.getDimension() == 2) {
            line = area;
            area = toJts();
        }
        IntersectionMatrix im = area.relate(line);
        Inclusion inclusion = new Inclusion();
        if (im.get(Location.BOUNDARY, Location.INTERIOR) == Dimension.L) {
            inclusion.inclusionType = 5;
        } else if (im.isDisjoint()) {
            inclusion.inclusionType = 2;
        } else if (im.get(Location.INTERIOR, Location.INTERIOR) == Dimension.FALSE) {
            inclusion.inclusionType = 3;
        } else if (im.get(Location.EXTERIOR, Location.INTERIOR) == Dimension.FALSE) {
            inclusion.inclusionType = 1;
        } else {
            inclusion.inclusionType = 4;
        }
        return inclusion;
    }

    public CoordPair mGetCoord(int mark) throws GothicException {
        return coordPair(at(mark(mark)));
    }

    public void mStepVertex(int mark, int steps) throws GothicException {
        double p = mark(mark);
        double q = steps > 0 ? Math.floor(p) + steps : Math.ceil(p) + steps;
        int last = pts.size() - 1;
        if (isRing() && q < 0) {
            q += last;
        } else if (isRing() && q > last) {
            q -= last;
        }
        if (q < 0 || q > last) {
            throw new GothicException("Mark " + mark + " can't step past the end of the line");
        }
        marks[mark] = q;
    }

    public double mNearestPosition(int mark, double x, double y) throws GothicException {
        marks[mark] = nearestPosition(x, y);
        return at(marks[mark]).distance(new Coordinate(x, y));
    }

    public double mNearestVertex(int mark, double x, double y) throws GothicException {
        marks[mark] = nearestVertex(x, y);
        return pts.get((int) marks[mark]).distance(new Coordinate(x, y));
    }

    public void mCopy(int fromMark, int toMark) throws GothicException {
        marks[toMark] = mark(fromMark);
    }

    public void slAddVertex(int selector, int mark, double x, double y) throws GothicException {
        int index = selector == 3 ? 0 : pts.size();
        if (selector == 0) {
            index = Math.max(1, Math.min((int) Math.floor(mark(mark)) + 1, pts.size() - 1));
        } else if (selector != 3 && selector != 4) {
            throw new GothicException("Unknown vertex selector " + selector);
        }
        pts.add(index, new Coordinate(x, y));
        for (int m = 0; m < marks.length; m++) {
            if (marks[m] >= index) {
                marks[m] += 1;
            }
        }
        if (selector == 0) {
            marks[mark] = index;
        }
    }

    public void slRemoveVertex(int selector, int mark) throws GothicException {
        int last = pts.size() - 1;
        int index = selector == 3 ? 0 : last;
        if (selector == 0) {
            index = (int) Math.floor(mark(mark));
        } else if (selector != 3 && selector != 4) {
            throw new GothicException("Unknown vertex selector " + selector);
        }
        if (selector == 0 && isRing() && (index == 0 || index == last)) {
            pts.remove(last);
            pts.remove(0);
            pts.add(new Coordinate(pts.get(0)));
            index = 0;
        } else {
            pts.remove(index);
            ring = ring && selector == 0;
        }
        for (int m = 0; m < marks.length; m++) {
            if (marks[m] > index) {
                marks[m] -= 1;
            }
        }
    }

    public void slCloseRing() throws GothicException {
        if (!pts.get(0).equals2D(pts.get(pts.size() - 1))) {
            pts.add(new Coordinate(pts.get(0)));
        }
        ring = true;
    }

    public void slOpenRing(int mark) throws GothicException {
        if (!isRing()) {
            throw new GothicException("The line is not a ring");
        }
        int distinct = pts.size() - 1;
        int start = (int) Math.round(mark(mark)) % distinct;
        ArrayList<Coordinate> open = new ArrayList<Coordinate>();
        for (int i = 0; i <= distinct; i++) {
            open.add(pts.get((start + i) % distinct));
        }
        pts = open;
        ring = false;
        marks = new double[] {Double.NaN, Double.NaN, Double.NaN};
        marks[mark] = 0;
    }

    public boolean slTestRing() throws GothicException {
        return type == 1 && ring;
    }

    public int slCountVertices() throws GothicException {
        return isRing() ? pts.size() - 1 : pts.size();
    }

    public CoordPair slGetCoord(int selector, int mark) throws GothicException {
        if (selector == 0) {
            return mGetCoord(mark);
        } else if (selector != 3 && selector != 4) {
            throw new GothicException("Unknown vertex selector " + selector);
        } else if (pts.isEmpty()) {
            throw new GothicException("The line has no vertex");
        }
        return coordPair(pts.get(selector == 3 ? 0 : pts.size() - 1));
    }

    public void slSetMark(int mark, int selector, double offset) throws GothicException {
        if (selector == 3) {
            marks[mark] = positionAt(offset);
        } else if (selector == 4) {
            marks[mark] = positionAt(lengthTo(pts.size() - 1) - offset);
        } else {
            throw new GothicException("Unknown mark selector " + selector);
        }
    }

    public SlData slGetData() throws GothicException {
        SlData data = new SlData();
        data.lineLength = lengthTo(pts.size() - 1);
        for (int i = 0; i < pts.size(); i++) {
            Coordinate a = pts.get(i);
            Coordinate b = pts.get((i + 1) % pts.size());
            data.lineArea += (a.x * b.y - b.x * a.y) / 2;
        }
        return data;
    }

    public NearestVertices slGetNearestVertices(double x, double y) throws GothicException {
        NearestVertices nearest = new NearestVertices();
        nearest.minDist = pts.get(nearestVertex(x, y)).distance(new Coordinate(x, y));
        return nearest;
    }

    public int slTestSelfIntersect() throws GothicException {
        return toJts().isSimple() ? 0 : 3;
    }

    public void slReverse() throws GothicException {
        Collections.reverse(pts);
        for (int m = 0; m < marks.length; m++) {
            marks[m] = pts.size() - 1 - marks[m];
        }
    }

    public void slJoin(Geometry other, boolean flag) throws GothicException {
        addAll(pts, array(other.pts));
    }

    public Geometry slSplit(int mark) throws GothicException {
        double p = mark(mark);
        int cut = (int) Math.floor(p);
        Coordinate c = at(p);
        Geometry rest = new Geometry(1, space);
        rest.pts.add(c);
        addAll(rest.pts, array(pts.subList(cut + 1, pts.size())));
        pts = new ArrayList<Coordinate>(pts.subList(0, cut + 1));
        if (p > cut) {
            pts.add(new Coordinate(c));
        }
        ring = false;
        marks = new double[] {Double.NaN, Double.NaN, Double.NaN};
        return rest;
    }

    public GeometrySlMarkAnalyseRV slMarkAnalyse(int mark) throws GothicException {
        double p = mark(mark);
        GeometrySlMarkAnalyseRV rv = new GeometrySlMarkAnalyseRV();
        rv.whichEnd = p == pts.size() - 1 ? 4 : p == 0 ? 3 : 0;
        rv.onEnd = rv.whichEnd != 0;
        return rv;
    }

    public double slGetMarkedDistance(int mark) throws GothicException {
        return lengthTo(mark(mark));
    }

    public void slMarkAtDistance(int mark, double distance) throws GothicException {
        marks[mark] = positionAt(distance);
    }

    public static class SlData { public double lineLength; public double lineArea; }
    public static class SaData { public double totalArea; public double perimeter; }
    public static class NearestVertices { public double minDist; }
    public static class Inclusion { public int inclusionType; }

    private boolean isRing() {
        return type == 2 || ring;
    }

    private double mark(int mark) throws GothicException {
        if (mark < 0 || mark >= marks.length || Double.isNaN(marks[mark])) {
            throw new GothicException("Mark " + mark + " is not set");
        }
        return marks[mark];
    }

    /** The coordinate at a position (vertex index plus fraction). */
    private Coordinate at(double p) {
        int i = (int) Math.floor(p);
        if (i >= pts.size() - 1) {
            return new Coordinate(pts.get(pts.size() - 1));
        }
        Coordinate a = pts.get(i);
        Coordinate b = pts.get(i + 1);
        double f = p - i;
        return new Coordinate(a.x + f * (b.x - a.x), a.y + f * (b.y - a.y));
    }

    /** The index of the vertex nearest to (x, y), the first of equals. */
    private int nearestVertex(double x, double y) {
        Coordinate c = new Coordinate(x, y);
        int best = 0;
        for (int i = 1; i < pts.size(); i++) {
            if (pts.get(i).distance(c) < pts.get(best).distance(c)) {
                best = i;
            }
        }
        return best;
    }

    /** The position on the line (or the point) nearest to (x, y). */
    private double nearestPosition(double x, double y) throws GothicException {
        if (pts.isEmpty()) {
            throw new GothicException("No position on an empty geometry or a composite (type " + type + ")");
        }
        double best = 0;
        double bestDist = pts.get(0).distance(new Coordinate(x, y));
        for (int i = 0; i + 1 < pts.size(); i++) {
            Coordinate a = pts.get(i);
            Coordinate b = pts.get(i + 1);
            double len2 = (b.x - a.x) * (b.x - a.x) + (b.y - a.y) * (b.y - a.y);
            double f = len2 == 0 ? 0 : ((x - a.x) * (b.x - a.x) + (y - a.y) * (b.y - a.y)) / len2;
            f = Math.max(0, Math.min(1, f));
            double d = at(i + f).distance(new Coordinate(x, y));
            if (d < bestDist) {
                bestDist = d;
                best = i + f;
            }
        }
        return best;
    }

    /** The distance along the line from its start to a position. */
    private double lengthTo(double p) {
        double length = 0;
        int i = 0;
        for (; i + 1 <= p && i + 1 < pts.size(); i++) {
            length += pts.get(i).distance(pts.get(i + 1));
        }
        return i < p ? length + pts.get(i).distance(at(p)) : length;
    }

    /** The position at a distance along the line from its start (kept within the line). */
    private double positionAt(double distance) {
        double done = 0;
        for (int i = 0; i + 1 < pts.size(); i++) {
            double len = pts.get(i).distance(pts.get(i + 1));
            if (distance < done + len) {
                return i + Math.max(0, distance - done) / len;
            }
            done += len;
        }
        return Math.max(0, pts.size() - 1);
    }

    private ArrayList<Geometry> components(int dimension) {
        ArrayList<Geometry> found = new ArrayList<Geometry>();
        if (type == dimension && !pts.isEmpty()) {
            found.add(this);
        }
        for (Geometry part : parts) {
            if (part.type == dimension) {
                found.add(part);
            }
        }
        return found;
    }

    private void outerRing(int ring1, int ring2) throws GothicException {
        if (type != 2 || ring1 != 1 || ring2 != 0 || pts.isEmpty()) {
            throw new GothicException("No ring (" + ring1 + ", " + ring2 + ") on a geometry of type " + type);
        }
    }

    private void forEachCoordinate(Consumer<Coordinate> change) {
        pts.forEach(change);
        for (Coordinate[] hole : holes) {
            java.util.Arrays.asList(hole).forEach(change);
        }
        for (Geometry part : parts) {
            part.forEachCoordinate(change);
        }
    }

    private static Collection approach(Geometry from, Geometry to, double threshold) throws GothicException {
        Bag distances = new Bag(3);
        com.vividsolutions.jts.geom.Geometry target = to.toJts();
        for (Coordinate c : from.pts) {
            double d = target.distance(FACTORY.createPoint(c));
            if (d <= threshold) {
                distances.addElement(Double.valueOf(d));
            }
        }
        return distances;
    }

    /** A spline of the vertices over the chord length, sampled every p[0] (see smooth). */
    private Geometry spline(String algorithm, double[] p) throws GothicException {
        if (!(p[0] > 0)) {
            throw new GothicException("The sampling step a must be positive");
        }
        int n = pts.size();
        double[] s = new double[n];
        double[] x = new double[n];
        double[] y = new double[n];
        for (int i = 0; i < n; i++) {
            x[i] = pts.get(i).x;
            y[i] = pts.get(i).y;
            s[i] = i == 0 ? 0 : s[i - 1] + pts.get(i).distance(pts.get(i - 1));
        }
        PolynomialSplineFunction fx;
        PolynomialSplineFunction fy;
        if (algorithm.equals("Akima") && n > 1 && n < 5) {
            fx = hermite(s, x, cubicSlopes(s, x, 2, 0, 0));
            fy = hermite(s, y, cubicSlopes(s, y, 2, 0, 0));
        } else if (algorithm.equals("Akima")) {
            fx = new AkimaSplineInterpolator().interpolate(s, x);
            fy = new AkimaSplineInterpolator().interpolate(s, y);
        } else if (algorithm.equals("Cubic_1") || algorithm.equals("Cubic_2")) {
            int end = algorithm.equals("Cubic_1") ? 1 : 2;
            fx = hermite(s, x, cubicSlopes(s, x, end, p[3], p[5]));
            fy = hermite(s, y, cubicSlopes(s, y, end, p[4], p[6]));
        } else if (algorithm.equals("Cubic_ring")) {
            if (!slTestRing()) {
                throw new GothicException("Cubic_ring smooths a ring only");
            }
            fx = hermite(s, x, cubicSlopes(s, x, 0, 0, 0));
            fy = hermite(s, y, cubicSlopes(s, y, 0, 0, 0));
        } else if (algorithm.equals("McConalogue")) {
            fx = hermite(s, x, parabolaSlopes(s, x));
            fy = hermite(s, y, parabolaSlopes(s, y));
        } else {
            throw new GothicException("Unknown smoothing algorithm " + algorithm);
        }
        Geometry line = new Geometry(1, space);
        for (int i = 0; i + 1 < n; i++) {
            int pieces = (int) Math.ceil((s[i + 1] - s[i]) / p[0]);
            line.pts.add(new Coordinate(x[i], y[i]));
            for (int j = 1; j < pieces; j++) {
                double t = s[i] + (s[i + 1] - s[i]) * j / pieces;
                line.pts.add(new Coordinate(fx.value(t), fy.value(t)));
            }
        }
        line.pts.add(new Coordinate(x[n - 1], y[n - 1]));
        line.ring = ring;
        return line;
    }

    /**
     * Slopes at the knots of the cubic spline through (s, v), solved by commons-math for the
     * second derivatives m: end 1 = first derivatives d0, dn at the ends, 2 = second ones, 0 = periodic.
     */
    private static double[] cubicSlopes(double[] s, double[] v, int end, double d0, double dn) {
        int n = s.length;
        double[][] a = new double[n][n];
        double[] r = new double[n];
        for (int i = 1; i < n - 1; i++) {
            double h0 = s[i] - s[i - 1];
            double h1 = s[i + 1] - s[i];
            a[i][i - 1] = h0;
            a[i][i] = 2 * (h0 + h1);
            a[i][i + 1] = h1;
            r[i] = 6 * ((v[i + 1] - v[i]) / h1 - (v[i] - v[i - 1]) / h0);
        }
        double hs = s[1] - s[0];
        double he = s[n - 1] - s[n - 2];
        if (end == 2) {
            a[0][0] = 1;
            r[0] = d0;
            a[n - 1][n - 1] = 1;
            r[n - 1] = dn;
        } else if (end == 1) {
            a[0][0] = 2 * hs;
            a[0][1] = hs;
            r[0] = 6 * ((v[1] - v[0]) / hs - d0);
            a[n - 1][n - 2] = he;
            a[n - 1][n - 1] = 2 * he;
            r[n - 1] = 6 * (dn - (v[n - 1] - v[n - 2]) / he);
        } else {
            a[0][0] = 2 * (hs + he);
            a[0][1] = hs;
            a[0][n - 2] += he;
            r[0] = 6 * ((v[1] - v[0]) / hs - (v[n - 1] - v[n - 2]) / he);
            a[n - 1][0] = 1;
            a[n - 1][n - 1] = -1;
        }
        double[] m = new LUDecomposition(new Array2DRowRealMatrix(a)).getSolver().solve(new ArrayRealVector(r)).toArray();
        double[] slopes = new double[n];
        for (int i = 0; i < n - 1; i++) {
            double h = s[i + 1] - s[i];
            slopes[i] = (v[i + 1] - v[i]) / h - h * (2 * m[i] + m[i + 1]) / 6;
        }
        slopes[n - 1] = (v[n - 1] - v[n - 2]) / he + he * (m[n - 2] + 2 * m[n - 1]) / 6;
        return slopes;
    }

    /** Slopes of the parabola through each vertex and its neighbours; at the ends, the end chords'. */
    private static double[] parabolaSlopes(double[] s, double[] v) {
        int n = s.length;
        double[] slopes = new double[n];
        slopes[0] = (v[1] - v[0]) / (s[1] - s[0]);
        slopes[n - 1] = (v[n - 1] - v[n - 2]) / (s[n - 1] - s[n - 2]);
        for (int i = 1; i < n - 1; i++) {
            double h0 = s[i] - s[i - 1];
            double h1 = s[i + 1] - s[i];
            slopes[i] = (h1 * (v[i] - v[i - 1]) / h0 + h0 * (v[i + 1] - v[i]) / h1) / (h0 + h1);
        }
        return slopes;
    }

    /** The piecewise cubic through (s, v) with the given slopes, as a commons-math spline. */
    private static PolynomialSplineFunction hermite(double[] s, double[] v, double[] d) {
        PolynomialFunction[] pieces = new PolynomialFunction[s.length - 1];
        for (int i = 0; i < pieces.length; i++) {
            double h = s[i + 1] - s[i];
            double slope = (v[i + 1] - v[i]) / h;
            pieces[i] = new PolynomialFunction(new double[] {v[i], d[i], (3 * slope - 2 * d[i] - d[i + 1]) / h,
                    (d[i] + d[i + 1] - 2 * slope) / (h * h)});
        }
        return new PolynomialSplineFunction(s, pieces);
    }

    private static void addAll(ArrayList<Coordinate> to, Coordinate[] from) {
        for (Coordinate c : from) {
            to.add(new Coordinate(c.x, c.y));
        }
    }

    private static Coordinate[] array(java.util.List<Coordinate> from) {
        Coordinate[] copy = new Coordinate[from.size()];
        for (int i = 0; i < copy.length; i++) {
            copy[i] = new Coordinate(from.get(i).x, from.get(i).y);
        }
        return copy;
    }

    private static CoordPair coordPair(Coordinate c) {
        return new CoordPair(c.x, c.y);
    }
}
