/*
 * Restarts the app. restartApp starts this activity carrying the app's launch intent and then ends
 * the current process. onCreate then starts that launch intent, finishes, and exits again.
 */
package xone.runtime.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Keep;

public final class RestartActivity extends Activity {
   @Keep
   public static void restartApp(Context context, String appName) {
      Context appCx = context.getApplicationContext();
      String pck = appCx.getPackageName();
      PackageManager pm = appCx.getPackageManager();
      Intent intent = pm.getLaunchIntentForPackage(pck);
      if(intent == null) {
         throw new IllegalStateException("Unable to determine default activity for " + pck + ". Does an activity specify the DEFAULT category in its intent filter?");
      } else {
         if (!TextUtils.isEmpty(appName)) {
            intent.putExtra("appname", appName);
         }

         // NEW_TASK together with CLEAR_TASK makes the relaunched activity start in a fresh task,
         // dropping any activities left in the old one.
         intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
         Intent restartIntent = new Intent(appCx, RestartActivity.class);
         restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         restartIntent.putExtra("restart_intent", intent);
         appCx.startActivity(restartIntent);
         if(appCx instanceof Activity) {
            ((Activity)appCx).finish();
         }

         // Ends the whole process once the start request has been sent; Runtime.exit does not
         // return normally, so nothing after it in restartApp runs.
         Runtime.getRuntime().exit(0);
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Expects the restart_intent extra that restartApp puts in; the wrapped launch intent keeps
      // its NEW_TASK and CLEAR_TASK flags.
      Intent intent = (Intent)this.getIntent().getParcelableExtra("restart_intent");
      this.startActivity(intent);
      this.finish();
      Runtime.getRuntime().exit(0);
   }
}
