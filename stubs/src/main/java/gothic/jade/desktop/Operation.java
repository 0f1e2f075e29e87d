package gothic.jade.desktop;

import gothic.main.GothicException;

import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

/**
 * Stand-in for an interactive operation on a view's stack: it takes the clicks in the view until
 * it sets finished. By default a click is handed on as world coordinates when the operation
 * handles them, and abandoning ends it.
 */
public class Operation {
    protected GothicFunction myFunction;
    protected GothicView myView;
    protected boolean finished;

    public Operation() throws GothicException {
    }

    public boolean isAcceptHandled() throws GothicException {
        return false;
    }

    public void abandonPressed() throws GothicException {
        finished = true;
    }

    public boolean isWorldCoordsHandled() throws GothicException {
        return false;
    }

    public void mousePressed(MouseEvent e) throws GothicException {
        if (isWorldCoordsHandled()) {
            worldCoordsReceived(myView.getWorldCoordsFromImageCoords(e.getX(), e.getY()));
        }
    }

    public void worldCoordsReceived(Point2D.Double worldCoords) throws GothicException {
    }
}
