/*
 * Creates a new JoinType on each get() from a context, a File and SessionSettings, each taken from
 * its own provider. The serializer provider is passed wrapped by LazyProviders.lazy rather than
 * read here.
 */
package app.state;

import android.content.Context;

import java.io.File;

import inject.InstanceProvider;
import inject.LazyProviders;
import session.ContextProvider;
import session.SessionSettings;

public final class ProviderFactory implements InstanceProvider {

    public final InstanceProvider contextProvider;

    public final InstanceProvider fileProvider;
    public final InstanceProvider settingsProvider;
    public final InstanceProvider serializerProvider;

    public ProviderFactory(InstanceProvider contextProvider, InstanceProvider fileProvider, InstanceProvider settingsProvider, InstanceProvider serializerProvider) {

        this.contextProvider = contextProvider;
        this.fileProvider = fileProvider;
        this.settingsProvider = settingsProvider;
        this.serializerProvider = serializerProvider;
    }

    @Override
    public final Object get() {
        // The casts require contextProvider to be a ContextProvider, and the file and settings
        // providers to return a File and a SessionSettings; otherwise a ClassCastException is
        // thrown.
        Context contextA = ((ContextProvider) this.contextProvider).getContext();
        File fileA = (File) this.fileProvider.get();
        SessionSettings settings = (SessionSettings) this.settingsProvider.get();
        return new JoinType(contextA, fileA, settings, LazyProviders.lazy(this.serializerProvider));
    }
}
