/*
 * Keeps a prevalent object with a byte buffer journal whose first long counts committed entries.
 * build replays those entries through callbacks looked up by long key, and commit raises the count
 * in place. Equality, hashing and text all come from the prevalent object.
 */
package com.github.caldebex.stash;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Clock;
import java.util.Map;

/** Default object stash. */
public class DefaultStash<P> implements Stash<P> {

  private long age = 0;
  protected final ByteBuffer buffer;
  protected final Clock clock;
  protected final Path directory;
  protected final P prevalent;

  public DefaultStash(P prevalent, ByteBuffer buffer) {
    this.prevalent = prevalent;
    this.directory = Paths.get(".");
    this.clock = Clock.systemUTC();
    this.buffer = buffer;
  }

  /**
   * Reads the count from the current position, so the buffer must start at index 0, where commit
   * writes it. Each builder reads its own entry bytes after the long key. Afterwards the position
   * is just past the last replayed entry, ready for appends, and the limit is opened to full
   * capacity.
   */
  protected void build(Map<Long, Runnable> builders) {
    age = buffer.getLong();
    for (long i = 0; i < age; i++) {
      builders.get(buffer.getLong()).run();
    }
    buffer.limit(buffer.capacity());
  }

  @Override
  public void close() throws Exception {
    if (prevalent instanceof AutoCloseable) {
      ((AutoCloseable) prevalent).close();
    }
    // The flip sets the limit to the end of the written journal and rewinds to 0.
    buffer.flip();
  }

  protected void commit() {
    // An absolute write at index 0 leaves the append position untouched. For example, age 3
    // becomes 4, so build will replay four entries.
    buffer.putLong(0, ++age);
  }

  @Override
  public boolean equals(Object object) {
    return prevalent.equals(object);
  }

  @Override
  public void flush() throws IOException {
    if (buffer instanceof MappedByteBuffer) {
      ((MappedByteBuffer) buffer).force();
    }
  }

  @Override
  public P getStashPrevalentSystem() {
    return prevalent;
  }

  @Override
  public long getStashAge() {
    return age;
  }

  @Override
  public ByteBuffer getStashBuffer() {
    return buffer;
  }

  @Override
  public Clock getStashClock() {
    return clock;
  }

  @Override
  public Path getStashDirectory() {
    return directory;
  }

  @Override
  public int hashCode() {
    return prevalent.hashCode();
  }

  @Override
  public String toString() {
    return prevalent.toString();
  }
}
