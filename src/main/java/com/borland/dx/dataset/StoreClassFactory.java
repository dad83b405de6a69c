package com.borland.dx.dataset;

/**
 * Marks a class that a store loads by name to make its stored objects.
 */
public interface StoreClassFactory {
}
