/*
 * The versions of the IDE optimizer plug-ins, which the IDE passes to the JVM as system
 * properties; null where none is installed.
 */
package org.zeroturnaround.javarebel.reporting;

public class OptimizerUtil {

  public static String getEclipseOptimizerVersion() {
    return System.getProperty("rebel.optimizer.eclipse.version");
  }

  public static String getIntellijOptimizerVersion() {
    return System.getProperty("rebel.optimizer.intellij.version");
  }
}
