/*
 * Shows a geometry on the current view's image panel for a given number of seconds, in red unless
 * a colour is given. drawGeometry splits composite areas, lines and points into their simple
 * parts, and simple points become a small rotated cross. Every part that reaches drawInThread is
 * redrawn from its own copy on a background thread. Because each thread works on a copy, callers
 * destroy their geometries as soon as the draw call returns, as drawTriangle, drawVertex and the
 * composite loops do.
 */
package welvatro.tools;

import gothic.descriptor.Geometry;
import gothic.jade.desktop.GothicApplication;
import gothic.jade.desktop.ImagePanel;
import gothic.main.GothicException;
import gothic.support.util.CoordPair;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * Class to draw geometries onto the display.
 * (creates a new thread to do this)
 */
public class DrawGeometry 
{
    /**
     * get the graphics object from the current view
     */
    public static void draw(Geometry geom, int seconds, Color colour) throws GothicException// if we want to specify a colour
    {
        GothicApplication appl = GothicApplication.getApplication();
        ImagePanel panel = appl.getCurrentView().getImagePanel();
        // The colour is set on this graphics object, which the drawing threads go on using.
        Graphics2D graphics = (Graphics2D)panel.getGraphics();
        graphics.setColor(colour);
        drawGeometry(geom, seconds, panel, graphics);
    }
    
    public static void draw(Geometry geom, int seconds) throws GothicException
    {
        GothicApplication appl = GothicApplication.getApplication();
        ImagePanel panel = appl.getCurrentView().getImagePanel();
        Graphics2D graphics = (Graphics2D)panel.getGraphics();
        graphics.setColor(Color.RED);
        drawGeometry(geom, seconds, panel, graphics);
    }
// draw a triangle with its apexes
    public static void drawTriangle(CoordPair node1, CoordPair node2, CoordPair node3,
                                    int seconds) throws GothicException
    {
        // The three apexes form one line, which slCloseRing turns into a ring; the area is built
        // from that ring, after which the ring is no longer needed.
        Geometry ring = Geometry.simpBuild(1,null);
        ring.slAddVertex(4, 0, node1.x, node1.y);
        ring.slAddVertex(4, 0, node2.x, node2.y);
        ring.slAddVertex(4, 0, node3.x, node3.y);
        ring.slCloseRing();
        Geometry area = Geometry.saBuildFromRing(ring);
    	ring.destroy();
        // Destroying the area straight after drawing works because drawInThread draws its own
        // copy.
        draw(area, seconds);
        area.destroy();
    }
 // draw a point only (represented by a coordinate pair)
    public static void drawVertex(double x, double y, int seconds) throws GothicException
    {
        // A point goes through drawSimplePoint, so it appears as a small diagonal cross.
        Geometry point = Geometry.spBuild(null,x,y);
        draw(point, seconds);
        point.destroy();
    }
    
    private static void drawInThread(Geometry geom, int seconds,
        ImagePanel panel, Graphics2D graphics) throws GothicException
    {
        // The thread owns this copy and destroys it when time is up, so the caller's geometry can
        // be freed at once.
        final Geometry geomF = geom.copy();
        final ImagePanel panelF = panel;
        final Graphics2D graphicsF = graphics;
        final int secondsF = seconds;
        Thread t = new Thread(
            new Runnable() {
                public void run()
                {
                    long startTime = System.currentTimeMillis();
                    long currTime;
                    // The do-while draws at least once even when seconds is 0, then redraws
                    // without pause until the elapsed whole seconds reach the limit; for seconds =
                    // 2, it stops once 2000 ms have passed.
                    do
                    {
                        panelF.drawGeometry(graphicsF,geomF,null);
                        currTime = System.currentTimeMillis();
                    } while((currTime - startTime) / 1000 < secondsF);
                    geomF.destroy();
                }
            }
        );
        t.start();
    }
    private static void drawGeometry(Geometry geom, int seconds,ImagePanel panel, Graphics2D graphics) throws GothicException
    { 
        // Any type not matched below goes straight to a drawing thread.
        if(geom.getType() == 5) // composite area
            drawComplexArea(geom, seconds, panel, graphics);
        else if(geom.getType() == 4) // composite line
            drawComplexLine(geom, seconds, panel, graphics);
        else if(geom.getType() == 3) // composite point
            drawComplexPoint(geom, seconds, panel, graphics);
        else if(geom.getType() == 0) // simple point
            drawSimplePoint(geom, seconds, panel, graphics);
        else
            drawInThread(geom,seconds,panel,graphics);
    }

