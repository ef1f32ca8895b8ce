/*
 * Loads an alert's HTML detail page from a web service and shows it in a zoomable WebView.
 * onCreate reads the alert send ID from the intent and the GUID from the app singleton, then
 * starts a worker thread for the blocking WCFMethod call. The thread stores the page in
 * webViewContent and posts message 100 to mainHandler. On a protocol or I/O error it posts 101
 * instead, and the handler then shows a toast on the UI thread. A progress dialog covers the wait,
 * and the close button finishes the activity.
 */
package net.valretra.phone.fwapp;

import android.annotation.SuppressLint;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import valretra.core.BaseActivity;
import valretra.core.FwApp;
import valretra.core.WCFMethod;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;

public class AlertDetail extends BaseActivity {

	private WebView webView1;
	private String alertSendID;
	private String guID;
	private String webViewContent;
	private RelativeLayout title;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alertdetail);


		
		this.getWindow().setFormat(PixelFormat.RGBA_8888);
		startProgressDialog("PLEASE WAIT...");
		
		Bundle bundle = getIntent().getExtras();
		alertSendID = bundle.getString("alertSendID");
		
		guID = FwApp.getInstance().getGUID();
		
		title = (RelativeLayout) findViewById(R.id.alertdetail_title);
		
		webView1 = (WebView)findViewById(R.id.webView1);
		webView1.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				title.setVisibility(View.VISIBLE);
				// Returning false leaves the event unconsumed, so the WebView still scrolls and
				// zooms while the title is shown.
				return false;
			}
		});
		
		 Thread t = new Thread(new Runnable() {
		        public void run() {
		            try {
		            	WCFMethod wcfYes = new WCFMethod("AlertDetails?ASID=" + alertSendID + "&GUID=", guID); 		 
		            	Log.i("valretra", "alertSendID=" + alertSendID);
		            	webViewContent = wcfYes.GetResult();

			Message msg = new Message();
			msg.what = 100;
			mainHandler.sendMessage(msg);
		            }  catch (ClientProtocolException e) {
		    			Log.i("valretra", String.valueOf(e.getMessage()));
		    			mainHandler.sendEmptyMessage(101);
		    		} catch (IOException e) {
		    			Log.i("valretra", String.valueOf(e.getMessage()));
		    			mainHandler.sendEmptyMessage(101);
		    		}  
		    		finally{
		    			// finally runs on every path out of the try, so the dialog opened in
		    			// onCreate is closed even when loading fails.
		    			stopProgressDialog();
		    		}
		    		
		        }
		    });
		
	
		 t.start();
		 
	
		
		ImageButton close_btn = (ImageButton) findViewById(R.id.alertdetail_close);
		close_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		
	}
	
	
	// obj can be used to send values to the handler
	@SuppressLint("HandlerLeak")
	Handler mainHandler = new Handler() {
		// Handler() binds to the looper of the thread that creates it. This field is set while the
		// activity is built on the main thread, so handleMessage may touch views.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 100:
				
				// webViewContent was written by the worker thread before it sent message 100. It is
				// given as it is, so "#", "%" and non-ASCII text in the page stay whole.
				webView1.loadDataWithBaseURL(null, webViewContent, "text/html", "utf-8", null);
				WebSettings ws = webView1.getSettings();
				ws.setSupportZoom(true);
				ws.setBuiltInZoomControls(true);
				
				stopProgressDialog();
		    	
				break;
			case 101:
				// Reached from either catch block. The dialog was already stopped by the worker's
				// finally.
				Toast.makeText(getApplicationContext(), "Load Fail", Toast.LENGTH_SHORT).show();
				break;

			}

		}
	}; // end of handler
	
	
	
	
}
