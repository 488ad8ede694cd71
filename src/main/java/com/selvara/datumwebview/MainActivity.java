/*
 * Runs one timed page load in a WebView on request and broadcasts its timings and outcome.
 * onCreate reads the launching intent's extras, configures the WebView, starts a repeating timeout
 * check and loads the URL. The WebViewClient callbacks record start and finish times and run a
 * 5-second grace timer after each finished page. When the grace timer fires, or a timeout, back
 * press or load exception aborts the run, wrapUpTesting sends a SEND_WEBVIEW_RESULTS broadcast and
 * ends the process. The timer threads and the UI thread share the timing and abort fields.
 */
package com.selvara.datumwebview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.os.SystemClock;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.metricowireless.datumandroid.tasks.tasklogic.Task;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity implements Thread.UncaughtExceptionHandler {

	private static final String LOGTAG = "WebCompanion";

    TextView buildLabel;
    TextView splashContent;

	private Thread.UncaughtExceptionHandler uncaughtExceptionHandler;

	WebView webView;

	/**
	 * Budget for the load in milliseconds, taken from the timeout extra or 5000 when that extra is
	 * absent.
	 */
	long timeoutMillis;

	/**
	 * Elapsed-realtime instant set in onCreate, just before the load is set up; getElapsedMillis
	 * measures from here.
	 */
	long startTime;
	String urlToLoad = "";

	Timer forceTimeoutTimer = null;
	Timer pageFinishedGracePeriodTimer = null;
	
	/**
	 * True from onPageFinished until the next onPageStarted, so the timeout task cannot abort
	 * while the grace period runs.
	 */
	boolean isTimeoutHindered = false;


	long webStartTime = 0;
	long webFinishTime = 0;
	
	/**
	 * Seconds from the first page start, recorded at the first onPageStarted; webNavigated is
	 * updated on every onPageStarted.
	 */
	double webNavigating = 0.0d;
	double webNavigated = 0.0d;
	
	int onPageStartedCount = 0;
	
	boolean aborted = false;
	String abortedReason = "";
	String abortedLocation = "";
	
	String resultMessage = "";
	
	private Handler mHandler;

	/**
	 * Sends each page start and finish into the timing fields and the grace-period timer.
	 */
	private WebViewClient webViewClient = new WebViewClient() {

		@Override
		public void onPageFinished(WebView view, String url) {
			hinderTimeoutCheck();

			webFinishTime = System.nanoTime();
			
			// Starts a grace timer only if none is pending, so repeated finishes do not stack
			// timers. If another page starts within 5 s, for example after a redirect,
			// onPageStarted cancels it and the wait begins again at the next finish.
			if (pageFinishedGracePeriodTimer == null){
				pageFinishedGracePeriodTimer = new Timer();
				
				TimerTask broadcastFinishedTask = new TimerTask(){

					@Override
					public void run() {
						// The forced-timeout timer is stopped before results are sent, so a late
						// timeout cannot abort the run a second time.
						if (forceTimeoutTimer != null){
							try{
								forceTimeoutTimer.cancel();
							}catch(Exception e){e.printStackTrace();}
						}
						wrapUpTesting();
					}
					
				};
				
				pageFinishedGracePeriodTimer.schedule(broadcastFinishedTask, 5000);
			}

			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			resumeTimeoutCheck();
			// Only the first start sets webStartTime, so every later duration is measured from the
			// first navigation.
			if (webStartTime==0){
				webStartTime = System.nanoTime();
			}
			if (pageFinishedGracePeriodTimer!=null){
				pageFinishedGracePeriodTimer.cancel();
				pageFinishedGracePeriodTimer = null;
			}
			// For example, a second start 1.5 s after the first sets webNavigated to 1.5 while
			// webNavigating keeps the value from the first call, which is near 0.
			webNavigated = (System.nanoTime() - webStartTime)/1000000000.0d;
			if (onPageStartedCount == 0){
				setAbortedLocation("009");
				webNavigating = webNavigated;
			}
			onPageStartedCount++;
			super.onPageStarted(view, url, favicon);
		}
	};
	
	/**
	 * Consumes every touch, so the user cannot click or scroll the page during the measurement.
	 */
	private final View.OnTouchListener noTouching = new View.OnTouchListener() {

		@Override
	    public boolean onTouch(View v, MotionEvent event) {
	        return true; // Consume touch event
	    }
	};

	@Override
	public void onDestroy(){
		// Wrapped in a try because, on the splash path, the receiver is never registered and
		// unregistering it throws.
		try{
			unregisterReceiver(myReceiver);
		}catch(Exception e){}
		super.onDestroy();
	}
	
	@SuppressLint({ "NewApi", "NewApi" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

      //permit all operations on the main thread
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

		Log.d(LOGTAG, "About to getIntent");
 		
        Intent launchingIntent = getIntent();

        String versionName = "Datum Web Companion";
		try {
			// Builds the label as "v" + versionName + "." + versionCode; for example, name 2.1 and
			// code 7 give "v2.1.7". The default label stays if the package lookup fails.
			versionName = "v" + this.getPackageManager().getPackageInfo("com.selvara.datumwebview", 0).versionName + "." + this.getPackageManager().getPackageInfo("com.selvara.datumwebview", 0).versionCode;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}

		Log.d(LOGTAG, versionName);
        
        // With no extras, the activity only shows a splash screen and returns, so no WebView,
        // timers, receiver or exception handler are set up.
        if (launchingIntent.getExtras() == null){
            super.setTheme(android.R.style.Theme_Black);
            setContentView(R.layout.activity_splash);
            splashContent = this.findViewById(R.id.textview_splashContent);
            splashContent.setText(Html.fromHtml("This app is intended as a companion to Datum.<br/>Datum is available for download from the <a href=\"market://details?id=com.metricowireless.datumandroid\">Play Store</a>.<br/>Please contact <a href=\"mailto:sales@vendor.example\">sales@vendor.example</a> for more information."));
            splashContent.setMovementMethod(LinkMovementMethod.getInstance());
            buildLabel = this.findViewById(R.id.textview_splashLabel);
            buildLabel.setText(versionName);
            return; 
        }else{
            setContentView(R.layout.activity_main);
	        buildLabel = this.findViewById(R.id.textview_label);
	        buildLabel.setText(versionName);
        }
	    
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
	        this.setFinishOnTouchOutside(false);
        }
        
		// The previous default handler is saved so that uncaughtException can pass each crash on
		// to it.
		uncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);

		mHandler = new Handler();

		// add our listening receiver
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.selvara.datumwebview.TERMINATE_WEBVIEW_COMPANION");
		registerReceiver(myReceiver, filter);
		
		Log.d(LOGTAG, "Create webView");
        
        webView = this.findViewById(R.id.webview_content);

        startTime = SystemClock.elapsedRealtime();

        webView.setWebViewClient(webViewClient);
		
	    webView.setOnTouchListener(noTouching);
	    webView.clearSslPreferences();
        webView.clearCache(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO){
        	webView.getSettings().setPluginState(WebSettings.PluginState.OFF);
        }
        
		Log.d(LOGTAG, "userAgent");
		try {
			// If the userAgent extra is absent, the WebView's current user agent is set again
			// unchanged.
			webView.getSettings().setUserAgentString(launchingIntent.getExtras().containsKey("userAgent") ? launchingIntent.getExtras().getString("userAgent") : webView.getSettings().getUserAgentString());
		} catch(Exception e) {
			Log.e(LOGTAG, "useJavascript encountered an exception " + e.getMessage());
		}
		
		Log.d(LOGTAG, "useJavascript");
		try {
			// JavaScript is on by default; when the extra is present, only the text "true" in any
			// case enables it.
			webView.getSettings().setJavaScriptEnabled(launchingIntent.getExtras().containsKey("useJavascript") ? launchingIntent.getExtras().getString("useJavascript").equalsIgnoreCase("true") : true);
		} catch(Exception e) {
			Log.e(LOGTAG, "useJavascript encountered an exception " + e.getMessage());
		}
		
		Log.d(LOGTAG, "clearCookies");
		//clear cookies 
		try {
		    // Clearing runs when clearCookies is absent, or when it is "true" and a URL is given.
		    // It removes every cookie, not only the URL's, and only if the URL currently has
		    // cookies.
		    if (!launchingIntent.getExtras().containsKey("clearCookies") || (launchingIntent.getExtras().containsKey("clearCookies") && launchingIntent.getExtras().getString("clearCookies").equalsIgnoreCase("true") && launchingIntent.getExtras().containsKey("com.selvara.datumwebview.EXTRA_URL"))){
				Log.d(LOGTAG, "clearCookies get URL");
				String url = launchingIntent.getExtras().getString("com.selvara.datumwebview.EXTRA_URL");
				Log.d(LOGTAG, "clearCookies URL - " + url);
				Log.d(LOGTAG, "clearCookies get Cookies");
				CookieSyncManager syncManager = CookieSyncManager.createInstance(webView.getContext());
				String cookies = CookieManager.getInstance().getCookie(url);		    
				
				if (cookies != null) {
					CookieManager.getInstance().removeAllCookie();
					syncManager.sync();
				}
		    }
		} catch(Exception e) {
			Log.e(LOGTAG, "clearCookies encountered an exception " + e.getMessage());
		}
		
		Log.d(LOGTAG, "useCookies");
		try {
			// Cookies are accepted only when useCookies is "true"; if it is absent or has any
			// other value, they are refused.
			if (launchingIntent.getExtras().containsKey("useCookies") && launchingIntent.getExtras().getString("useCookies").equalsIgnoreCase("true")){
				CookieManager.getInstance().setAcceptCookie(true);
			}else{
				CookieManager.getInstance().setAcceptCookie(false);
			}
		}catch(Exception e){
			Log.e(LOGTAG, "useCookies encountered an exception " + e.getMessage());
		}
		
		// The abort location stays "008" unless a page starts, which changes it to "009"; it is
		// only reported if the run aborts.
		setAbortedLocation("008");
    	timeoutMillis = Long.parseLong(launchingIntent.getExtras().containsKey("com.spirentcommnications.datumwebview.EXTRA_TIMEOUT") ? launchingIntent.getExtras().getString("com.spirentcommnications.datumwebview.EXTRA_TIMEOUT") : "5000");

		Log.d(LOGTAG, "Setup timeout timer");
		
		TimerTask forceTimeoutTask = new TimerTask(){

			@Override
			public void run() {
				if (hasTimedout()){
					setTaskResultMessage("Timed Out");
					setAbortedReason("01");
					aborted = true;
					performAbort();
				}
			}
			
		};
		
		forceTimeoutTimer = new Timer();
		// The first check runs at timeout minus one second, but never earlier than 2 s, and then
		// runs every second. With the 5000 ms default, checks run at about 4 s, 5 s and 6 s;
		// hasTimedout needs elapsed time strictly over 5000, so the abort comes at the 5 s or 6 s
		// check.
		forceTimeoutTimer.schedule(forceTimeoutTask, Math.max(2000, timeoutMillis-1000), 1000);

		Log.d(LOGTAG, "About to loadUrl");

		try {
			urlToLoad = launchingIntent.getExtras().containsKey("com.selvara.datumwebview.EXTRA_URL") ? launchingIntent.getExtras().getString("com.selvara.datumwebview.EXTRA_URL") : "";
			// A missing or blank URL loads nothing, so the only way this run ends is the timeout
			// task or a user cancel.
			if (urlToLoad.trim().length() > 0) {
				Log.d(LOGTAG, "loadUrl - " + urlToLoad);
				webView.loadUrl(urlToLoad);
			}
		} catch (Exception e) {
			aborted = true;
			setAbortedReason(Task.convertExceptionToAbortedReasonCode(e));
			setTaskResultMessage("Exception occurred while preparing to load page: " + e.getClass().getName() + " " + e.getMessage());
			this.performAbort();
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Called from the grace timer, the timeout task or performAbort, so it may run off the UI
	 * thread. It therefore posts the WebView teardown to the main handler, then builds and sends
	 * the results and ends the process with System.exit.
	 */
	private void wrapUpTesting() {
		System.out.println("wrap up the web test");
	
		System.out.println("Broadcasting!!!!");
		
        try{
			mHandler.post(new Runnable() {
				public void run() {
					if (webView != null) {
				        webView.stopLoading();
				        webView.clearCache(true);
				        webView.clearHistory();
				        webView.pauseTimers();
				        webView.destroy();
					}
				}
			});
        }catch(Exception e){e.printStackTrace();}
        
        try{
        	unregisterReceiver(myReceiver);
        }catch(Exception e){}
		
		Intent finishedIntent = new Intent();
		finishedIntent.setAction("com.selvara.datumwebview.SEND_WEBVIEW_RESULTS");
		
		Bundle results = new Bundle();
		
		// Times are raw System.nanoTime values, sent as strings; the navigation durations are
		// seconds converted to float.
		results.putString("com.selvara.datumwebview.EXTRA_WEB_START_TIME", "" + Math.max(0, webStartTime));
		results.putString("com.selvara.datumwebview.EXTRA_WEB_FINISH_TIME", "" + Math.max(0, webFinishTime));
		results.putString("com.selvara.datumwebview.EXTRA_TIME_TO_NAVIGATING", "" + (float)Math.max(0, webNavigating));
		results.putString("com.selvara.datumwebview.EXTRA_TIME_TO_NAVIGATED", "" + (float)Math.max(0, webNavigated));
		// The reason and location are sent only if the run aborted, so a normal finish reports
		// empty strings.
		results.putString("com.selvara.datumwebview.EXTRA_ABORTED_REASON", aborted ? abortedReason : "");
		results.putString("com.selvara.datumwebview.EXTRA_ABORTED_LOCATION", aborted ? abortedLocation : "");
		results.putString("com.selvara.datumwebview.EXTRA_RESULT_MESSAGE", resultMessage);
		
		finishedIntent.putExtras(results);

		sendBroadcast(finishedIntent);
		
		System.exit(0);
	}

	/**
	 * The number of milliseconds that has elapsed since the page load was set up.
	 */
	private long getElapsedMillis() {
		return SystemClock.elapsedRealtime() - this.startTime;
	}
	
	private boolean hasTimedout() {
		// True only once the budget is strictly exceeded and no grace period is running.
		return (this.getElapsedMillis()>this.timeoutMillis) && !this.isTimeoutHindered;
	}
	
	private void hinderTimeoutCheck(){
		this.isTimeoutHindered = true;
	}
	
	private void resumeTimeoutCheck(){
		this.isTimeoutHindered = false;
	}

	/**
	 * Reason "02" marks a user cancel. performAbort sets the aborted flag.
	 */
	private void userCancelTask() {
		setAbortedReason("02");
		setTaskResultMessage("Canceled");
		performAbort();
	}

	private void setAbortedReason(String reason){
		abortedReason = reason;
	}
	
	private void setAbortedLocation(String location){
		abortedLocation = location;
	}
	
	private void setTaskResultMessage(String message){
		resultMessage = message;
	}
	
	public void performAbort(){
		// Does nothing while a grace period is pending, because the grace timer will send the
		// results. This stops a second wrap-up.
		if (pageFinishedGracePeriodTimer==null){
			if (forceTimeoutTimer != null){
				forceTimeoutTimer.cancel();
			}

			aborted = true;
			
			webFinishTime = System.nanoTime();
			
			// If no page ever started, the start time is set to the finish time, so start and
			// finish match in the results.
			if (webStartTime==0){
				webStartTime = webFinishTime;
			}
			
			wrapUpTesting();
		}
	}
	
	/**
	 * Task specific handling for back button push and canceling
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean kD = false;
		// Back acts as a cancel only in the extras path; on the splash screen it keeps its default
		// handling.
		if(getIntent().getExtras() != null && ((event.getKeyCode() == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_BACK))) { //back button pressed
			userCancelTask();
			kD = true;
		} else {
			kD = super.onKeyDown(keyCode,  event);
		}
		return kD;
	}

    BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
         public void onReceive(Context context, Intent intent) {
          String action = intent.getAction();

          // Exits at once, with no teardown and no results broadcast.
          if("com.selvara.datumwebview.TERMINATE_WEBVIEW_COMPANION".equals(action)) {
              Log.e(LOGTAG, "Received Terminate Intent -- exiting web companion");
              System.exit(0);
          }
        }
    };

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		ex.printStackTrace();
		// Logs the crash, then hands it to the previous default handler saved in onCreate.
		uncaughtExceptionHandler.uncaughtException(thread, ex);
	}
}
