package app.sms;

import android.content.Intent;

import com.google.android.gms.auth.api.credentials.Credential;

import app.util.IntentUtils;

import java.util.concurrent.TimeUnit;

import app.core.RequestResultHandler;

/**
 * Grants access to Credential activity result on polling fashion
 *
 */
public final class CredentialResultWaiter implements RequestResultHandler
{
    public Credential credential;

    public volatile boolean resultReceived;

    public Credential waitForCredential() throws InterruptedException
    {
        // Polls once a second until onActivityResult sets resultReceived, with no timeout. If no
        // result ever arrives, the caller stays blocked. The credential returned may be null.
        while (!resultReceived)
            TimeUnit.SECONDS.sleep(1);

        return credential;
    }

    @Override
    public int getRequestCode()
    {
        return 46184;
    }

    @Override
    public void onActivityResult(int resultCode, Intent data)
    {
        credential = (Credential) IntentUtils.getParcelableExtra(data, "com.google.android.gms.credentials.Credential");
        resultReceived = true;
    }
}
