// Stand-in for Realm (io.realm): Realm's native library cannot load on this JVM.
package io.realm;

/**
 * How string conditions compare letters.
 */
public enum Case {
    SENSITIVE,
    INSENSITIVE
}
