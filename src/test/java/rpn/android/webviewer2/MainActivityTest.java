package rpn.android.webviewer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.medcoenergi.safetycard.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startLoadsHomeUrlWithTheAppClients() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		WebView webView = activity.findViewById(R.id.web01);
		ShadowWebView shadow = shadowOf(webView);
		assertEquals("http://webapp.example/SAPAMobile/", shadow.getLastLoadedUrl());
		assertTrue(shadow.getWebViewClient() instanceof AppWebViewClient);
		assertTrue(shadow.getWebChromeClient() instanceof AppChromeClient);
		assertTrue(webView.getSettings().getJavaScriptEnabled());
	}
}
