/*
 * Where report messages are sent.
 */
package org.zeroturnaround.javarebel.reporting.backend;

import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

public interface MessageBackend {

  void sendMessage(ReportMessage message) throws Exception;

  /** A backend that must be initialised before its first message. */
  interface Lazy extends MessageBackend {

    /** @param useInHouseMetrics send to the in-house (staging) endpoints instead of production */
    void init(boolean useInHouseMetrics);
  }
}
