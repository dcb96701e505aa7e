package app.replica;

import android.content.Context;

import java.nio.charset.Charset;

/**
 * Settings of one installed app as the replicator sees it. The batch codec reads the charset of
 * the app's SQL text from here.
 */
public final class AppDescriptor {
    public final Context context;
    public final String appName;
    public final Charset charset;

    public AppDescriptor(Context context, String appName, Charset charset) {
        this.context = context;
        this.appName = appName;
        this.charset = charset;
    }

    public Context getContext() {
        return context;
    }

    public String getAppName() {
        return appName;
    }

    public Charset getCharset() {
        return charset;
    }
}
