package app.listeners;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import app.task3.TaskExecutors;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

/**
 * Implementation of the {@link PhoneStateListener} to
 * listen for phone state changes.
 */
public final class PhoneCallStateListener extends PhoneStateListener {

  /**
   * Registers the shared 'PhoneCallStateListener' onto the
   * 'TelephonyManager' object the first time it is called,
   * and sets the phone number of the call to track.
   *
   * <p>
   *
   * <b>Note:</b>
   * <u>
   * Only one 'PhoneCallStateListener' must be registered.
   * </u>
   *
   * @param phoneNumber
   * The phone number of the call to listen to.
   *
   * @throws IllegalArgumentException
   * Thrown if the provided phone number is empty.
   */
  public static void trackCall(final String phoneNumber) {
    // Empty or null numbers are rejected before any listener is registered.
    if (TextUtils.isEmpty(phoneNumber)) {
      throw new IllegalArgumentException("Phone number cannot be empty");
    }

    Runnable startTask = () -> PhoneCallStateListener.startListening(phoneNumber);

    // The listener is created where startListening runs; off the main thread the start is handed
    // to TaskExecutors.runAndWait.
    if (Utils.isMainThread()) {
      startTask.run();
    } else {
      TaskExecutors.runAndWait(startTask);
    }
  }

  /**
   * Registers with TelephonyManager only the first time; later calls just replace the tracked
   * number.
   */
  public static void startListening(String phoneNumber) {
    if (phoneCallStateListener == null) {
      xoneApp instance = xoneApp.getInstance();
      TelephonyManager telephonyManager = Utils.getTelephonyManager(instance);
      phoneCallStateListener = new PhoneCallStateListener();
      telephonyManager.listen(phoneCallStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    phoneCallStateListener.setPhoneNumber(phoneNumber);
  }


  /**
   * Shared instance, so repeated trackCall calls never register a second listener.
   */
  public static PhoneCallStateListener phoneCallStateListener;

  public String phoneNumber;

  /**
   * The most recent state of the call.
   */
  public int callState = -1;

  /**
   * Start millis of the current call.
   */
  public long callStartTime;


  /**
   * Duration is truncated to whole seconds. Example: 125400 ms since off-hook gives 125.
   */
  public final void logCallDuration(IXoneObject self) {
    self.setVariables("##NUMERO##", phoneNumber);
    long spentTimeInSeconds = (System.currentTimeMillis() - callStartTime) / 1000;
    Utils.logLine("XOnePerformanceTests", "duracion: " + spentTimeInSeconds);
    self.setVariables("##DURACION##", spentTimeInSeconds);
  }

  /**
   * @return
   * Retrieves the current application and returns its company.
   * <p>
   * Returns {@code null} if the application is missing.
   */
  public final IXoneObject getCurrentCompany() {
    IXoneApp currentApp = xoneApp.getCurrentApp();

    if (currentApp == null) {
      return null;
    }

    return currentApp.getCompany();
  }

  public final int getCallState() {
    return callState;
  }

  public final void setPhoneNumber(String phoneNumber) {
    this.phoneNumber = phoneNumber;
  }

  public final void setCallState(int callState) {
    this.callState = callState;
  }



  @Override
  public void onCallStateChanged(int state, String phoneNumber) {
    // The phoneNumber argument is unused; the tracked number comes from setPhoneNumber.
    switch (state) {
      case TelephonyManager.CALL_STATE_IDLE: {
        int previousState = getCallState();

        setCallState(state);

        // If previous state was offhook, it means the call was terminated.
        if (previousState == TelephonyManager.CALL_STATE_OFFHOOK) {
          try {
            IXoneObject self = getCurrentCompany();

            if (self != null) {
              Object onCallEnd = self.GetNode("oncallend");

              // Variables are set only when the company defines an "oncallend" node.
              if (onCallEnd != null) {
                logCallDuration(self);
                self.ExecuteNode("oncallend");
              }
            }
          } catch (Exception logIgnore) {
            logIgnore.printStackTrace();
          }
        }

        break;
      }
      case TelephonyManager.CALL_STATE_RINGING: {
        setCallState(state);
        break;
      }
      case TelephonyManager.CALL_STATE_OFFHOOK: {
        setCallState(state);
        // callStartTime is set when the line goes off hook, so the logged duration covers the call
        // from that moment.
        callStartTime = System.currentTimeMillis();
        break;
      }
    }
  }
}
