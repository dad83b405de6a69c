package com.borland.dx.dataset;

/**
 * Describes a trigger: its name, its type and the method to invoke.
 * The trigger type selects the edit event (adding, added, updating, updated,
 * deleting, deleted) that the TriggerManager binds the trigger to.
 *
 * @see {@link com.borland.dx.dataset.TriggerMethod TriggerMethod}
 * @see {@link com.borland.dx.dataset.TriggerManager TriggerManager}
 * @see {@link com.borland.dx.dataset.TriggerFactory TriggerFactory}
 */
public class TriggerDescriptor {

  /**
   * Trigger type:<br>
   *  1 adding, 2 added,<br>
   *  3 updating, 4 updated,<br>
   *  5 deleting, 6 deleted<br>
   */
  public int triggerType;
  /**
   * Name of the trigger, used to identify it in addTrigger and removeTrigger.
   */
  public String triggerName;
  /**
   * Name of method to invoke.
   */
  public String triggerMethod;

  public TriggerDescriptor() {
  }

  /**
   * Only triggerName feeds the hash, so descriptors with the same name hash alike; a null name
   * throws here.
   */
  public int hashCode() {
    return triggerName.hashCode();
  }

  public boolean equals(Object obj) {
    // A descriptor equals any object whose toString() matches its name, a plain String included;
    // obj must not be null.
    return obj.toString().equals(triggerName);
  }

}
