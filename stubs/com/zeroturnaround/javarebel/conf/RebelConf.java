/*
 * Stand-in for the host agent's configuration, which is not part of this repository: settings
 * are read from system properties.
 */
package com.zeroturnaround.javarebel.conf;

public class RebelConf {

  public static boolean getBooleanOrDefault(String key, boolean defaultValue) {
    String value = System.getProperty(key);
    return value == null ? defaultValue : Boolean.parseBoolean(value);
  }

  /** Seconds one redeploy of the application takes, as set in rebel.turnaround_time; 0 if unset. */
  public static int turnaroundTime() {
    return Integer.getInteger("rebel.turnaround_time", 0);
  }
}
