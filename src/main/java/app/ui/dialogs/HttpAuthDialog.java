/*
 * Login dialog for an HttpAuthHandler request. onCreate inflates the layout, shows the realm and
 * binds the OK and cancel buttons, and a cancel listener covers cancellation by other means. OK
 * sends the typed credentials with proceed. The cancel button and a cancel event both call cancel
 * on the handler and clear the fields.
 */
package app.ui.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.pelvera.android.framework.LayoutIds;
import com.pelvera.android.framework.ViewIds;

public final class HttpAuthDialog extends AlertDialog {

    public final HttpAuthHandler authHandler;

    public final String realm;

    public HttpAuthDialog(final Context p_Context, final String p_Realm, final HttpAuthHandler p_AuthHandler) {
        super(p_Context);

        realm = p_Realm;
        authHandler = p_AuthHandler;
    }

    /**
     * Empties both fields so that typed values do not stay in the views; missing fields are
     * ignored.
     */
    public final void clearInputs() {
        final TextInputEditText l_User = findViewById(ViewIds.httpAuthUser);
        final TextInputEditText l_Pass = findViewById(ViewIds.httpAuthPassword);

        if (l_User != null) {l_User.setText("");}
        if (l_Pass != null) {l_Pass.setText("");}
    }

    /**
     * Registered as the cancel listener, so cancel events such as a back press, which do not go
     * through the cancel button, still end the request.
     */
    public final void onCancelled(final DialogInterface p_Interface) {
        clearInputs();
        authHandler.cancel();
    }

    public final void onCancelClicked(final View p_View) {
        authHandler.cancel();
        clearInputs();
        dismiss();
    }

    /**
     * A missing field or null text is sent as an empty string, so proceed always gets two non-null
     * strings, such as an empty user with a typed password.
     */
    public final void onOkClicked(final View p_View) {
        final TextInputEditText l_User = findViewById(ViewIds.httpAuthUser);
        final TextInputEditText l_Pass = findViewById(ViewIds.httpAuthPassword);

        CharSequence l_UserText = "";
        CharSequence l_PassText = "";

        if (l_User != null) {l_UserText = l_User.getText();}
        if (l_Pass != null) {l_PassText = l_Pass.getText();}

        if (l_UserText == null) {l_UserText = "";}
        if (l_PassText == null) {l_PassText = "";}

        authHandler.proceed(l_UserText.toString(), l_PassText.toString());
        dismiss();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        setContentView(LayoutIds.httpAuth);

        final TextView l_Realm    = findViewById(ViewIds.httpAuthRealm);
        final View   l_OK         = findViewById(ViewIds.httpAuthOk);
        final View   l_Cancel     = findViewById(ViewIds.httpAuthCancel);

        // These views are used without null checks, so the httpAuth layout must contain the OK,
        // cancel and realm views.
        l_OK    .setOnClickListener(this::onOkClicked    );
        l_Cancel.setOnClickListener(this::onCancelClicked);

        l_Realm.setText(realm);

        setOnCancelListener(this::onCancelled);
    }
}
