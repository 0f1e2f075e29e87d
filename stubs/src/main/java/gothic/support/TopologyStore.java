package gothic.support;

import gothic.descriptor.Bag;
import gothic.descriptor.Collection;
import gothic.descriptor.Geometry;
import gothic.descriptor.List;
import gothic.descriptor.Schema;
import gothic.descriptor.Set;
import gothic.descriptor.Version;
import gothic.main.GothicException;
import gothic.main.GothicObject;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.TreeSet;

/*
 * Flag rules of the structure:
 *   get_links (goth-links of an object) and goth-link-to-line: 1 = the link runs the line's way
 *     (always, as a link is never split), 0 = against it.
 *   goth-link-to-node: the start node flagged 0, then the end node flagged 1.
 *   goth-node-to-link: the links at the node, flagged 0 where the link starts, 1 where it ends.
 *   goth-link-to-link-clockwise: the next link clockwise round the link's start node, then round
 *     its end node, flagged 2 * (1 at the end node) + (1 where the next link starts at the node):
 *     above 1 is "up" (towards the end), and an even flag means the next link ends at the node.
 *     A link alone at a node is its own next one.
 *   goth-to-point: the goth-point objects at the node, flagged 0.
 * Topology rules, used at a rebuild between the structured objects of class1 and class2 (with
 * their subclasses): 0 share node: line ends and points within the tolerance share one node (ones
 * that coincide always do); 1 node split link: a class1 end or point within the tolerance of a
 * class2 line away from its ends, and 4 link split link: a class1 line crossing a class2 line away
 * from their ends, are errors, as the stand-in never splits a link (checked only between pairs of
 * which the commit wrote one). A broken rule makes the commit throw with its transaction still
 * open; each commit sets the last error (none when it passes).
 * maintain_faces and optimise_modify are only kept: no faces are built, and a commit that writes the
 * geometry of a structured object, or destroys one, rebuilds all; any other leaves the structure.
 */

/**
 * Stand-in for the host's topology engine: an object is structured when a commit finds its line or
 * point geometry written in the transaction while its class is topological (classes are spaghetti
 * until made topological), and it stays so; a commit that writes the geometry of one, or destroys
 * one, rebuilds goth-nodes at line ends and points, a goth-link and goth-line per line (never split)
 * and a goth-point per point.
 */
public class TopologyStore {
    /** A topology rule between two classes (and their subclasses). */
    private static class Rule {
        String class1;
        String class2;
        int type;
        double tolerance;
    }

    /** A structured object: its class and its coordinates (one for a point). */
    private static class Part {
        GothicObject object;
        int classId;
        Coordinate[] at;
        Node[] nodes = new Node[2];
        GothicObject geometry;
        GothicObject link;
        GothicObject[] next = new GothicObject[2];
    }

    /** A node and what meets there: line ends (part, 0 start or 1 end) and points. */
    private static class Node {
        Coordinate at;
        GothicObject object;
        ArrayList<Part> parts = new ArrayList<Part>();
        ArrayList<Integer> ends = new ArrayList<Integer>();
        ArrayList<Double> angles = new ArrayList<Double>();
        ArrayList<Part> points = new ArrayList<Part>();
    }

    private final HashMap<String, Boolean> spaghetti = new HashMap<String, Boolean>();
    private final HashMap<String, Boolean> data = new HashMap<String, Boolean>();
    private final ArrayList<Rule> pending = new ArrayList<Rule>();
    private final ArrayList<Rule> rules = new ArrayList<Rule>();
    private String error;
    private double errorX;
    private double errorY;

    /** The topology data of a version (its setting "topology"). */
    public static TopologyStore of(Version version) {
        TopologyStore store = (TopologyStore) version.getSetting("topology");
        if (store == null) {
            store = new TopologyStore();
            version.setSetting("topology", store);
        }
        return store;
    }

    /** Manifold data (manifold "default": maintain_faces) or version data (optimise_modify). */
    public void setData(String manifold, String name, Object value) throws GothicException {
        getData(manifold, name);
        if (!(value instanceof Boolean)) {
            throw new GothicException("Not a boolean: " + value);
        }
        data.put(name, (Boolean) value);
    }

    public Boolean getData(String manifold, String name) throws GothicException {
        if (manifold == null ? !name.equals("optimise_modify") : !manifold.equals("default") || !name.equals("maintain_faces")) {
            throw new GothicException("No topology data " + manifold + " " + name);
        }
        return Boolean.valueOf(Boolean.TRUE.equals(data.get(name)));
    }

    public void makeSpaghetti(Version version, String className, Boolean isSpaghetti) throws GothicException {
        version.getSchema().getClassId(className);
        spaghetti.put(className, isSpaghetti);
    }

    public boolean isSpaghetti(Version version, String className) throws GothicException {
        version.getSchema().getClassId(className);
        return !Boolean.FALSE.equals(spaghetti.get(className));
    }

