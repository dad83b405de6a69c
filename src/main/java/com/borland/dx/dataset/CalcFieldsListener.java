package com.borland.dx.dataset;

import java.util.EventListener;

/**
 * Listener that computes a data set's calculated columns; stores only pass it along.
 */
public interface CalcFieldsListener extends EventListener {
}