    private static void drawSimplePoint(Geometry geom, int seconds, ImagePanel panel, 
                                        Graphics2D graphics) throws GothicException
    {
        // just draw a line to represent the point
        Geometry axisGeom = buildOrientedAxisGeom(geom.spGetCoord(), Math.PI/4, 0.5);
        drawComplexLine(axisGeom, seconds, panel, graphics);
        axisGeom.destroy();
    }

    private static void drawComplexPoint(Geometry geom, int seconds, ImagePanel panel, 
                                         Graphics2D graphics) throws GothicException
    {
        int numPoints = geom.compCountSimple(0);
        
        // Parts are taken by 1-based position, and each is freed as soon as its drawing thread has
        // started.
        for(int ii = 1; ii <= numPoints; ii++)
        {
            Geometry tempGeom = geom.compGetSimple(6, ii, 
                                                   true);
            drawSimplePoint(tempGeom, seconds, panel, graphics);
            tempGeom.destroy();
        }
    }

    private static void drawComplexLine(Geometry geom, int seconds, ImagePanel panel, 
                                        Graphics2D graphics) throws GothicException
    {
        int numLines = geom.compCountSimple(1);
        
        // Each part gets its own thread, so a composite with n parts starts n threads redrawing at
        // once; composite areas do the same.
        for(int ii = 1; ii <= numLines; ii++)
        {  
            Geometry tempGeom = geom.compGetSimple(7, ii, 
                                                   true);
            drawInThread(tempGeom, seconds, panel, graphics);
            tempGeom.destroy();
        }
    }

    private static void drawComplexArea(Geometry geom, int seconds, ImagePanel panel,  
                                        Graphics2D graphics) throws GothicException
    {
        int numAreas = geom.compCountSimple(2);
        
        for(int ii = 1; ii <= numAreas; ii++)
        {  
            Geometry tempGeom = geom.compGetSimple(8, ii, 
                                                   true);
            drawInThread(tempGeom, seconds, panel, graphics);
            tempGeom.destroy();
        }
    }
	
	/** draw an axis from 2 oriented geometries
		*/
	public static void drawOrientationModPiByTwo(CoordPair centre, double orientation,int seconds) throws GothicException {
		// The arms reach 50 either side of the centre. Two equal perpendicular lines look the same
		// after a π/2 turn, so orientations that differ by π/2 draw identically.
		Geometry axisGeom = buildOrientedAxisGeom(centre, orientation, 50);
		draw(axisGeom,seconds);
		axisGeom.destroy();
	}
	
	/** create a composite line geometry from 2 oriented geometries, along the x and y axis, 
		*  rotated to orientation.
	*/
	private static Geometry buildOrientedAxisGeom(CoordPair centre, double orientation, double axisLen) throws GothicException {
		// With centre (10, 20) and axisLen 50, one line runs from (-40, 20) to (60, 20) and the
		// other from (10, -30) to (10, 70), and both are then rotated about the centre.
		Geometry axisGeom = Geometry.compBuild(1,null);
		//calculate the axis line geometry
		Geometry xLine = Geometry.simpBuild(1,null);
	    xLine.slAddVertex(4, 0, centre.x - axisLen,centre.y);
	    xLine.slAddVertex(4, 0, centre.x + axisLen,centre.y);
		// Each part is destroyed once it has been added, and the caller destroys the returned
		// composite.
		axisGeom.compAddSimple(xLine, false);
		xLine.destroy();
		Geometry yLine = Geometry.simpBuild(1,null);
		yLine.slAddVertex(4, 0, centre.x, centre.y - axisLen);
		yLine.slAddVertex(4, 0, centre.x, centre.y + axisLen);
		axisGeom.compAddSimple(yLine, false);
		yLine.destroy();
		axisGeom.rotate(centre.x, centre.y, orientation);
		return axisGeom;
	}
}
