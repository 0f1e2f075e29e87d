package gothic.jade.desktop;

import gothic.main.GothicException;

/**
 * Stand-in for a desktop menu command: the desktop shows it under myFunctionName() and runs
 * myFunction() (GothicApplication.runFunction). getStack() is the operation stack of the current
 * view, or null when no desktop is open.
 */
public abstract class GothicFunction {
    public GothicFunction() {
    }

    public abstract String myFunctionName();

    protected abstract void myFunction() throws Exception;

    public OperationStack getStack() throws GothicException {
        GothicApplication application = GothicApplication.getApplication();
        return application == null ? null : application.getCurrentView().getStack();
    }
}
