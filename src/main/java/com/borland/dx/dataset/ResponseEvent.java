package com.borland.dx.dataset;

import com.borland.jb.util.DispatchableEvent;

import java.util.EventListener;

/**
 * A question that a store puts to its response listeners (recover, retry, commit). The sender sets
 * the answer it assumes with ok() or cancel(), and a listener may change it.
 */
public class ResponseEvent extends DispatchableEvent {
  private int code;
  private Object message;
  private boolean ok;

  public ResponseEvent(Object source, int code, Object message) {
    super(source);
    this.code = code;
    this.message = message;
  }

  public void ok() {
    ok = true;
  }

  public void cancel() {
    ok = false;
  }

  public boolean isOk() {
    return ok;
  }

  public boolean isCancel() {
    return !ok;
  }

  /**
   * The project defines no response listener type, so no listener method is called and the
   * answer stays as the sender set it.
   */
  public void dispatch(EventListener listener) {
  }
}
