/*
 * Records usage metrics in a StatisticsRepository and reads them back for reporting. The metrics
 * are startups, reloads, remote syncs, deploy and startup times, heap and memory sizes, reloadable
 * class counts and properties. Daily fields are keyed by day id, and common fields hold running
 * totals. Collector events reach inner listeners registered by initStatsListeners, while callers
 * invoke the write methods directly, and each path that changes data ends with flush, which
 * commits the repository. Per-module load and reload counts live only in the in-memory moduleInfos
 * map, which the listeners, writeReload and the daily views all share. Daily views hold only a day
 * id and read the repository on every call.
 */
package org.zeroturnaround.javarebel.reporting.stats.repository.impl;

import com.zeroturnaround.javarebel.conf.RebelConf;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.javarebel.StatisticsCollector.ItemAddedListener;
import org.zeroturnaround.javarebel.StatisticsCollectorFactory;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;
import org.zeroturnaround.javarebel.reporting.stats.DebuggerStatsListener;
import org.zeroturnaround.javarebel.reporting.stats.JVMLanguageStatsListener;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;
import org.zeroturnaround.javarebel.reporting.stats.SpringStatsListener;
import org.zeroturnaround.javarebel.reporting.stats.UsedContainerManager;
import org.zeroturnaround.javarebel.reporting.stats.repository.StatisticsRepository;
import org.zeroturnaround.javarebel.reporting.stats.repository.StatisticsRepository.CommonFieldId;
import org.zeroturnaround.javarebel.reporting.stats.repository.StatisticsRepository.DailyFieldId;
import org.zeroturnaround.javarebel.reporting.stats.repository.StatisticsTime;

public class RepositoryMetricsStatistics implements MetricsStatistics {

  
  /**
   * Read once at class load from the "rebel.test.metrics" setting, defaulting to false; it makes
   * getDailyStatistics include the day of untilDate.
   */
  private static final boolean METRICS_TEST_HACK = RebelConf.getBooleanOrDefault("rebel.test.metrics", false);
  

  private static final Logger log = LoggerFactory.getLogger("Core-Stat");
  
  /**
   * Length of the default reporting window in days, used when getDailyStatistics gets no
   * sinceDate.
   */
  private static final int MAX_REPORTED_DAYS = 7;
  
  public static final String DATE_FORMAT = "yyyy-MM-dd";
  
  /**
   * Shared by getDate for formatting and by getDailyStatistics for parsing, always with the
   * yyyy-MM-dd pattern in the US locale and in UTC, the zone of the day ids.
   */
  private final DateFormat dateFormat;
  
  private final StatisticsRepository repository;
  
  /**
   * Kept in memory for this process only and never written to the repository; the null key holds
   * server startups, and every other key is a module name.
   */
  private final Map<String, ModuleInfo> moduleInfos = new HashMap<String, ModuleInfo>();

  private final UsedContainerManager usedContainerManager;
  
  private final Preferences prefs;
  
  private final AppSizeStatsListener appSizeStatsListener = new AppSizeStatsListener();
  
  private final StatisticsTime time;
  
  /**
   * Per-module counters: total load time in ms, number of loads, number of reloads, and the
   * rebel.xml flag from the latest load.
   */
  static final class ModuleInfo {
    
    long loadTime = 0;
    int loadCount = 0;
    int reloadCount = 0;
    boolean hasRebelXml = false;
    
    void addLoadtime(boolean hasRebelXml, long time) {
      this.loadTime += time;
      this.loadCount += 1;
      this.hasRebelXml = hasRebelXml;
    }
    
    void addReload() {
      this.reloadCount += 1;
    }
    
    /**
     * Returns 0 when nothing has loaded yet, so there is no division by zero; for example, 900 ms
     * over 4 loads gives 225.
     */
    int getAverageLoadTime() {
      if (loadCount == 0) {
        return 0;
      }
      return ((int) loadTime) / loadCount;
    }

    @Override
    public String toString() {
      return hasRebelXml + " " + loadTime + " / " + loadCount + " * " + reloadCount;
    }
    
  }
  
