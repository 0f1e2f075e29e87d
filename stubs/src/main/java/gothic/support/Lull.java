package gothic.support;

import gothic.descriptor.Collection;
import gothic.descriptor.Geometry;
import gothic.descriptor.Version;
import gothic.main.GothicException;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.linearref.LengthIndexedLine;
import com.vividsolutions.jts.operation.buffer.BufferOp;
import com.vividsolutions.jts.operation.buffer.BufferParameters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the host's Lull interpreter, which is not rebuilt: main_run_text takes a function
 * text's name from its header and binds it to the one primitive the text calls, with the call's
 * arguments (parameters or literals). Statuses: 1135 GOTH__NORMAL, 1136 any failure (a text it
 * can't take too); a compiled function whose primitive fails, or that returns NULL_DESC, throws.
 */
public class Lull {
    public static final int GOTH__NORMAL = 1135;
    public static final int FAILED = 1136;

    private static final Pattern HEADER = Pattern.compile("^\\s*function\\s+(\\w+)\\s+(\\w+)\\s*\\(([^)]*)\\)");
    private static final Pattern CALL = Pattern.compile("(\\w+)\\s*\\(([^)]*)\\)");
    private static final Pattern PRINTF = Pattern.compile("goth_printf\\(goth_stdout,\\s*\"([^\"]*)\"");
    private static final List<String> PRIMITIVES = Arrays.asList("genutil_create_buffer", "mapgen_clean_geometry",
            "mapgen_get_aggregated_geom_from_list", "genutil_line_gaussian_smoothing", "topoprim_test_spaghetti_class",
            "topoprim_get_data", "topoprim_report_last_error2");
    private static final List<String> DIRECT = Arrays.asList("topoprim_set_manifold_data",
            "topoprim_make_spaghetti_class", "topoprim_set_data", "topoprim_add_rule", "topoprim_commit_rule_set");
    private static final HashMap<String, Compiled> COMPILED = new HashMap<String, Compiled>();

    /** A compiled function: its parameters and the primitive call it makes. */
    private static class Compiled {
        String returnType;
        String[] parameters;
        String primitive;
        String[] arguments;
        String printf;
    }

    public static Object callLull(String functionName, Object[] args, int returnType) throws GothicException {
        if (functionName.equals("main_run_text")) {
            return Integer.valueOf(compile((String) args[0]));
        }
        Compiled function = COMPILED.get(functionName);
        if (function != null) {
            return run(functionName, function, args);
        }
        if (!DIRECT.contains(functionName)) {
            throw new GothicException("No Lull function " + functionName);
        }
        try {
            primitive(functionName, args);
            return Integer.valueOf(GOTH__NORMAL);
        } catch (GothicException e) {
            return Integer.valueOf(FAILED);
        }
    }

    private static int compile(String text) {
        Matcher header = HEADER.matcher(text);
        if (!header.find()) {
            return FAILED;
        }
        Compiled function = new Compiled();
        function.returnType = header.group(1);
        String list = header.group(3).trim();
        String[] parameters = list.isEmpty() ? new String[0] : list.split("\\s*,\\s*");
        function.parameters = new String[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            String[] words = parameters[i].split("\\s+");
            function.parameters[i] = words[words.length - 1];
        }
        // In this stub only the first call in the body to a name in PRIMITIVES is kept, with its
        // arguments, and every other statement of the text is ignored, whereas a Lull interpreter
        // would run the whole function body; so a text with no such call gives FAILED here even if
        // it is valid Lull.
        Matcher call = CALL.matcher(text.substring(header.end()));
        while (call.find() && function.primitive == null) {
            if (PRIMITIVES.contains(call.group(1))) {
                function.primitive = call.group(1);
                function.arguments = call.group(2).trim().split("\\s*,\\s*");
            }
        }
        if (function.primitive == null) {
            return FAILED;
        }
        Matcher printf = PRINTF.matcher(text);
        function.printf = printf.find() ? printf.group(1) : null;
        COMPILED.put(header.group(2), function);
        return GOTH__NORMAL;
    }

    private static Object run(String name, Compiled function, Object[] args) throws GothicException {
        if (args.length != function.parameters.length) {
            throw new GothicException(name + " takes " + function.parameters.length + " arguments");
        }
        Object[] values = new Object[function.arguments.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = value(function.arguments[i], function.parameters, args);
        }
        int status = GOTH__NORMAL;
        Object result = null;
        try {
            result = primitive(function.primitive, values);
        } catch (GothicException e) {
            status = FAILED;
        }
        if (function.returnType.equals("GEOMETRY") && (status != GOTH__NORMAL || result == null)) {
            if (function.printf != null) {
                System.out.println(String.format(function.printf, status));
            }
            throw new GothicException(name + " returned NULL_DESC");
        }
        if (status != GOTH__NORMAL) {
            throw new GothicException(name + " failed with status " + status);
        }
        return result;
    }

    /** An argument of the primitive call: a parameter's value, a literal, or null for an output. */
    private static Object value(String text, String[] parameters, Object[] args) {
        int i = Arrays.asList(parameters).indexOf(text);
        if (i >= 0) {
            return args[i];
        }
        if (text.startsWith("\"")) {
            return text.substring(1, text.length() - 1);
        }
        if (text.equals("true") || text.equals("false")) {
            return Boolean.valueOf(text);
        }
        return text.matches("-?[\\d.]+") ? Double.valueOf(text) : null;
    }

    /** Does a primitive's work; its failure (any status but GOTH__NORMAL) is thrown. */
    private static Object primitive(String name, Object[] a) throws GothicException {
        if (name.equals("genutil_create_buffer")) {
            Geometry buffer = geometry(a[0]).bufferCreate(number(a[1]), number(a[2]));
            return buffer.testClear() ? null : buffer;
        } else if (name.equals("mapgen_clean_geometry")) {
            return clean(line(a[0]), number(a[1]));
        } else if (name.equals("mapgen_get_aggregated_geom_from_list")) {
            return aggregate((Collection) a[0], number(a[6]));
        } else if (name.equals("genutil_line_gaussian_smoothing")) {
            return gaussian(line(a[0]), number(a[1]), number(a[2]));
        }
        TopologyStore store = TopologyStore.of((Version) a[0]);
        if (name.equals("topoprim_test_spaghetti_class")) {
            return Boolean.valueOf(store.isSpaghetti((Version) a[0], (String) a[1]));
        } else if (name.equals("topoprim_get_data")) {
            return store.getData(null, (String) a[1]);
        } else if (name.equals("topoprim_report_last_error2")) {
            return store.reportLastError();
        } else if (name.equals("topoprim_set_manifold_data")) {
            store.setData((String) a[1], (String) a[2], a[3]);
        } else if (name.equals("topoprim_set_data")) {
            store.setData(null, (String) a[1], a[2]);
        } else if (name.equals("topoprim_make_spaghetti_class")) {
            store.makeSpaghetti((Version) a[0], (String) a[1], (Boolean) a[2]);
        } else if (name.equals("topoprim_add_rule")) {
            store.addRule((Version) a[0], (String) a[1], (Integer) a[2], (String) a[3], number(a[4]));
        } else if (name.equals("topoprim_commit_rule_set")) {
            store.commitRuleSet();
        }
        return null;
    }

    private static Geometry geometry(Object value) throws GothicException {
        if (!(value instanceof Geometry)) {
            throw new GothicException("Not a geometry: " + value);
        }
        return (Geometry) value;
    }

    private static LineString line(Object value) throws GothicException {
        com.vividsolutions.jts.geom.Geometry jts = geometry(value).toJts();
        if (!(jts instanceof LineString) || jts.isEmpty()) {
            throw new GothicException("Not a line: " + jts);
        }
        return (LineString) jts;
    }

    private static double number(Object value) throws GothicException {
        if (!(value instanceof Number)) {
            throw new GothicException("Not a number: " + value);
        }
        return ((Number) value).doubleValue();
    }

    /**
     * The line without the vertices whose turn from the last kept vertex is under angleTol; on a
     * closed line the start vertex is tested last (towards the second vertex), and when dropped
     * the ring starts and ends at the next kept vertex.
     */
    private static Geometry clean(LineString line, double angleTol) throws GothicException {
        Coordinate[] c = line.getCoordinates();
        boolean closed = line.isClosed();
        ArrayList<Coordinate> kept = new ArrayList<Coordinate>();
        kept.add(c[0]);
        for (int i = 1; i < c.length - (closed ? 0 : 1); i++) {
            Coordinate a = kept.get(kept.size() - 1);
            Coordinate b = c[i + 1 < c.length ? i + 1 : 1];
            double turn = Math.abs(Math.atan2(b.y - c[i].y, b.x - c[i].x)
                    - Math.atan2(c[i].y - a.y, c[i].x - a.x));
            if (!c[i].equals2D(a) && Math.min(turn, 2 * Math.PI - turn) >= angleTol) {
                kept.add(c[i]);
            }
        }
        if (!closed) {
            kept.add(c[c.length - 1]);
        } else if (kept.size() > 1 && kept.get(kept.size() - 1) != c[c.length - 1]) {
            kept.remove(0);
            kept.add(kept.get(0));
        }
        if (kept.size() < (closed ? 4 : 2)) {
            return null;
        }
        return Geometry.fromJts(line.getFactory().createLineString(kept.toArray(new Coordinate[0])));
    }

    /**
     * The shrink-wrapped hull of the areas: each is buffered out by the tolerance with mitred
     * corners (so that the hull covers them), they are united and buffered back in, and holes are
     * dropped: a composite area, its largest part first. The text's other values (200.0 among
     * them) are not used.
     */
    private static Geometry aggregate(Collection areas, double tolerance) throws GothicException {
        GeometryFactory factory = new GeometryFactory();
        BufferParameters mitre = new BufferParameters();
        mitre.setJoinStyle(BufferParameters.JOIN_MITRE);
        ArrayList<com.vividsolutions.jts.geom.Geometry> grown = new ArrayList<com.vividsolutions.jts.geom.Geometry>();
        for (int i = 1; i <= areas.numberOfElements(); i++) {
            grown.add(BufferOp.bufferOp(geometry(areas.getElement(0, Integer.valueOf(i))).toJts(), tolerance, mitre));
        }
        com.vividsolutions.jts.geom.Geometry hull = factory.buildGeometry(grown).union().buffer(-tolerance);
        ArrayList<Polygon> parts = new ArrayList<Polygon>();
        for (int i = 0; i < hull.getNumGeometries(); i++) {
            Polygon part = (Polygon) hull.getGeometryN(i);
            parts.add(factory.createPolygon(factory.createLinearRing(part.getExteriorRing().getCoordinates()), null));
        }
        if (parts.isEmpty()) {
            return null;
        }
        parts.sort((p, q) -> Double.compare(q.getArea(), p.getArea()));
        return Geometry.fromJts(factory.createMultiPolygon(parts.toArray(new Polygon[0])));
    }

    /**
     * The line resampled every decompStep, each inner point moved to the mean of the samples
     * weighted by a Gaussian of sigma in the distance along the line (to 3 sigma); ends kept.
     */
    private static Geometry gaussian(LineString line, double sigma, double decompStep) throws GothicException {
        if (sigma <= 0 || decompStep <= 0) {
            throw new GothicException("sigma and decomp_step must be positive");
        }
        double length = line.getLength();
        int n = (int) Math.max(1, Math.ceil(length / decompStep));
        LengthIndexedLine indexed = new LengthIndexedLine(line);
        double[] at = new double[n + 1];
        Coordinate[] sample = new Coordinate[n + 1];
        for (int i = 0; i <= n; i++) {
            at[i] = Math.min(i * decompStep, length);
            sample[i] = indexed.extractPoint(at[i]);
        }
        Coordinate[] smooth = sample.clone();
        for (int i = 1; i < n; i++) {
            double x = 0, y = 0, sum = 0;
            for (int j = 0; j <= n; j++) {
                double d = at[j] - at[i];
                if (Math.abs(d) <= 3 * sigma) {
                    double w = Math.exp(-d * d / (2 * sigma * sigma));
                    x += w * sample[j].x;
                    y += w * sample[j].y;
                    sum += w;
                }
            }
            smooth[i] = new Coordinate(x / sum, y / sum);
        }
        return Geometry.fromJts(line.getFactory().createLineString(smooth));
    }
}