    /** A rule of type 0 (share node), 1 (node split link) or 4 (link split link), used once committed. */
    public void addRule(Version version, String class1, Integer type, String class2, double tolerance) throws GothicException {
        version.getSchema().getClassId(class1);
        version.getSchema().getClassId(class2);
        if (type != 0 && type != 1 && type != 4 || tolerance < 0) {
            throw new GothicException("Bad topology rule " + type + " " + tolerance);
        }
        Rule rule = new Rule();
        rule.class1 = class1;
        rule.class2 = class2;
        rule.type = type;
        rule.tolerance = tolerance;
        pending.add(rule);
    }

    public void commitRuleSet() {
        rules.addAll(pending);
        pending.clear();
    }

    /** The last commit's topology error, as topoprim_report_last_error_JAVA words it ("" for none). */
    public String reportLastError() {
        if (error == null) {
            return "";
        }
        return String.format(Locale.ROOT, "Topology error %s at (%f, %f), position valid: %b", error, errorX, errorY, true);
    }

    /** The goth-links of an object, flagged as the line runs along them; null when it has none. */
    public static List getLinks(GothicObject object) throws GothicException {
        Version version = object.getVersion();
        int linkClass = version.getSchema().getClassId("goth-link");
        List links = new List(7, true);
        for (GothicObject link : version.allObjects()) {
            if (link.getGothicClassId() != linkClass) {
                continue;
            }
            Collection lines = (Collection) link.getValue("goth-link-to-line");
            for (int i = 1; i <= lines.numberOfElements(); i++) {
                GothicObject line = (GothicObject) lines.getElement(0, Integer.valueOf(i));
                if (object.sameAs((GothicObject) line.copyUnsetFlag().getValue("goth-geometry-to-object"))) {
                    links.addElement(link.copySetFlag(line.getFlag()));
                }
            }
        }
        return links.numberOfElements() == 0 ? null : links;
    }

    /**
     * Called by Version when a cache transaction commits: rebuilds the structure when the commit
     * wrote the geometry of a structured object or destroyed one, or throws with the transaction
     * still open when a rule is broken; either way it sets the last error.
     */
    public static void commit(Version version) throws GothicException {
        Schema schema = version.getSchema();
        if (!schema.checkClassExists("goth-link")) {
            return;
        }
        TopologyStore store = of(version);
        store.error = null;
        int[] goth = {schema.getClassId("goth-node"), schema.getClassId("goth-link"),
            schema.getClassId("goth-line"), schema.getClassId("goth-point")};
        ArrayList<GothicObject> old = new ArrayList<GothicObject>();
        TreeSet<Integer> structured = new TreeSet<Integer>();
        TreeSet<Integer> others = new TreeSet<Integer>();
        for (GothicObject object : version.allObjects()) {
            int classId = object.getGothicClassId();
            if (classId == goth[2] || classId == goth[3]) {
                structured.add(((GothicObject) object.getValue("goth-geometry-to-object")).getId());
            }
            if (classId == goth[0] || classId == goth[1] || classId == goth[2] || classId == goth[3]) {
                old.add(object);
            } else {
                others.add(object.getId());
                if (!store.isSpaghetti(version, schema.getClassName(classId))
                        && version.writtenInTransaction(object.getId(), "geometry")) {
                    structured.add(object.getId());
                }
            }
        }
        int count = structured.size();
        structured.retainAll(others);
        TreeSet<Integer> written = new TreeSet<Integer>();
        ArrayList<Part> parts = new ArrayList<Part>();
        for (int id : structured) {
            if (version.writtenInTransaction(id, "geometry")) {
                written.add(id);
            }
            Part part = new Part();
            part.object = new GothicObject(version, id);
            part.classId = part.object.getGothicClassId();
            Object geometry = part.object.getValue("geometry");
            com.vividsolutions.jts.geom.Geometry jts = geometry instanceof Geometry ? ((Geometry) geometry).toJts() : null;
            if (jts instanceof LineString && !jts.isEmpty() || jts instanceof Point) {
                part.at = jts.getCoordinates();
                parts.add(part);
            }
        }
        if (written.isEmpty() && structured.size() == count) {
            return;
        }
        store.check(version, parts, written);
        for (GothicObject object : old) {
            object.destructObject();
        }
        store.build(version, parts, goth);
    }

    /** Throws the first broken rule of type 1 or 4 between the parts, one of them written. */
    private void check(Version version, ArrayList<Part> parts, TreeSet<Integer> written) throws GothicException {
        for (Rule rule : rules) {
            for (Part a : parts) {
                for (Part b : parts) {
                    if (a == b || b.at.length == 1 || !isA(version, a, rule.class1) || !isA(version, b, rule.class2)
                            || !written.contains(a.object.getId()) && !written.contains(b.object.getId())) {
                        continue;
                    }
                    LineString line = line(b);
                    for (int end = 0; end < 2 && rule.type == 1; end++) {
                        Coordinate c = a.at[end * (a.at.length - 1)];
                        if (line.distance(line.getFactory().createPoint(c)) <= rule.tolerance && away(c, b, rule.tolerance)) {
                            fail(version, rule, "node on link", c, a, b);
                        }
                    }
                    if (rule.type == 4 && a.at.length > 1) {
                        for (Coordinate c : line(a).intersection(line).getCoordinates()) {
                            if (away(c, a, rule.tolerance) && away(c, b, rule.tolerance)) {
                                fail(version, rule, "link crosses link", c, a, b);
                            }
                        }
                    }
                }
            }
        }
    }