  /**
   * Lazy per-day view: only the day id is stored, so each getter reflects the repository at the
   * time it is called.
   */
  private class DailyImpl implements Daily {
    
    private final long dayId;
    
    public DailyImpl(long daysSinceEpoch) {
      dayId = daysSinceEpoch;
    }
    
    @Override
    public int getStat(DailyStatType dailyStatType) {
      if (dailyStatType == DailyStatType.STARTUP) {
        return getStat(DailyFieldId.STARTUP_COUNT);
      }
      if (dailyStatType == DailyStatType.RELOAD) {
        return getStat(DailyFieldId.RELOAD_COUNT);
      }
      if (dailyStatType == DailyStatType.RELOADABLE_CLASSES) {
        return getStat(DailyFieldId.RELOADABLE_CLASSES_COUNT);
      }
      if (dailyStatType == DailyStatType.MAX_HEAP_SIZE) {
        return getStat(DailyFieldId.MAX_HEAP_SIZE);
      }
      if (dailyStatType == DailyStatType.MAX_MEMORY_USED) {
        return getStat(DailyFieldId.MAX_MEMORY_USED);
      }
      if (dailyStatType == DailyStatType.LEGACY_STARTUP) {
        // Unknown types fall through to the exception below, so a new DailyStatType constant must
        // be mapped here.
        return 0; // not supported in repo
      }
      throw new RuntimeException("Unknown DailyStatType constant: " + dailyStatType);
    }
    
    private int getStat(DailyFieldId field) {
      // Missing fields read as 0, and the long value is narrowed to int.
      return (int) repository.getDailyField(dayId, field, 0);
    }

    @Override
    public Map<String, String> getProperties() {
      return repository.getDailyProperties(dayId);
    }

    @Override
    public String getDate() {
      // Converts the day id back to a UTC instant and formats it as yyyy-MM-dd.
      return dateFormat.format(new Date(time.getUTCTimeFromDayId(dayId)));
    }
    
    @Override
    public int getStartupCount() {
      return getStat(DailyFieldId.STARTUP_COUNT);
    }

    @Override
    public String getDevelopmentPattern() {
      // Under the lock that getModuleInfo takes, so no entry is added while iterating.
      synchronized (RepositoryMetricsStatistics.this) {
        Iterator<Map.Entry<String, ModuleInfo>> it = moduleInfos.entrySet().iterator();
        int maxDeploy = 0;
        int numRestart = 0;
        while (it.hasNext()) {
          Map.Entry<String, ModuleInfo> pair = it.next();
          if (pair.getKey() == null) {
            // key is null -> accumulated stats for server startups
            numRestart = pair.getValue().loadCount;
            continue;
          }
          if (pair.getValue().loadCount > maxDeploy) {
            maxDeploy = pair.getValue().loadCount;
          }
        }
        // Restarts win ties, so an empty map gives "restarting"; with 2 server starts and a busiest
        // module loaded 3 times, 2 >= 3 is false and the result is "redeploying".
        return (numRestart >= maxDeploy) ? "restarting" : "redeploying";
      }
    }

    @Override
    public int getAverageTimeByDeploy() {
      int deployCount = getStat(DailyFieldId.DEPLOY_COUNT);
      if (deployCount == 0) {
        return 0;
      }
      // The integer division happens before the division by 1000.0; for example, 7500 ms over 2
      // deploys gives 3750, then 3.75 s, which ceil rounds up to 4.
      return (int) Math.ceil(getStat(DailyFieldId.TOTAL_DEPLOY_TIME) / deployCount / 1000.0);
    }

    @Override
    public int getAverageTimeByStart() {
      int startupCount = getStat(DailyFieldId.TRACKED_STARTUP_COUNT);
      if (startupCount == 0) {
        return 0;
      }
      // Divides by TRACKED_STARTUP_COUNT, which ServerStartedStatsListener bumps, rather than by
      // STARTUP_COUNT from writeStartup.
      return (int) Math.ceil(getStat(DailyFieldId.TOTAL_STARTUP_TIME) / startupCount / 1000.0);
    }
    
