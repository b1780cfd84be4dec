/*
 * Who runs the agent and from which IDE; a field is null when not known.
 */
package org.zeroturnaround.javarebel.reporting.model;

public class UserMetadata {
  public String rebelUser;
  public String ide;
  public String ideProduct;
  public String ideVersion;
  public String idePluginVersion;
}
