/*
 * Drives MainActivity by hand from system properties. Without -Durl it builds the activity with no
 * intent and prints the two splash texts. With a url it puts the URL and any given options into
 * the start intent, listens for the result broadcast, builds the activity and, unless finish is
 * "false", calls the WebViewClient's page-started and page-finished callbacks itself, since the
 * shadow WebView only records the URL it was asked to load. It then steps the main looper along
 * with real time until both the result broadcast and a held exit have arrived, or a deadline
 * passes. Finally it prints the result's extras and the exit status.
 */
package com.selvara.datumwebview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The start: runs the app in Robolectric as its host app would, and stands in for the host app
 * and the WebView engine. mvn -q test -Dtest=CompanionLauncher [-Durl=... -Dtimeout=... -Dfinish=false]
 */
@RunWith(RobolectricTestRunner.class)
public class CompanionLauncher {

	/**
	 * Each pair maps a system property name to the intent extra key it is copied to. Values always
	 * go in as strings, so -DuseJavascript=false puts the string "false", not a boolean.
	 */
	private static final String[][] OPTIONS = {
		{"timeout", "com.spirentcommnications.datumwebview.EXTRA_TIMEOUT"},
		{"userAgent", "userAgent"},
		{"useJavascript", "useJavascript"},
		{"useCookies", "useCookies"},
		{"clearCookies", "clearCookies"},
	};

	/**
	 * Holds the last result broadcast the receiver saw; it stays null until one arrives, and the
	 * wait loop below polls it.
	 */
	private volatile Intent results;

	@Test
	public void run() throws Exception {
		// Installed before anything is built, so an exit MainActivity asks for during setup or
		// later is held and recorded. It also clears the status left from an earlier run.
		ExitGuard.install();
		String url = System.getProperty("url");
		if (url == null) {
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			System.out.println("Splash label: " + ((TextView) activity.findViewById(R.id.textview_splashLabel)).getText());
			System.out.println("Splash text: " + ((TextView) activity.findViewById(R.id.textview_splashContent)).getText());
			return;
		}
		Application application = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(application, MainActivity.class);
		intent.putExtra("com.selvara.datumwebview.EXTRA_URL", url);
		for (String[] option : OPTIONS) {
			if (System.getProperty(option[0]) != null) {
				intent.putExtra(option[1], System.getProperty(option[0]));
			}
		}
		// Registered before the activity is built, so a result sent during setup is not missed.
		application.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				results = intent;
			}
		}, new IntentFilter("com.selvara.datumwebview.SEND_WEBVIEW_RESULTS"));

		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		WebView webView = activity.findViewById(R.id.webview_content);
		System.out.println("Label: " + ((TextView) activity.findViewById(R.id.textview_label)).getText());
		System.out.println("Loading: " + shadowOf(webView).getLastLoadedUrl());
		// Any value other than exactly "false", including an absent property, simulates the page
		// finishing.
		if (!"false".equals(System.getProperty("finish"))) {
			WebViewClient client = shadowOf(webView).getWebViewClient();
			client.onPageStarted(webView, url, null);
			client.onPageFinished(webView, url);
			System.out.println("Page finished");
		}

		// Deadline is the timeout (5000 ms by default) plus 10 s; -Dtimeout=3000 gives 13 s. A
		// value that is not a number makes parseLong throw here.
		long limit = System.currentTimeMillis() + Long.parseLong(System.getProperty("timeout", "5000")) + 10000;
		while ((results == null || ExitGuard.exitStatus == null) && System.currentTimeMillis() < limit) {
			long before = System.currentTimeMillis();
			Thread.sleep(50);
			// Advances Robolectric's clock by the real time the sleep took, for example 52 ms, so
			// delayed main-thread tasks run as they would on a device.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(System.currentTimeMillis() - before));
		}
		// A result that came without a held exit is still printed, and the status then shows as
		// null.
		if (results == null) {
			System.out.println("No result broadcast within the timeout plus 10 s");
			return;
		}
		System.out.println("Result broadcast:");
		for (String key : results.getExtras().keySet()) {
			System.out.println("  " + key + " = " + results.getExtras().get(key));
		}
		System.out.println("Exit status asked for: " + ExitGuard.exitStatus);
	}
}
