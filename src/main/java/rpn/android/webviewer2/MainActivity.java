/*
 * Hosts a single WebView that opens a fixed home page and forms the app's whole interface.
 * onCreate configures the view, picks a cache mode from the network state and attaches
 * AppWebViewClient and AppChromeClient, which both use the package-visible fields here. File
 * uploads flow from AppChromeClient, which stores a callback and a camera Uri, to
 * onActivityResult, which answers the page. The back key walks back through page history and exits
 * after repeated quick presses, and WebView state is saved and restored when the activity is
 * recreated.
 */
package rpn.android.webviewer2;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AlignmentSpan;
import android.view.Gravity;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.medcoenergi.safetycard.R;

public class MainActivity extends Activity {

	private ValueCallback uploadMessage;
	/**
	 * Set by AppChromeClient.onShowFileChooser and cleared after it is answered, so a later
	 * request starts fresh.
	 */
	ValueCallback uploadMessages;
	/**
	 * Where the camera is asked to write its photo; used when a result comes back without data.
	 */
	Uri cameraImageUri = null;
	private String homeUrl = "http://webapp.example/SAPAMobile/";
	WebView webView;
	
	/**
	 * Together with backPressCount, this tracks quick repeated presses for the exit gesture in
	 * onBackPressed.
	 */
	private long lastBackPressTime = 0;
	private Toast toast;
	private int backPressCount = 0;

	// Center the toast message
	final void showToast (final String toast_message, final int duration) {

		final Spannable centeredText = new SpannableString(toast_message);
		centeredText.setSpan(new AlignmentSpan.Standard (Layout.Alignment.ALIGN_CENTER), 0, centeredText.length() -1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

		// One Toast is reused, so a new message replaces the visible text instead of queuing
		// another toast.
		if (toast == null) {
			toast = Toast.makeText(getApplicationContext(), centeredText, Toast.LENGTH_SHORT);
		}
		else {
			toast.setText(centeredText);
			toast.setDuration(Toast.LENGTH_SHORT);
		}
		toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		toast.show();
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent intent) {
		super.onActivityResult (requestCode, resultCode, intent);

		if (requestCode == 1) {
			if ((uploadMessage == null) && (uploadMessages == null)) {
				return;
			}

			if (uploadMessage != null) {
				Uri result = null;

				try {
					// Without RESULT_OK the answer is null; otherwise it is the returned data Uri,
					// or the camera file when no data came back.
					result = resultCode != RESULT_OK ? null : intent == null || intent.getData() == null ? cameraImageUri : intent.getData();
				} catch (Exception e) { }

				uploadMessage.onReceiveValue(result);
				uploadMessage = null;
			}
			else if (uploadMessages != null) {
				Uri[] result = null;

				try {
					if (resultCode == RESULT_OK) {
						// No data and no clip data means the camera produced the image, so the
						// prepared file Uri is sent.
						if (intent == null || (intent.getData() == null && intent.getClipData() == null)) {
							result = new Uri[] { cameraImageUri };
						}
						else {
							String dataString = intent.getDataString();
							ClipData clipData = intent.getClipData();
							// Several selections arrive as clip data, one Uri per item.
							if (clipData != null) {
								result = new Uri[clipData.getItemCount()];
								for (int i = 0; i < clipData.getItemCount(); i++) {
									ClipData.Item item = clipData.getItemAt(i);
									result[i] = item.getUri();
								}
							}
							// When a data string is present, it replaces any clip list with a
							// single Uri.
							if (dataString != null) {
								result = new Uri[] { Uri.parse(dataString) };
							}
						}
					}
				} catch (Exception e) { }

				// A null result is still delivered, on cancel or on error, so the page always gets
				// an answer.
				uploadMessages.onReceiveValue(result);
				uploadMessages = null;
			}
		}
	}

	@Override
	public void onBackPressed() {

		// Presses under 3000 ms apart count up, and a slower press resets the count. For presses
		// at t, t+1000, t+2000 and t+2500 ms: the first resets the count to 0, the second raises
		// it to 1, the third shows the hint and raises it to 2, and the fourth ends the process.
		long currentTime = System.currentTimeMillis();
		long timeDiff = currentTime - lastBackPressTime;
		lastBackPressTime = currentTime;

		if (timeDiff < 3000) {
			if (backPressCount == 1) {
				showToast ("Press BACK again to exit.", Toast.LENGTH_SHORT);
			}
			else if (backPressCount > 1) {
				System.exit(0);
				return;
			}
			backPressCount++;
		}
		else {
			backPressCount = 0;
		}
		// Every press that doesn't exit also steps back one page when history allows.
		if (webView.canGoBack()) {
			webView.goBack();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		webView = findViewById(R.id.web01);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);

		webView.setBackgroundColor(Color.TRANSPARENT); // kill the screen flash
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setScrollbarFadingEnabled(false);

		// for zoom
		WebSettings webSettings = webView.getSettings();
		webSettings.setBuiltInZoomControls(true); // pinch and spread to zoom enable
		webSettings.setAllowFileAccess(true);
		webSettings.setSupportZoom(true);
		webSettings.setAppCacheEnabled(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDatabaseEnabled(true);
		// Web database files go to a directory private to the app.
		webSettings.setDatabasePath(getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath());

		ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null with no network, which counts as disconnected.
		boolean isNetworkConnected = networkInfo != null && networkInfo.isConnected();

		if(isNetworkConnected) {
			webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		} else {
			// Offline, cached pages are used even if stale, and the network is tried only when
			// nothing is cached.
			webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}

		webView.setWebViewClient(new AppWebViewClient(this));
		webView.setWebChromeClient(new AppChromeClient(this));

		// After recreation the page comes back through onRestoreInstanceState instead of a fresh
		// load of the home page.
		if (savedInstanceState == null) {
			webView.loadUrl(homeUrl);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// WebView history is restored from the same Bundle that onSaveInstanceState filled.
		webView.restoreState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		webView.saveState(outState);
	}
}
