// Stand-in for rxandroidble3's shaded Dagger Factory (the library is not served here).
package bleshadow.dagger.internal;

import bleshadow.javax.inject.Provider;

public interface Factory<T> extends Provider<T> {
}
