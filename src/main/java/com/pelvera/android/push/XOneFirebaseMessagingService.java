/*
 * Receives Firebase Cloud Messaging callbacks for the app. Only onMessageReceived does real work:
 * it turns the RemoteMessage into an Intent and passes it to a new FrameworkPushService built on
 * the application context. The other callbacks only log, substituting "Empty" for a blank message
 * id or token. describeSendError turns a SendException code into its constant name for the
 * send-error log.
 */
package com.pelvera.android.push;

import app.debugreport.FrameworkPushService;

import android.content.Intent;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.messaging.SendException;
import com.pelvera.android.utils.Utils;

public final class XOneFirebaseMessagingService extends FirebaseMessagingService {
    public static String describeSendError(SendException exception) {
        int errorCode = exception.getErrorCode();
        // Traced: 0 gives "ERROR_UNKNOWN", 1 "ERROR_INVALID_PARAMETERS", 2 "ERROR_SIZE", 3
        // "ERROR_TTL_EXCEEDED", 4 "ERROR_TOO_MANY_MESSAGES", and any other code an empty string.
        return errorCode != 0 ? errorCode != 1 ? errorCode != 2 ? errorCode != 3 ? errorCode != 4 ? "" : "ERROR_TOO_MANY_MESSAGES" : "ERROR_TTL_EXCEEDED" : "ERROR_SIZE" : "ERROR_INVALID_PARAMETERS" : "ERROR_UNKNOWN";
    }

    @Override // com.google.firebase.messaging.FirebaseMessagingService
    public void onDeletedMessages() {
        // Only logs; no resynchronization is started from this method.
        Utils.logLine("XOneAndroidFramework", "Firebase has deleted pending push messages for this app because the device was inactive for a long time or because too many push messages were sent when the device was offline. You should do a full data synchronization with the server");
    }

    @Override // com.google.firebase.messaging.FirebaseMessagingService
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Utils.logLine("FrameworkPushService", "New push message received");
        // A fresh FrameworkPushService handles each message, and the application context keeps it
        // from holding a reference to this service.
        Intent intent = remoteMessage.toIntent();
        new FrameworkPushService(getApplicationContext()).handlePushIntent(intent);
    }

    @Override // com.google.firebase.messaging.FirebaseMessagingService
    public void onMessageSent(String msgId) {
        // Null and "" both become "Empty" so the log line always shows a value.
        if (TextUtils.isEmpty(msgId)) {
            msgId = "Empty";
        }
        Utils.logLine("XOneAndroidFramework", "Upstream push message sent successfully. Message ID: " + msgId);
    }

    @Override // com.google.firebase.messaging.FirebaseMessagingService
    public void onNewToken(String token) {
        if (TextUtils.isEmpty(token)) {
            // The token is only logged here; it is not stored or sent anywhere by this method.
            token = "Empty";
        }
        Utils.logLine("XOneAndroidFramework", "New push token received: " + token);
    }

    @Override // com.google.firebase.messaging.FirebaseMessagingService
    public void onSendError(String msgId, Exception exc) {
        if (TextUtils.isEmpty(msgId)) {
            msgId = "Empty";
        }
        StringBuilder sb = new StringBuilder("Error sending upstream push message. Message ID: ");
        sb.append(msgId);
        // Only a SendException carries an error code; a null exc fails instanceof, so it adds no
        // code line and skips the stack trace.
        if (exc instanceof SendException) {
            sb.append("\nError message returned from Firebase: ");
            sb.append(describeSendError((SendException) exc));
        }
        Utils.logMessage("XOneAndroidFramework", sb);
        if (exc != null) {
            exc.printStackTrace();
        }
    }
}