    @Override
    public int getAverageTimeSavedByDeploy() {
      // Average seconds per deploy multiplied by the day's reloads; for example, 4 s times 10
      // reloads gives 40.
      return getAverageTimeByDeploy() * getStat(DailyFieldId.RELOAD_COUNT);
    }
    
    @Override
    public int getAverageTimeSavedByStart() {
      return getAverageTimeByStart() * getStat(DailyFieldId.RELOAD_COUNT);
    }
    
  }
  
  private class PropertyStatsListener implements ItemAddedListener {
    
    @Override
    public void itemAdded(String key, String value) {
      // Colons are replaced with underscores in both key and value before they are stored.
      key   = key.replace(':', '_');
      value = value.replace(':', '_');
      Map<String, String> dailyProperties = repository.getDailyProperties(time.getCurrentDayId());
      String existingValue = dailyProperties.get(key);
      // Puts and commits only when the value is new or changed, so a repeated identical property
      // causes no write.
      if (existingValue == null || ! value.equals(existingValue)) {
        dailyProperties.put(key, value);
        flush();
      }
    }

    @Override
    public String getType() {
      return "property";
    }
    
  }
  
  private class ServerStartedStatsListener implements ItemAddedListener {
    
    /**
     * The clock starts when the listener is constructed in initStatsListeners, and each server
     * event measures the time elapsed since then.
     */
    private final long startupTime = System.currentTimeMillis();
    
    @Override
    public void itemAdded(String key, String value) {
      long startupDuration = System.currentTimeMillis() - startupTime;
      long currentDay = time.getCurrentDayId();
      repository.incrementDailyField(currentDay, DailyFieldId.TRACKED_STARTUP_COUNT, 1);
      repository.incrementDailyField(currentDay, DailyFieldId.TOTAL_STARTUP_TIME, startupDuration);
      // Server startups go under the null key, which getDevelopmentPattern reads as the restart
      // count.
      getModuleInfo(null).addLoadtime(false, startupDuration);
      flush();
    }

    @Override
    public String getType() {
      return "server";
    }
    
  }
  
  private class ModuleDeployStatsListener implements ItemAddedListener {
    
    @Override
    public void itemAdded(String key, String value) {
      // Expects a value of the form "flag:durationMs"; for example, "true:350" records 350 ms with
      // the rebel.xml flag set.
      String[] split = value.split(":");
      // Durations are at least 1 ms, so a reported 0 still counts as 1.
      long deployDuration = Math.max(Long.parseLong(split[1]), 1);
      long currentDay = time.getCurrentDayId();
      repository.incrementDailyField(currentDay, DailyFieldId.DEPLOY_COUNT, 1);
      repository.incrementDailyField(currentDay, DailyFieldId.TOTAL_DEPLOY_TIME, deployDuration);
      ModuleInfo moduleInfo = getModuleInfo(key.replace(':', '_'));
      // The first load of a module in this process also counts toward the day's total startup
      // time; later loads count only as deploys.
      if (moduleInfo.loadCount == 0) {
        repository.incrementDailyField(currentDay, DailyFieldId.TOTAL_STARTUP_TIME, deployDuration);
      }
      moduleInfo.addLoadtime("true".equals(split[0]), deployDuration);
      flush();
    }
    
    public String getType() {
      return "module";
    }
    
  }
  
  /**
   * Counts reloadable classes as they arrive, but persists that count and the memory figure only
   * when updateAppInfo is called.
   */
  private class AppSizeStatsListener implements ItemAddedListener {
    
    /** Total number of reloadable classes deployed to the JVM */
    private long reloadableClasses;
    private long reloadableClassesTimestamp;
    private long lastAppSizeSavedTimestamp;
    
    private long startupTime = System.currentTimeMillis();
    
    @Override
    public void itemAdded(String key, String value) {
      reloadableClasses++;
      reloadableClassesTimestamp = System.currentTimeMillis();
    }
    
