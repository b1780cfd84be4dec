/*
 * A report message: its type, the licence info, user and agent metadata it describes, and the
 * key/value payload that a subclass builds in loadValues. getProperties hands out that payload
 * with the message's timestamp under "timestamp".
 */
package org.zeroturnaround.javarebel.reporting.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.impl.StatisticsMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.ValueCollection;

public abstract class ReportMessage {

  /** System properties that describe the JVM and OS, sent under their own names. */
  private static final String[] SYSTEM_PROPERTIES = {
      "java.version", "java.vendor", "java.vm.name", "os.name", "os.version", "os.arch" };

  private static final String TIMESTAMP_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

  private final MessageType type;
  protected final Licensing.SDKLicenseInfo info;
  protected final UserMetadata userMetadata;
  protected final JRebelMetadata jRebelMetadata;

  protected ReportMessage(MessageType type, Licensing.SDKLicenseInfo info, UserMetadata userMetadata,
                          JRebelMetadata jRebelMetadata) {
    this.type = type;
    this.info = info;
    this.userMetadata = userMetadata;
    this.jRebelMetadata = jRebelMetadata;
  }

  public MessageType getType() {
    return type;
  }

  /** True when the licence is an evaluation, as the reported licence type says. */
  public boolean isEval() {
    return "EVALUATION".equals(StatisticsMessage.getLicenseType(info));
  }

  protected abstract ValueCollection loadValues();

  public Map<String, Object> getProperties() {
    ValueCollection values = loadValues();
    values.add("timestamp", getTimestamp());
    return values.getProperties();
  }

  /** When the message is sent, in UTC, e.g. 2026-12-24T19:00:00.000Z. */
  public String getTimestamp() {
    return utcFormat(TIMESTAMP_PATTERN).format(new Date());
  }

  protected ValueCollection systemPropertyValues() {
    ValueCollection values = new ValueCollection();
    for (String property : SYSTEM_PROPERTIES) {
      values.add(property, System.getProperty(property));
    }
    return values;
  }

  public static boolean isBlank(String s) {
    return s == null || s.trim().isEmpty();
  }

  /**
   * The start of a UTC date given in the pattern, in the form of getTimestamp; null when the date
   * does not match the pattern.
   */
  public static String getUTCTimestampFor(String date, String pattern) {
    try {
      return utcFormat(TIMESTAMP_PATTERN).format(utcFormat(pattern).parse(date));
    } catch (ParseException e) {
      return null;
    }
  }

  private static SimpleDateFormat utcFormat(String pattern) {
    SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format;
  }
}
