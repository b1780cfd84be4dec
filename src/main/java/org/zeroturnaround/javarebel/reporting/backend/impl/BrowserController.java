/*
 * Opens a web page in the user's browser the first time a Register-type report message arrives,
 * and records that in preferences so it happens at most once. init must run before sendMessage,
 * because it sets the two URL prefixes, choosing staging or production hosts by its flag.
 * sendMessage checks and sets the stored flag, then checks system properties to pick either the
 * register URL, with the message properties as a query string, or the thank-you URL, with the IDE
 * name. openURL tries java.awt.Desktop, then the Apple FileManager on macOS, then an external
 * command.
 */
package org.zeroturnaround.javarebel.reporting.backend.impl;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.backend.MessageBackend;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;

public class BrowserController implements MessageBackend.Lazy {
	private static final Logger log = LoggerFactory.getLogger("BrowserController");
	
	/**
	 * System properties read by isEnabled; when one is not set, the feature counts as enabled.
	 */
	public static final String PROPERTY_OPEN_BROWSER = "rebel.open_browser";
	public static final String PROPERTY_USAGE_REPORTING = "rebel.usage_reporting";
	/**
	 * Preference key whose presence, with any value, means the one-time browser opening is already
	 * used up.
	 */
	public static final String BROWSER_REGISTERED = "browser-registered";
	private final Preferences preferences;
  private final UserMetadata userMetadata;
  /**
   * Both prefixes stay null until init runs.
   */
  private String registerURL;
  private String thankURL;

	public BrowserController(Preferences preferences, UserMetadata userMetadata) {
		this.preferences = preferences;
		this.userMetadata = userMetadata;
	}

	@Override
	public void init(boolean useInHouseMetrics) {
		registerURL = useInHouseMetrics ? "https://api-staging.vendor.example/event/jrebel/?"
		                                : "https://api.vendor.example/event/jrebel/?";

		thankURL = useInHouseMetrics
             ? "https://www-staging.vendor.example/software/jrebel/download/thank-you-for-using-jrebel/?"
             : "https://vendor.example/software/jrebel/download/thank-you-for-using-jrebel/?";
	}

	/**
	 * A missing property falls back to "true"; parseBoolean accepts only "true" in any case, so a
	 * value such as "yes" or "1" disables the feature.
	 */
	private static boolean isEnabled(String property) {
		String str = System.getProperty(property, "true");
		return Boolean.parseBoolean(str);
	}

	@Override
	public void sendMessage(ReportMessage activateMessage) throws Exception {
		// Message types other than Register are ignored without any effect.
		if (MessageType.Register.equals(activateMessage.getType())) {
			if(alreadyRegistered()) {
				log.debug("alreadyRegistered - Ignoring sendMessage()");
				return;
			}

			// The flag is set before the open_browser check, so disabling the browser still uses
			// up the one-time registration, and re-enabling it later opens nothing.
			markRegistered();
			if(!isEnabled(PROPERTY_OPEN_BROWSER)) {
				log.debug("!" + PROPERTY_OPEN_BROWSER + " - Ignoring sendMessage()");
				return;
			}

			// Both conditions must hold for the register page; otherwise the thank-you page opens.
			if (isEnabled(PROPERTY_USAGE_REPORTING) && activateMessage.isEval()) {
				try {
					openURL(registerURL + createRegisterParams(activateMessage));
				} catch (Exception ex) {
					// Failures are only logged. Registration is already marked, so no later
					// message retries.
					log.warn(null, ex);
				}
			} else {
				try {
					openURL(thankURL + createThanksParams());
				} catch (Exception ex) {
					log.warn(null, ex);
				}
			}
		}
	}
	
	/**
	 * Each property becomes one query pair; a non-String value is sent as an empty value under its
	 * key, so Integer 5 under "count" yields "count=". format joins pairs with '&' and
	 * form-encodes them, turning "a b" into "a+b".
	 */
	private String createRegisterParams(ReportMessage activateMessage) {
		Map<String, Object> propertiesMap = activateMessage.getProperties();
		List<NameValuePair> qparams = new ArrayList<NameValuePair>();
		for(Map.Entry<String, Object> entry : propertiesMap.entrySet()) {
			Object value = entry.getValue();
			if(!(value instanceof String)) {
				log.warn("can't add property {} = {}", entry.getKey(), value);
				qparams.add(new BasicNameValuePair(entry.getKey(), ""));
				continue;
			}
			qparams.add(new BasicNameValuePair(entry.getKey(), (String) value));
		}
		return URLEncodedUtils.format(qparams, "UTF-8");
	}
	
