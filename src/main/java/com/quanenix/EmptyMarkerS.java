/*
 * Declares an empty abstract class without any fields or methods.
 */
package com.quanenix;

public abstract class EmptyMarkerS {
}
