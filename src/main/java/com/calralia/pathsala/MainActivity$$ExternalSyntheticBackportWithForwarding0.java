/*
 * Declares an empty public final class with no fields or methods.
 */
package com.calralia.pathsala;

public final class MainActivity$$ExternalSyntheticBackportWithForwarding0 {
}
