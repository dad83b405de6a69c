package com.borland.dx.dataset;

/**
 * Marks a class that holds the data sets of an application.
 */
public interface DataModule {
}
