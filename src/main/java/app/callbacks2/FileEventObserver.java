/*
 * Watches one path for create, modify, delete and move events and forwards each to a script
 * callback as a short event name plus the path given by the event. Directory create and delete get
 * their own names, other directory events are reduced to their plain event and dispatched again,
 * and the end-of-watch event is ignored. Script errors, or an event with no matching case, are
 * logged through the owner's fragment manager or printed.
 */
package app.callbacks2;

import android.os.FileObserver;

import app.core.ActivityHost2;
import app.core.AppContext;
import app.core.ErrorReporter;

import com.pelvera.android.javascript.XOneJavascript;

import java.io.File;

public final class FileEventObserver extends FileObserver {
    public final AppContext owner;
    /**
     * Not final, so setCallback can swap the script target while watching; the next event uses the
     * new value.
     */
    public Object callback;

    public FileEventObserver(final AppContext owner, final File path, final Object callback) {
        super(path.getAbsolutePath(), FileObserver.MOVED_FROM | FileObserver.MOVED_TO
                | FileObserver.MODIFY | FileObserver.CREATE | FileObserver.DELETE | FileObserver.DELETE_SELF
                | FileObserver.MOVE_SELF);

        this.owner = owner;
        this.callback = callback;
    }

    public void setCallback(Object callback) {
        this.callback = callback;
    }

    @Override
    public void onEvent(final int event, final String path) {
        try {
            // Cases match the whole event value, so a combination of flags only reaches a named
            // case after the default branch strips the directory bit.
            switch (event) {
                case FileObserver.MODIFY:
                    XOneJavascript.invokeOnObject(this.callback, new Object[]{"modify", path});
                    break;
                case FileObserver.MOVED_FROM:
                    XOneJavascript.invokeOnObject(this.callback, new Object[]{"movedFrom", path});
                    break;
                case FileObserver.MOVED_TO:
                    XOneJavascript.invokeOnObject(this.callback, new Object[]{"movedTo", path});
                    break;
                case FileObserver.CREATE:
                    XOneJavascript.invokeOnObject(this.callback, new Object[]{"create", path});
                    break;
                case FileObserver.DELETE:
                    XOneJavascript.invokeOnObject(this.callback, new Object[]{"delete", path});
                    break;
                case FileObserver.DELETE_SELF:
                    XOneJavascript.invokeOnObject(this.callback, new Object[]{"deleteSelf", path});
                    break;
                case FileObserver.MOVE_SELF:
                    XOneJavascript.invokeOnObject(this.callback, new Object[]{"moveSelf", path});
                    break;
                case 32768:
                    // Watch removed (inotify IN_IGNORED).
                    break;
                case 1073742080:
                    // Directory created (inotify IN_ISDIR | CREATE).
                    XOneJavascript.invokeOnObject(this.callback, new Object[]{"folderCreated", path});
                    break;
                case 1073742336:
                    // Directory deleted (inotify IN_ISDIR | DELETE).
                    XOneJavascript.invokeOnObject(this.callback, new Object[]{"folderDeleted", path});
                    break;
                default:
                    // Other directory events (inotify IN_ISDIR) are forwarded as their base event.
                    if ((event & 0x40000000) != 0) {
                        onEvent(event & ~0x40000000, path);
                        break;
                    }
                    // Caught below like a script error, so an unknown event is logged, not thrown
                    // out of onEvent.
                    throw new IllegalStateException("Unknown file event " + event);
            }
        } catch (final Exception error) {
            final ErrorReporter fragmentManager = (ActivityHost2) owner.getFragmentManager();
            if (fragmentManager != null) {
                fragmentManager.logError(error);

                return;
            }

            error.printStackTrace();
        }
    }
}
