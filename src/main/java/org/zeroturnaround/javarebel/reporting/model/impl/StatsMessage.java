/*
 * Stats-type message for one day of usage. loadValues appends this class's values to everything
 * the parent builds. statsValues gathers daily counters, lifetime totals, Tomcat-only timing
 * figures, and many optional entries read from preferences and helper utilities, then appends
 * additionalProperties last. Building the values has a side effect: it stores the
 * stats.is-first.sent preference, so only the first non-remoting build carries stats.is-first.
 * getTimestamp is overridden to stamp the message at the end of the stats day.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.util.BooleanPreference;
import org.zeroturnaround.javarebel.preferences.util.PreferenceAdapterFactory;
import org.zeroturnaround.javarebel.preferences.util.StringPreference;
import org.zeroturnaround.javarebel.reporting.DebuggerUtil;
import org.zeroturnaround.javarebel.reporting.FirstReloadUtil;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.OptimizerUtil;
import org.zeroturnaround.javarebel.reporting.RemoteStatsUtil;
import org.zeroturnaround.javarebel.reporting.XRebelUtil;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.JVMLanguageStatsListener;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;
import org.zeroturnaround.javarebel.reporting.stats.SpringStatsListener;

public final class StatsMessage extends StatisticsMessage {
	private final MetricsStatistics.Daily daily;
	private final Preferences preferences;
	/**
	 * Wraps the same preferences so typed preference helpers read and write the store this message
	 * uses.
	 */
	private final PreferenceAdapterFactory preferenceAdapter;
	/**
	 * Passed in separately from statistics.getUsedContainers, which the parent uses; here it only
	 * gates the Tomcat timing values.
	 */
	private final String[][] usedContainers;
	/**
	 * Lifetime totals, as opposed to the per-day counts taken from daily.
	 */
	private final long reloadCount;
	private final long startupCount;
	private final boolean sentByIde;
	private final Map<String, Object> additionalProperties;

	public StatsMessage(Licensing.SDKLicenseInfo info,
	                    MetricsStatistics.Daily daily,
	                    String[][] usedContainers,
	                    long reloadCount,
	                    long startupCount,
	                    UserMetadata userMetadata,
	                    JRebelMetadata jRebelMetadata,
	                    Preferences preferences,
	                    MetricsStatistics statistics,
	                    boolean sentByIde,
	                    Map<String, Object> additionalProperties) {
		super(MessageType.Stats, info, userMetadata, jRebelMetadata, statistics);
		this.daily = daily;
		this.usedContainers = usedContainers;
		this.reloadCount = reloadCount;
		this.startupCount = startupCount;
		this.preferences = preferences;
		this.preferenceAdapter = new PreferenceAdapterFactory() {
			
			public Preferences getPrefs() {
				return StatsMessage.this.preferences;
			}
		};
		this.sentByIde = sentByIde;
		this.additionalProperties = additionalProperties;
	}

	@Override
	protected ValueCollection loadValues() {
		// Parent values come first, followed by this class's values.
		return ValueCollection.merge(super.loadValues(), statsValues());
	}

	private ValueCollection statsValues() {
		ValueCollection values = new ValueCollection();

		values.add("started", String.valueOf(Boolean.TRUE));

		// The day the daily stats belong to, formatted as yyyy-MM-dd.
		values.add("stats.for-date", getUTCTimestampFor(daily.getDate(), "yyyy-MM-dd"));

		// Calls the parent's timestamp, not the end-of-day override below.
		values.add("stats.latest-time", super.getTimestamp());

		values.add("app-size.reloadable-classes", daily.getStat(MetricsStatistics.DailyStatType.RELOADABLE_CLASSES));
		values.add("app-size.max-heap-size", daily.getStat(MetricsStatistics.DailyStatType.MAX_HEAP_SIZE));
		values.add("app-size.max-memory-used", daily.getStat(MetricsStatistics.DailyStatType.MAX_MEMORY_USED));

		values.add("reload.count-total", String.valueOf(reloadCount));

		int dailyReloadCount = daily.getStat(MetricsStatistics.DailyStatType.RELOAD);
		int dailyStartupCount = daily.getStat(MetricsStatistics.DailyStatType.STARTUP);

		values.add("reload.count", dailyReloadCount);
		values.add("startup.count", dailyStartupCount);
		values.add("startup.count-total", String.valueOf(startupCount));
		// A zero startup count avoids division and reports the raw reload count, so 5 reloads with
		// 0 startups give 5.0, while 7 reloads with 2 startups give 3.5.
		values.add("reloads-per-startup",
		           dailyStartupCount == 0 ? (double) dailyReloadCount : (double) dailyReloadCount / dailyStartupCount);
		values.add("startup.time-to-read-redeploy-stats", statistics.getTimeToReadRedeployStats());

		// Timing and development-pattern values are sent only when the first container's name is
		// exactly "TOMCAT".
		if (usedContainers != null && usedContainers.length > 0 && "TOMCAT".equals(usedContainers[0][0])) {
			values.add("average-time-by-deploy", daily.getAverageTimeByDeploy());
			values.add("average-time-by-restart", daily.getAverageTimeByStart());
			values.add("time-saved-by-deploy", daily.getAverageTimeSavedByDeploy());
			values.add("time-saved-by-restart", daily.getAverageTimeSavedByStart());
			values.add("development-pattern", daily.getDevelopmentPattern());
		}

		// Daily properties are copied first, then the entries from each helper in a fixed order.
		for (Map.Entry<String, String> entry : daily.getProperties().entrySet()) {
			values.add(entry.getKey(), entry.getValue());
		}

		for (Map.Entry<String, String> entry : FirstReloadUtil.createPropertiesForStatsMessage(statistics, preferences).entrySet()) {
			values.add(entry.getKey(), entry.getValue());
		}

    for (Map.Entry<String,String> entry: SpringStatsListener.getSpringStats(preferences).entrySet())
    {
      values.add(entry.getKey(), entry.getValue());
    }

    for (Map.Entry<String,String> entry: JVMLanguageStatsListener.getJvmLangStats(preferences).entrySet())
    {
      values.add(entry.getKey(), entry.getValue());
    }

    for (Map.Entry<String,String> entry: XRebelUtil.getXRebelStats(preferences).entrySet())
    {
    	values.add(entry.getKey(), entry.getValue());
    }

    for (Map.Entry<String,String> entry: DebuggerUtil.getDebuggerStats(preferences).entrySet())
    {
    	values.add(entry.getKey(), entry.getValue());
    }

    String eclipseOptVersion = OptimizerUtil.getEclipseOptimizerVersion();
    if(eclipseOptVersion != null) {
        values.add("tools.optimizer-for-eclipse", eclipseOptVersion);
    }
    
    String intellijOptVersion = OptimizerUtil.getIntellijOptimizerVersion();
    if(intellijOptVersion != null) {
        values.add("tools.optimizer-for-intellij", intellijOptVersion);
    }

    if(!info.isLicenseSourceRemoting()) {
    	// Sent only outside remoting, defaulting to "0" when the preference is not set.
    	values.add("ide.projects-with-jrebel", preferences.get("ide.projects-with-jrebel", "0"));
    }

    String generatedBy = preferences.get("rebel-xml.generated-by");
    if(generatedBy != null) {
      values.add("rebel-xml.generated-by", generatedBy);
    }

    // The key comes from a Base64 literal decoded at runtime. The stored value is only checked for
    // presence and always reported as TRUE.
    String lsErrorFootPrintKey = new String(Base64.decodeBase64("bGljZW5zZS1zZXJ2ZXIuZGF0ZXV0aWwtZXJyb3I="));
    String lsErrorFootPrintValue = preferences.get(lsErrorFootPrintKey);
    if (lsErrorFootPrintValue != null) {
        values.add(lsErrorFootPrintKey, Boolean.TRUE);
    }

    for (Map.Entry<String, Object> entry : RemoteStatsUtil.getStats(preferenceAdapter).entrySet()) {
    	values.add(entry.getKey(), entry.getValue());
    }

    String startupScenario = preferences.get("ide.startup-scenario");
    if(null != startupScenario) {
    	values.add("ide.startup-scenario", startupScenario);
    }

    BooleanPreference isUsingCustomRebelXmlLocations =
      preferenceAdapter.getBooleanPref("ide.rebel-xml.custom-location", false);

    if(isUsingCustomRebelXmlLocations.getValue()) {
    	values.add("ide.rebel-xml.custom-location", Boolean.TRUE);
    }

    // Writing the preference here makes stats.is-first appear only in the first non-remoting stats
    // message built against these preferences.
    BooleanPreference statsIsFirstSent = preferenceAdapter.getBooleanPref("stats.is-first.sent", false);
    if(!statsIsFirstSent.getValue() && !info.isLicenseSourceRemoting()) {
    	statsIsFirstSent.setValue(true);
    	values.addTrackOnly("stats.is-first", true);
    }

    BooleanPreference notificationsDisabled =
      preferenceAdapter.getBooleanPref("ide.notifications.disabled", null);
    if(notificationsDisabled.isPresent()) {
    	values.add("ide.notifications.disabled", notificationsDisabled.getValue());
    }

    StringPreference agentSource = preferenceAdapter.getStringPref("ide.agent.source", null);
    if(agentSource.isPresent()) {
    	values.add("ide.agent.source", agentSource.getValue());
    }

    long lastIdeProtocolTimestamp =
    	preferenceAdapter.getLongPref("ide-protocol.latest-message", 0L).getValue();
    if(lastIdeProtocolTimestamp > 0L) {
    	values.add("ide-protocol.latest-message", toUtcTimeString(lastIdeProtocolTimestamp));
    }

    // Distinguish stats sent by the IDE from stats sent by the agent
    values.add("stats.sent-by", sentByIde ? "ide" : "agent");

    // Added last; the map must be non-null, because iterating a null map throws.
    for (Map.Entry<String, Object> entry : additionalProperties.entrySet()) {
        values.add(entry.getKey(), entry.getValue());
    }

		return values;
	}

	@Override
	public String getTimestamp() {
		// Appends an end-of-day suffix to the string form of daily.getDate(), so the message is
		// stamped at the day's last millisecond in UTC notation.
		return daily.getDate() + "T23:59:59.999Z";
	}
}
