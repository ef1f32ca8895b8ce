/*
 * Shows gauges fetched from a server as pages of up to four items in a ViewPager, and refreshes
 * them over time. onCreate either starts a background loop that posts message 100 to mainHandler
 * every 60 seconds, or posts a single 100 itself. Each 100 runs loadData on a worker thread, which
 * parses the reply and posts it back as message 101. Handling 101 replaces gJson, then either
 * builds GaugesPagerAdapter and the pager once or tells the existing adapter to rebuild its pages.
 * gJson, isLarge and isRefresh are state the adapter reads while it inflates each page, and
 * per-item buttons switch a gauge's rate type through itemBtn.
 */
package net.valretra.phone.fwapp;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import valretra.core.BaseActivity;
import valretra.core.FwApp;
import valretra.core.GaugesItemView;
import valretra.core.WCFMethod;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Gauges extends BaseActivity {
	public String gUID = "";
	/**
	 * Latest server reply, one JSONObject per gauge. It is null until the first 101 message, and
	 * the adapter is created only after it is set, so the adapter never reads it while it is null.
	 */
	private JSONArray gJson;

	private PagerAdapter gaugesAdapter;
	private ViewPager gaugesPager;
	/**
	 * Page last selected, kept by GaugesPagerListener and used as the starting page when the pager
	 * is first built.
	 */
	private int currentPageNum = 0;
	/**
	 * Items per page. This matches the four slot layouts that instantiateItem fills through its
	 * switch, so an index past 3 would have no slot.
	 */
	private int pagesize = 4;
	/**
	 * Passed to each GaugesItemView. onCreate sets it when either screen side exceeds 1024 pixels:
	 * 1280 by 800 gives true, while 480 by 800 leaves it false.
	 */
	private boolean isLarge = false;
	private int screenW = 480;
	private int screenH = 800;
	/**
	 * False while the first pass of pages is built. finishUpdate then sets it true, so every later
	 * page build passes true to setJSONObject.
	 */
	private boolean isRefresh = false;
	/**
	 * Holds the loop thread only when this instance started it. onDestroy interrupts the thread
	 * only in that case.
	 */
	private Thread timerThread = null;
	/**
	 * Click guard read by btnListener. While it is true, a click shows a toast instead of
	 * navigating.
	 */
	private boolean isIntenting = false;
	private PopupWindow popupMenu = null;
	private ImageButton btnSetting = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.gaugeslist);

		// Register Title
		initTitle();
		startProgressDialog("PLEASE WAIT...");
		FwApp.getInstance().addActivity(this);

		//Set screen width
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		screenW = metric.widthPixels;
		screenH = metric.heightPixels;
		if (screenW > 1024 || screenH > 1024) {
			isLarge = true;
		}

		gUID = FwApp.getInstance().getGUID();

		// The refresh thread is kept in FwApp so that a second Gauges opened while this one lives
		// reuses it instead of starting a second loop; it ends when the screen that started it is
		// destroyed.
		timerThread = FwApp.getInstance().getGaugeThread();
		if (timerThread == null) {
			try {
				timerThread = new Thread(new GaugesThread());
				timerThread.start();
				FwApp.getInstance().setGaugeThread(timerThread);
			} catch (Exception e) {
				Log.i("valretra", String.valueOf(e.getMessage()));
				stopProgressDialog();
			}
		} else {
			// Another screen's loop, which that screen ends
			timerThread = null;
			// Load Data
			Message message = new Message();
			// Asks mainHandler to run loadData once, since no loop belonging to this screen will
			// post the request.
			message.what = 100;
			mainHandler.sendMessage(message);
		}
		FwApp.getInstance().addActivity(this);
	}

	/**
	 * Installs the custom title bar and wires its navigation buttons. If the title views already
	 * exist, as after a configuration change, the gauge button's grandparent is emptied first so
	 * the titlebar is not stacked twice. The gauge button gets the highlighted background because
	 * it is the current screen.
	 */
	void initTitle() {
		ImageButton btnGauge = (ImageButton)findViewById(R.id.btnGauge);
		if (btnGauge != null) {
			((ViewGroup)btnGauge.getParent().getParent()).removeAllViews();
		}
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);

		((ImageButton)findViewById(R.id.btnGauge)).setBackgroundResource(R.drawable.nav_gauge_btn_alt);
		ImageButton btnTriggers = (ImageButton)findViewById(R.id.btnTriggers);
		btnTriggers.setTag(1002);
		btnTriggers.setOnClickListener(btnListener);
		ImageButton btnAlerts = (ImageButton)findViewById(R.id.btnAlerts);
		btnAlerts.setTag(1003);
		btnAlerts.setOnClickListener(btnListener);
	}

	View.OnClickListener btnListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Every view using this listener must carry an Integer tag. initTitle sets 1002 and
			// 1003 on the title buttons.
			int tag = (Integer) v.getTag();

			if (!isIntenting) {
				switch (tag) {
					case 1002: {
						// Triggers
						isIntenting = true;
						startProgressDialog("PLEASE WAIT...");
						Intent i = new Intent(Gauges.this, Triggers.class);
						startActivity(i);
						isIntenting = false;
						stopProgressDialog();
					}
					break;

					case 1003: {
						// Alerts
						isIntenting = true;
						startProgressDialog("PLEASE WAIT...");
						Intent i = new Intent(Gauges.this, Alerts.class);
						i.putExtra("alertSendID", "");
						startActivity(i);
						isIntenting = false;
						stopProgressDialog();
					}
					break;

					case 1004: {
						// Gauge setup
						isIntenting = true;
						startProgressDialog("PLEASE WAIT...");
						Intent i = new Intent(Gauges.this, GaugeSetup.class);
						startActivity(i);
						isIntenting = false;
						stopProgressDialog();
					}
					break;

					case 1005: {
						isIntenting = true;
						startProgressDialog("PLEASE WAIT...");
						menuLogout();
						isIntenting = false;
						stopProgressDialog();
					}
					break;
				}
			} else {
				Toast.makeText(getApplicationContext(), "Progressing...", Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Created while the activity is constructed on the UI thread, so handleMessage runs there. The
	 * worker and loop threads only post messages to it.
	 */
	Handler mainHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 100:
					loadData();
					break;
				case 101:
					// Builds the pager once on the first data; later loads only notify the
					// existing adapter. The new data is taken on this thread, just before the notify.
					gJson = (JSONArray)msg.obj;
					// A null obj leaves the current pages as they are.
					if (gJson != null) {
						if (gaugesAdapter != null) {
							// adapter의 정보를 변경한다.
							gaugesPager.getAdapter().notifyDataSetChanged();
						} else {
							gaugesAdapter = new GaugesPagerAdapter();

							gaugesPager = (ViewPager)findViewById(R.id.gaugespager);
							gaugesPager.setAdapter(gaugesAdapter);
							gaugesPager.setOnPageChangeListener(GaugesPagerListener);

							// Opens the page recorded in currentPageNum, which is 0 on a fresh
							// screen.
							gaugesPager.setCurrentItem(currentPageNum);
						}
					}
					break;
			}
		}
	};

	View.OnClickListener itemBtn = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Walks three levels up from the clicked button to the item's layout. Lookups must be
			// scoped to that layout because every item on a page reuses the ids gauges_100 to
			// gauges_103 set in instantiateItem.
			LinearLayout layout = (LinearLayout)v.getParent().getParent().getParent();

			int tag = (Integer) v.getTag();
			switch (tag) {
				// Each case gives the clicked button the button_alt background and resets the
				// other two. It then sets the matching rate type on that item's gauge: 101 CUE,
				// 102 MTD, 103 YTD.
				case 101: {
					Button btn = (Button)layout.findViewById(R.id.gauges_101);
					btn.setBackgroundResource(R.drawable.button_alt);
					btn = (Button)layout.findViewById(R.id.gauges_102);
					btn.setBackgroundResource(R.drawable.button);
					btn = (Button)layout.findViewById(R.id.gauges_103);
					btn.setBackgroundResource(R.drawable.button);
					GaugesItemView gitem = (GaugesItemView)layout.findViewById(R.id.gauges_100);
					gitem.setUsePerformanceRateType(GaugesItemView.RateType.CUE);
				}
				break;
				case 102: {
					Button btn = (Button)layout.findViewById(R.id.gauges_101);
					btn.setBackgroundResource(R.drawable.button);
					btn = (Button)layout.findViewById(R.id.gauges_102);
					btn.setBackgroundResource(R.drawable.button_alt);
					btn = (Button)layout.findViewById(R.id.gauges_103);
					btn.setBackgroundResource(R.drawable.button);
					GaugesItemView gitem = (GaugesItemView)layout.findViewById(R.id.gauges_100);
					gitem.setUsePerformanceRateType(GaugesItemView.RateType.MTD);
				}
				break;
				case 103: {
					Button btn = (Button)layout.findViewById(R.id.gauges_101);
					btn.setBackgroundResource(R.drawable.button);
					btn = (Button)layout.findViewById(R.id.gauges_102);
					btn.setBackgroundResource(R.drawable.button);
					btn = (Button)layout.findViewById(R.id.gauges_103);
					btn.setBackgroundResource(R.drawable.button_alt);
					GaugesItemView gitem = (GaugesItemView)layout.findViewById(R.id.gauges_100);
					gitem.setUsePerformanceRateType(GaugesItemView.RateType.YTD);
				}
				break;
			}
		}
	};

	ViewPager.OnPageChangeListener GaugesPagerListener = new ViewPager.OnPageChangeListener() {
		// 페이지가 선택되면 발생하는 이벤트를 처리합니다.
		@Override
		public void onPageSelected(int position) {
			currentPageNum = position;
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	public void onPopupButtonClick(View button) {
		Intent intent = new Intent(this, LinkList.class);
		startActivity(intent);
	}

	/**
	 * Fetches and parses the gauge list off the UI thread and posts it as message 101. The finally
	 * block stops the progress dialog on every path, including the session-expired return and each
	 * caught exception.
	 */
	private void loadData() {
		new Thread(new Runnable() {
			public void run() {
				try
				{
					WCFMethod wcf = new WCFMethod("Gaugeslist?ID=1&GUID=", gUID);
					// The reply is handed to the UI thread in the message; the adapter reads gJson
					// only there.
					JSONArray json = new JSONArray(wcf.GetResult()); 
					// Only the first element is checked for an error. An empty array throws
					// JSONException here, which is logged, and no 101 is posted. "Invalid Session"
					// opens Login_v2 and closes this screen without posting any data.
					if(json.getJSONObject(0).getString("Error_Message").contains("Invalid Session")) {
						Intent i = new Intent(Gauges.this, Login_v2.class);
						startActivity(i);
						finish();
						stopProgressDialog();
						return;
					}
					Message msg = new Message();
					msg.what = 101;
					msg.obj = json;
					mainHandler.sendMessage(msg);                    
				}
				catch (ClientProtocolException e) {
					Log.i("valretra", String.valueOf(e.getMessage()));
					return;
				}
				catch (IOException e) {
					Log.i("valretra", String.valueOf(e.getMessage()));
					return;
				}
				catch (JSONException e) {
					Log.i("valretra", e.getMessage());
					return;
				}
				finally {
					stopProgressDialog();
				}
			}

		}).start();
	}

	/**
	 * Each call to instantiateItem inflates a fresh gaugeslistview, so no page views are reused
	 * between instantiations.
	 */
	private class GaugesPagerAdapter extends PagerAdapter {
		@Override
		public Object instantiateItem(View pager, int position) {
			View pageview = getLayoutInflater().inflate(R.layout.gaugeslistview, null);

			LinearLayout gaugesListItem1 = (LinearLayout)pageview.findViewById(R.id.gaugesListItem1);
			gaugesListItem1.removeAllViews();

			LinearLayout gaugesListItem2 = (LinearLayout)pageview.findViewById(R.id.gaugesListItem2);
			gaugesListItem2.removeAllViews();

			LinearLayout gaugesListItem3 = (LinearLayout)pageview.findViewById(R.id.gaugesListItem3);
			gaugesListItem3.removeAllViews();

			LinearLayout gaugesListItem4 = (LinearLayout)pageview.findViewById(R.id.gaugesListItem4);
			gaugesListItem4.removeAllViews();

			// Fills up to pagesize slots starting at index pagesize*position. With 10 gauges and
			// position 2, the indices are 8 and 9, so slots 1 and 2 are filled and slots 3 and 4
			// stay empty.
			for (int i = 0; i < pagesize && (pagesize * position + i) < gJson.length(); i++) {
				View itemview = getLayoutInflater().inflate(R.layout.gaugesitemview, null);

				itemview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

				// Give the item's views fixed ids so itemBtn can find them within the item layout
				Button giv_now_btn = (Button)itemview.findViewById(R.id.giv_now_btn);
				giv_now_btn.setId(R.id.gauges_101);

				Button giv_mtd_btn = (Button)itemview.findViewById(R.id.giv_mtd_btn);
				giv_mtd_btn.setId(R.id.gauges_102);

				Button giv_ytd_btn = (Button)itemview.findViewById(R.id.giv_ytd_btn);
				giv_ytd_btn.setId(R.id.gauges_103);

				TextView giv_status = (TextView)itemview.findViewById(R.id.giv_status);

				GaugesItemView gitem = (GaugesItemView)itemview.findViewById(R.id.giv_gaugesItem);
				gitem.setId(R.id.gauges_100);

				TextView giv_name = (TextView)itemview.findViewById(R.id.giv_name);

				try {
					JSONObject gObject = gJson.getJSONObject(pagesize * position + i);

					// The gauge gets its data before the text fields, so a parse failure further
					// down still leaves the gauge set.
					gitem.setJSONObject(gObject, isLarge, false, isRefresh);

					// The flag arrives as a string. A non-numeric value throws
					// NumberFormatException, caught below, which skips the rest of this item's
					// setup but still adds the item to its slot.
					int g_UsePerformance = Integer.parseInt(gObject.getString("g_UsePerformance"));
					String g_Status_BackColor = gObject.getString("g_Status_BackColor");
					String g_Status_ForeColor = gObject.getString("g_Status_ForeColor");
					String g_Status_Text = gObject.getString("g_Status_Text");
					String g_Name = gObject.getString("g_Name");

					// The colors arrive without a leading '#', which is added here for
					// Color.parseColor.
					giv_status.setBackgroundColor(Color.parseColor("#" + g_Status_BackColor));
					giv_status.setTextColor(Color.parseColor("#" + g_Status_ForeColor));
					giv_status.setText(g_Status_Text);
					giv_name.setText(g_Name);

					// A value of 0 hides the three rate buttons. Any other value wires them to
					// itemBtn with tags 101 to 103.
					if (g_UsePerformance == 0) {
						giv_now_btn.setVisibility(View.GONE);
						giv_mtd_btn.setVisibility(View.GONE);
						giv_ytd_btn.setVisibility(View.GONE);
					} else {
						giv_now_btn.setTag(101);
						giv_now_btn.setOnClickListener(itemBtn);
						giv_mtd_btn.setTag(102);
						giv_mtd_btn.setOnClickListener(itemBtn);
						giv_ytd_btn.setTag(103);
						giv_ytd_btn.setOnClickListener(itemBtn);
					}
				}
				catch (NumberFormatException e) {
					Log.i("valretra", e.getMessage());
				}
				catch (JSONException e) {
					Log.i("valretra", e.getMessage());
				}

				// i is the slot within the page, from 0 to 3.
				switch (i) {
					case 0:
						gaugesListItem1.addView(itemview);
						break;
					case 1:
						gaugesListItem2.addView(itemview);
						break;
					case 2:
						gaugesListItem3.addView(itemview);
						break;
					case 3:
						gaugesListItem4.addView(itemview);
						break;
				}
			}
			((ViewPager)pager).addView(pageview, 0);
			return pageview;
		}

		@Override
		public void destroyItem(View pager, int position, Object view) {
			((ViewPager)pager).removeView((View)view);
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return (view == obj);
		}

		@Override
		public void restoreState(Parcelable obj, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View pager) {
		}

		@Override
		public void finishUpdate(View pager) {	
			// Runs after each update pass. After the first pass, every item is built with
			// isRefresh true.
			isRefresh = true;
			stopProgressDialog();
		}

		@Override
		public int getCount() {
			// Rounds up so a partial last page still counts: 10 gauges with pagesize 4 gives
			// ceil(2.5) = 3 pages, and an empty array gives 0.
			return (int)Math.ceil((float)gJson.length() / pagesize);
		}

		@Override
		public int getItemPosition(Object view) {
			// POSITION_NONE makes each notifyDataSetChanged destroy and re-instantiate all pages,
			// which is how a new gJson reaches the screen.
			return PagerAdapter.POSITION_NONE;
		}
	}

	public class GaugesThread implements Runnable {
		@Override
		public void run() {
			// Loops until interrupted when this screen is destroyed, posting a load every 60 seconds
			// while the app is active; when inactive it spins without sleeping.
			while (!Thread.currentThread().isInterrupted()) {
				// mainHandler here belongs to the Gauges instance that created this inner
				// runnable.
				if (FwApp.getInstance().isAppActive()) {
					// Load Data
					try {
						Message message = new Message();
						message.what = 100;
						mainHandler.sendMessage(message);
						// An interrupt cuts this sleep short and ends the loop.
						Thread.sleep(60000);
					}
					catch (InterruptedException e) {
						Log.i("valretra", String.valueOf(e.getMessage()));
						return;
					}
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Rebuilds the pages only when the adapter already exists.
		if (gaugesAdapter != null) {
			// adapter의 정보를 변경한다.
			gaugesPager.getAdapter().notifyDataSetChanged();
		}

		super.onConfigurationChanged(newConfig);

		// Re-installs the title bar, relying on initTitle to detect and clear the old title views.
		initTitle();
	}

	@Override
	protected void onDestroy() {
		// Clears the GUID held by FwApp, which is the value onCreate copies into gUID.
		FwApp.getInstance().setGUID(null);
		// The refresh loop this screen started posts to it only, so it ends here and the next
		// Gauges starts its own.
		if (timerThread != null) {
			// Only the instance that started the loop holds it here, so only that instance stops
			// the loop and clears FwApp's reference.
			timerThread.interrupt();
			FwApp.getInstance().setGaugeThread(null);
		}

		super.onDestroy();
	}

	/**
	 * Shows a server error message, then opens Login_v2. The finish() call removes this screen, so
	 * Back does not return to it.
	 */
	public void catchJSONException() {
		new AlertDialog.Builder(this)
		.setMessage("server error")
		.show();
		Intent it = new Intent(this, Login_v2.class);
		startActivity(it);
		finish();			
	}
}
