package gothic.jade.desktop;

import gothic.descriptor.Dataset;
import gothic.descriptor.Schema;
import gothic.descriptor.Version;
import gothic.main.GothicException;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Stand-in for the host desktop: one window with one document (a version) shown in one map view,
 * and a menu of the functions listed in the resource /gothic-functions.txt (one class name a
 * line). Menu commands run on the Swing event thread, and what they throw is shown in an error
 * dialog and printed on standard error; the view is redrawn after each command.
 */
public class GothicApplication {
    private static GothicApplication application;

    private final JFrame frame;
    private final GothicDocument document;

    private GothicApplication(Version version, String title) throws GothicException {
        document = new GothicDocument(version);
        frame = new JFrame(title);
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        JMenu menu = new JMenu("Functions");
        for (GothicFunction function : registeredFunctions()) {
            JMenuItem item = new JMenuItem(function.myFunctionName());
            item.addActionListener(e -> runFunction(function));
            menu.add(item);
        }
        JMenuBar bar = new JMenuBar();
        bar.add(menu);
        frame.setJMenuBar(bar);
        frame.getContentPane().add(document.getCurrentView().getComponent(), BorderLayout.CENTER);
        frame.setSize(900, 700);
        frame.setLocation(0, 0);
    }

    /** Starts the desktop on a dataset file: java gothic.jade.desktop.GothicApplication FILE */
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: java gothic.jade.desktop.GothicApplication DATASET_FILE");
            System.exit(2);
        }
        Schema schema = Schema.read(resource("/gothic-schema.txt"));
        Version version = Dataset.read(schema, new FileReader(args[0], StandardCharsets.UTF_8));
        open(version, "Gothic desktop - " + args[0]);
        application.frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    }

    /** Shows a new window on the version (closing the one open before) and makes it current. */
    public static GothicApplication open(Version version, String title) {
        onEventThread(() -> {
            if (application != null) {
                application.frame.dispose();
            }
            try {
                application = new GothicApplication(version, title);
            } catch (GothicException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
            application.frame.setVisible(true);
        });
        return application;
    }

    public static GothicApplication getApplication() {
        return application;
    }

    public GothicDocument getCurrentDocument() {
        return document;
    }

    public GothicView getCurrentView() throws GothicException {
        return document.getCurrentView();
    }

    public Frame getFrame() {
        return frame;
    }

    /** Runs a menu command, as its menu item does. */
    public void runFunction(GothicFunction function) {
        onEventThread(() -> {
            try {
                function.myFunction();
            } catch (Exception e) {
                handleError("The function \"" + function.myFunctionName() + "\" failed.", e);
            }
            document.getCurrentView().redrawImage();
        });
    }

    public static void handleError(String message, Throwable e) {
        System.err.println(message);
        e.printStackTrace();
        Frame parent = application == null ? null : application.frame;
        JOptionPane.showMessageDialog(parent, message + "\n" + e, "Error", JOptionPane.ERROR_MESSAGE);
    }

    private static ArrayList<GothicFunction> registeredFunctions() throws GothicException {
        ArrayList<GothicFunction> functions = new ArrayList<GothicFunction>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(resource("/gothic-functions.txt"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                String name = line.replaceAll("#.*", "").trim();
                if (!name.isEmpty()) {
                    functions.add((GothicFunction) Class.forName(name).getDeclaredConstructor().newInstance());
                }
            }
        } catch (IOException | ReflectiveOperationException e) {
            throw new GothicException("Can't load the menu functions: " + e);
        }
        return functions;
    }

    private static InputStream resource(String name) throws GothicException {
        InputStream in = GothicApplication.class.getResourceAsStream(name);
        if (in == null) {
            throw new GothicException("No resource " + name + " on the classpath");
        }
        return in;
    }

    private static void onEventThread(Runnable action) {
        if (SwingUtilities.isEventDispatchThread()) {
            action.run();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(action);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e.getCause().getMessage(), e.getCause());
        }
    }
}
