/*
 * Offers line smoothing in two ways: static methods that run a named algorithm on a line geometry,
 * and an interactive dialog built by myFunction. All but the Gaussian method hand the algorithm
 * name and its numeric parameters, boxed as Double, to Geometry.smooth. lineGaussian instead
 * compiles a Lull function from source text and calls it by name. In the dialog the user selects
 * an object, picks an algorithm by radio button and presses Compute. The listener then reads the
 * object's geometry, asks for each parameter through getDouble, calls the matching static method,
 * draws the result and destroys each geometry it created.
 */
package welvatro.tools;

import gothic.descriptor.Geometry;
import gothic.jade.desktop.GothicApplication;
import gothic.jade.desktop.GothicFunction;
import gothic.jade.dialog.GothicOptionPane;
import gothic.main.GothicException;
import gothic.main.GothicObject;
import gothic.support.Lull;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/*
Tools for smoothing geometries
*/
public class Smoothing extends GothicFunction
{
    /**
     * Name of the Lull function: LULL_FUNCTION_TEXT builds its declaration from this constant and
     * lineGaussian calls it by this name, so the two always agree.
     */
    private final static String LULL_FUNCTION = "genutil_line_gaussian_smoothing_JAVA";
    /**
     * Lull source for a function taking a geometry, sigma and decomposition step, in that order.
     * It wraps genutil_line_gaussian_smoothing between sch_protect_stack and sch_unprotect_stack.
     * On any status other than GOTH__NORMAL it prints the status and returns NULL_DESC in place of
     * a geometry.
     */
    private final static String LULL_FUNCTION_TEXT = "function GEOMETRY " +
        LULL_FUNCTION + "(   \n" +
        "    GEOMETRY geom_id, real sigma, real decomp_step)   \n" +
        "begin   \n" +
        "\tinteger st, st1;   \n" +
        "\tGEOMETRY ret_geom_id;  \n" +
        "\tsch_protect_stack();   \n" +
        "\tst := genutil_line_gaussian_smoothing(geom_id, sigma, \n" +
        "\t\tdecomp_step, ret_geom_id);   \n" +
        "\tsch_unprotect_stack();  \n" +
        "\tif (st != GOTH__NORMAL) then \n" +
        "   begin  \n" +
        "       " + "st1 := goth_printf(goth_stdout, \"error smoothing %d \", st); \n" +
        "\t\t" + "ret_geom_id := NULL_DESC;  \n" +
        "   end; \n" +
        "\treturn ret_geom_id;  \n" +
        "end;";
    /**
     * Display-time argument passed to DrawGeometry.draw for every smoothed result in myFunction.
     */
    private final static int DISP_TIME = 3;

    /**
     Smooth a line using Gaussian smoothing.
     Compiles and calls a Lull function for it.

     @param lineGeom the geometry to be smoothed
     @param sigma the smoothing parameter
     @param decompStep decompositionStep
     @return the smoothed line geometry, or null if compiling or smoothing failed
     @throws GothicException
     */
    public static Geometry lineGaussian(Geometry lineGeom, double sigma, double decompStep)
        throws GothicException {
        // Stays null unless the call succeeds, so both failure paths below end in the same null
        // return.
        Geometry smoothGeom = null;

        // The source is compiled again on every call. If ClarityLull.compile reports false, no
        // Lull call is made and null is returned.
        if (!ClarityLull.compile(LULL_FUNCTION_TEXT))
            return smoothGeom;

        try {
            // The argument array follows the Lull signature's order: geometry, sigma, decomp_step.
            // The value 28 is passed to callLull as given.
            smoothGeom = (Geometry)Lull.callLull
                (LULL_FUNCTION,
                 new Object[] {lineGeom, new Double(sigma), new Double(decompStep)},
                 28);
        } catch (GothicException e) {
            // The GothicException is caught here, so a failed call reaches the caller as a null
            // result, not as an exception.
            System.out.println("Smoothing error with geometry:");
            // Writes out the input geometry whose smoothing failed, right after the message above.
            lineGeom.writeLull(null);
            smoothGeom = null;            
        }

        return smoothGeom;
    }

