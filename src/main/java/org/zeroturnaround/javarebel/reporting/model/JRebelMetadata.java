/*
 * Which agent build sends the message and at which log level it runs; a field is null when not
 * known.
 */
package org.zeroturnaround.javarebel.reporting.model;

public class JRebelMetadata {
  public String core;
  public String version;
  public String logLevel;
}
