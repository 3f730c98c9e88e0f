/*
 * Supplies a Boolean for dependency injection by resolving a Context from its single provider and
 * passing it to ClientComponent.ClientModule.provideIsNearbyPermissionNeverForLocation. Each get()
 * call resolves the provider again and recomputes the value, since this class caches nothing.
 */
package com.polidea.rxandroidble3;

import android.content.Context;

import bleshadow.dagger.internal.Factory;
import bleshadow.javax.inject.Provider;

/**
 * Auto-generated Dagger factory
 */
public final class ClientComponent_ClientModule_ProvideIsNearbyPermissionNeverForLocationFactory implements Factory<Boolean> {
    private final Provider<Context> contextProvider;

    public ClientComponent_ClientModule_ProvideIsNearbyPermissionNeverForLocationFactory(Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    @Override
    public Boolean get() {
        return provideIsNearbyPermissionNeverForLocation(contextProvider.get());
    }

    public static ClientComponent_ClientModule_ProvideIsNearbyPermissionNeverForLocationFactory create(Provider<Context> contextProvider) {
        return new ClientComponent_ClientModule_ProvideIsNearbyPermissionNeverForLocationFactory(contextProvider);
    }

    /**
     * Static entry point that computes the value from a given Context without building a factory,
     * and returns the module's primitive result unboxed.
     */
    public static boolean provideIsNearbyPermissionNeverForLocation(Context context) {
        return ClientComponent.ClientModule.provideIsNearbyPermissionNeverForLocation(context);
    }
}
