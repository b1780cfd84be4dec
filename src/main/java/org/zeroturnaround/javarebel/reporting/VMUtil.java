/*
 * Tells from the files a container or virtual machine leaves whether this JVM runs in one.
 */
package org.zeroturnaround.javarebel.reporting;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class VMUtil {

  /** Docker creates /.dockerenv, and names itself in the cgroups of the container's processes. */
  public static boolean runsInDocker() {
    if (Files.exists(Paths.get("/.dockerenv"))) {
      return true;
    }
    Path cgroup = Paths.get("/proc/1/cgroup");
    try {
      return Files.isReadable(cgroup) && new String(Files.readAllBytes(cgroup), StandardCharsets.UTF_8).contains("docker");
    } catch (IOException e) {
      return false;
    }
  }

  /** Vagrant shares the project folder into its machines as /vagrant. */
  public static boolean isVagrantDetected() {
    return Files.isDirectory(Paths.get("/vagrant"));
  }
}
