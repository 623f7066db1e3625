/*
 * Declares a buffer with indexed offsets, a size, a callback, sample writes by time and flags, and
 * disposal.
 */
package com.jp.runtime.shell.internal;

public interface SeekableBuffer
{
  public abstract long getOffset(int index);
  
  public abstract int getSize();
  
  public abstract void setCallback(BufferCallback callback);
  
  public abstract void writeSample(long timeUs, int flags);

  public abstract void dispose();
}
