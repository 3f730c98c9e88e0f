/*
 * Supplies a Boolean for dependency injection by taking a Context and an Integer SDK level from
 * two providers and passing them to ClientComponent.ClientModule.provideIsAndroidWear. Nothing is
 * cached: each get() call resolves both providers again and recomputes the value. The static
 * create builds an instance, and the static provideIsAndroidWear computes the value without one.
 */
package com.polidea.rxandroidble3;

import android.content.Context;

import bleshadow.dagger.internal.Factory;
import bleshadow.javax.inject.Provider;

/**
 * Auto-generated Dagger factory
 */
public final class ClientComponent_ClientModule_ProvideIsAndroidWearFactory implements Factory<Boolean> {
    private final Provider<Context> contextProvider;
    private final Provider<Integer> deviceSdkProvider;

    public ClientComponent_ClientModule_ProvideIsAndroidWearFactory(Provider<Context> contextProvider,
            Provider<Integer> deviceSdkProvider) {
        this.contextProvider = contextProvider;
        this.deviceSdkProvider = deviceSdkProvider;
    }

    @Override
    public Boolean get() {
        // The intValue() call unboxes the provided Integer, so a null from deviceSdkProvider
        // throws NullPointerException before the module method runs.
        return provideIsAndroidWear(contextProvider.get(), deviceSdkProvider.get().intValue());
    }

    public static ClientComponent_ClientModule_ProvideIsAndroidWearFactory create(Provider<Context> contextProvider,
            Provider<Integer> deviceSdkProvider) {
        return new ClientComponent_ClientModule_ProvideIsAndroidWearFactory(contextProvider, deviceSdkProvider);
    }

    public static boolean provideIsAndroidWear(Context context, int deviceSdk) {
        return ClientComponent.ClientModule.provideIsAndroidWear(context, deviceSdk);
    }
}
