/*
 * Shows the HTML agreement passed in the "agreement" extra in a zoomable WebView and reports the
 * user's choice back to the activity that started it. Both buttons share one listener. The
 * listener tells them apart by the Integer tag set in onCreate, then sets a result and finishes.
 */
package net.valretra.phone.fwapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import valretra.core.BaseActivity;

public class Agreement extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.agreement);

		Bundle bundle = getIntent().getExtras();

		String mText = bundle.getString("agreement");

		WebView webView1 = (WebView)findViewById(R.id.webView1);
		webView1.loadData(mText, "text/html; charset=UTF-8", null);
		WebSettings ws = webView1.getSettings();
		ws.setSupportZoom(true);
		ws.setBuiltInZoomControls(true);
		
		Button agreement_accept = (Button) findViewById(R.id.agreement_accept);
		// Tags 101 and 102 are read back in onClick, so changing one here means changing its case
		// there too.
		agreement_accept.setTag(101);
		agreement_accept.setOnClickListener(btnListener);
		
		Button agreement_no = (Button) findViewById(R.id.agreement_no);
		agreement_no.setTag(102);
		agreement_no.setOnClickListener(btnListener);
		
	}
	
	 View.OnClickListener btnListener = new View.OnClickListener() {
	        public void onClick(View v) {
	        	Intent data = new Intent();
	        	
	        	int btnId = (Integer)v.getTag();
	        	switch (btnId) {
	        	case 101:
	            	data.putExtra("agree", true);
	            	// Accept yields result code 1 with agree=true and decline yields code 2 with
	            	// agree=false, so a caller can check either the code or the extra.
	            	setResult(1, data);
	            	finish();
	            	break;
	        	
	        	case 102:
	            	data.putExtra("agree", false);
	            	setResult(2, data);
	            	finish();
	            	break;
	        	}
	        }
	    };
	

	
}
