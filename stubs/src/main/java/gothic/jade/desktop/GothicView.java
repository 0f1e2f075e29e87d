package gothic.jade.desktop;

import gothic.descriptor.Version;

import java.awt.BorderLayout;
import java.awt.geom.Point2D;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Stand-in for a map view: its image panel, its operation stack and a status line that tells
 * what is selected or which operation waits for a click.
 */
public class GothicView {
    private final ImagePanel panel;
    private final OperationStack stack;
    private final JLabel status = new JLabel(" ");
    private final JPanel component = new JPanel(new BorderLayout());

    GothicView(Version version) {
        stack = new OperationStack(this);
        panel = new ImagePanel(version, stack);
        component.add(panel, BorderLayout.CENTER);
        component.add(status, BorderLayout.SOUTH);
        showStatus("Click an object to select it (shift adds).");
    }

    public void redrawImage() {
        panel.repaint();
    }

    public ImagePanel getImagePanel() {
        return panel;
    }

    public OperationStack getStack() {
        return stack;
    }

    public Point2D.Double getWorldCoordsFromImageCoords(int x, int y) {
        return panel.toWorld(x, y);
    }

    JComponent getComponent() {
        return component;
    }

    void showStatus(String text) {
        status.setText(text);
    }
}
