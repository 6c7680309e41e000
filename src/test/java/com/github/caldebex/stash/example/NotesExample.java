/*
 * Keeps notes in notes.stash through a memory-mapped journal. Each run replays earlier notes, adds
 * the command-line arguments as new notes, prints them all with the stash's age and usage, then
 * flushes and closes.
 */
package com.github.caldebex.stash.example;

import com.github.caldebex.stash.ProxyStash;
import com.github.caldebex.stash.Stash;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

/** Keeps notes in a journal file: run it with notes to add, then again to see them come back. */
public class NotesExample {

  /** The prevalent interface: every call on it is journaled. */
  public interface Notes {
    Notes add(String note);

    List<String> list();
  }

  /** The prevalent system: a plain list. */
  static class NoteList implements Notes {
    private final List<String> notes = new ArrayList<>();

    @Override
    public Notes add(String note) {
      notes.add(note);
      return this;
    }

    @Override
    public List<String> list() {
      return notes;
    }
  }

  public static void main(String[] args) throws Exception {
    try (FileChannel channel =
        FileChannel.open(
            Paths.get("notes.stash"), StandardOpenOption.READ, StandardOpenOption.WRITE,
            StandardOpenOption.CREATE)) {
      // If the file is shorter than 1 << 20 = 1,048,576 bytes, mapping this region grows it to
      // that size, which caps the journal.
      MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_WRITE, 0, 1 << 20);
      // NoteList starts empty, and create refills it by replaying earlier runs' add calls.
      Notes notes = ProxyStash.create(Notes.class, new NoteList(), buffer);
      for (String note : args) {
        notes.add(note);
      }
      notes.list().forEach(System.out::println);
      Stash<?> stash = (Stash<?>) notes;
      // %.4f%% prints usage to four decimals followed by a literal percent sign.
      System.out.printf("age %d, usage %.4f%%%n", stash.getStashAge(), stash.getStashUsage());
      stash.flush();
      stash.close();
    }
  }
}
