package com.borland.dx.dataset;

/**
 * Marks a class whose instances can be set up at design time through their bean properties.
 */
public interface Designable {
}
