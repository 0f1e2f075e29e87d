/*
 * Drives the desktop application from a test. open reads the schema from the classpath and the
 * dataset from a string or the sample file, then opens the application on the resulting Version.
 * run and click both go through answering, which starts a polling thread to dismiss dialogs while
 * the action runs with System.out redirected. When the action ends, answering restores the real
 * output stream, stops and joins the polling thread, and stores the printed text in out. The
 * lookup helpers read the Version after a command has changed it.
 */
package welvatro.tools;

import gothic.descriptor.AgentScheduler;
import gothic.descriptor.Dataset;
import gothic.descriptor.Schema;
import gothic.descriptor.Version;
import gothic.jade.desktop.GothicApplication;
import gothic.jade.desktop.GothicFunction;
import gothic.jade.desktop.ImagePanel;
import gothic.main.GothicException;
import gothic.main.GothicObject;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * The stand-in desktop opened on a dataset (the sample when none is given): runs menu commands
 * and clicks in the view as a user does, answering each dialog from another thread with the next
 * reply (a button's text or an input dialog's text; the first button when none is left), and
 * keeps the dialogs' messages and what the command printed.
 */
class DesktopFixture {
    GothicApplication app;
    Version version;
    /**
     * The answering thread appends to this list while the test thread reads it, hence a
     * copy-on-write list.
     */
    final List<String> dialogs = new CopyOnWriteArrayList<String>();
    /**
     * Replaced after every answering call, so it holds only the last action's printed output.
     */
    String out = "";

    static DesktopFixture open(String data) throws Exception {
        DesktopFixture d = new DesktopFixture();
        Schema schema = Schema.read(DesktopFixture.class.getResourceAsStream("/gothic-schema.txt"));
        // The sample path is relative to the working directory the tests run in.
        d.version = Dataset.read(schema, data == null ? new FileReader("../stubs/data/sample.txt") : new StringReader(data));
        d.app = GothicApplication.open(d.version, "test");
        return d;
    }

    void run(GothicFunction function, String... replies) throws Exception {
        // The function runs on the calling thread; any dialog it opens is handled by the answering
        // thread.
        answering(() -> app.runFunction(function), replies);
    }

    /** A press at a world point in the view, with shift held or not. */
    void click(double x, double y, boolean shift, String... replies) throws Exception {
        // invokeAndWait runs the press on the event thread and blocks until it is done; the panel
        // is first painted into a throwaway image.
        answering(() -> edt(() -> {
            ImagePanel panel = app.getCurrentDocument().getCurrentView().getImagePanel();
            panel.paint(new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB).getGraphics());
            Point2D.Double p = panel.toImage(x, y);
            // The world point is converted to panel pixels and rounded to the nearest pixel. Only
            // a press of button 1 is sent, with a click count of 1 and no release.
            panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                    shift ? InputEvent.SHIFT_DOWN_MASK : 0, (int) Math.round(p.x), (int) Math.round(p.y), 1, false, MouseEvent.BUTTON1));
        }), replies);
    }

    /**
     * Clearing first means dialogs lists only the messages raised by this action.
     */
    void answering(Runnable action, String... replies) throws Exception {
        dialogs.clear();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // A one-element array lets the lambda share the flag; locking on it makes the write
        // visible to the answering thread.
        boolean[] done = {false};
        Thread answerer = new Thread(() -> answer(replies, done));
        // The answerer starts before the action so that a modal dialog opened by the action is
        // found while the action is blocked on it.
        answerer.start();
        System.setOut(new PrintStream(bytes, true));
        try {
            action.run();
        } finally {
            // The real stream is restored first, even when the action throws. The thread is then
            // told to stop and joined, so no dialog can be added after this method returns.
            System.setOut(stdout);
            synchronized (done) {
                done[0] = true;
            }
            answerer.join();
            out = bytes.toString();
            // The captured text is echoed to the real output so it still appears in the test log.
            stdout.print(out);
        }
    }

    GothicObject object(int id) {
        return new GothicObject(version, id);
    }

    Object value(int id, String name) throws GothicException {
        return object(id).getValue(name);
    }

    /**
     * Builds a fresh handle for the id and asks whether allObjects contains it.
     */
    boolean exists(int id) {
        return version.allObjects().contains(object(id));
    }

    /**
     * Scans every object in the Version and returns an empty list when none has the class.
     */
    List<GothicObject> ofClass(String className) throws GothicException {
        List<GothicObject> found = new ArrayList<GothicObject>();
        for (GothicObject o : version.allObjects()) {
            if (o.getGothicClassName().equals(className)) {
                found.add(o);
            }
        }
        return found;
    }

    AgentScheduler scheduler() throws GothicException {
        return AgentScheduler.findScheduler(version, "AGENT_SCHEDULER_OBJECT");
    }

    /**
     * invokeAndWait's checked exceptions are rethrown unchecked; calling this from the event
     * thread itself fails.
     */
    static void edt(Runnable r) {
        try {
            SwingUtilities.invokeAndWait(r);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Polls every 20 ms until done is set or the thread is interrupted. The identity set keeps a
     * dialog that is still showing from being answered twice. Replies are used in order, and once
     * they run out an empty reply picks the first button.
     */
    private void answer(String[] replies, boolean[] done) {
        java.util.Set<Window> seen = Collections.newSetFromMap(new IdentityHashMap<Window, Boolean>());
        int next = 0;
        while (true) {
            synchronized (done) {
                if (done[0]) {
                    return;
                }
            }
            for (Window w : Window.getWindows()) {
                // Only showing JDialogs that contain a JOptionPane count as dialogs to answer.
                JOptionPane pane = w instanceof JDialog && w.isShowing() && !seen.contains(w) ? find(w, JOptionPane.class) : null;
                if (pane != null) {
                    seen.add(w);
                    dialogs.add(String.valueOf(pane.getMessage()));
                    String reply = next < replies.length ? replies[next++] : "";
                    // The press is only queued on the event thread, so the polling loop goes on
                    // without waiting for it.
                    SwingUtilities.invokeLater(() -> press(w, pane, reply));
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static void press(Window w, JOptionPane pane, String reply) {
        String button = reply;
        // For an input dialog, the reply goes into its text field and OK confirms it.
        if (pane.getWantsInput()) {
            find(w, JTextField.class).setText(reply);
            button = "OK";
        }
        List<AbstractButton> buttons = new ArrayList<AbstractButton>();
        collect(w, AbstractButton.class, buttons);
        for (AbstractButton b : buttons) {
            // An empty button name matches the first button in component-tree order; an unmatched
            // name throws on the event thread.
            if (button.isEmpty() || b.getText().equals(button)) {
                b.doClick();
                return;
            }
        }
        throw new IllegalStateException("No button " + button);
    }

    /**
     * Returns the first match in depth-first order, or null when there is none.
     */
    private static <T> T find(Container c, Class<T> type) {
        List<T> found = new ArrayList<T>();
        collect(c, type, found);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Walks the tree depth-first, adding each component before its children.
     */
    private static <T> void collect(Container c, Class<T> type, List<T> found) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                collect((Container) child, type, found);
            }
        }
    }
}
