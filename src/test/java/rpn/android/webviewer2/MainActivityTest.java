/*
 * Robolectric tests that drive MainActivity through its lifecycle and check the WebView it shows:
 * the settings and clients it installs, the cache mode when offline, link handling, the loading
 * toast, certificate errors, file uploads, the back key and restoring after rotation. Each test
 * starts the activity through the shared controller and then reads the outcome through shadows of
 * the WebView, the activity or the toast queue.
 */
package rpn.android.webviewer2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.medcoenergi.safetycard.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * JUnit makes a new instance for each test, so every test builds its own activity and none
	 * shares WebView state with another.
	 */
	private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);

	/**
	 * setup() runs create, start, resume and visible, so the returned WebView has its settings,
	 * clients and first URL in place.
	 */
	private WebView start() {
		return controller.setup().get().findViewById(R.id.web01);
	}

	@Test
	public void startLoadsHomeUrlWithTheAppClients() {
		WebView webView = start();
		RoboWebSettings settings = (RoboWebSettings) webView.getSettings();
		assertTrue(settings.getJavaScriptEnabled() && settings.getLoadWithOverviewMode() && settings.getBuiltInZoomControls());
		assertTrue(settings.getAllowFileAccess() && settings.getAppCacheEnabled() && settings.getDatabaseEnabled());
		assertTrue(settings.getDatabasePath().endsWith("/app_database"));
		ShadowWebView shadow = shadowOf(webView);
		assertEquals("http://webapp.example/SAPAMobile/", shadow.getLastLoadedUrl());
		assertTrue(shadow.getWebViewClient() instanceof AppWebViewClient);
		assertTrue(shadow.getWebChromeClient() instanceof AppChromeClient);
	}

	@Test
	public void offlineReadsTheCacheFirst() {
		// The default cache mode is checked first, so that a change after the network goes away is
		// clearly caused by going offline.
		assertEquals(WebSettings.LOAD_DEFAULT, start().getSettings().getCacheMode());
		// With a null active network the device reads as offline, and a second activity built
		// after this must pick the cache-first mode.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		WebView offline = Robolectric.setupActivity(MainActivity.class).findViewById(R.id.web01);
		assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, offline.getSettings().getCacheMode());
	}

	@Test
	public void linksLoadInTheSameWebView() {
		WebView webView = start();
		// A true return means the app's client handled the link itself, and the URL must then be
		// the last one loaded into this same view.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://webapp.example/next"));
		assertEquals("http://webapp.example/next", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void loadingShowsToastAndFinishedPageTurnsWhite() {
		WebView webView = start();
		WebViewClient client = shadowOf(webView).getWebViewClient();
		client.onLoadResource(webView, "http://webapp.example/app.js");
		assertEquals("Wait a moment ...", ShadowToast.getTextOfLatestToast());
		assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, ShadowToast.getLatestToast().getGravity());
		client.onPageFinished(webView, "http://webapp.example/SAPAMobile/");
		assertEquals(Color.WHITE, shadowOf(webView).getBackgroundColor());
	}

	@Test
	public void certificateErrorsAreCancelled() {
		WebView webView = start();
		// A one-element array lets the anonymous handler record the call, because captured locals
		// can't be reassigned.
		boolean[] cancelled = { false };
		shadowOf(webView).getWebViewClient().onReceivedSslError(webView, new SslErrorHandler() {
			// If proceed is called the test fails at once, so the error must be cancelled rather
			// than allowed through.
			@Override public void proceed() { throw new AssertionError("let through"); }
			@Override public void cancel() { cancelled[0] = true; }
		}, null);
		assertTrue(cancelled[0]);
	}

	@Test
	public void imageUploadOpensChooserAndHandsEachResultToThePage() {
		WebView webView = start();
		Uri picked = Uri.parse("content://media/1"), second = Uri.parse("content://media/2");

		// The outer array is a holder the page callback writes into, so the test can see which
		// URIs were delivered.
		Uri[][] value = new Uri[1][];
		Intent chooser = chooseFile(webView, value);
		Intent content = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
		assertEquals("image/*", content.getType());
		Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		assertTrue(photo.getParentFile().isDirectory());
		assertTrue(photo.getPath().matches(".*/Pictures/MyWebView/IMG_\\d+\\.jpg"));
		// A successful result with no data intent must hand the page the camera photo file.
		shadowOf(controller.get()).receiveResult(chooser, Activity.RESULT_OK, null);
		assertArrayEquals(new Uri[] { Uri.fromFile(photo) }, value[0]);
		// Each result() call opens a fresh chooser, so this compares against the activity's
		// cameraImageUri as it stands after that call.
		Uri[] fromCamera = result(webView, Activity.RESULT_OK, new Intent());
		assertArrayEquals(new Uri[] { controller.get().cameraImageUri }, fromCamera);

		assertArrayEquals(new Uri[] { picked }, result(webView, Activity.RESULT_OK, new Intent().setData(picked)));
		Intent multiple = new Intent();
		multiple.setClipData(new ClipData("images", new String[] { "image/*" }, new ClipData.Item(picked)));
		multiple.getClipData().addItem(new ClipData.Item(second));
		// With ClipData the items are delivered in order, here both picked images.
		assertArrayEquals(new Uri[] { picked, second }, result(webView, Activity.RESULT_OK, multiple));
		// A cancelled result must reach the page as null, not as an empty array.
		assertNull(result(webView, Activity.RESULT_CANCELED, null));

		// With activity checking on, the chooser can't be resolved, and the callback is expected
		// to receive null.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// The holder is seeded with a non-null value, so assertNull proves the callback really
		// ran.
		value[0] = new Uri[] { Uri.EMPTY };
		shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, uris -> value[0] = uris, null);
		assertNull(value[0]);
	}

	private Intent chooseFile(WebView webView, Uri[][] value) {
		shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, uris -> value[0] = uris, null);
		ShadowActivity.IntentForResult started = shadowOf(controller.get()).getNextStartedActivityForResult();
		// The chooser must be started for a result with request code 1.
		assertEquals(1, started.requestCode);
		return started.intent;
	}

	private Uri[] result(WebView webView, int resultCode, Intent data) {
		// The seeded non-null entry means a null return can only come from the page callback.
		Uri[][] value = { { Uri.EMPTY } };
		shadowOf(controller.get()).receiveResult(chooseFile(webView, value), resultCode, data);
		return value[0];
	}

	@Test
	public void backGoesBackThenQuickPressesWarn() throws InterruptedException {
		WebView webView = start();
		// Two history entries let the first back press step back to the earlier one.
		shadowOf(webView).pushEntryToHistory("http://webapp.example/SAPAMobile/");
		shadowOf(webView).pushEntryToHistory("http://webapp.example/next");
		controller.get().onBackPressed();
		assertEquals("http://webapp.example/SAPAMobile/", webView.getUrl());
		controller.get().onBackPressed();
		// The press at the first history entry is expected to show no toast yet.
		assertEquals(0, ShadowToast.shownToastCount());
		controller.get().onBackPressed();
		assertEquals("Press BACK again to exit.", ShadowToast.getTextOfLatestToast());
		// The sleep of 3.1 seconds puts the next presses outside the earlier burst, so three quick
		// presses add exactly one more warning, for two in total.
		Thread.sleep(3100);
		controller.get().onBackPressed();
		controller.get().onBackPressed();
		controller.get().onBackPressed();
		assertEquals(2, ShadowToast.shownToastCount());
	}

	@Test
	public void rotationRestoresTheWebViewWithoutReloadingHome() {
		Bundle state = new Bundle();
		shadowOf(start()).pushEntryToHistory("http://webapp.example/next");
		controller.saveInstanceState(state);
		ActivityController<MainActivity> rotated = Robolectric.buildActivity(MainActivity.class).create(state);
		WebView restored = rotated.get().findViewById(R.id.web01);
		// Creating from saved state must not load any URL, so the home page isn't reloaded over
		// the restored history.
		assertNull(shadowOf(restored).getLastLoadedUrl());
		rotated.start().restoreInstanceState(state);
		assertEquals("http://webapp.example/next", restored.getUrl());
	}
}
