/*
 * Runs a Google sign-in flow for scripts and exposes the signed-in account's details to them. get
 * starts the flow through run, which resets the shared result fields, registers this object as the
 * result callback and launches the sign-in activity. It then polls until onActivityResult stores
 * either the account or the exception and sets done. The script getters read those volatile fields
 * and return empty strings, 0, false or an empty array instead of null when there is no account or
 * error.
 */
package xone.runtime.callbacks;

import app.javascript.JsConversions;
import app.core.RequestResultHandler;
import app.core.ResultLauncher;
import app.error.Throwables;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;

import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.common.api.ApiException;

import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.NativeArray;

@ScriptAllowed
public final class GoogleSignInTask
        extends BaseFunction
        implements RequestResultHandler, Future<GoogleSignInAccount> {

   /**
    * Must also be a Context, since run casts it to one to build the sign-in client.
    */
   public final ResultLauncher launcher;
   /**
    * done is set in onActivityResult and cleared when a sign-in starts. cancelled is only recorded
    * and is read only by isCancelled.
    */
   public volatile boolean done, cancelled;
   /**
    * Result fields are written by onActivityResult before it sets done; because all are volatile,
    * a thread that sees done true in get also sees the stored account or exception.
    */
   public volatile GoogleSignInAccount account;
   public volatile Exception exception;

   public GoogleSignInTask(ResultLauncher launcher) {
      this.launcher = launcher;
      XOneJavascript.addFunctions(this);
   }

   private void run() {
      // Requests the default sign-in data plus the email address.
      GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
      // Build a GoogleSignInClient with the options specified by gso.
      GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(((Context) launcher).getApplicationContext(), gso);
      // signOut is started but not awaited before the sign-in intent is fetched.
      mGoogleSignInClient.signOut();
      Intent signInIntent = mGoogleSignInClient.getSignInIntent();
      // Clearing the results before registering and launching keeps a reused task from reporting
      // an earlier sign-in's account, error or done flag.
      account = null;
      exception = null;
      done = false;
      launcher.registerResultCallback(this);
      launcher.startActivityForResult(signInIntent, getRequestCode());
   }

   @Override
   public GoogleSignInAccount get() throws InterruptedException {
      run();

      // Returns only once onActivityResult sets done, checking every 100 ms with no time limit;
      // nothing else sets done, so if no result arrives this never returns.
      while(!isDone()) {
         Thread.sleep(100L);
      }

      return account;
   }

   @Override
   public GoogleSignInAccount get(long timeout, TimeUnit unit)
                throws InterruptedException, TimeoutException {
      // The sign-in is launched before the unit is checked, so a null unit still starts the flow
      // and then throws IllegalArgumentException.
      run();

      if (unit == null) {
         throw new IllegalArgumentException("Time unit parameter must not be null");
      } else if (!isDone()) {

         // Deadline in wall-clock milliseconds, so 5 SECONDS gives now + 5000; because polling
         // runs every 250 ms, the wait can run past the deadline by up to about 250 ms.
         long timeoutInMS = TimeUnit.MILLISECONDS.convert(timeout, unit);
         long finishTime = System.currentTimeMillis() + timeoutInMS;

         while ((!isDone()) && (System.currentTimeMillis() < finishTime)) {
            TimeUnit.MILLISECONDS.sleep(250);
         }

         if (!isDone()) {
            throw new TimeoutException();
         }
      }

      return account;
   }

   @Override
   public boolean cancel(boolean mayInterruptIfRunning) {
      cancelled = true;
      return true;
   }

   @ScriptAllowed
   public String getDisplayName() {
      // Every account getter below returns "" when there is no account or when the account's value
      // is null, so scripts never receive null.
      if (account == null) {
         return "";
      }
      String value = account.getDisplayName();
      return value == null ? "" : value;
   }

   @ScriptAllowed
   public String getEmail() {
      if (account == null) {
         return "";
      }
      String value = account.getEmail();
      return value == null ? "" : value;
   }

   @ScriptAllowed
   public String getError() {
      return exception == null ? "" : Utils.describeException(exception);
   }

   @ScriptAllowed
   public int getErrorCode() {
      // Returns 0 when no exception is stored, and -1 for an error that is not an ApiException or
      // for an unlisted status; for example status 12500 gives 6, and 16 and 12501 both give 1.
      if(exception == null) {
         return 0;
      } else if(exception instanceof ApiException) {
         // Maps the sign-in status code to the script error code
         switch(((ApiException)exception).getStatusCode()) {
            case 5: return 3;
            case 7: return 2;
            case 8: return 5;
            case 16: return 1;
            case 17: return 4;
            case 12500: return 6;
            case 12501: return 1;
            default:
               return -1;
         }
      } else {
         return -1;
      }
   }

   @ScriptAllowed
   public String getFamilyName() {
      if (account == null) {
         return "";
      }
      String value = account.getFamilyName();
      return value == null ? "" : value;
   }

   @ScriptAllowed
   public String getGivenName() {
      if (account == null) {
         return "";
      }
      String value = account.getGivenName();
      return value == null ? "" : value;
   }

   @ScriptAllowed
   public NativeArray getGrantedScopes() {
      if(account == null) {
         return new NativeArray(0L);
      } else {
         // Scope URIs are copied in the set's iteration order and converted to a script array;
         // with no account the result is an empty array.
         Set<Scope> origScopes = account.getGrantedScopes();
         Scope[] scopes = origScopes.toArray(new Scope[0]);
         String[] strings = new String[scopes.length];

         for (int i = 0; i < scopes.length; i++) {
            strings[i] = scopes[i].getScopeUri();
         }

         return JsConversions.stringArrayToScriptable(strings);
      }
   }

   @ScriptAllowed
   public String getId() {
      if (account == null) {
         return "";
      }
      String value = account.getId();
      return value == null ? "" : value;
   }

   @ScriptAllowed
   public String getIdToken() {
      if (account == null) {
         return "";
      }
      String value = account.getIdToken();
      return value == null ? "" : value;
   }

   @ScriptAllowed
   public String getPhotoUrl() {
      Uri uri = account == null ? null : account.getPhotoUrl();
      return uri == null ? "" : uri.toString();
   }

   @ScriptAllowed
   public String getServerAuthCode() {
      if (account == null) {
         return "";
      }
      String value = account.getServerAuthCode();
      return value == null ? "" : value;
   }

   @Override
   public int getRequestCode() {
      // Fixed code that run passes to startActivityForResult.
      return 5001;
   }

   @Override
   public boolean isCancelled() {
      return cancelled;
   }

   @Override
   public boolean isDone() {
      return done;
   }

   @ScriptAllowed
   public boolean isExpired() {
      return account == null ? false : account.isExpired();
   }

   @Override
   public void onActivityResult(int requestCode, Intent data) {
      Task task = GoogleSignIn.getSignedInAccountFromIntent(data);
      try {
         // getResult throws when the sign-in failed. The first ApiException found in the cause
         // chain is kept in place of the wrapper, so getErrorCode can read its status code. done
         // is set in finally so that waiting get calls also finish on failure.
         account = (GoogleSignInAccount) task.getResult();
      } catch (Exception exception) {
         ApiException apiException = (ApiException)Throwables.findCause(ApiException.class, exception);
         if(apiException != null) {
            this.exception = apiException;
         } else {
            this.exception = exception;
         }
      } finally {
         done = true;
      }
   }

   @ScriptAllowed
   @Override
   public String toString() {
      // Builds a multi-line summary for scripts that lists only non-empty account fields; Expired
      // is always listed when there is an account, and null or empty scope URIs are skipped.
      StringBuilder sb = new StringBuilder();
      sb.append("Google Sign On script result object");

      if(account != null) {
         String tmpStr = account.getEmail();
         if(!TextUtils.isEmpty(tmpStr)) {
            sb.append("\nEmail: ").append(tmpStr);
         }

         tmpStr = account.getDisplayName();
         if(!TextUtils.isEmpty(tmpStr)) {
            sb.append("\nDisplay name: ").append(tmpStr);
         }

         tmpStr = account.getFamilyName();
         if(!TextUtils.isEmpty(tmpStr)) {
            sb.append("\nFamily name: ").append(tmpStr);
         }

         tmpStr = account.getGivenName();
         if(!TextUtils.isEmpty(tmpStr)) {
            sb.append("\nGiven name: ").append(tmpStr);
         }

         tmpStr = account.getId();
         if(!TextUtils.isEmpty(tmpStr)) {
            sb.append("\nID: ").append(tmpStr);
         }

         Uri uri = account.getPhotoUrl();
         if(uri != null) {
            sb.append("\nPhoto URL: ").append(uri);
         }

         tmpStr = account.getServerAuthCode();
         if(!TextUtils.isEmpty(tmpStr)) {
            sb.append("\nServer auth code: ").append(tmpStr);
         }

         boolean expired = account.isExpired();
         sb.append("\nExpired:" ).append(expired);

         Set<Scope> scopes = account.getGrantedScopes();
         if(scopes != null && scopes.size() > 0) {
            sb.append("\nGranted scopes:");
            for (Scope scope : scopes) {
               if(scope == null) {
                  continue;
               }

               tmpStr = scope.getScopeUri();
               if(!TextUtils.isEmpty(tmpStr)) {
                  sb.append(" ").append(tmpStr);
               }
            }
         }
      }

      return sb.toString();
   }
}