    /**
     * Passes the tolerance as the only parameter of the "Douglas Peucker" algorithm. Unlike
     * lineGaussian, a GothicException from smooth goes to the caller. The caller owns the returned
     * geometry, and myFunction destroys it after drawing.
     */
    public static Geometry lineDouglasPeucker(Geometry lineGeom, double tolerance)
        throws GothicException {
        Geometry smoothGeom = lineGeom.smooth("Douglas Peucker", new Object[] {new Double(tolerance)});
        return smoothGeom;
    }

    /**
     * Runs "Akima" with the three parameters in the order a, b, c.
     */
    public static Geometry lineAkima(Geometry lineGeom, double a, double b, double c)
        throws GothicException {
        Geometry smoothGeom = lineGeom.smooth("Akima", new Object[] {new Double(a), new Double(b), new Double(c) });
        return smoothGeom;
    }

    /**
     * Runs "Cubic_1" with seven parameters in this order: a, b, c, then the x and y derivatives at
     * the first point, then those at the last point.
     */
    public static Geometry lineCubicSplineFirst(Geometry lineGeom, double a, double b, double c,
                                             double xDerivativeFirst, double yDerivativeFirst,
                                             double xDerivativeLast, double yDerivativeLast)
        throws GothicException {
        Geometry smoothGeom = lineGeom.smooth("Cubic_1", new Object[] {new Double(a), new Double(b), new Double(c), 
                                                                       new Double(xDerivativeFirst), new Double(yDerivativeFirst), 
                                                                       new Double(xDerivativeLast), new Double(yDerivativeLast)});
        return smoothGeom;
    }

    /**
     * Same parameter layout as lineCubicSplineFirst, but passed to the "Cubic_2" algorithm.
     */
    public static Geometry lineCubicSplineSecond(Geometry lineGeom, double a, double b, double c,
                                              double xDerivativeFirst, double yDerivativeFirst,
                                              double xDerivativeLast, double yDerivativeLast)
        throws GothicException {
        Geometry smoothGeom = lineGeom.smooth("Cubic_2", new Object[] { new Double(a), new Double(b), new Double(c), 
                                                                        new Double(xDerivativeFirst), new Double(yDerivativeFirst), 
                                                                        new Double(xDerivativeLast), new Double(yDerivativeLast)});
        return smoothGeom;
    }

    /**
     * Runs "Cubic_ring" with a, b, c. The method does not test whether the line is closed;
     * myFunction checks slTestRing before calling it.
     */
    public static Geometry lineCubicSplineRing(Geometry lineGeom, double a, double b, double c)
        throws GothicException {
        Geometry smoothGeom = lineGeom.smooth("Cubic_ring", new Object[] { new Double(a), new Double(b), new Double(c) });
        return smoothGeom;
    }

    /**
     * Runs "McConalogue" with the three parameters in the order a, b, c.
     */
    public static Geometry lineMcConalogue(Geometry lineGeom, double a, double b, double c)
        throws GothicException {
        Geometry smoothGeom = lineGeom.smooth("McConalogue", new Object[] { new Double(a), new Double(b), new Double(c) });
        return smoothGeom;
    }

    /**
     * Runs "Linear" with maxSeparation as its only parameter.
     */
    public static Geometry lineLinear(Geometry lineGeom, double maxSeparation)
        throws GothicException {
        Geometry smoothGeom = lineGeom.smooth("Linear", new Object[] { new Double(maxSeparation) });
        return smoothGeom;
    }    