    public void updateAppInfo() {
      long now = time.getCurrentTimestamp();
      long currentDay = time.getCurrentDayId();
      
      // Does nothing until 5 minutes after this listener was created; once a save has happened,
      // lastAppSizeSavedTimestamp is positive and every later call proceeds.
      if ((lastAppSizeSavedTimestamp > 0 || startupTime +  5 * 60000 < now)) { /* 5 minutes */
        // find highest maxMemoryUsedMb
        long maxMemoryUsedMb = Runtime.getRuntime().totalMemory() / (1024 * 1024);
        // Stored values only grow, so within a day the field keeps the highest memory figure seen.
        long prevMemory = repository.getDailyField(currentDay, DailyFieldId.MAX_MEMORY_USED);
        boolean changedStats = false;

        if (maxMemoryUsedMb > prevMemory) {
          repository.setDailyField(currentDay, DailyFieldId.MAX_MEMORY_USED, maxMemoryUsedMb);
          changedStats = true;
          log.trace("MetricsStatistics::updateAppInfo persisting stats due to change in maxMemoryUsedMb");
        }
        
        // Only save reloadableClasses once no new ones have appeared since the last save
        if (reloadableClassesTimestamp < lastAppSizeSavedTimestamp) {
          long prevReloadableClasses = repository.getDailyField(currentDay, DailyFieldId.RELOADABLE_CLASSES_COUNT);
          if (reloadableClasses > prevReloadableClasses) {
            repository.setDailyField(currentDay, DailyFieldId.RELOADABLE_CLASSES_COUNT, reloadableClasses);
            changedStats = true;
            log.trace("MetricsStatistics::updateAppInfo persisting stats due to change in # of reloadableClasses");
          }
        }
        
        // Updated even when nothing changed, which records when the class count was last checked.
        lastAppSizeSavedTimestamp = now;
        
        if (changedStats) {
          flush();
        }
      }
    }

