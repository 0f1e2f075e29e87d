package gothic.jade.desktop;

import gothic.descriptor.Geometry;
import gothic.descriptor.Version;
import gothic.main.GothicException;
import gothic.main.GothicObject;

import com.vividsolutions.jts.awt.ShapeWriter;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.GeometryFactory;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * Stand-in for the map image of a view: it draws the "geometry" of every object of the version,
 * fitted to the panel (areas under lines under points, a colour for each class, the selection in
 * orange on top). A click picks, within 5 pixels, a point before a line before an area, then the nearest,
 * then the smallest area. Escape abandons the operation on top of the stack.
 */
public class ImagePanel extends JPanel {
    private static final int MARGIN = 20;
    private static final double PICK_PIXELS = 5;

    private final Version version;
    private final OperationStack stack;
    private AffineTransform toImage = new AffineTransform();

    ImagePanel(Version version, OperationStack stack) {
        this.version = version;
        this.stack = stack;
        setBackground(Color.WHITE);
        addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                stack.mousePressed(e);
            }
        });
        getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "abandon");
        getActionMap().put("abandon", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                stack.escapePressed();
            }
        });
    }

    /**
     * In this stub the style argument is ignored, and the geometry is drawn with whatever colour
     * and stroke the graphics already has, whereas the host's view draws it in the given style.
     */
    public void drawGeometry(Graphics2D g, Geometry geom, Object style) {
        g.draw(shape(geom.toJts()));
    }

    /** The image point of a world point, as the view now draws it. */
    public Point2D.Double toImage(double x, double y) {
        Point2D.Double p = new Point2D.Double();
        toImage.transform(new Point2D.Double(x, y), p);
        return p;
    }

    Point2D.Double toWorld(int x, int y) {
        Point2D.Double p = new Point2D.Double();
        try {
            toImage.inverseTransform(new Point2D.Double(x, y), p);
        } catch (NoninvertibleTransformException e) {
            throw new IllegalStateException(e);
        }
        return p;
    }

    /** The object drawn under an image point, or null. */
    GothicObject objectAt(int x, int y) {
        Point2D.Double w = toWorld(x, y);
        com.vividsolutions.jts.geom.Geometry click = new GeometryFactory().createPoint(new Coordinate(w.x, w.y));
        double tolerance = PICK_PIXELS / toImage.getScaleX();
        GothicObject best = null;
        double[] bestRank = null;
        for (Map.Entry<GothicObject, com.vividsolutions.jts.geom.Geometry> e : geometries().entrySet()) {
            com.vividsolutions.jts.geom.Geometry g = e.getValue();
            double d = g.distance(click);
            double[] rank = {g.getDimension(), d, g.getArea()};
            if (d <= tolerance && (bestRank == null || compare(rank, bestRank) < 0)) {
                best = e.getKey();
                bestRank = rank;
            }
        }
        return best;
    }

    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        Graphics2D g = (Graphics2D) graphics;
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Map<GothicObject, com.vividsolutions.jts.geom.Geometry> all = geometries();
        fit(all);
        ArrayList<Map.Entry<GothicObject, com.vividsolutions.jts.geom.Geometry>> order = new ArrayList<>(all.entrySet());
        order.sort((a, b) -> compare(drawOrder(a.getKey(), a.getValue()), drawOrder(b.getKey(), b.getValue())));
        for (Map.Entry<GothicObject, com.vividsolutions.jts.geom.Geometry> e : order) {
            Shape shape = shape(e.getValue());
            boolean selected = stack.getSelectedObjects().contains(e.getKey());
            Color colour = selected ? Color.ORANGE : classColour(e.getKey());
            if (e.getValue().getDimension() == 2) {
                g.setColor(new Color(colour.getRed(), colour.getGreen(), colour.getBlue(), 50));
                g.fill(shape);
            }
            g.setColor(colour);
            g.setStroke(new BasicStroke(selected ? 3f : 1.5f));
            g.draw(shape);
        }
    }

    /** Selected objects last, then areas before lines before points, larger areas first. */
    private double[] drawOrder(GothicObject object, com.vividsolutions.jts.geom.Geometry g) {
        return new double[] {stack.getSelectedObjects().contains(object) ? 1 : 0, -g.getDimension(), -g.getArea()};
    }

    /** Sets the transform that fits the data range into the panel, north up. */
    private void fit(Map<GothicObject, com.vividsolutions.jts.geom.Geometry> all) {
        Envelope range = new Envelope();
        for (com.vividsolutions.jts.geom.Geometry g : all.values()) {
            range.expandToInclude(g.getEnvelopeInternal());
        }
        if (range.isNull()) {
            range.expandToInclude(0, 0);
        }
        double w = getWidth() - 2 * MARGIN;
        double h = getHeight() - 2 * MARGIN;
        double scale = Math.min(w / Math.max(range.getWidth(), 1e-9), h / Math.max(range.getHeight(), 1e-9));
        if (range.getWidth() == 0 && range.getHeight() == 0 || scale <= 0) {
            scale = 1;
        }
        AffineTransform t = new AffineTransform();
        t.translate(MARGIN + (w - range.getWidth() * scale) / 2, MARGIN + (h + range.getHeight() * scale) / 2);
        t.scale(scale, -scale);
        t.translate(-range.getMinX(), -range.getMinY());
        toImage = t;
    }

    private Shape shape(com.vividsolutions.jts.geom.Geometry g) {
        AffineTransform t = toImage;
        return new ShapeWriter((src, dest) -> t.transform(new Point2D.Double(src.x, src.y), dest)).toShape(g);
    }

    private Map<GothicObject, com.vividsolutions.jts.geom.Geometry> geometries() {
        LinkedHashMap<GothicObject, com.vividsolutions.jts.geom.Geometry> all = new LinkedHashMap<>();
        try {
            for (GothicObject object : version.allObjects()) {
                Object value = object.getValue("geometry");
                if (value instanceof Geometry) {
                    all.put(object, ((Geometry) value).toJts());
                }
            }
        } catch (GothicException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return all;
    }

    private static Color classColour(GothicObject object) {
        try {
            return Color.getHSBColor((object.getGothicClassId() * 0.618f) % 1f, 0.8f, 0.7f);
        } catch (GothicException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static int compare(double[] a, double[] b) {
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                return a[i] < b[i] ? -1 : 1;
            }
        }
        return 0;
    }
}