    /**
     * Shows the prompt again and again until the typed text parses as a double, and only then
     * returns. After a bad entry, the second and third message lines are replaced before the next
     * round. For example, typing "abc" shows "Invalid double : abc" and "Enter a valid double"
     * under the prompt.
     */
    private double getDouble(String prompt)
    {
        // Create and display a JOptionPane to get a double precision number
        // Example: double n = getDouble("Enter a double");
        Object [] commentArray = { prompt, "", "" };
        // Giving a one-element options array makes OK the only button shown, replacing the buttons
        // that OK_CANCEL_OPTION would give.
        Object [] options = { "OK" };
        String inputValue = "";
        boolean validResponse = false;
        double response = 0.0;

        while (!validResponse) {
          // Create the JOptionPane that will collect the number from the user
          JOptionPane optionPane = new JOptionPane(commentArray,
                                 					    JOptionPane.QUESTION_MESSAGE,
                                 					    JOptionPane.OK_CANCEL_OPTION,
                                 					    null,
                                 					    options,
                                 					    options[0]);

          // Make this dialog display as an input question
          optionPane.setWantsInput(true);

          // JOptionPane.createDialog returns a modal dialog, so show() blocks until the user
          // closes it, and the input can be read right after.
          JDialog dialog = optionPane.createDialog(null, "Enter a double precision number");

          dialog.pack();
          dialog.show();

          // Holds the typed text, or JOptionPane.UNINITIALIZED_VALUE if no input value was set.
          String result = (String)optionPane.getInputValue();

          try {
            // Double.parseDouble ignores leading and trailing whitespace and accepts forms such as
            // "1e3", "NaN" and "Infinity". An empty string throws NumberFormatException.
            response = Double.parseDouble(result);
            validResponse = true;
          }
          catch (NumberFormatException exception) {
            // Shows the unset input marker as blank, so the error line reads "Invalid double : "
            // instead of the marker's text.
            if (result.equals(JOptionPane.UNINITIALIZED_VALUE)) result = "";
            // commentArray is reused by the next JOptionPane, so these two lines appear under the
            // original prompt on the retry.
            commentArray[1] = new StringBuffer("Invalid double : ").append(result).toString();
            commentArray[2] = "Enter a valid double";
          }

        }

        return response;

    }  // end getDouble


