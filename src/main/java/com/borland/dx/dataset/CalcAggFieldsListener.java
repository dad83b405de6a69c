package com.borland.dx.dataset;

import java.util.EventListener;

/**
 * Listener that computes a data set's aggregated columns; stores only pass it along.
 */
public interface CalcAggFieldsListener extends EventListener {
}
