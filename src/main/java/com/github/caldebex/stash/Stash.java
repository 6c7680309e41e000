/*
 * Contract for a stash and the proxies that expose it. close and flush do nothing by default, and
 * the getters throw unless overridden.
 */
package com.github.caldebex.stash;

import java.io.Flushable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.time.Clock;

public interface Stash<P> extends AutoCloseable, Flushable {

  @Override
  default void close() throws Exception {}

  @Override
  default void flush() throws IOException {}

  default long getStashAge() {
    throw new UnsupportedOperationException();
  }

  default ByteBuffer getStashBuffer() {
    throw new UnsupportedOperationException();
  }

  default Clock getStashClock() {
    throw new UnsupportedOperationException();
  }

  default Path getStashDirectory() {
    throw new UnsupportedOperationException();
  }

  default P getStashPrevalentSystem() {
    throw new UnsupportedOperationException();
  }

  default double getStashUsage() {
    // Percent of capacity used: capacity 1000 with 750 remaining gives 100 - 75 = 25.0.
    return 100.0 - (getStashBuffer().remaining() * 100.0 / getStashBuffer().capacity());
  }
}
