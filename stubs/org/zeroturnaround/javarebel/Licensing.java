/*
 * Stand-in for the host agent's licensing SDK, which is not part of this repository. It never
 * grants a licence: the only info it hands out describes an unlicensed evaluation install, with
 * no e-mail, no order and no seats, whose validity ends where it begins.
 */
package org.zeroturnaround.javarebel;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.UUID;

public class Licensing {

  public static SDKLicenseInfo getLicenseInfo() {
    return new SDKLicenseInfo();
  }

  public static class SDKLicenseInfo {

    private final Calendar issued = Calendar.getInstance();

    /** One id per user account and home, so every run of the same install reports the same guid. */
    public String getGuid() {
      String install = System.getProperty("user.name") + "@" + System.getProperty("user.home");
      return UUID.nameUUIDFromBytes(install.getBytes(StandardCharsets.UTF_8)).toString();
    }

    public int getLicenseSource() {
      return 0;
    }

    public String getSourceAsString() {
      return "EVALUATION";
    }

    public String getTypeAsString() {
      return "EVALUATION";
    }

    public Calendar getValidFrom() {
      return issued;
    }

    public Calendar getValidUntil() {
      return issued;
    }

    public String getEMail() {
      return null;
    }

    public String getOrderId() {
      return null;
    }

    public boolean areSeatsUnlimited() {
      return false;
    }

    public int getNumberOfSeats() {
      return 0;
    }

    public String getFirstName() {
      return null;
    }

    public String getLastName() {
      return null;
    }

    public Calendar getActivationTimestamp() {
      return null;
    }

    public String getZeroIds() {
      return null;
    }

    public boolean isLicenseSourceRemoting() {
      return false;
    }

    public String getIde() {
      return null;
    }

    public String getMyJRebelAuthenticationCode() {
      return null;
    }

    public String getLicenseeName() {
      return null;
    }

    public String getLicenseeOrganization() {
      return null;
    }

    public String getLicenseServerVersion() {
      return null;
    }

    public String getLicenseServerGuid() {
      return null;
    }

    public boolean isOfflineLease() {
      return false;
    }

    public boolean isLicenseServerIsEvaluationLicense() {
      return false;
    }

    public String getLicenseServerSeatPoolType() {
      return null;
    }

    public int getLsTokenType() {
      return -1;
    }

    public String getUid() {
      return null;
    }
  }
}
