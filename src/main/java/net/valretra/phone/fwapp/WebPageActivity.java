package net.valretra.phone.fwapp;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the web page given in the "url" extra (the password reset page from sign-in).
 */
public class WebPageActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webpage);

		WebView webView1 = (WebView) findViewById(R.id.webView1);
		// Scripts run in the page only with this on.
		webView1.getSettings().setJavaScriptEnabled(true);
		// Links open in this view, not in a browser
		webView1.setWebViewClient(new WebViewClient());
		// The page is the one the caller put in the "url" extra.
		webView1.loadUrl(getIntent().getStringExtra("url"));
	}
}
