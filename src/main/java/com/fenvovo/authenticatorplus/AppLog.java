package com.fenvovo.authenticatorplus;

import java.lang.reflect.Type;
import java.util.ArrayDeque;

/**
 * A single log of at most 20 entries, saved to preferences as JSON after every add.
 */
public enum AppLog {

  LOG;

  private ArrayDeque<String> entries;

  com.google.a.f_2 gson = new com.google.a.f_2();

  AppLog() {
    // Saved entries are reloaded and replayed to the logger when the enum is first used.
    entries = loadEntries();

    if (entries != null) {
      for (String entry : entries) {
        g.a.a_2.b(entry);
      }
    } else {
      // A capacity of 21 leaves room for the extra entry added just before trimming.
      entries = new ArrayDeque<>(21);
    }
  }

  public void add(String entry) {

    entries.addLast(entry);

    // Once the count passes 20, the oldest entry is dropped. The 21st add removes the first.
    if (entries.size() > 20) {
      entries.removeFirst();
    }
    persist();
  }

  @Override
  public String toString() {

    StringBuilder builder = new StringBuilder();

    for (String entry : entries) {
      builder.append(entry).append("\n");
    }

    return builder.toString();
  }

  private void persist() {
    Preferences.setSyncLogs(gson.b(entries));
  }

  private ArrayDeque<String> loadEntries() {
    final String entries = Preferences.getSyncLogs();
    Type type = new com.google.a.c.a_2<ArrayDeque<String>>() {
    }.b();
    return entries != null ? gson.a(entries, type) : null;
  }
}
