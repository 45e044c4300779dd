/*
 * Callback contract for asynchronous work: completed receives the attachment on success, failed
 * receives the exception along with it.
 */
package com.f5.rest.common;

public abstract class CompletionHandler<T> {
  /**
   *
   * @param attachment - a RestOperation object 
   */
  public abstract void completed(T attachment);
  /**
   * 
   * @param ex
   * @param attachment  - a RestOperation object
   */
  public abstract void failed(Exception ex, T attachment);

}
