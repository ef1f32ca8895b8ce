/*
 * Shows one incident's details as an HTML page in a WebView. onCreate reads the event id from the
 * launching intent and the session GUID from FwApp, then fetches the page on a worker thread. The
 * worker stores the page in webViewContent and then posts message 100; mainHandler reads that
 * field on the main thread and loads it, while message 101 shows a failure toast. Touching the
 * page shows the title bar, and the close button finishes the activity.
 */
package net.valretra.phone.fwapp;

import android.content.Intent;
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

public class EventIncidentDetails extends BaseActivity {
	private WebView webView1;
	private String eventId, guID;
	private RelativeLayout title;
	private String webViewContent;

	// 子线程消息处理，刷新ui
	Handler mainHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 100:// 更新数据
					// Given as it is, so "#", "%" and non-ASCII text in the page stay whole.
					webView1.loadDataWithBaseURL(null, webViewContent, "text/html", "utf-8", null);
					WebSettings ws = webView1.getSettings();
					ws.setSupportZoom(true);
					ws.setBuiltInZoomControls(true);
					// Closes the dialog opened in onCreate once the page is in the WebView; the
					// worker's finally block may already have closed it.
					stopProgressDialog();
					break;
				case 101:// load failed
					Toast.makeText(getApplicationContext(), "Load Fail", Toast.LENGTH_SHORT).show();
					break;
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alertdetail);

		getWindow().setFormat(PixelFormat.RGBA_8888);

		startProgressDialog("PLEASE WAIT...");

		Intent startIntrnt = getIntent();
		// The activity must be started with an "eventId" extra, because getExtras() returns null
		// for an intent that has no extras.
		eventId = startIntrnt.getExtras().getString("eventId");
		WCFMethod wm = new WCFMethod();
		guID = FwApp.getInstance().getGUID();

		title = (RelativeLayout) findViewById(R.id.alertdetail_title);

		webView1 = (WebView) findViewById(R.id.webView1);

		webView1.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false lets the WebView still receive the touch for scrolling and
				// zooming.
				title.setVisibility(View.VISIBLE);
				return false;
			}
		});
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					WCFMethod wcfYes = new WCFMethod("GetIncidentDetails?EventID="
							+ eventId + "&GUID=", guID);
					Log.i("valretra", "EventID="+ eventId);
					// The field is written before the message is sent, so the handler finds the
					// page already in place when it runs message 100.
					webViewContent = wcfYes.GetResult();
					Message msg = new Message();
					msg.what = 100;
					mainHandler.sendMessage(msg);
				} catch (ClientProtocolException e) {
					Log.i("valretra", String.valueOf(e.getMessage()));
					mainHandler.sendEmptyMessage(101);
				} catch (IOException e) {
					Log.i("valretra", String.valueOf(e.getMessage()));
					mainHandler.sendEmptyMessage(101);
				} finally {
					// Runs on success and on failure, so the dialog is also closed when the fetch
					// throws and only the failure message is sent.
					stopProgressDialog();
				}
			}
		});
		thread.start();

		ImageButton close_btn = (ImageButton) findViewById(R.id.alertdetail_close);
		close_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

	}
}
