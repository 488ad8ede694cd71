/*
 * Tests MainActivity under Robolectric. ExitGuard is installed before each test, so the activity's
 * exits are held and their status recorded. start() builds the activity with the URL extra plus
 * extra pairs. client() returns the WebViewClient the activity set, and tests call its callbacks
 * to simulate page events. awaitResult() waits in real time, because grace periods and timeouts
 * are timed against the wall clock. The timer is cancelled after each test.
 */
package com.selvara.datumwebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * The shadow WebView only records this URL; nothing is fetched from it.
	 */
	private static final String URL = "http://localhost:8000/page";
	/**
	 * Common prefix of the extra keys. The timeout option uses a different key, seen in the
	 * timeout test.
	 */
	private static final String EXTRA = "com.selvara.datumwebview.EXTRA_";

	private final Application application = RuntimeEnvironment.getApplication();
	private MainActivity activity;

	@Before
	public void guardExit() {
		ExitGuard.install();
	}

	@After
	public void stopTimers() {
		// Cancels the activity's timer so it cannot fire into a later test.
		if (activity != null && activity.forceTimeoutTimer != null) {
			activity.forceTimeoutTimer.cancel();
		}
	}

	/**
	 * Extras come as key, value pairs; start("useJavascript", "false") adds one string extra. An
	 * odd count throws ArrayIndexOutOfBoundsException.
	 */
	private void start(String... extras) {
		Intent intent = new Intent(application, MainActivity.class).putExtra(EXTRA + "URL", URL);
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	private WebViewClient client() {
		return shadowOf(activity.webView).getWebViewClient();
	}

	/** The result broadcast, once the app has also asked to exit, waited for up to the given real time; null if none came. */
	private Intent awaitResult(long millis) throws InterruptedException {
		// Polls every 20 ms without advancing Robolectric's clock. It returns the first recorded
		// result broadcast, but only once ExitGuard holds a status. The recorded list keeps
		// earlier broadcasts until it is cleared.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
			for (Intent sent : shadowOf(application).getBroadcastIntents()) {
				if ("com.selvara.datumwebview.SEND_WEBVIEW_RESULTS".equals(sent.getAction()) && ExitGuard.exitStatus != null) {
					return sent;
				}
			}
		}
		return null;
	}

	private static void assertResult(Intent result, String reason, String location, String message) {
		assertEquals(reason, result.getStringExtra(EXTRA + "ABORTED_REASON"));
		assertEquals(location, result.getStringExtra(EXTRA + "ABORTED_LOCATION"));
		assertEquals(message, result.getStringExtra(EXTRA + "RESULT_MESSAGE"));
		// Every result path checked here expects an exit status of 0.
		assertEquals(Integer.valueOf(0), ExitGuard.exitStatus);
	}

	@Test
	public void launcherStartShowsSplashWithVersionAndLinks() throws Exception {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		PackageInfo info = activity.getPackageManager().getPackageInfo("com.selvara.datumwebview", 0);
		TextView label = activity.findViewById(R.id.textview_splashLabel);
		// For example, versionName 1.2 and versionCode 7 give "v1.2.7".
		assertEquals("v" + info.versionName + "." + info.versionCode, label.getText().toString());
		TextView content = activity.findViewById(R.id.textview_splashContent);
		assertTrue(content.getText().toString().startsWith("This app is intended as a companion"));
		// Two link spans, made clickable by the LinkMovementMethod checked next.
		assertEquals(2, ((Spanned) content.getText()).getSpans(0, content.length(), URLSpan.class).length);
		assertTrue(content.getMovementMethod() instanceof LinkMovementMethod);
	}

	@Test
	public void pageLoadIsTimedAndReportedAfterGracePeriod() throws Exception {
		// Set before the start; with clearCookies "false" it must still be there afterwards.
		CookieManager.getInstance().setCookie(URL, "session=1");
		start("userAgent", "TestAgent/1.0", "useJavascript", "false", "useCookies", "true", "clearCookies", "false");
		WebSettings settings = activity.webView.getSettings();
		assertEquals(URL, shadowOf(activity.webView).getLastLoadedUrl());
		assertEquals("TestAgent/1.0", settings.getUserAgentString());
		assertFalse(settings.getJavaScriptEnabled());
		assertTrue(CookieManager.getInstance().acceptCookie());
		assertEquals("session=1", CookieManager.getInstance().getCookie(URL));
		assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());

		client().onPageStarted(activity.webView, URL, null);
		client().onPageFinished(activity.webView, URL);
		// No result within 4.5 s of the finish, then one within 2 s more, so the report waits
		// roughly 5 s after the page finishes.
		assertNull(awaitResult(4500));
		Intent result = awaitResult(2000);
		assertNotEquals(0L, Long.parseLong(result.getStringExtra(EXTRA + "WEB_START_TIME")));
		assertNotEquals(0L, Long.parseLong(result.getStringExtra(EXTRA + "WEB_FINISH_TIME")));
		// A successful load reports empty strings, not nulls.
		assertResult(result, "", "", "");
	}

	@Test
	public void redirectAfterPageFinishedRestartsGracePeriod() throws Exception {
		start();
		client().onPageStarted(activity.webView, URL, null);
		client().onPageFinished(activity.webView, URL);
		Thread.sleep(1000);
		client().onPageStarted(activity.webView, URL + "/moved", null);
		// A new start 1 s after the first finish, then nothing for 4.5 s: 5.5 s after the first
		// finish, that finish's grace period must have been cancelled.
		assertNull(awaitResult(4500));
		client().onPageFinished(activity.webView, URL + "/moved");
		long lastFinished = System.currentTimeMillis();
		assertResult(awaitResult(7000), "", "", "");
		// The grace period is measured from the last finish, at least 4.9 s later.
		assertTrue(System.currentTimeMillis() - lastFinished >= 4900);
	}

	@Test
	public void timeoutAbortsWithWhereTheLoadStood() throws Exception {
		// "008" is expected when the timeout hits before any page start, and "009" once
		// onPageStarted has been called.
		for (String location : new String[] {"008", "009"}) {
			// Cleared so that the second round does not pick up the first round's broadcast.
			shadowOf(application).clearBroadcastIntents();
			start("com.spirentcommnications.datumwebview.EXTRA_TIMEOUT", "100");
			if (location.equals("009")) {
				client().onPageStarted(activity.webView, URL, null);
			}
			// Moves the main-looper clock 1 s, well past the 100 ms timeout.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertResult(awaitResult(5000), "01", location, "Timed Out");
		}
	}

	@Test
	public void backKeyCancelsLoadButIsTheActivitysOwnOnSplash() throws Exception {
		start();
		client().onPageStarted(activity.webView, URL, null);
		try {
			// Back during a load makes the activity exit; the held exit throws SecurityException
			// out of onKeyDown.
			activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		} catch (SecurityException exitHeld) {
		}
		assertResult(awaitResult(1000), "02", "009", "Canceled");

		shadowOf(application).clearBroadcastIntents();
		// Resets the status, which is 0 from the first half, so the assertNull below shows the
		// splash back press asked for no exit.
		ExitGuard.install();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Down then up goes through the activity's own back handling, which finishes it without a
		// broadcast.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
		assertTrue(shadowOf(application).getBroadcastIntents().isEmpty());
		assertNull(ExitGuard.exitStatus);
	}

	@Test
	public void urlThatIsNotAStringAbortsWithTheExceptionsCode() throws Exception {
		// An int URL: getStringExtra on a non-string value returns null, and the activity then
		// hits a NullPointerException. The stub Task maps that to "04".
		Intent intent = new Intent(application, MainActivity.class).putExtra(EXTRA + "URL", 5);
		try {
			// The held exit's SecurityException, a RuntimeException, escapes setup and is caught
			// here.
			Robolectric.buildActivity(MainActivity.class, intent).setup();
		} catch (RuntimeException exitHeld) {
		}
		Intent result = awaitResult(1000);
		assertTrue(result.getStringExtra(EXTRA + "RESULT_MESSAGE").startsWith("Exception occurred while preparing to load page: java.lang.NullPointerException"));
		// The message is compared with itself, so this checks only the reason, the location and
		// the exit status; the message prefix was checked above.
		assertResult(result, "04", "008", result.getStringExtra(EXTRA + "RESULT_MESSAGE"));
	}

	@Test
	public void terminateBroadcastExits() {
		start();
		application.sendBroadcast(new Intent("com.selvara.datumwebview.TERMINATE_WEBVIEW_COMPANION"));
		try {
			// Idling delivers the broadcast to the receiver, whose held exit throws out of idle().
			shadowOf(Looper.getMainLooper()).idle();
		} catch (RuntimeException exitHeld) {
		}
		assertEquals(Integer.valueOf(0), ExitGuard.exitStatus);
	}

	@Test
	public void optionsMenuInflates() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The PopupMenu only supplies an empty Menu to inflate into; the anchor view does not
		// matter.
		assertTrue(activity.onCreateOptionsMenu(new PopupMenu(activity, activity.buildLabel).getMenu()));
	}
}
