/*
 * Marks classes that depend on internals of the compound file format or of POI.
 */
package com.tf.base;

public interface Fragile {
}
