package com.borland.dx.dataset;

import java.util.EventListener;

/**
 * Listener registered through DataSetException for data set errors.
 */
public interface ExceptionListener extends EventListener {
}