    @Override
    public String getType() {
      return "app-size";
    }
  }
  
  
  /**
   * The preferences loaded from baseDir are shared by the container manager and by the listeners
   * created later in initStatsListeners.
   */
  public RepositoryMetricsStatistics(File baseDir, StatisticsRepository repository, StatisticsTime time) {
    this.repository = repository;
    this.prefs = PreferencesFactory.getInstance(baseDir);
    this.usedContainerManager = new UsedContainerManager(this.prefs);
    this.time = time;
    dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.US);
    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
  }

  public float getRedeployLengthInSeconds() {
    return RebelConf.turnaroundTime();
  }
  
  public int getRedeployCountLast30Days() {
    return getRedeployCountLastNDays(30);
  }
  
  public int getRedeployCountLast365Days() {
    return getRedeployCountLastNDays(365);
  }
  
  /**
   * Sums the n days ending today, today included; n = 0 returns 0, and days with no record count
   * as 0.
   */
  private int getRedeployCountLastNDays(int n) {
    int redeployCount = 0;
    long currentDay = time.getCurrentDayId();
    
    for (int i = 0; i < n; i++) {
      redeployCount += repository.getDailyField(currentDay - i, DailyFieldId.RELOAD_COUNT, 0);
    }
    
    return redeployCount;
  }

  public int getRemoteSyncCountLast30Days() {
    return getRemoteSyncCountLastNDays(30);
  }
  
  public int getRemoteSyncCountLast365Days() {
    return getRemoteSyncCountLastNDays(365);
  }
  
  private int getRemoteSyncCountLastNDays(int n) {
    int remoteSyncCount = 0;
    long currentDay = time.getCurrentDayId();
    
    for (int i = 0; i < n; i++) {
      remoteSyncCount += repository.getDailyField(currentDay - i, DailyFieldId.REMOTE_SYNC_COUNT, 0);
    }
    
    return remoteSyncCount;
  }
  
  public void writeStartup(boolean isLegacy) {
    repository.incrementDailyField(time.getCurrentDayId(), DailyFieldId.STARTUP_COUNT, 1);
    long maxHeapSize = Runtime.getRuntime().maxMemory() / (1024 * 1024);
    // Keeps the larger of the JVM's current maximum heap in MiB and the value already stored for
    // today.
    maxHeapSize = Math.max(maxHeapSize,
                           repository.getDailyField(time.getCurrentDayId(), DailyFieldId.MAX_HEAP_SIZE, 0));
    repository.setDailyField(time.getCurrentDayId(), DailyFieldId.MAX_HEAP_SIZE, maxHeapSize);
    flush();
  }
  
  @Override
  public long getLastRedeployTime() {
    return repository.getCommonField(CommonFieldId.LAST_REDEPLOY_TIMESTAMP);
  }
  
  public int getHistoryLengthInDays() {
    long millisInDay = 24 * 60 * 60 * 1000;
    // Whole days between the first and last redeploy, plus one; for example, timestamps 36 hours
    // apart give 1 + 1 = 2.
    long lengthInMillis = getLastRedeployTime() - getFirstSavedRedeploy();
    return (int)(lengthInMillis / millisInDay) + 1;
  }
  
  @Override
  public long getFirstSavedRedeploy() {
    return repository.getCommonField(CommonFieldId.FIRST_REDEPLOY_TIMESTAMP);
  }
  
  public int getTurnaroundTime() {
    return RebelConf.turnaroundTime();
  }
  
  @Override
  public long getTotalRedeployCount(long beforeTimestamp) {
    long currentDay = time.getCurrentDayId();
    long requestedDay = time.getDayIdFromUTCTime(beforeTimestamp);
    // If beforeTimestamp falls two days before today, skip is 2, so the reloads of today and
    // yesterday are subtracted, leaving the total through the requested day; a future timestamp is
    // clamped to skip nothing.
    int skipNdays = (int) (currentDay - requestedDay);
    if (skipNdays < 0) {
      skipNdays = 0;
    }
    return repository.getCommonField(CommonFieldId.TOTAL_RELOAD_COUNT) - getRedeployCountLastNDays(skipNdays);
  }
  
  public long getTotalRemoteSyncCount(long beforeTimestamp) {
    long currentDay = time.getCurrentDayId();
    long requestedDay = time.getDayIdFromUTCTime(beforeTimestamp);
    // Same day arithmetic as getTotalRedeployCount, applied to remote syncs.
    int skipNdays = (int) (currentDay - requestedDay);
    if (skipNdays < 0) {
      skipNdays = 0;
    }
    return repository.getCommonField(CommonFieldId.TOTAL_RESYNC_COUNT) - getRemoteSyncCountLastNDays(skipNdays);
  }
  
  public long getRedeployCountThisHeartbeatInterval() {
    return repository.getCommonField(CommonFieldId.RELOAD_COUNT_SINCEHEARTBEAT);
  }
  
  public void writeHeartbeat() {
    // Starts a new heartbeat interval by resetting the counter that writeReload increments.
    repository.setCommonField(CommonFieldId.RELOAD_COUNT_SINCEHEARTBEAT, 0);
    flush();
  }
  
  public void writeReload(String[] modules, boolean isGriffin) {
    // A null modules array is allowed; the reload is still counted below, but no per-module or
    // tracked counts change.
    if (modules != null) {
      for (String module : modules) {
        getModuleInfo(module).addReload();
      }
      // TRACKED_RELOAD_COUNT grows by the number of modules, while RELOAD_COUNT grows by exactly
      // one per call.
      repository.incrementDailyField(time.getCurrentDayId(), DailyFieldId.TRACKED_RELOAD_COUNT, modules.length);
    }
    repository.incrementDailyField(time.getCurrentDayId(), DailyFieldId.RELOAD_COUNT, 1);
    repository.incrementCommonField(CommonFieldId.RELOAD_COUNT_SINCEHEARTBEAT, 1);
    repository.incrementCommonField(CommonFieldId.TOTAL_RELOAD_COUNT, 1);
    
    repository.setCommonField(CommonFieldId.LAST_REDEPLOY_TIMESTAMP, time.getCurrentTimestamp());
    long firstRedeploy = repository.getCommonField(CommonFieldId.FIRST_REDEPLOY_TIMESTAMP);
    // A stored 0 means no first redeploy has been recorded yet, so only the first reload sets it.
    if (firstRedeploy == 0) {
      repository.setCommonField(CommonFieldId.FIRST_REDEPLOY_TIMESTAMP, time.getCurrentTimestamp());
    }
    flush();
  }

  public void writeRemoteSync() {
    repository.incrementCommonField(CommonFieldId.TOTAL_RESYNC_COUNT, 1);
    repository.incrementDailyField(time.getCurrentDayId(), DailyFieldId.REMOTE_SYNC_COUNT, 1);
    flush();
  }
  
  public void updateAppInfo() {
    appSizeStatsListener.updateAppInfo();
  }
  
  public void clearUsedContainers() {
    usedContainerManager.clearUsedContainers();
  }
  
  public String[][] getUsedContainers() {
    return usedContainerManager.getUsedContainers();
  }
  
  public long getTimeToReadRedeployStats() {
    return repository.getLoadTimeInMillis();
  }
  
  @Override
  public List<Daily> getDailyStatistics(String sinceDate, long untilDate) {
    long startDay;
    long currentDay = time.getCurrentDayId();
    if (sinceDate == null) {
      // With no sinceDate, the window starts MAX_REPORTED_DAYS before today; with today as day 100
      // and untilDate today, days 93 to 99 are returned.
      startDay = currentDay - MAX_REPORTED_DAYS;
    } else {
      try {
        startDay = time.getDayIdFromUTCTime(dateFormat.parse(sinceDate).getTime());
      } catch (ParseException pe) {
        // An unparsable sinceDate yields an empty list rather than an exception.
        return Collections.emptyList(); // invalid sinceDate param given
      }
    }
    long endDay = time.getDayIdFromUTCTime(untilDate);
    
    // in metrics test mode the day of untilDate is included as well
    if (METRICS_TEST_HACK) {
      endDay += 1;
    }
    
    List<Daily> result = new ArrayList<Daily>();
    // endDay is exclusive, and days with no stored info are skipped, so the list can have gaps.
    for (long i = startDay; i < endDay; i++) {
      if (repository.isDailyInfoExists(i)) {
        result.add(new DailyImpl(i));
      }
    }
    
    return result;
  }
  
  @Override
  public void initStatsListeners() {
    StatisticsCollectorFactory.getInstance().addItemAddedListener(new PropertyStatsListener());
    StatisticsCollectorFactory.getInstance().addItemAddedListener(new ServerStartedStatsListener());
    StatisticsCollectorFactory.getInstance().addItemAddedListener(new ModuleDeployStatsListener());
    // Registers the field instance, so the counts it collects are the same ones that updateAppInfo
    // later persists.
    StatisticsCollectorFactory.getInstance().addItemAddedListener(appSizeStatsListener);
    StatisticsCollectorFactory.getInstance().addItemAddedListener(usedContainerManager.createListener());
    StatisticsCollectorFactory.getInstance().addItemAddedListener(new DebuggerStatsListener(prefs));
    StatisticsCollectorFactory.getInstance().addItemAddedListener(new SpringStatsListener(prefs));
    StatisticsCollectorFactory.getInstance().addItemAddedListener(new JVMLanguageStatsListener(prefs));
  }
  
  /**
   * Synchronized because listener callbacks and writeReload can create entries; it creates an
   * entry on first use, including one for the null key.
   */
  private synchronized ModuleInfo getModuleInfo(String name) {
    ModuleInfo moduleInfo = moduleInfos.get(name);
    if (moduleInfo == null) {
      moduleInfo = new ModuleInfo();
      moduleInfos.put(name, moduleInfo);
    }
    return moduleInfo;
  }
  
  /**
   * Every path that changes data calls this, so each change is committed as soon as it is made.
   */
  private void flush() {
    repository.commit();
  }
}
