/*
 * Signals that the statistics file lock could not be obtained in time.
 */
package org.zeroturnaround.javarebel.reporting.stats.repository.impl;

import java.io.IOException;

class StatsFileLockedException extends IOException {

  public StatsFileLockedException(String message) {
    super(message);
  }

}