    private void fail(Version version, Rule rule, String name, Coordinate at, Part a, Part b) throws GothicException {
        error = name;
        errorX = at.x;
        errorY = at.y;
        String message = "Topology rule " + rule.type + " broken by " + a.object + " and " + b.object + ": " + reportLastError();
        version.getValidateMessage().message = message;
        throw new GothicException(message);
    }

    /** Makes the goth objects of the parts: nodes first, then a link and a line per line, a point per point. */
    private void build(Version version, ArrayList<Part> parts, int[] goth) throws GothicException {
        ArrayList<Node> nodes = new ArrayList<Node>();
        for (Part part : parts) {
            for (int end = 0; end < Math.min(2, part.at.length); end++) {
                Coordinate c = part.at[end * (part.at.length - 1)];
                Node node = node(version, nodes, part, c);
                if (part.at.length == 1) {
                    node.points.add(part);
                    continue;
                }
                Coordinate towards = part.at[end == 0 ? 1 : part.at.length - 2];
                for (int i = 1; towards.equals2D(c) && i < part.at.length - 1; i++) {
                    towards = part.at[end == 0 ? i + 1 : part.at.length - 2 - i];
                }
                int k = 0;
                double angle = Math.atan2(towards.y - c.y, towards.x - c.x);
                while (k < node.angles.size() && node.angles.get(k) < angle) {
                    k++;
                }
                node.parts.add(k, part);
                node.ends.add(k, end);
                node.angles.add(k, angle);
                part.nodes[end] = node;
            }
        }
        for (Node node : nodes) {
            node.object = version.createObject(goth[0]);
        }
        for (Part part : parts) {
            part.geometry = version.createObject(goth[part.at.length == 1 ? 3 : 2]);
            part.geometry.setValue("goth-geometry-to-object", part.object);
            part.geometry.setValue("geometry", part.object.getValue("geometry"));
            if (part.at.length == 1) {
                continue;
            }
            part.link = version.createObject(goth[1]);
            Bag lines = new Bag(7);
            lines.addElement(part.geometry.copySetFlag(1));
            part.link.setValue("goth-link-to-line", lines);
        }
        for (Node node : nodes) {
            Set links = new Set(7);
            Bag points = new Bag(7);
            int m = node.parts.size();
            for (int k = 0; k < m; k++) {
                Part part = node.parts.get(k);
                int end = node.ends.get(k);
                links.addElement(part.link.copySetFlag(end));
                int next = (k + m - 1) % m;
                part.next[end] = node.parts.get(next).link.copySetFlag(2 * end + 1 - node.ends.get(next));
            }
            for (Part point : node.points) {
                points.addElement(point.geometry.copySetFlag(0));
            }
            node.object.setValue("goth-node-to-link", links);
            node.object.setValue("goth-to-point", points);
        }
        for (Part part : parts) {
            if (part.at.length > 1) {
                Set ends = new Set(7);
                Set next = new Set(7);
                for (int end = 0; end < 2; end++) {
                    ends.addElement(part.nodes[end].object.copySetFlag(end));
                    next.addElement(part.next[end]);
                }
                part.link.setValue("goth-link-to-node", ends);
                part.link.setValue("goth-link-to-link-clockwise", next);
            }
        }
    }

    /** The node at c: one within a share-node tolerance of the part's class, or exactly at c, or a new one. */
    private Node node(Version version, ArrayList<Node> nodes, Part part, Coordinate c) throws GothicException {
        for (Node node : nodes) {
            boolean shared = c.equals2D(node.at);
            ArrayList<Part> there = new ArrayList<Part>(node.parts);
            there.addAll(node.points);
            for (Rule rule : rules) {
                for (Part other : there) {
                    shared |= rule.type == 0 && c.distance(node.at) <= rule.tolerance
                        && (isA(version, part, rule.class1) && isA(version, other, rule.class2)
                            || isA(version, part, rule.class2) && isA(version, other, rule.class1));
                }
            }
            if (shared) {
                return node;
            }
        }
        Node node = new Node();
        node.at = c;
        nodes.add(node);
        return node;
    }

    /** Whether c lies farther than the tolerance from both ends of the part's line. */
    private static boolean away(Coordinate c, Part part, double tolerance) {
        return c.distance(part.at[0]) > tolerance && c.distance(part.at[part.at.length - 1]) > tolerance;
    }

    private static LineString line(Part part) {
        return new com.vividsolutions.jts.geom.GeometryFactory().createLineString(part.at);
    }

    private static boolean isA(Version version, Part part, String className) throws GothicException {
        Schema schema = version.getSchema();
        int classId = schema.getClassId(className);
        for (int base : schema.getAllBaseClasses(part.classId)) {
            if (base == classId) {
                return true;
            }
        }
        return part.classId == classId;
    }
}
