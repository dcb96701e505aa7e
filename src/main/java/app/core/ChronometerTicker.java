/*
 * Advances a chronometer by one second per call and schedules the following step. startTicking
 * moves the calendar one second forward, or back when inverse is set. It stores a copy in the
 * host's data object under its property and posts the formatted time to the text view. Unless the
 * time equals end, it blocks for one second and then submits tickOnce to the host's executor,
 * which hands the same mutable calendar to host.updateTime. A null or cancelled activity, or a
 * null view, data object, executor or empty property name, makes the call return without changing
 * anything.
 */
package app.core;

import android.text.TextUtils;
import android.view.View;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneObject;

import app.error.Throwables;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class ChronometerTicker {
    public static void startTicking(final ChronometerHost host, final Calendar calendar, final Calendar end, final SimpleDateFormat simpleDateFormat, final boolean inverse) {
        try {
            Cancellable activity = host.getActivity();
            if (activity != null && !activity.isCancelled()) {
                final View realTextView = host.getRealTextView();
                IXoneObject dataObject = host.getDataObject();
                String propName = host.getPropName();
                ExecutorService chronometerExecutor = host.getChronometerExecutor();
                if (realTextView != null && dataObject != null && !TextUtils.isEmpty(propName) && chronometerExecutor != null) {
                    // A lenient Calendar rolls over, so 00:01:00 minus one second gives 00:00:59.
                    int second = calendar.get(Calendar.SECOND);
                    calendar.set(Calendar.SECOND, inverse ? second - 1 : second + 1);
                    // Stores a copy rather than calendar itself, because later ticks keep mutating
                    // calendar and the value already put in the data object must not change with
                    // them.
                    Calendar instance = Calendar.getInstance();
                    instance.setTimeInMillis(calendar.getTimeInMillis());
                    dataObject.put(propName, instance);
                    final String format = simpleDateFormat.format(calendar.getTime());
                    // The Runnable holds the view only weakly, so a queued text update does not
                    // keep the view from being collected.
                    final WeakReference weakReview = new WeakReference(realTextView);
                    realTextView.post(new Runnable() {
                        @Override
                        public final void run() {
                            Utils.setWeakText(weakReview, format);
                        }
                    });
                    // Stops only when the time equals end to the millisecond; a null end never
                    // stops.
                    if (end == null || calendar.getTimeInMillis() != end.getTimeInMillis()) {
                        TimeUnit.SECONDS.sleep(1L);
                        chronometerExecutor.submit(new Runnable() {
                            @Override
                            public final void run() {
                                tickOnce(host, calendar, end, simpleDateFormat, inverse);
                            }
                        });
                    }
                    return;
                }
                return;
            }
        } catch (Exception e) {
            // Every exception, including an InterruptedException from the sleep, is handed to
            // Throwables.propagate and whatever it returns is thrown.
            throw Throwables.propagate(e);
        }
    }

    /**
     * Only forwards to host.updateTime; the executor task calls it with the same calendar object
     * that startTicking has just changed.
     */
    public static void tickOnce(
            ChronometerHost host,
            Calendar start,
            Calendar end,
            SimpleDateFormat fmt,
            boolean inverse) {
        host.updateTime(start, end, fmt, inverse);
    }
}
