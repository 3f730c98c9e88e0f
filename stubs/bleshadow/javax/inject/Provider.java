// Stand-in for rxandroidble3's shaded javax.inject Provider (the library is not served here).
package bleshadow.javax.inject;

public interface Provider<T> {
    T get();
}
