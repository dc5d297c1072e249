/*
 * Reacts to loading events of the activity's WebView. It shows a waiting toast while resources
 * load, turns the view white once a page finishes, keeps link navigation inside the same view and
 * refuses pages with certificate errors.
 */
package rpn.android.webviewer2;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

final class AppWebViewClient extends WebViewClient {

	final MainActivity activity;
	
	AppWebViewClient(final MainActivity activity) {
		super();
		this.activity = activity;
	}

	ProgressDialog progressDialog;

	@Override
	public final void onLoadResource(WebView view, String url) {
		// The toast is shown only while no progress dialog is set, and once for each resource
		// loaded.
		if (progressDialog == null) {
			activity.showToast ("Wait a moment ...", Toast.LENGTH_SHORT);
		}
    }

	@Override
	public final void onPageFinished(WebView view, String url) {
		try{
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// Replaces the transparent background that onCreate sets against the load flash.
			activity.webView.setBackgroundColor(Color.WHITE);
		}catch(Exception exception){
		}
	}

	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Links load in this WebView rather than another app; returning true skips the default
		// handling.
		view.loadUrl(url);
		return true;
	}

	@Override
	public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		// Reject pages with certificate errors
		handler.cancel();
	}
}
