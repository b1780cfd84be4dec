/*
 * Abstract report message that builds its key-value payload from license info, user and IDE
 * metadata, agent metadata and usage statistics. loadValues merges three collections in order:
 * license and JVM values built here, the inherited system property values, and statistics values.
 * License fields depend on the license source code, and source 3 also changes the reported license
 * type. Static helpers format times as UTC strings and derive the license type for other callers.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.StatisticsNormalizationUtil;
import org.zeroturnaround.javarebel.reporting.VMUtil;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

public abstract class StatisticsMessage extends ReportMessage {
	protected final MetricsStatistics statistics;

	public StatisticsMessage(MessageType type, Licensing.SDKLicenseInfo info, UserMetadata userMetadata, JRebelMetadata jRebelMetadata, MetricsStatistics metricStats) {
		super(type, info, userMetadata, jRebelMetadata);
		this.statistics = metricStats;
	}

	@Override
	protected ValueCollection loadValues() {
		// The three collections are merged in this fixed order.
		return ValueCollection.merge(licenceAndJvmValues(), systemPropertyValues(), statisticsValues());
	}

	private ValueCollection licenceAndJvmValues() {
		ValueCollection values = new ValueCollection();

		values.add("guid", info.getGuid());

		// Order IDs and seat count are sent only when an email is present; the seat count is
		// either "unlimited" or the numeric count.
		if (info.getEMail() != null) {
			values.add("email", info.getEMail());
			if (info.getOrderId() != null) {
				values.add("order-id", info.getOrderId());
				// order-id and order-uid both carry the same order ID.
				values.add("order-uid", info.getOrderId());
			}
			values.add("seat-count", info.areSeatsUnlimited() ? "unlimited" : info.getNumberOfSeats());
		}
		// Names are sent only when both are non-blank.
		if (!isBlank(info.getFirstName()) && !isBlank(info.getLastName())) {
			values.add("$first_name", info.getFirstName());
			values.add("$last_name", info.getLastName());
		}
		values.add("license-source", info.getSourceAsString());
		// The activation time is sent only for evaluation messages that have one.
		if (isEval() && info.getActivationTimestamp() != null) {
			values.add("activated", info.getActivationTimestamp());
		}
		if (!isBlank(info.getZeroIds())) {
			values.add("zero-ids", info.getZeroIds());
		}
		values.add("jrebel-core", jRebelMetadata.core);
		values.add("jrebel-version", jRebelMetadata.version);
		values.add("log.agent.level", jRebelMetadata.logLevel);
		values.add("user-name", userMetadata.rebelUser);
		values.add("license-remoting", info.isLicenseSourceRemoting());
		// Remoting takes the IDE name from the license info and adds PaaS, Docker and Vagrant
		// flags. Otherwise the IDE name comes from user metadata, and startup-mode is "cli" when
		// that name is blank and "ide" when it is not.
		if (info.isLicenseSourceRemoting()) {
			values.add("ide", StatisticsNormalizationUtil.normalizeIdeName(info.getIde()));
			values.add("startup-mode", "remoting");
			addPaasProviderValues(values);
			values.add("remote.docker", VMUtil.runsInDocker());
			values.add("remote.vagrant", VMUtil.isVagrantDetected());
		} else {
			values.add("ide", StatisticsNormalizationUtil.normalizeIdeName(userMetadata.ide));
			values.add("ide-product", userMetadata.ideProduct);
			values.add("ide-version", userMetadata.ideVersion);
			values.add("ide-plugin-version", userMetadata.idePluginVersion);
			if (isBlank(userMetadata.ide)) {
				values.add("startup-mode", "cli");
			} else {
				values.add("startup-mode", "ide");
			}
		}
		if (info.getLicenseSource() == 1) {
			values.add("myjrebel-authentication-code", info.getMyJRebelAuthenticationCode());
			values.add("myjrebel-full-name", info.getLicenseeName());
		} else {
			values.add("organization", info.getLicenseeOrganization());
		}
		if (info.getLicenseSource() == 3) {
			if (!isBlank(info.getLicenseServerVersion()))
				values.add("license-server-version", info.getLicenseServerVersion());
			if (!isBlank(info.getLicenseServerGuid()))
				values.add("license-server-guid", info.getLicenseServerGuid());
			values.add("license-server.offline-seat", info.isOfflineLease());
		}
		values.add("license-type", getLicenseType(info));
		// Sources other than 1 and 3 send a uid, defaulting to "UNKNOWN", and validity dates, with
		// a null end date reported as "perpetual". Sources 1 and 3 add both validity keys with
		// null values.
		if (info.getLicenseSource() != 3 &&
		    info.getLicenseSource() != 1) {
			values.add("uid", info.getUid() != null ? info.getUid() : "UNKNOWN");
			values.add("license.valid-from", toUtcTimeString(info.getValidFrom()));
			values.add("license.valid-until", info.getValidUntil() == null
			                                  ? "perpetual"
			                                  : toUtcTimeString(info.getValidUntil().getTimeInMillis()));
		} else {
			values.add("license.valid-from", null);
			values.add("license.valid-until", null);
		}
		return values;
	}

	/**
	 * Only source 3 is refined, and the checks run in order: the evaluation flag wins over a
	 * "rebelsuite" pool, then token type 0 gives FLOATING and 1 gives MANAGED. Other token types
	 * and other sources fall back to getTypeAsString.
	 */
	public static String getLicenseType(Licensing.SDKLicenseInfo info) {
		if (info.getLicenseSource() == 3) {
			if (info.isLicenseServerIsEvaluationLicense()) {
				return "EVALUATION";
			}
			if ("rebelsuite".equals(info.getLicenseServerSeatPoolType())) {
				return "REBELSUITE";
			}
			if (info.getLsTokenType() == 0) {
				return "FLOATING";
			}
			if (info.getLsTokenType() == 1) {
				return "MANAGED";
			}
		}
		return info.getTypeAsString();
	}

	private ValueCollection statisticsValues() {
		ValueCollection values = new ValueCollection();

		values.add("history-length-in-days", String.valueOf(statistics.getHistoryLengthInDays()));
		values.add("redeploy-duration-seconds", String.valueOf(statistics.getRedeployLengthInSeconds()));
		// Hours saved equal redeploy count times redeploy seconds divided by 3600, for example 120
		// × 90 = 10800 / 3600 = "3.0". The camelCase and hyphenated keys carry identical values.
		values.add("hoursSavedLast30Days", String.valueOf(
			(statistics.getRedeployCountLast30Days() * statistics.getRedeployLengthInSeconds()) / 3600f));
		values.add("hoursSavedLast365Days", String.valueOf(
			(statistics.getRedeployCountLast365Days() * statistics.getRedeployLengthInSeconds()) / 3600f));
		values.add("hours-saved-last-30-days", String.valueOf(
			(statistics.getRedeployCountLast30Days() * statistics.getRedeployLengthInSeconds()) / 3600f));
		values.add("hours-saved-last-365-days", String.valueOf(
			(statistics.getRedeployCountLast365Days() * statistics.getRedeployLengthInSeconds()) / 3600f));
		values.add("redeploy-count-last-30-days", String.valueOf(statistics.getRedeployCountLast30Days()));
		values.add("redeploy-count-last-365-days", String.valueOf(statistics.getRedeployCountLast365Days()));

		long lastRedeployTime = statistics.getLastRedeployTime();
		// A value of zero or less means no reload time is recorded, so the key is left out.
		if (lastRedeployTime > 0) {
			values.add("reload.latest-time", toUtcTimeString(lastRedeployTime));
		}

		String[][] usedContainers = statistics.getUsedContainers();
		// Only the first container is reported, and its row must hold at least a name and a
		// version.
		if (usedContainers.length > 0) {
			values.add("app-server", usedContainers[0][0]);
			values.add("app-server-version", usedContainers[0][1]);
		}

		return values;
	}

	/**
	 * A null calendar gives null rather than a formatted string.
	 */
	public static String toUtcTimeString(Calendar calendar) {
		if (calendar == null) {
			return null;
		} else {
			return toUtcTimeString(calendar.getTimeInMillis());
		}
	}

	/**
	 * A new formatter is made on each call, because SimpleDateFormat is not thread-safe. The
	 * output has no milliseconds and no zone suffix, so 0 gives "1970-01-01T00:00:00".
	 */
	public static String toUtcTimeString(long timeInMillis) {
		final SimpleDateFormat sdf = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(timeInMillis);
	}

	/**
	 * Adds at most one PaaS flag by prefix match, so "openshift-v3" sets paas.openshift. Nothing
	 * is added for an unknown prefix, a missing property or a denied property read.
	 */
	private void addPaasProviderValues(ValueCollection values) {
		String platformName;
		try {
			platformName = System.getProperty("rebel.cloud.platform");
		} catch (SecurityException se) {
            /* no permissions to access system properties */
			return;
		}
		if (platformName == null)
			return;

		if (platformName.startsWith("cloudfoundry")) {
			values.add("paas.cloud-foundry", Boolean.TRUE);
		} else if (platformName.startsWith("openshift")) {
			values.add("paas.openshift", Boolean.TRUE);
		} else if (platformName.startsWith("hana")) {
			values.add("paas.hana-cloud", Boolean.TRUE);
		}
	}
}
