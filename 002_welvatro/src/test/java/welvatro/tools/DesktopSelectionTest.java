/*
 * Checks the desktop commands that show the TOIDs behind a selected object, plus the helpers that
 * read the selection and draw on the view. All steps run through DesktopFixture with clicks at
 * world points. The drawing checks capture the screen with Robot and look for the expected colours
 * near world points converted to panel pixels.
 */
package welvatro.tools;

import static org.junit.Assert.*;

import gothic.descriptor.Geometry;
import gothic.jade.desktop.ImagePanel;
import gothic.main.GothicObject;
import gothic.support.util.CoordPair;

import com.vividsolutions.jts.io.WKTReader;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/** The desktop's TOID dialogs and the selection and drawing helpers. */
public class DesktopSelectionTest {
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    /**
     * The TOID message starts with this header and then lists one TOID per line, each ending in a
     * newline.
     */
    static final String HEADER = "This object was generalised from objects\nwith the following TOIDs:\n\n";

    @Test
    public void displaySourceToids() throws Exception {
        DesktopFixture d = DesktopFixture.open(null);
        d.click(177, 310, false); // the amalgam 42, between its two buildings
        d.run(new DisplaySourceToids());
        assertEquals(List.of(HEADER + "osgb1000000000040\nosgb1000000000041\n"), d.dialogs);
        // Clicking a building selects it, and its class is not the amalgam class the command
        // requires.
        d.click(160, 310, false); // its building 40: a wrong class
        d.run(new DisplaySourceToids());
        assertEquals(List.of("Please select a single object of class AGENT_RURAL_BUILDING_AMALGAM."), d.dialogs);
    }

    @Test
    public void displayParentDualsToids() throws Exception {
        DesktopFixture d = DesktopFixture.open(null);
        d.click(200, 210, false); // the centreline 13 between the dual links 1 and 3
        d.run(new DisplayParentDualsToids());
        assertEquals(List.of(HEADER + "osgb4000000000001\nosgb4000000000003\n"), d.dialogs);
        d.click(450, 400, false); // nothing: the selection is empty
        d.run(new DisplayParentDualsToids());
        assertEquals(List.of("Please select a single object of class Road_Centre_polyline."), d.dialogs);
    }

    @Test
    public void selectionAndDrawingHelpers() throws Exception {
        DesktopFixture d = DesktopFixture.open(null);
        // The plain click selects dual link 1, and the shift click adds amalgam 42 to that
        // selection.
        d.click(200, 220, false);
        d.click(177, 310, true); // shift adds the amalgam to the dual link 1
        Object[] got = new Object[4];
        // The selection calls run inside answering so that the dialogs they raise are dismissed
        // and recorded.
        d.answering(() -> {
            got[0] = SelectedObjects.getSelectedObjects();
            got[1] = SelectedObjects.getSelectedObjects("Road_Link_polyline");
            got[2] = SelectedObjects.getSelectedObject();
            got[3] = SelectedObjects.getSelectedObjects("AGENT_URBAN");
        });
        // The array keeps selection order, and the class filter keeps only link 1. With two
        // objects selected, getSelectedObject gives null after the single-object dialog, and a
        // class with no selected objects gives null after the second dialog.
        assertArrayEquals(new GothicObject[] {d.object(1), d.object(42)}, (GothicObject[]) got[0]);
        assertArrayEquals(new GothicObject[] {d.object(1)}, (GothicObject[]) got[1]);
        assertNull(got[2]);
        assertNull(got[3]);
        assertEquals(List.of("Please select a single object.", "Please select at least one object of class: AGENT_URBAN."), d.dialogs);

        DrawGeometry.draw(Geometry.fromJts(new WKTReader().read("LINESTRING (100 400, 500 400)")), 2, Color.GREEN);
        DrawGeometry.drawVertex(700, 300, 2);
        DrawGeometry.drawTriangle(new CoordPair(150, 600), new CoordPair(230, 600), new CoordPair(190, 660), 2);
        DrawGeometry.drawOrientationModPiByTwo(new CoordPair(450, 120), 0, 2);
        // The pause and sync give the drawing time to reach the screen before the capture.
        Thread.sleep(700);
        Toolkit.getDefaultToolkit().sync();
        ImagePanel panel = d.app.getCurrentView().getImagePanel();
        BufferedImage shot = new Robot().createScreenCapture(new Rectangle(panel.getLocationOnScreen(), panel.getSize()));
        // The green check is at the line's midpoint; the red checks cover the vertex and two
        // triangle edge midpoints, (190,600) and (210,630).
        assertTrue(drawn(shot, panel, 300, 400, Color.GREEN));
        assertTrue(drawn(shot, panel, 700, 300, Color.RED));
        assertTrue(drawn(shot, panel, 190, 600, Color.RED));
        assertTrue(drawn(shot, panel, 210, 630, Color.RED));
        // Red appears 40 units from (450,120) along x and along y alike, and none at (300,300).
        assertTrue(drawn(shot, panel, 410, 120, Color.RED));
        assertTrue(drawn(shot, panel, 450, 160, Color.RED));
        assertFalse(drawn(shot, panel, 300, 300, Color.RED));
    }

    /** Whether the colour is on the screen within 2 pixels of a world point. */
    static boolean drawn(BufferedImage shot, ImagePanel panel, double x, double y, Color colour) {
        Point2D.Double p = panel.toImage(x, y);
        for (int i = -2; i <= 2; i++) {
            for (int j = -2; j <= 2; j++) {
                // Alpha is masked off so that only the RGB channels are compared across the 5x5
                // pixel square.
                if ((shot.getRGB((int) Math.round(p.x) + i, (int) Math.round(p.y) + j) & 0xffffff) == (colour.getRGB() & 0xffffff)) {
                    return true;
                }
            }
        }
        return false;
    }
}
