package gothic.jade.dialog;

import gothic.jade.desktop.GothicApplication;
import gothic.main.GothicException;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Stand-in for the host's dialogs: modal Swing option panes, over the desktop's window when the
 * parent is null. The yes/no question returns 0 for yes, 1 for no and -1 when closed unanswered.
 */
public class GothicOptionPane {
    public static void showInformationDialog(Component parent, String message) {
        JOptionPane.showMessageDialog(owner(parent), message, "Information", JOptionPane.INFORMATION_MESSAGE);
    }

    public static void showWarningDialog(Component parent, String message) {
        JOptionPane.showMessageDialog(owner(parent), message, "Warning", JOptionPane.WARNING_MESSAGE);
    }

    public static void showErrorDialog(Component parent, String message) {
        JOptionPane.showMessageDialog(owner(parent), message, "Error", JOptionPane.ERROR_MESSAGE);
    }

    public static int showYesNoQuestionDialog(Component parent, String message) throws GothicException {
        return JOptionPane.showConfirmDialog(owner(parent), message, "Question", JOptionPane.YES_NO_OPTION);
    }

    private static Component owner(Component parent) {
        GothicApplication application = GothicApplication.getApplication();
        return parent != null || application == null ? parent : application.getFrame();
    }
}
