package debugger;

import xone.runtime.core.XoneApplication;

/**
 * The thread of the script debugger: it serves the debugger's socket (XoneApplication.onRefresh)
 * until debugging stops.
 */
public final class DebugThread extends Thread {
    public final XoneApplication app;

    public DebugThread(XoneApplication app) {
        super("DebuggingThread");
        this.app = app;
    }

    @Override
    public void run() {
        app.onRefresh();
    }
}
