/*
 * Shows one gauge's detail screen: a gauge view, a status strip, three period buttons and a table
 * of label and value rows built from a JSON reply. onCreate and onConfigurationChanged both call
 * initViews and then loadThread. loadThread fetches the JSON into gJson on a worker thread unless
 * gJson is already set, then posts to handler. On the main thread, handler runs setMinMaxLatLon,
 * which stores a map centre in FwApp, and then setTextValue, which fills the views. Navigation
 * buttons are told apart by tag, period buttons by view id, and swipes reach gestureAction through
 * a detector built in initViews.
 */
package net.valretra.phone.fwapp;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import valretra.core.BaseActivity;
import valretra.core.BuileGestureExt;
import valretra.core.FwApp;
import valretra.core.GaugesItemView;
import valretra.core.WCFMethod;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GaugeDetail extends BaseActivity {
	private JSONObject gJson;
	private GestureDetector gestureDetector;
	public Button btnSetting = null;
	public ImageView imageLogo = null;
	public String guID = "";
	private int screenW = 480;
	private int screenH = 800;
	/**
	 * Set in initViews when either screen side exceeds 1024 pixels; for example 1080x1920 gives
	 * true and 480x800 gives false. It is passed on to the gauge view.
	 */
	private boolean isLarge = false;
	/**
	 * Raised for the span of a navigation click; a click arriving while it is set only shows a
	 * "Progressing..." toast.
	 */
	private boolean isIntenting = false;
	public String gaugesID = "";

	private Button gd_now_btn;
	private Button gd_mtd_btn;
	private Button gd_ytd_btn;
	private TextView gd_status;
	private GaugesItemView gd_item;

	View.OnClickListener btnListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Every view using this listener must carry an Integer tag; initViews sets 2001 on
			// back, 2002 on event listing and 2003 on the map button.
			int tag = (Integer) v.getTag();
			if (!isIntenting) {
				switch (tag) {
				case 2001:
					finish();
					break;
				case 2002:
					isIntenting = true;
					startProgressDialog("PLEASE WAIT...");
					Intent it = new Intent(GaugeDetail.this,ReportEngine.class);
					startActivity(it);
					// startActivity returns at once, so the flag and the dialog are cleared within
					// the same click.
					isIntenting = false;
					stopProgressDialog();
					break;
				case 2003:
					isIntenting = true;
					startProgressDialog("PLEASE WAIT...");
					Intent it2 = new Intent(GaugeDetail.this,GaugeMap.class);
					startActivity(it2);
					isIntenting = false;
					stopProgressDialog();
					break;
				}
			} else {
				Toast.makeText(getApplicationContext(), "Progressing...",
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// msg.what is not checked, so any message sent to this handler triggers a full refill
			// of the views.
			try {
				setMinMaxLatLon();
				setTextValue();
			} catch (JSONException e) {
				Log.i("valretra", e.getMessage());
				stopProgressDialog();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView in initViews, or the custom title that initViews installs
		// with setFeatureInt is not available.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		initViews();
		loadThread();
	}

	void initViews(){
		setContentView(R.layout.gaugedetail);

		Button btnBack = (Button) findViewById(R.id.btn_back);
		if(btnBack!=null){
			((ViewGroup)(btnBack.getParent().getParent())).removeAllViews();
		}
		getWindow().setFeatureInt(
				Window.FEATURE_CUSTOM_TITLE, R.layout.gaugebar);
		stopProgressDialog();

		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);

		screenW = metric.widthPixels;
		screenH = metric.heightPixels;

		if (screenW > 1024 || screenH > 1024) {
			isLarge = true;
		}

		// loadThread builds its request from these two ids, so initViews must run before it.
		guID = FwApp.getInstance().getGUID();
		gaugesID = FwApp.getInstance().getTriggerID();

		String triggerName = FwApp.getInstance().getTriggerName();
		TextView triggerName_text = (TextView) findViewById(R.id.triggerName_text);
		triggerName_text.setText(triggerName);
		Button btnBack1 = (Button) findViewById(R.id.btn_back);
		btnBack1.setTag(2001);
		btnBack1.setOnClickListener(btnListener);
		Button gd_eventlisting_btn = (Button) findViewById(R.id.gd_eventlisting_btn);
		gd_eventlisting_btn.setTag(2002);
		gd_eventlisting_btn.setOnClickListener(btnListener);
		Button giv_map_btn = (Button) findViewById(R.id.giv_map_btn);
		giv_map_btn.setTag(2003);
		giv_map_btn.setOnClickListener(btnListener);

		gd_now_btn = (Button) findViewById(R.id.gd_now_btn);
		// The three period buttons share itemBtn, which tells them apart by view id rather than by
		// tag.
		gd_now_btn.setOnClickListener(itemBtn);

		gd_mtd_btn = (Button) findViewById(R.id.gd_mtd_btn);
		gd_mtd_btn.setOnClickListener(itemBtn);

		gd_ytd_btn = (Button) findViewById(R.id.gd_ytd_btn);
		gd_ytd_btn.setOnClickListener(itemBtn);

		gd_status = (TextView) findViewById(R.id.gd_status);

		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork() // or .detectAll() for all detectable problems
				.penaltyLog().build());
		// The VM policy's penaltyDeath ends the process when a leaked SQLite object is detected;
		// the thread policy only logs.
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath().build());

		FwApp.getInstance().addActivity(GaugeDetail.this);

		BuileGestureExt bge=new BuileGestureExt(this,new BuileGestureExt.OnGestureResult() {
			@Override
			public void onGestureResult(int direction) {
				gestureAction(direction);
			}
		});
		// onTouchEvent forwards touches to this detector, so initViews must have run before the
		// first touch reaches it.
		gestureDetector=bge.Buile();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Reads four strings from RowData and stores their midpoint in FwApp as the map centre. For
	 * example, latitudes 10 and 20 with longitudes 30 and 40 give a centre of 15, 35. A missing
	 * key or index is logged, and the stored centre is left unchanged.
	 */
	public void setMinMaxLatLon() {
		try {
			JSONObject jsonObj = gJson.getJSONObject("g_MinMaxLatLon");
			JSONArray jsonArr = jsonObj.getJSONArray("RowData");

			// RowData holds minLat, maxLat, minLon, maxLon, in that order.
			String minLatStr = jsonArr.get(0).toString();
			String maxLatStr = jsonArr.get(1).toString();
			String minLonStr = jsonArr.get(2).toString();
			String maxLonStr = jsonArr.get(3).toString();

			// If any bound is an empty string, the centre stored earlier in FwApp is kept.
			if (!minLatStr.isEmpty() && !maxLatStr.isEmpty()
					&& !minLonStr.isEmpty() && !maxLonStr.isEmpty()) {
				double minLat = Double.parseDouble(minLatStr);
				double maxLat = Double.parseDouble(maxLatStr);
				double minLon = Double.parseDouble(minLonStr);
				double maxLon = Double.parseDouble(maxLonStr);

				double lat = (minLat + maxLat) / 2;
				double lon = (minLon + maxLon) / 2;

				FwApp.getInstance().setCenterLat(lat);
				FwApp.getInstance().setCenterLon(lon);
			}
		} catch (JSONException e) {
			Log.i("valretra", e.getMessage());
		}
	}

	public void loadThread() {	
		// gJson outlives a configuration change of this instance, so rotating only reposts the
		// data already held.
		if (gJson == null) {
			startProgressDialog("PLEASE WAIT...");
			Thread thread = new Thread(new Runnable() {
				public void run() {
					try {
						WCFMethod wcf = new WCFMethod("GaugeDetail?TID="
								+ gaugesID + "&GUID=", guID);
						gJson = new JSONObject(wcf.GetResult());
						if (gJson == null)
							return;
						
						// The reply must carry Error_Message; without it getString throws, the
						// JSONException is logged and no message is posted. An "Invalid Session"
						// reply opens Login_v2 instead of filling the screen.
						if(gJson.getString("Error_Message").contains("Invalid Session")){
							Intent i=new Intent(GaugeDetail.this,Login_v2.class);
							startActivity(i);
							stopProgressDialog();
							return;
						}
						
						Message message = new Message();
						message.what = 1;
						handler.sendMessage(message);
					} catch (ClientProtocolException e) {
						Log.i("valretra", String.valueOf(e.getMessage()));
					} catch (JSONException e) {
						Log.i("valretra", e.getMessage());
					} catch (IOException e) {
						Log.i("valretra", String.valueOf(e.getMessage()));
					} finally {
						// The finally block runs on every path, including both early returns, so
						// the dialog is closed even when nothing is posted.
						stopProgressDialog();
					}
				}
			});

			thread.start();
		} else {
			Message message = new Message();
			message.what = 1;
			handler.sendMessage(message);
		}
	}	

	public void setTextValue() throws JSONException {
		LinearLayout gd_gauge = (LinearLayout) findViewById(R.id.gd_gauge);
		LinearLayout gd_gaugetitle = (LinearLayout) findViewById(R.id.gd_gaugetitle);

		// These two reads sit outside the inner try, so a missing g_GDL or g_GE propagates to the
		// handler, which logs it and closes the dialog.
		JSONArray ja = gJson.getJSONArray("g_GDL");
		JSONObject g_Obj = gJson.getJSONObject("g_GE");

		View itemview = getLayoutInflater().inflate(R.layout.gd_gaugeview, null);
		gd_item = itemview.findViewById(R.id.giv_gaugesItem);

		try {			
			gd_item.setJSONObject(g_Obj, isLarge, true, false);

			// A value of 0 hides all three period buttons, and any other number keeps them. A
			// non-numeric value throws before the status lines below it run, so the strip keeps
			// its layout look.
			int g_UsePerformance = Integer.parseInt(g_Obj.getString("g_UsePerformance"));

			String g_Status_BackColor = g_Obj.getString("g_Status_BackColor");
			String g_Status_ForeColor = g_Obj.getString("g_Status_ForeColor");
			String g_Status_Text = g_Obj.getString("g_Status_Text");

			// Colours arrive without a leading '#'; for example "FF0000" becomes "#FF0000" before
			// parsing.
			gd_status.setBackgroundColor(Color.parseColor("#"+ g_Status_BackColor));
			gd_status.setTextColor(Color.parseColor("#"+ g_Status_ForeColor));
			gd_status.setText(g_Status_Text);
			if(g_UsePerformance==0){
				gd_now_btn.setVisibility(View.GONE);
				gd_mtd_btn.setVisibility(View.GONE);
				gd_ytd_btn.setVisibility(View.GONE);
			}
		} catch (NumberFormatException e) {
			Log.i("valretra", e.getMessage());
		} catch (JSONException e) {
			Log.i("valretra", e.getMessage());
		}
		// The gauge view is added even when the try above stopped partway.
		gd_gauge.addView(itemview);
			
		// One table row is added per g_GDL entry. For example, "Site:North Yard" gives the label
		// "Site :" and the value "North Yard".
		for (int i = 0; i < ja.length(); i++) {
			TableRow tr = new TableRow(GaugeDetail.this);
			tr.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			tr.setOrientation(LinearLayout.HORIZONTAL);
			
			TextView title = new TextView(GaugeDetail.this);
			// Each g_Data is split on the first colon only, so a value holding colons such as a
			// URL stays whole; an entry with no colon gets an empty value.
			String titlestr = ja.getJSONObject(i).getString("g_Data").split(":", 2)[0] + " :";
			title.setText(titlestr);
			title.setTextColor(Color.WHITE);
			title.setMinWidth(100);
			tr.addView(title);
			String[] dataParts = ja.getJSONObject(i).getString("g_Data").split(":", 2);
			String valuestr = dataParts.length > 1 ? dataParts[1] : "";
			String namestr = ja.getJSONObject(i).getString("g_Data").split(":", 2)[0];
			// The prefix test matches both http and https values, which get a button instead of
			// text.
			if (valuestr.startsWith("http")) {
				Button linkBtn = new Button(GaugeDetail.this);
				linkBtn.setText("Click Here");
				linkBtn.setTextColor(Color.WHITE);
				linkBtn.setLayoutParams(new TableRow.LayoutParams(
						TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.WRAP_CONTENT));
				linkBtn.setBackgroundResource(R.drawable.button_gray);
				linkBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Opens the value with whatever app handles ACTION_VIEW for that URI.
						Uri uri =Uri.parse(valuestr);  
				        Intent it = new Intent(Intent.ACTION_VIEW, uri);  
						startActivity(it);
					}
				});
				tr.addView(linkBtn);
			} else if (namestr.toLowerCase().equals("trigger comments")) {
				TextView value = new TextView(GaugeDetail.this);
				value.setText(valuestr);
				value.setTextColor(Color.WHITE);
				tr.addView(value);
			} else {
				TextView value = new TextView(GaugeDetail.this);
				value.setText(valuestr);
				value.setTextColor(Color.WHITE);
				tr.addView(value);
			}			
			gd_gaugetitle.addView(tr);
		}
		// The dialog is closed only after every row has been added.
		stopProgressDialog();
	}

	View.OnClickListener itemBtn = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			// The chosen button gets the button_alt background and the other two are reset.
			// gd_item, the view from the latest setTextValue, then switches to the matching rate
			// type.
			int id = arg0.getId();
			switch (id) {
			case R.id.gd_now_btn:
				gd_now_btn.setBackgroundResource(R.drawable.button_alt);
				gd_mtd_btn.setBackgroundResource(R.drawable.button);
				gd_ytd_btn.setBackgroundResource(R.drawable.button);
				gd_item.setUsePerformanceRateType(GaugesItemView.RateType.CUE);
				break;
			case R.id.gd_mtd_btn:
				gd_now_btn.setBackgroundResource(R.drawable.button);
				gd_mtd_btn.setBackgroundResource(R.drawable.button_alt);
				gd_ytd_btn.setBackgroundResource(R.drawable.button);
				gd_item.setUsePerformanceRateType(GaugesItemView.RateType.MTD);
				break;
			case R.id.gd_ytd_btn:
				gd_now_btn.setBackgroundResource(R.drawable.button);
				gd_mtd_btn.setBackgroundResource(R.drawable.button);
				gd_ytd_btn.setBackgroundResource(R.drawable.button_alt);
				gd_item.setUsePerformanceRateType(GaugesItemView.RateType.YTD);
				break;
			}
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches that no child view consumes go to the gesture detector, whose answer is returned
		// as this method's result.
		return gestureDetector.onTouchEvent(event);
	}

	/**
	 * Direction 2 opens ReportEngine, as the event listing button does, and direction 3 finishes,
	 * as the back button does; directions 1 and 4 do nothing.
	 */
	private void gestureAction(int value){
		switch (value) {
		case 1:
			break;
		case 2:
			Intent it = new Intent(GaugeDetail.this,ReportEngine.class);
			startActivity(it);
			break;
		case 3:
			finish();
			break;
		case 4:
			break;
		}
	}

	/**
	 * Rebuilds the layout for the new configuration. Because gJson is already set, loadThread
	 * posts without fetching again, and the handler refills the new views.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		initViews();
		loadThread();
	}

	public enum RateType{
		CUE,
		MTD,
		YTD
	}
}
