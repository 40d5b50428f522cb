/*
 * Keeps the 20 most recent log lines in a single enum instance, persisted as JSON through
 * Preferences. The constructor reloads saved lines and replays them to Timber; each add trims the
 * oldest line past 20 and rewrites the whole list.
 */
package com.fenvovo.authenticatorplus;

import java.lang.reflect.Type;
import java.util.ArrayDeque;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import timber.log.Timber;

public enum AppLog {

  LOG;

  private ArrayDeque<String> entries;

  Gson gson = new Gson();

  AppLog() {
    entries = loadEntries();

    if (entries != null) {
      for (String entry : entries) {
        Timber.d(entry);
      }
    } else {
      entries = new ArrayDeque<>(21);
    }
  }

  public void add(String entry) {

    entries.addLast(entry);

    // With 20 lines stored, a 21st add drops the oldest one, so the size stays at 20.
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
    Preferences.setSyncLogs(gson.toJson(entries));
  }

  private ArrayDeque<String> loadEntries() {
    final String entries = Preferences.getSyncLogs();
    Type type = new TypeToken<ArrayDeque<String>>() {
    }.getType();
    return entries != null ? gson.fromJson(entries, type) : null;
  }
}