  private String createThanksParams() {
    // A null IDE name is sent as "standalone"; the name is not URL-encoded here.
    return "ide=" + (userMetadata.ide != null ? userMetadata.ide : "standalone");
  }

	/**
	 * Opens the given URL in a web browser.
	 * 
	 * @param surl URL
	 * @throws Exception on error
	 */
	protected void openURL(String surl) throws Exception {
		log.trace("open URL '{}'", surl);
		
		// Any exception here, such as a missing class, a headless environment or unsupported
		// browsing, falls through to the OS-specific paths below.
		try {
		  // java.awt.Desktop is looked up reflectively
		  Class<?> desktopClass = Class.forName("java.awt.Desktop");
		  URI uri = new URI(surl);

			log.trace("Using Java Desktop API to open URL '{}'", surl);
			
			Method getdesktop = desktopClass.getMethod("getDesktop");
			Method browse = desktopClass.getMethod("browse", URI.class);

			Object desktop = getdesktop.invoke(null);
			browse.invoke(desktop, uri);

			return;
		} catch (Exception e) {
			log.warn("Could not open URL through Desktop.getDesktop()", e);
		}

		// Lowercasing with an English locale keeps the "mac" and "windows" checks independent of
		// the default locale.
		String osName = System.getProperty("os.name", "unknown").toLowerCase(Locale.ENGLISH);
		log.info("Detected name of installed OS: " + osName);
		if (osName.indexOf("mac") >= 0) {
			// Only ClassNotFoundException is caught; other reflection failures leave openURL and
			// reach the catch in sendMessage.
			try {
				Class<?> fileMgr = Class.forName("com.apple.eio.FileManager");
				Method openURL = fileMgr.getDeclaredMethod("openURL",
						new Class[] { String.class });
				log.trace("Using " + fileMgr + " to open URL '" + surl + "'");

				openURL.invoke(null, surl);
				return;
			} catch (ClassNotFoundException ex) {
				log.error("Cound not find class \"com.apple.eio.FileManager\"", ex);
			}
		}

		String cmd[] = null;

		if (!osName.startsWith("windows")) {
			String[] browsers = {
					"xdg-open",
					"sensible-browser",
					"google-chrome",
					"chromium-browser",
					"firefox", "opera",
					"konqueror",
					"epiphany", "mozilla", "netscape" };
			String browser = null;
			// Candidates are probed in listed order, and the first one for which `which` exits
			// with 0 is used.
			for (String candidateBrowser : browsers) {
				if (safeExternalBlockingProcessExecution("which", candidateBrowser)) {
					browser = candidateBrowser;
					break;
				}
			}
			if (browser == null) {
				log.warn("Can't detect any web browser!");
				throw new Exception("Could not find web browser");
			} else {
				cmd = new String[] { browser, surl };
				log.trace("Using Linux browser '{}' to open URL '{}'", browser, surl);
			}
		} else {
			cmd = new String[] { "rundll32", "url.dll,FileProtocolHandler", surl };
			log.trace("Using Windows API to open URL '{}'", surl);
		}

    // The browser is started without waiting for it or checking its exit status.
    Runtime.getRuntime().exec(cmd);
  }

	/**
	 * Returns true only if the process starts and exits with 0; a start failure such as a missing
	 * `which` gives false, while InterruptedException propagates.
	 */
	private static boolean safeExternalBlockingProcessExecution(String... cmd) throws InterruptedException {
		try {
			return Runtime.getRuntime().exec(cmd).waitFor() == 0;
		} catch (IOException e) {
			log.error("Error during external process start: " + Arrays.toString(cmd), e);
			return false;
		}
	}

	private boolean alreadyRegistered() {
		return preferences.get(BROWSER_REGISTERED) != null;
	}
	
  /**
   * Public so callers can use up the one-time opening without showing a page; an existing value is
   * never overwritten.
   */
  public void markRegistered() {
	  if(!alreadyRegistered())
	    preferences.put(BROWSER_REGISTERED, "true");
	}
}
