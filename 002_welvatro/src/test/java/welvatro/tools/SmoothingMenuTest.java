package welvatro.tools;

import static org.junit.Assert.*;
import static welvatro.tools.DesktopFixture.edt;

import gothic.jade.desktop.ImagePanel;

import com.vividsolutions.jts.geom.Coordinate;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Robot;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/** The Test Smoothing menu on the desktop, and a Lull text that can't be compiled. */
public class SmoothingMenuTest {
    @Rule
    public Timeout timeout = Timeout.seconds(120);

    DesktopFixture d;
    /**
     * Filled in the dialog's component order. smooth relies on indices 0 to 7 choosing an
     * algorithm and index 8 starting the run.
     */
    List<AbstractButton> buttons = new ArrayList<AbstractButton>();

    /**
     * Walks the component tree depth-first and checks every component, nested ones included.
     */
    static void collect(Container c, List<AbstractButton> found) {
        for (Component child : c.getComponents()) {
            if (child instanceof AbstractButton) {
                found.add((AbstractButton) child);
            }
            if (child instanceof Container) {
                collect((Container) child, found);
            }
        }
    }

    /** Selects the object at a world point, runs the algorithm on it with the replies, and gives the dialogs' count. */
    int smooth(double x, double y, int algorithm, String... replies) throws Exception {
        d.click(x, y, false);
        d.answering(() -> edt(() -> {
            buttons.get(algorithm).setSelected(true);
            buttons.get(8).doClick();
        }), replies);
        // The fixture's dialog list covers only the latest run, as the get(3) and get(0) reads
        // below show.
        return d.dialogs.size();
    }

    /** Whether red is drawn at the world point. */
    boolean drawn(double x, double y) throws Exception {
        ImagePanel panel = d.app.getCurrentView().getImagePanel();
        // Polls up to 40 times at 50 ms, about two seconds, because the drawing may land after the
        // click returns.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            Toolkit.getDefaultToolkit().sync(); // the drawing thread's X requests reach the screen
            BufferedImage shot = new Robot().createScreenCapture(new Rectangle(panel.getLocationOnScreen(), panel.getSize()));
            if (DesktopSelectionTest.drawn(shot, panel, x, y, Color.RED)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void testSmoothingMenu() throws Exception {
        // Line k runs along y = 10k and rises 2 at x = 10 and 30. At x = 5 it passes y = 10k + 1,
        // which is where the clicks below aim.
        StringBuilder data = new StringBuilder();
        for (int k = 0; k < 8; k++) {
            int y = 10 * k;
            data.append(k + 1).append("\tRoad_Link_polyline\tgeometry=LINESTRING (0 " + y + ", 10 " + (y + 2) + ", 20 " + y
                + ", 30 " + (y + 2) + ", 40 " + y + ")\n");
        }
        data.append("9\tRoad_Link_polyline\tgeometry=LINESTRING (50 50, 60 50, 60 60, 50 60, 50 50)\n");
        data.append("10\tBuilding_polygon\tgeometry=POLYGON ((50 0, 60 0, 60 10, 50 10, 50 0))\n");
        d = DesktopFixture.open(data.toString());
        d.run(new Smoothing());
        // Moves the tool's showing dialog to (950, 0) and gathers its buttons on the Swing event
        // thread.
        edt(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    w.setLocation(950, 0);
                    collect((JDialog) w, buttons);
                }
            }
        });
        assertEquals(9, buttons.size());

        // each algorithm on its own line; the Gaussian's wrong number is asked again
        assertEquals(3, smooth(5, 1, 0, "abc", "2", "1"));
        assertTrue(drawn(40, 0));
        // its Gaussian keeps the ends and moves the inner vertices toward the mean line y = 1
        Coordinate[] g = Smoothing.lineGaussian(GeomTestData.geom("LINESTRING (0 0, 10 2, 20 0, 30 2, 40 0)"), 2, 1)
            .toJts().getCoordinates();
        assertEquals(new Coordinate(0, 0), g[0]);
        assertEquals(new Coordinate(40, 0), g[g.length - 1]);
        for (int i = 1; i < g.length - 1; i++) {
            assertEquals(1, g[i].y, 0.75);
        }
        assertEquals(1, smooth(5, 11, 1, "0.5"));
        assertTrue(drawn(10, 12));
        // Spline algorithms ask three values; the two end-condition variants ask seven.
        String[] spline = {"0.5", "0", "0"};
        String[] ends = {"0.5", "0", "0", "1", "0", "1", "0"};
        assertEquals(3, smooth(5, 21, 2, spline));
        assertTrue(drawn(10, 22));
        assertEquals(7, smooth(5, 31, 3, ends));
        assertTrue(drawn(10, 32));
        assertEquals(7, smooth(5, 41, 4, ends));
        assertTrue(drawn(10, 42));
        assertEquals(3, smooth(55, 50, 5, spline));
        assertTrue(drawn(60, 60));
        assertEquals(3, smooth(5, 61, 6, spline));
        assertTrue(drawn(10, 62));
        assertEquals(1, smooth(5, 71, 7, "1"));
        assertTrue(drawn(10, 72));

        // refused: a line that is no ring for Cubic Ring, an area
        assertEquals(4, smooth(5, 51, 5, "0.5", "0", "0", ""));
        assertEquals("Please select a closed line object", d.dialogs.get(3));
        // (55 5) is inside the building, and the refusal is the only dialog.
        assertEquals(1, smooth(55, 5, 0, ""));
        assertEquals("Please select a line object", d.dialogs.get(0));
    }

    @Test
    public void clarityLullCompile() throws Exception {
        // A fixture with no desktop opened is enough here, because only compilation and its dialog
        // are checked.
        d = new DesktopFixture();
        boolean[] compiled = new boolean[2];
        d.answering(() -> {
            compiled[0] = ClarityLull.compile("function boolean f_JAVA(VAC v)\nbegin\n\treturn true;\nend;");
            compiled[1] = ClarityLull.compile("function boolean g_JAVA(VAC v)\nbegin\n\tst := topoprim_get_data(v, \"optimise_modify\", b);\nend;");
        }, "");
        // compile answers false for the text that returns true, and true for the second text,
        // whose error dialog is the only one shown. The first text is also printed to the output.
        assertFalse(compiled[0]);
        assertTrue(compiled[1]);
        assertTrue(d.out.startsWith("function boolean f_JAVA(VAC v)"));
        assertEquals(List.of("Error compiling Lull code.\ngothic.main.GothicException: An error occured with status code: 1136"), d.dialogs);
    }
}
