package com.borland.dx.dataset;

/**
 * A TriggerFactory creates the TriggerMethods that the TriggerManager
 * initializes from TriggerDescriptors.
 * @see {@link com.borland.dx.dataset.TriggerMethod TriggerMethod}
 * @see {@link com.borland.dx.dataset.TriggerDescriptor TriggerDescriptor}
 * @see {@link com.borland.dx.dataset.TriggerManager TriggerManager}
 */
public interface TriggerFactory {
  /**
   * Called once per descriptor each time TriggerManager.init runs; each result gets that
   * descriptor's method name and desc.
   */
  TriggerMethod createTriggerMethod();
}
