/*
 * Brings the names that IDEs report for themselves to one name per IDE family.
 */
package org.zeroturnaround.javarebel.reporting;

import java.util.Locale;

public class StatisticsNormalizationUtil {

  /**
   * "IntelliJ IDEA 2024.1" gives "intellij", "Eclipse Platform" "eclipse", "Apache NetBeans"
   * "netbeans", "Visual Studio Code" "vscode"; other names come back trimmed and in lower case,
   * and null stays null.
   */
  public static String normalizeIdeName(String ide) {
    if (ide == null) {
      return null;
    }
    String name = ide.trim().toLowerCase(Locale.ENGLISH);
    if (name.contains("intellij") || name.contains("idea")) {
      return "intellij";
    }
    if (name.contains("eclipse")) {
      return "eclipse";
    }
    if (name.contains("netbeans")) {
      return "netbeans";
    }
    if (name.contains("vscode") || name.contains("visual studio code")) {
      return "vscode";
    }
    return name;
  }
}
