/*
 * Tests ProxyStash, which wraps a prevalent object in a proxy that journals each interface call
 * into a ByteBuffer and replays that journal when created again over the same buffer. JUnit builds
 * a fresh test instance per method, so each test starts from its own empty 4096-byte buffer. Box
 * is the prevalent system and Counter its journaled interface.
 */
package com.github.caldebex.stash;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import org.junit.jupiter.api.Test;

class ProxyStashTest {

  interface Counter {
    Counter add(int n);

    Counter add(String n);

    int total();

    void take(Object any);
  }

  static class Box implements Counter, AutoCloseable {
    int total;
    boolean closed;

    @Override
    public Counter add(int n) {
      total += n;
      return this;
    }

    @Override
    public Counter add(String n) {
      return add(Integer.parseInt(n));
    }

    @Override
    public int total() {
      return total;
    }

    @Override
    public void take(Object any) {}

    @Override
    public void close() {
      closed = true;
    }
  }

  interface A {
    Object get();
  }

  interface B extends A {
    @Override
    String get();
  }

  final ByteBuffer buffer = ByteBuffer.allocate(4096);

  @Test
  void journalIsReplayedAndAppendedOnRestore() throws Exception {
    Counter counter = ProxyStash.create(Counter.class, new Box(), buffer);
    // Box.add(String) calls add(int) on the Box itself, so only the two proxy calls are journaled.
    assertEquals(5, counter.add(2).add("3").total());
    ((Stash<?>) counter).close();
    Counter restored = ProxyStash.create(Counter.class, new Box(), buffer);
    // Age counts journaled calls: add(2), add("3") and total() make three, so reads through the
    // interface are recorded too.
    assertEquals(3, ((Stash<?>) restored).getStashAge());
    restored.add(4);
    ((Stash<?>) restored).close();
    // Replaying add(2), add("3"), total() and the appended add(4) gives 2 + 3 + 4 = 9.
    assertEquals(9, ProxyStash.create(Counter.class, new Box(), buffer).total());
  }

  @Test
  void failedCallsThrowTheirOwnErrorAndLeaveNoRecord() throws Exception {
    Counter counter = ProxyStash.create(Counter.class, new Box(), buffer);
    assertThrows(NumberFormatException.class, () -> counter.add("x"));
    // A plain Object argument cannot be written to the journal, so the call fails with a wrapping
    // message.
    RuntimeException error = assertThrows(RuntimeException.class, () -> counter.take(new Object()));
    assertTrue(error.getMessage().matches("Writing arguments .* failed!"), error.getMessage());
    counter.add(2);
    ((Stash<?>) counter).close();
    // Replay totals 2, so neither failed call left a record.
    assertEquals(2, ProxyStash.create(Counter.class, new Box(), buffer).total());
  }

  @Test
  void returnedPrevalentIsTheProxy() {
    Counter counter = ProxyStash.create(Counter.class, new Box(), buffer);
    // Box.add returns the Box, but the proxy hands back itself so chained calls stay journaled.
    assertSame(counter, counter.add(1).add(2));
    assertEquals(2, ((Stash<?>) counter).getStashAge());
  }

  @Test
  void stashAndObjectCallsAreNotJournaled() throws Exception {
    Box box = new Box();
    Counter counter = ProxyStash.create(Counter.class, box, buffer);
    Stash<?> stash = (Stash<?>) counter;
    counter.add(1);
    double usage = stash.getStashUsage();
    assertEquals(box.toString(), counter.toString());
    assertEquals(box.hashCode(), counter.hashCode());
    // equals reaches the Box, so the proxy equals its own prevalent object.
    assertTrue(counter.equals(box));
    assertSame(box, stash.getStashPrevalentSystem());
    assertEquals(1, stash.getStashAge());
    counter.add(1);
    assertEquals(2, stash.getStashAge());
    assertTrue(stash.getStashUsage() > usage);
    stash.close();
    // Closing the stash also closes the prevalent Box, since Box is AutoCloseable.
    assertTrue(box.closed);
  }

  @Test
  void methodHashIsHexAndTellsOverloadsApart() throws Exception {
    ProxyStash<Counter> stash = new ProxyStash<>(Counter.class, new Box(), buffer);
    String hash = stash.buildMethodHashString(
        stash.buildMethodSpec(Counter.class.getMethod("add", int.class)));
    // Shaped like a Java long literal: 0x, eight uppercase hex digits, then L.
    assertTrue(hash.matches("0x[0-9A-F]{8}L"), hash);
    assertNotEquals(hash, stash.buildMethodHashString(
        stash.buildMethodSpec(Counter.class.getMethod("add", String.class))));
  }

  @Test
  void hashCollisionsAreRefused() {
    // In B, get() has two return types under one name and no parameters, and create reports their
    // hashes as colliding.
    IllegalStateException collision = assertThrows(IllegalStateException.class,
        () -> ProxyStash.create(B.class, () -> "", buffer));
    assertEquals("Hash collision detected!", collision.getMessage());
  }
}
