/*
 * Stand-in for the host agent's preferences factory: one store per directory, in the file
 * preferences.properties there.
 */
package org.zeroturnaround.javarebel.preferences;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class PreferencesFactory {

  private static final Map<File, Preferences> INSTANCES = new HashMap<File, Preferences>();

  public static synchronized Preferences getInstance(File baseDir) {
    File file = new File(baseDir, "preferences.properties").getAbsoluteFile();
    return INSTANCES.computeIfAbsent(file, Preferences::new);
  }
}
