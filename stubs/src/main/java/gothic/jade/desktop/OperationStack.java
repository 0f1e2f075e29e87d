package gothic.jade.desktop;

import gothic.main.GothicException;
import gothic.main.GothicObject;
import gothic.jade.operations.ObjectSelection;

import java.awt.event.MouseEvent;
import java.util.ArrayDeque;

/**
 * Stand-in for a view's operation stack: a click in the view goes to the operation on top (which
 * is taken off once it has set finished, or when it throws), or else selects the object under
 * the click (shift adds it to the selection; a click on nothing clears it). Escape in the view
 * goes to the operation on top as abandonPressed, and it is taken off the same way.
 */
public class OperationStack {
    private final GothicView view;
    private final ArrayDeque<Operation> operations = new ArrayDeque<Operation>();
    private final ObjectSelection selection = new ObjectSelection();

    OperationStack(GothicView view) {
        this.view = view;
    }

    public void pushOp(Operation op) throws GothicException {
        op.myView = view;
        operations.push(op);
        view.showStatus("Click in the view" + (op.myFunction == null ? "." : " for: " + op.myFunction.myFunctionName()));
    }

    public ObjectSelection getSelectedObjects() {
        return selection;
    }

    void escapePressed() {
        if (!operations.isEmpty()) {
            mousePressed(null);
        }
    }

    /** A click in the view; null stands for Escape. */
    void mousePressed(MouseEvent e) {
        Operation op = operations.peek();
        if (op == null) {
            GothicObject picked = view.getImagePanel().objectAt(e.getX(), e.getY());
            if (!e.isShiftDown()) {
                selection.clear();
            }
            if (picked != null) {
                selection.add(picked);
            }
            view.showStatus(selection.getSize() == 0 ? "Nothing selected." : "Selected: " + selection);
            view.redrawImage();
            return;
        }
        try {
            if (e == null) {
                op.abandonPressed();
            } else {
                op.mousePressed(e);
            }
        } catch (Exception x) {
            op.finished = true;
            GothicApplication.handleError("The operation failed.", x);
        }
        if (op.finished) {
            operations.remove(op);
            view.showStatus(operations.isEmpty() ? "Click an object to select it (shift adds)." : "Click in the view.");
        }
        view.redrawImage();
    }
}