  /**
   * Builds a dialog created with the no-argument JDialog constructor, which is modeless, so the
   * user can change the selection in the display while it stays open. Each Compute press reads the
   * current selection anew.
   */
  public void myFunction()
  {
    JDialog    dialog = new JDialog();

    // Create radio buttons for algorithm selection

    final int numButtons = 8;
    // The array index, the action command and the listener's branch must stay in step: button i
    // carries command "i".
    JRadioButton[] radioButtons = new JRadioButton[numButtons];
    // Declared final so the anonymous listener below can read the chosen button at click time.
    final ButtonGroup group = new ButtonGroup();

    radioButtons[0] = new JRadioButton("Gaussian Smoothing");
    radioButtons[0].setActionCommand("0");

    radioButtons[1] = new JRadioButton("Douglas Peucker");
    radioButtons[1].setActionCommand("1");

    radioButtons[2] = new JRadioButton("Akima Interpolation");
    radioButtons[2].setActionCommand("2");
    
    radioButtons[3] = new JRadioButton("Cubic First Order");
    radioButtons[3].setActionCommand("3");

    radioButtons[4] = new JRadioButton("Cubic Second Order");
    radioButtons[4].setActionCommand("4");

    radioButtons[5] = new JRadioButton("Cubic Ring Smoothing");
    radioButtons[5].setActionCommand("5");

    radioButtons[6] = new JRadioButton("McConalogue Interpolation");
    radioButtons[6].setActionCommand("6");

    radioButtons[7] = new JRadioButton("Linear Interpolation");
    radioButtons[7].setActionCommand("7");

    for (int i = 0; i < numButtons; i++)
      group.add(radioButtons[i]);

    // Starting with one button selected means group.getSelection() has a selection to return when
    // Compute is pressed.
    radioButtons[0].setSelected(true);

    JButton selectButton = new JButton("Compute");
    selectButton.addActionListener(new ActionListener()
    {
        // For each click: check the selection, read and type-check its geometry, ask for the
        // parameters, smooth, draw, destroy the result, then destroy the input geometry.
        public void actionPerformed(ActionEvent e)
        {
                        // get current selection
                        GothicObject obj = SelectedObjects.getSelectedObject();
                        // Null here is taken to mean no single object is selected, and the click
                        // does nothing further.
                        if (obj == null) {
                            GothicOptionPane.showErrorDialog(null, "Please select a single object");
                            return;
                        }
                        try {
                            // Reads the geometry attribute of the selected object; the listener
                            // owns this geometry from here and destroys it on every normal exit.
                            Geometry geom = (Geometry)obj.getValue("geometry");
                            // Only geometries whose type is 1 are accepted. The geometry is
                            // destroyed before the early return because the cleanup at the end of
                            // the try is not reached.
                            if (geom.getType() != 1) {
                                geom.destroy();
                                GothicOptionPane.showErrorDialog(null, "Please select a line object");
                                return;
                            }

                            // Yields the action command of the selected button, "0" through "7",
                            // which picks one branch below.
                            String command = group.getSelection().getActionCommand();

                            if (command == "0")       // Gaussian smoothing
                            {
                                //
                                // Smoothing parameters
                                //
                                double sigma = getDouble("Enter the value for sigma");
                                // Parameters are asked for one at a time, and each prompt blocks
                                // until a valid number is entered.
                                double decompStep = getDouble("Enter the value for decompStep");

                                // Call Gaussian smoothing algorithm
                                Geometry smoothGeom = lineGaussian(geom, sigma, decompStep);

                                // lineGaussian returns null when smoothing failed
                                if (smoothGeom != null) {
                                    // Draw the smoothed geometry
                                    DrawGeometry.draw(smoothGeom, DISP_TIME);

                                    // Cleanup
                                    smoothGeom.destroy();
                                }

                            } // end Gaussian
                            else if (command == "1")  // Douglas Peucker
                            {
                                //
                                // Smoothing parameters
                                //
                                double tolerance = getDouble("Enter the value for tolerance");

                                // Call Douglas-Peucker simplification algorithm
                                Geometry smoothGeom = lineDouglasPeucker(geom, tolerance);

                                // Draw the simplified geometry
                                DrawGeometry.draw(smoothGeom, DISP_TIME);

                                // Cleanup
                                smoothGeom.destroy();

                            } // end Douglas Peucker
                            else if (command == "2")  // Akima interpolation
                            {
                                //
                                // Smoothing parameters
                                //
                                double a = getDouble("Enter the value for a");
                                double b = getDouble("Enter the value for b");
                                double c = getDouble("Enter the value for c");

                                // Call Akima algorithm
                                Geometry smoothGeom = lineAkima(geom, a, b, c);

                                // Draw the Akima interpolation
                                DrawGeometry.draw(smoothGeom, DISP_TIME);

                                // Cleanup
                                smoothGeom.destroy();

                            } // end AKIMA

                            else if (command == "3")  // Cubic First Order
                            {
                                //
                                // Smoothing parameters
                                //
                                double a = getDouble("Enter the value for a");
                                // The prompts follow lineCubicSplineFirst's parameter order, so
                                // each value lands in its matching argument.
                                double b = getDouble("Enter the value for b");
                                double c = getDouble("Enter the value for c");
                                double xDerivativeFirst = getDouble("Enter the value for xDerivativeFirst");
                                double yDerivativeFirst = getDouble("Enter the value for yDerivativeFirst");
                                double xDerivativeLast = getDouble("Enter the value for xDerivativeLast");
                                double yDerivativeLast = getDouble("Enter the value for yDerivativeLast");

                                // Call Cubic First Order algorithm
                                Geometry smoothGeom = lineCubicSplineFirst(geom, a, b, c, 
                                                                           xDerivativeFirst, yDerivativeFirst,
                                                                           xDerivativeLast, yDerivativeLast);

                                // Draw the Cubic First Order Spline interpolation
                                DrawGeometry.draw(smoothGeom, DISP_TIME);

                                // Cleanup
                                smoothGeom.destroy();

                            } // end Cubic Spline First Order

                            else if (command == "4") // Cubic Spline Second Order
                            {
                                //
                                //  Smoothing parameters
                                //
                                double a = getDouble("Enter the value for a");
                                // Same seven prompts as the first-order case, in the order
                                // lineCubicSplineSecond expects.
                                double b = getDouble("Enter the value for b");
                                double c = getDouble("Enter the value for c");
                                double xDerivativeFirst = getDouble("Enter the value for xDerivativeFirst");
                                double yDerivativeFirst = getDouble("Enter the value for yDerivativeFirst");
                                double xDerivativeLast = getDouble("Enter the value for xDerivativeLast");
                                double yDerivativeLast = getDouble("Enter the value for yDerivativeLast");

                                // Call Cubic Spline Second Order algorithm
                                Geometry smoothGeom = lineCubicSplineSecond(geom, a, b, c, 
                                                                            xDerivativeFirst, yDerivativeFirst,
                                                                            xDerivativeLast, yDerivativeLast);

                                // Draw the Cubic Spline Second Order interpolation
                                DrawGeometry.draw(smoothGeom, DISP_TIME);

                                // Cleanup
                                smoothGeom.destroy();

                            } // end Cubic Spline Second Order

                            else if (command == "5") // Cubic Ring Smoothing
                            {
                                // The three parameters are asked for before the closed-line test,
                                // so they are entered even when the line is then rejected.
                                double a = getDouble("Enter the value for a");
                                double b = getDouble("Enter the value for b");
                                double c = getDouble("Enter the value for c");

                                // Verify object is a RING (closed)
                                if (!geom.slTestRing()) {
                                    // Destroyed here because the return skips the cleanup at the
                                    // end of the try.
                                    geom.destroy();
                                    GothicOptionPane.showErrorDialog(null, 
                                                                     "Please select a closed line object");
                                    return;
                                }

                                // Call Cubic Ring Smooth algorithm
                                Geometry smoothGeom = lineCubicSplineRing(geom, a, b, c);

                                // Draw the Cubic Ring Smoothing interpolation
                                DrawGeometry.draw(smoothGeom, DISP_TIME);

                                // Cleanup
                                smoothGeom.destroy();

                            } // end Cubic Ring Smoothing

                            else if (command == "6")  // McConalogue interpolation
                            {
                                //
                                // Smoothing parameters
                                //
                                double a = getDouble("Enter the value for a");
                                double b = getDouble("Enter the value for b");
                                double c = getDouble("Enter the value for c");

                                // Call McConalogue algorithm
                                Geometry smoothGeom = lineMcConalogue(geom, a, b, c);

                                // Draw the McConalogue interpolation
                                DrawGeometry.draw(smoothGeom, DISP_TIME);

                                // Cleanup
                                smoothGeom.destroy();

                            } // end McConalogue
                            else if (command == "7") // Linear interpolation
                            {
                                
                                // Prompts for the single parameter of the linear algorithm.
                                double maxSeparation = getDouble("Enter the value for maxSeparation");

                                // Call Linear interpolation algorithm
                                Geometry smoothGeom = lineLinear(geom, maxSeparation);

                                // Draw the Linear interpolation
                                DrawGeometry.draw(smoothGeom, DISP_TIME);

                                // Cleanup
                                smoothGeom.destroy();

                            } // end Linear interpolation


                            // Cleanup
                            geom.destroy();

                        } catch (GothicException x) {
                            // A GothicException from reading the object, smoothing or drawing is
                            // reported through handleError, and the dialog stays open for another
                            // try.
                            GothicApplication.handleError("Error smoothing.", x);
                        }                          

         } // end of actionPerformed
     } // end of ActionListener

    );  // end of call of AddActionListener function and code


    // Lay out the label and the radio buttons in a vertical box

    int numChoices = radioButtons.length;

    // Holds the instruction label and the radio buttons, stacked top to bottom by the PAGE_AXIS
    // BoxLayout.
    JPanel box = new JPanel();
    JLabel label = new JLabel("Select a line geometry in the display window, "+
                              " then select a smoothing algorithm: ");
    box.setLayout(new BoxLayout(box, BoxLayout.PAGE_AXIS));
    box.add(label);
    for (int i = 0; i < numChoices; i++) {
         box.add(radioButtons[i]);
    }

    // BorderLayout puts the choices at the top and the Compute button at the bottom.
    JPanel pane = new JPanel(new BorderLayout());
    pane.add(box, BorderLayout.NORTH);
    pane.add(selectButton, BorderLayout.SOUTH);

    dialog.getContentPane().add(pane);
    dialog.pack();
    // The dialog is modeless, so this call returns while the dialog stays on screen; later work
    // happens only in the Compute listener.
    dialog.show();

  }  // end of myFunction

  /**
   * Returns the fixed label "Test Smoothing".
   */
  public String myFunctionName()
  {
    return "Test Smoothing";
  }

}
