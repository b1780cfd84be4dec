/*
 * Stand-in for the host agent's preferences store, which is not part of this repository: a
 * key/value store kept in a properties file, rewritten on every change so the next run reads it.
 */
package org.zeroturnaround.javarebel.preferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class Preferences {

  private final File file;
  private final Properties values = new Properties();

  Preferences(File file) {
    this.file = file;
    if (file.exists()) {
      try (InputStream in = new FileInputStream(file)) {
        values.load(in);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
  }

  public synchronized String get(String key) {
    return values.getProperty(key);
  }

  public synchronized String get(String key, String defaultValue) {
    return values.getProperty(key, defaultValue);
  }

  public synchronized void put(String key, String value) {
    values.setProperty(key, value);
    save();
  }

  public synchronized void remove(String key) {
    values.remove(key);
    save();
  }

  private void save() {
    try (OutputStream out = new FileOutputStream(file)) {
      values.store(out, null);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
