/*
 * Handles a web page's request to pick a file for upload by opening an image chooser that also
 * offers a camera capture option. The callback and the planned camera output Uri are stored on
 * MainActivity. When the chooser returns with request code 1, MainActivity's onActivityResult
 * reads them and hands the result to the page.
 */
package rpn.android.webviewer2;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.File;

final class AppChromeClient extends WebChromeClient {

	final MainActivity activity;
	
	AppChromeClient(final MainActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final boolean onShowFileChooser (WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
		// Stored first so onActivityResult can deliver the picked Uris; the catch block clears it
		// again.
		activity.uploadMessages = filePathCallback;

		try {
			// Create File Chooser for Intent
			String imageStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + "/" + "MyWebView";

			File file = new File(imageStorageDir);
			if (file.exists() == false) {
				file.mkdirs();
			}
			
			// A timestamped name such as IMG_1700000000000.jpg keeps each capture from overwriting
			// the last one.
			File mediaFile = new File(file + File.separator + "IMG_" + System.currentTimeMillis() + ".jpg");
			// Kept on the activity because a camera result may carry no data Uri, and
			// onActivityResult then falls back to this file.
			activity.cameraImageUri = Uri.fromFile(mediaFile);

			// Camera Start
			final Intent captureImageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			captureImageIntent.putExtra(MediaStore.EXTRA_OUTPUT, activity.cameraImageUri);

			// File Chooser Start
			final Intent fileChooserIntent = new Intent(Intent.ACTION_GET_CONTENT);
			fileChooserIntent.addCategory(Intent.CATEGORY_OPENABLE);
			fileChooserIntent.setType("image/*");
			
			final Intent chooserIntent = Intent.createChooser(fileChooserIntent, "Image Chooser");

			// Adds the camera as an extra choice next to the image pickers in the same chooser.
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[] {captureImageIntent});

			// Request code 1 must match the check in MainActivity.onActivityResult.
			activity.startActivityForResult(chooserIntent, 1);
		}
		catch (Exception e) {
			activity.uploadMessages = null;
			// On any failure the page is answered at once with null rather than left waiting.
			filePathCallback.onReceiveValue(null);
		}

		// Returning true tells the WebView that this client took the request and will answer the
		// callback.
		return true;
	}
}
