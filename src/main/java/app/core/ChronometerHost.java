/*
 * Supplies what ChronometerTicker uses on each tick: the activity checked for cancellation, the
 * data object and property set to the time, the text view that shows it, and the executor for the
 * next step.
 */
package app.core;

import android.widget.TextView;

import com.pelvera.interfaces.IXoneObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;

public interface ChronometerHost {
    void updateTime(
            Calendar start, Calendar end, SimpleDateFormat fmt, boolean inverse);

    <T extends ActivityHost2> T getActivity();
    ExecutorService getChronometerExecutor();
    IXoneObject getDataObject();
    String getPropName();
    TextView getRealTextView();
}
