/*
 * Stand-in for the host agent's collector factory: one collector per process.
 */
package org.zeroturnaround.javarebel;

public class StatisticsCollectorFactory {

  private static final StatisticsCollector INSTANCE = new StatisticsCollector();

  public static StatisticsCollector getInstance() {
    return INSTANCE;
  }
}
