/*
 * The kinds of report message.
 */
package org.zeroturnaround.javarebel.reporting;

public enum MessageType {
  Register,
  Stats
}
