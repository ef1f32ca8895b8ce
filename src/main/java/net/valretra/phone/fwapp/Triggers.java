/*
 * Shows a paged, sortable and searchable list of triggers in a trend or a performance layout,
 * fetched from a web service and refreshed once a minute. Each user action edits the query state
 * fields (mode, search text, page, order column and direction) and posts message 100 to
 * mainHandler. loadData then runs the request on a new thread with those fields and posts 101 with
 * the parsed reply, which CreateView turns into rows and pager controls on the UI thread. A
 * background loop posts 110 every 60 seconds while FwApp reports the app active, which reloads
 * without a dialog. A long press on a row opens a menu that adds that trigger to the gauge list or
 * removes it, then reloads the page.
 */
package net.valretra.phone.fwapp;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import valretra.core.BaseActivity;
import valretra.core.FwApp;
import valretra.core.MyPagerAdapter;
import valretra.core.WCFMethod;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Triggers extends BaseActivity {
	/**
	 * Session ID from FwApp, passed to every WCFMethod call alongside the request path.
	 */
	public String guID = "";
	/**
	 * Last reply shown, set only by the 101 handler; CreateView reads its TSData rows and its
	 * TSFooter paging block.
	 */
	private JSONObject jsonObject = null;
	/**
	 * Search term, stored already URL-encoded by onQueryTextSubmit; empty means no filter.
	 */
	private String searchText = "";
	/**
	 * Rows asked for per page, sent as ps.
	 */
	private int pageSize = 50;
	/**
	 * One-based page sent as pn; CreateView overwrites it with the page the reply reports.
	 */
	private int pageNumber = 1;
	/**
	 * Total pages from the last reply, the upper bound for next-page clicks.
	 */
	private int pageCount = 1;
	/**
	 * 0 for the trend view, 1 for performance; picks the header row, the row layout and the column
	 * set, and is sent as Perf.
	 */
	private int isPerformance = 0;
	/**
	 * Order-by value sent as oB: the String tag of the last header clicked, or "1" at start and
	 * after a mode switch.
	 */
	private String ts_OB = "1";
	/**
	 * Order direction sent as OD, only ever "asc" or "desc".
	 */
	private String ts_OD = "asc";
	/**
	 * Page labels "1" to pageCount for the page-picker popup, rebuilt by CreateView after each
	 * reply.
	 */
	private ArrayList<String> pageNumberList = new ArrayList<String>();
	/**
	 * The refresh thread this activity started, or null when another instance's loop was reused;
	 * onDestroy interrupts it only when it is non-null.
	 */
	private Thread timerThread = null;
	/**
	 * Guard in btnListener; while true, clicks only show a toast.
	 */
	private boolean isIntenting = false;
	private PopupWindow popupMenu = null;
	private ImageButton btnSetting = null;
	/**
	 * Page-picker popup, created anew on each click on the page counter.
	 */
	private PopupWindow pagerPOPW = null;
	/**
	 * Add/remove popup for the long-pressed row; the 1030 and 1031 cases dismiss it.
	 */
	private PopupWindow dataRowMenuPOPW = null; 
	/**
	 * Header now marked yellow with a direction icon; the next header click or mode switch clears
	 * its mark before marking another.
	 */
	private TextView orderByHead = null;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The custom title feature must be requested before setContentView, as the platform
		// rejects it afterwards; initTitle relies on it.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.triggers);

		initTitle();
		// The dialog stays up until the first load's reply is drawn or fails; loadData and
		// CreateView both close it.
		startProgressDialog("PLEASE WAIT...");
		bindButtonClickListener();		
		
		guID = FwApp.getInstance().getGUID();
		FwApp.getInstance().addActivity(this);
		// The refresh thread is kept in FwApp, so a new instance of this activity opened while
		// another lives reuses the running one instead of starting another; it ends when the
		// screen that started it is destroyed.
		timerThread = FwApp.getInstance().getTriggerThread();
		
		if (timerThread == null) {
			try {
				// The new loop's first pass posts 110 at once when the app is active, which starts
				// the first load.
				timerThread = new Thread(new TriggersThread());
				timerThread.start();
				FwApp.getInstance().setTriggerThread(timerThread);

			} catch (Exception mex) {
				Log.i("valretra", String.valueOf(mex.getMessage()));
				stopProgressDialog();
			}
		} else {
			// Another screen's loop, which that screen ends
			timerThread = null;
			// With no loop of its own, this single 110 starts the first load.
			Message msg = new Message();
			msg.what = 110;
			mainHandler.sendMessage(msg);
		}
		
	}

	public class TriggersThread implements Runnable {

		@Override
		public void run() {

			// Each pass while the app is active posts 110 and then waits 60 seconds, so loads come
			// once a minute, the first at once.
			while (!Thread.currentThread().isInterrupted()) {

				if (FwApp.getInstance().isAppActive()) {
					try {
						Message msg = new Message();
						msg.what = 110;
						msg.obj = jsonObject;
						mainHandler.sendMessage(msg);
						// Tell UI Thread to show data here
						Thread.sleep(60 * 1000);
					} catch (InterruptedException e) {
						Log.i("valretra", String.valueOf(e.getMessage()));
						// Interrupted when the screen is destroyed
						return;
					}
				}

			}

		}

	}

	@Override
	protected void onDestroy() {
		// The refresh loop this screen started posts to it only, so it ends here and the next
		// Triggers starts its own.
		if (timerThread != null) {
			timerThread.interrupt();
			// Clearing the shared slot lets the next Triggers onCreate start a fresh loop instead
			// of taking this ended one.
			FwApp.getInstance().setTriggerThread(null);
		}
		super.onDestroy();
	}

	/**
	 * Public with a single View argument, the form a layout's onClick attribute calls.
	 */
	public void onPopupButtonClick(View button) {
		Intent intent = new Intent(this, LinkList.class);
		this.startActivity(intent);
	}
	
	///#region [ Set Title Button Listener ]
	void initTitle() {
		ImageButton btnGauge = (ImageButton) findViewById(R.id.btnGauge);
		// When a title bar already exists, as on a configuration change, all views under the
		// button's grandparent are removed before the title layout is set again.
		if (btnGauge != null) {
			((ViewGroup)btnGauge.getParent().getParent()).removeAllViews();
		};
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.titlebar);
		btnGauge = (ImageButton) findViewById(R.id.btnGauge);
		// Tags 1001 and 1003 select the Gauges and Alerts cases in btnListener.
		btnGauge.setTag(1001);
		btnGauge.setOnClickListener(btnListener);
		
		ImageButton btnTriggers = (ImageButton) findViewById(R.id.btnTriggers);
		// The Triggers button gets only the alternate background and no listener, marking this
		// screen as current.
		btnTriggers.setBackgroundResource(R.drawable.nav_trigger_btn_alt);
		
		ImageButton btnAlerts = (ImageButton) findViewById(R.id.btnAlerts);
		btnAlerts.setTag(1003);
		btnAlerts.setOnClickListener(btnListener);		
	}
	
	@Override 
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    // Rebuilds the title bar, because the activity handles this change itself and is not
	    // recreated.
	    initTitle();
	}
	///#endregion

	///#region [ Set Button Click Listener ]
	private void bindButtonClickListener() {
		
		Button ts_trend_btn = (Button) this.findViewById(R.id.ts_trend_btn);
		// Both mode buttons share tag 1010, which toggles isPerformance; CreateView disables the
		// button of the current mode, so only the other one can be pressed.
		ts_trend_btn.setTag(1010);
		ts_trend_btn.setOnClickListener(btnListener);

		Button ts_performance_btn = (Button) this.findViewById(R.id.ts_performance_btn);
		ts_performance_btn.setTag(1010);
		ts_performance_btn.setOnClickListener(btnListener);

		ImageView ts_searchicon_trend = (ImageView) this.findViewById(R.id.ts_searchicon_trend);
		// Search icons 1020 and 1021 hide themselves and show their SearchView; closeListener
		// swaps both back.
		ts_searchicon_trend.setTag(1020);
		ts_searchicon_trend.setOnClickListener(btnListener);
		
		ImageView ts_searchicon_perf = (ImageView) this.findViewById(R.id.ts_searchicon_perf);
		ts_searchicon_perf.setTag(1021);
		ts_searchicon_perf.setOnClickListener(btnListener);
		
		SearchView ts_searchview_trend = (SearchView) this.findViewById(R.id.ts_searchview_trend);
		ts_searchview_trend.setOnQueryTextListener(searchListener);
		ts_searchview_trend.setOnCloseListener(closeListener);
		
		
		SearchView ts_searchview_perf = (SearchView) this.findViewById(R.id.ts_searchview_perf);
		ts_searchview_perf.setOnQueryTextListener(searchListener);
		ts_searchview_perf.setOnCloseListener(closeListener);
		
		
		TextView head_trend_1 = (TextView) this.findViewById(R.id.head_trend_1);
		// The first trend header starts highlighted with the ascending icon, in step with the
		// initial ascending order.
		orderByHead = head_trend_1;
		Drawable draw = getResources().getDrawable(R.drawable.asc); 
		head_trend_1.setCompoundDrawablesWithIntrinsicBounds(draw,null,null,null);
		head_trend_1.setTextColor(Color.YELLOW);
		head_trend_1.setOnClickListener(headerListener);
		
		TextView head_trend_2 = (TextView) this.findViewById(R.id.head_trend_2);
		head_trend_2.setOnClickListener(headerListener);
		
		TextView head_trend_3 = (TextView) this.findViewById(R.id.head_trend_3);
		head_trend_3.setOnClickListener(headerListener);
		
		TextView head_trend_4 = (TextView) this.findViewById(R.id.head_trend_4);
		head_trend_4.setOnClickListener(headerListener);
		
		TextView head_trend_5 = (TextView) this.findViewById(R.id.head_trend_5);
		head_trend_5.setOnClickListener(headerListener);
		
		TextView head_trend_6 = (TextView) this.findViewById(R.id.head_trend_6);
		head_trend_6.setOnClickListener(headerListener);
		
		TextView head_trend_7 = (TextView) this.findViewById(R.id.head_trend_7);
		head_trend_7.setOnClickListener(headerListener);
		
		
		TextView head_perf_1 = (TextView) this.findViewById(R.id.head_perf_1);
		// Only the color is set here; the icon is added when a mode switch makes this the sorted
		// header.
		head_perf_1.setTextColor(Color.YELLOW);
		head_perf_1.setOnClickListener(headerListener);
		
		TextView head_perf_2 = (TextView) this.findViewById(R.id.head_perf_2);
		head_perf_2.setOnClickListener(headerListener);
		
		TextView head_perf_3 = (TextView) this.findViewById(R.id.head_perf_3);
		head_perf_3.setOnClickListener(headerListener);
		
		TextView head_perf_4 = (TextView) this.findViewById(R.id.head_perf_4);
		head_perf_4.setOnClickListener(headerListener);
		
		TextView head_perf_5 = (TextView) this.findViewById(R.id.head_perf_5);
		head_perf_5.setOnClickListener(headerListener);
		
		TextView head_perf_6 = (TextView) this.findViewById(R.id.head_perf_6);
		head_perf_6.setOnClickListener(headerListener);

		TextView head_perf_7 = (TextView) this.findViewById(R.id.head_perf_7);
		head_perf_7.setOnClickListener(headerListener);
		

	}
	
	View.OnClickListener headerListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			startProgressDialog("PLEASE WAIT...");
			
			// Header tags are read as Strings and become ts_OB directly, so each header's tag is
			// the order-by value sent to the service.
			String tag = (String) v.getTag();
			TextView view = (TextView)v;
			
			// The old header's mark is cleared first; when the same header was clicked, it is
			// marked again below.
			orderByHead.setTextColor(Color.WHITE);
			orderByHead.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
			
			orderByHead = view;
			// Example: with ts_OB "3" and asc, clicking the header tagged "3" gives desc and a
			// second click gives asc; clicking "5" instead sets ts_OB "5" and asc.
			if(ts_OB.equals(tag)) {//if the same OrderBy, change Order direction, desc & asc 
				if(ts_OD.equals("asc")) {
					ts_OD = "desc";
					Drawable draw = getResources().getDrawable(R.drawable.desc); //the order direction is asc, change to icon desc
					view.setCompoundDrawablesWithIntrinsicBounds(draw,null,null,null);
				}else {
					ts_OD = "asc";
					Drawable draw = getResources().getDrawable(R.drawable.asc); 
					view.setCompoundDrawablesWithIntrinsicBounds(draw,null,null,null);
				}
				view.setTextColor(Color.YELLOW);
			}else {			
				view.setTextColor(Color.YELLOW);
				Drawable draw = getResources().getDrawable(R.drawable.asc);
				view.setCompoundDrawablesWithIntrinsicBounds(draw,null,null,null);
				ts_OB = tag;
				ts_OD = "asc";
			}
			
			// Reloads with the new order; pageNumber is kept, so the same page number is asked for
			// under the new order.
			Message msg = new Message();
			msg.what = 100;
			msg.obj = jsonObject;
			mainHandler.sendMessage(msg);
		}
	};
	
	//SearchView
	SearchView.OnCloseListener closeListener = new SearchView.OnCloseListener() {
		
		@Override
		public boolean onClose() {
			// Closing either box resets both search widgets and the filter, and reloads from page
			// 1.
			startProgressDialog("PLEASE WAIT...");
			
			ImageView ts_searchicon_trend = (ImageView) findViewById(R.id.ts_searchicon_trend);
			ts_searchicon_trend.setVisibility(View.VISIBLE);
			ImageView ts_searchicon_perf = (ImageView) findViewById(R.id.ts_searchicon_perf);
			ts_searchicon_perf.setVisibility(View.VISIBLE);
			SearchView ts_searchview_trend = (SearchView) findViewById(R.id.ts_searchview_trend);
			ts_searchview_trend.setVisibility(View.GONE);
			SearchView ts_searchview_perf = (SearchView)findViewById(R.id.ts_searchview_perf);
			ts_searchview_perf.setVisibility(View.GONE);
			searchText = "";
			pageNumber = 1;
			
			Message msg = new Message();
			msg.what = 100;
			msg.obj = jsonObject;
			mainHandler.sendMessage(msg);
			
			// Returning false lets the SearchView also run its own close handling.
			return false;
		}
	};
	
	//Search
	SearchView.OnQueryTextListener searchListener = new SearchView.OnQueryTextListener() {
		
		@Override
		public boolean onQueryTextSubmit(String newText) {
			startProgressDialog("PLEASE WAIT...");
			
			try {
				// Encoded once here so loadData can append it as it is; for example "a b" becomes
				// "a+b".
				searchText = URLEncoder.encode(newText, "UTF-8");
				pageNumber = 1;
			} catch (UnsupportedEncodingException e) {
				// On failure searchText keeps its old value, and the reload below still runs.
				Log.i("valretra",e.getMessage());
			}
			Message msg = new Message();
			msg.what = 100;
			msg.obj = jsonObject;
			mainHandler.sendMessage(msg);
			
			// Returning false leaves the SearchView's default submit action in place.
			return false;
		}
		
		@Override
		public boolean onQueryTextChange(String newText) {
			// Typing does nothing; only a submit searches.
			return false;
		}
	};
	
	View.OnClickListener btnListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Tags: 1001 Gauges, 1003 Alerts, 1004 GaugeSetup, 1005 logout, 1010 mode switch, 1020
			// and 1021 open a search box, 1030 and 1031 add or remove the long-pressed row.
			int tag = (Integer) v.getTag();

			// isIntenting is set and cleared inside each navigation case, so it only blocks a
			// click that arrives while one of those cases is still running.
			if (!isIntenting) {
				Intent it;
				switch (tag) {

				case 1001:
					isIntenting = true;
					startProgressDialog("PLEASE WAIT...");
					it = new Intent(Triggers.this, Gauges.class);
					Triggers.this.startActivity(it);
					isIntenting = false;
					stopProgressDialog();
					break;

				case 1003:
					isIntenting = true;
					startProgressDialog("PLEASE WAIT...");
					it = new Intent(Triggers.this, Alerts.class);
					it.putExtra("alertSendID", "");
					Triggers.this.startActivity(it);
					isIntenting = false;
					stopProgressDialog();
					break;
				case 1004:
					isIntenting = true;
					startProgressDialog("PLEASE WAIT...");
					it = new Intent(Triggers.this, GaugeSetup.class);
					Triggers.this.startActivity(it);
					isIntenting = false;
					stopProgressDialog();
					break;

				case 1005:
					isIntenting = true;
					startProgressDialog("PLEASE WAIT...");

					menuLogout();

					isIntenting = false;
					stopProgressDialog();
					break;

				case 1010://trend and performance button listener
					startProgressDialog("PLEASE WAIT...");
					if(isPerformance == 0) { //switch from trend to performance
						//set performance on
						isPerformance = 1;      
						
						/*---------------- change head highlight ---------------*/
						orderByHead.setTextColor(Color.WHITE);
						orderByHead.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
						TextView head_perf_1 = (TextView) findViewById(R.id.head_perf_1);
						orderByHead = head_perf_1;
						Drawable draw = getResources().getDrawable(R.drawable.asc);
						head_perf_1.setCompoundDrawablesWithIntrinsicBounds(draw,null,null,null);
						head_perf_1.setTextColor(Color.YELLOW);
						/*---------------- end --------------------------------------------*/
					}else {	
						//set trend on
						isPerformance = 0;
						
						/*---------------- change head highlight ------------------------------*/
						orderByHead.setTextColor(Color.WHITE);
						orderByHead.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
						TextView head_trend_1 = (TextView) findViewById(R.id.head_trend_1);
						orderByHead = head_trend_1;
						Drawable draw = getResources().getDrawable(R.drawable.asc);
						head_trend_1.setCompoundDrawablesWithIntrinsicBounds(draw,null,null,null);
						head_trend_1.setTextColor(Color.YELLOW);
						
						/*---------------- end ------------------------------------------*/
					} 
					
					// Both modes restart from order "1" ascending, no filter and page 1, in line
					// with the header just marked.
					ts_OB = "1";
					ts_OD = "asc";
					searchText = "";
					pageNumber = 1;			

					Message msg = new Message();
					msg.what = 100;
					msg.obj = jsonObject;
					mainHandler.sendMessage(msg);
					
					break;
				case 1020://trend search button listener
					SearchView ts_searchview_trend = (SearchView) Triggers.this.findViewById(R.id.ts_searchview_trend);
					// setIconified(false) opens the box for typing rather than leaving it as an
					// icon.
					ts_searchview_trend.setIconified(false);
					ts_searchview_trend.setVisibility(View.VISIBLE);
					v.setVisibility(View.GONE);
					ts_searchview_trend.findFocus();
					break;
				case 1021://performance search button listener
					SearchView ts_searchview_perf = (SearchView) Triggers.this.findViewById(R.id.ts_searchview_perf);
					ts_searchview_perf.setIconified(false);
					ts_searchview_perf.setVisibility(View.VISIBLE);
					v.setVisibility(View.GONE);
					ts_searchview_perf.findFocus();
					break;

				case 1030: //Add selected data row to the gauge list
					dataRowMenuPOPW.dismiss();
					// The row's tag is its trigger ID, set from RowData index 2 in CreateView; for
					// example tag "42" gives GaugeAdd?TID=42&GUID=, while guID goes to WCFMethod
					// separately.
					addorremoveURL = "GaugeAdd?TID="+selectedDataRow_view.getTag().toString()+"&GUID=";
					
					try {
						startProgressDialog("PLEASE WAIT...");
						// The dialog opened here is closed in the worker thread's finally block.
						AddOrRemoveTrigger();
					} catch (UnsupportedEncodingException e) {
						stopProgressDialog();
						Log.i("valretra", e.getMessage());
					}
					
					break;
				case 1031://Remove selected Data Row to the gauge list
					dataRowMenuPOPW.dismiss();
					addorremoveURL = "GaugeRemove?TID="+selectedDataRow_view.getTag().toString()+"&GUID=";

					try {
						startProgressDialog("PLEASE WAIT...");
						AddOrRemoveTrigger();
					} catch (UnsupportedEncodingException e) {
						stopProgressDialog();
						Log.i("valretra", e.getMessage());
					}
					
					break;
				}
			} else {
				Toast.makeText(getApplicationContext(), "Progressing...",
						Toast.LENGTH_SHORT).show();
			}

		}
	};

	///#endregion

	///#region [ handle ui comm with the thread for json data handling ]
	private Handler mainHandler = new Handler() {
		// Created with the activity on the main thread, so handleMessage runs on the UI thread;
		// the loader threads post here instead of touching views.
		@Override
		public void handleMessage(Message msg) {
			// 100 and 110 both load; only 100 opens a progress dialog first. 101 arrives from the
			// loader thread with the new data in msg.obj.
			switch (msg.what) {
			case 100:
				startProgressDialog("PLEASE WAIT...");
				loadData();
				break;

			case 101:
				try {
					// The loader's reply is taken here, on this thread, before the rows are built.
					jsonObject = (JSONObject) msg.obj;
					final ScrollView mainScrollView = (ScrollView) findViewById(R.id.ts_scrollview);
					mainScrollView.scrollTo(0, 0);//scroll the main content back to the top
					
					// Builds rows from the jsonObject just assigned; on success it also closes the
					// dialog.
					CreateView();

					SearchView ts_searchview_trend = (SearchView) findViewById(R.id.ts_searchview_trend);
					// Focus is taken off both search boxes once the results are drawn.
					ts_searchview_trend.clearFocus();
					
					SearchView ts_searchview_perf = (SearchView) findViewById(R.id.ts_searchview_perf);
					ts_searchview_perf.clearFocus();
					
				} catch (JSONException e) {
					// A reply without TSData, TSFooter or an expected RowData cell lands here;
					// when that happens after removeAllViews, the content area is already empty.
					stopProgressDialog();
					Log.i("valretra", e.getMessage());
				}

				break;

			case 110:
				loadData();
				break;

			default:
				break;
			}
		}
	};
	///#endregion

	//Runnable for paging action from page button clicked
	private Runnable pagerRunnable = new Runnable() {
		
		@Override
		public void run() {
			// Posts 100 so the chosen page loads with the dialog; removeCallbacks then drops any
			// further queued copy of this runnable.
			Message msg = new Message();
			msg.what = 100;
			msg.obj = jsonObject;
			mainHandler.sendMessage(msg);
			
			mainHandler.removeCallbacks(this);
		}
	};
	
	View.OnClickListener pagerListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Cancels a pending delayed page load before handling this click.
			mainHandler.removeCallbacks(pagerRunnable);
			
			String tag = (String)v.getTag();
			// The page counter carries the tag "pageNumebrList" and opens the page picker; the
			// arrows carry "nextpage" and "perpage".
			if(tag.equals("pageNumebrList")) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				View view = inflater.inflate(R.layout.pager_layout, null);				
				ListView listView1 = (ListView) view.findViewById(R.id.listView1);

				MyPagerAdapter adapter = new MyPagerAdapter(Triggers.this, pageNumberList);
				listView1.setAdapter(adapter);		
				
				DisplayMetrics metric = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metric);			
				int screenW  = metric.widthPixels;     // 屏幕宽度（像素）
				int screenH  = metric.heightPixels;    // 屏幕高度（像素）
				// The tall form leaves 50 pixels of the screen height free.
				int popwindowH = screenH - 50;
				// Zero-based index of the current page, for the adapter to mark it.
				adapter.selectedIndex = pageNumber - 1;
				// Past 17 pages the popup gets a fixed height and scrolls; otherwise it wraps its
				// rows. Example: a screen height of 1280 gives a 1230-pixel popup, placed so its
				// bottom meets the footer's top at location[1].
				if(pageCount > 17) {
					pagerPOPW = new PopupWindow(view, 200,popwindowH,true);  
					pagerPOPW.setBackgroundDrawable(new BitmapDrawable());   
					pagerPOPW.setOutsideTouchable(true);
					
					
					View base = findViewById(R.id.ts_foot_rl);					
					int[] location = new int[2];
					base.getLocationOnScreen(location);
					int offsetY = location[1] - popwindowH ;
										
					// x = screenW - 235 puts the 200-pixel-wide popup 35 pixels from the right
					// edge.
					pagerPOPW.showAtLocation(base, Gravity.NO_GRAVITY,screenW - 235,offsetY);    
					pagerPOPW.update();
					
					// Scrolls list position pageNumber to half the popup's height from its top,
					// bringing the current page near the middle.
					listView1.setSelectionFromTop(pageNumber, popwindowH / 2);
				}else {
					pagerPOPW = new PopupWindow(view, 200,ViewGroup.LayoutParams.WRAP_CONTENT,true);  
					pagerPOPW.setBackgroundDrawable(new BitmapDrawable());   
					pagerPOPW.setOutsideTouchable(true);
					TextView tv = (TextView) findViewById(R.id.ts_pager_count);					
					
					View base = findViewById(R.id.ts_foot_rl);					
					int[] location = new int[2];
					base.getLocationOnScreen(location);
					// Height is estimated as pageCount rows, each as tall as the counter text,
					// plus 20; for example footer top 1200, 5 pages and a 40-pixel counter give y
					// = 1200 - 200 - 20 = 980.
					int offsetY = location[1] - pageCount * tv.getHeight() - 20;
										
					pagerPOPW.showAtLocation(base, Gravity.NO_GRAVITY,screenW - 235,offsetY);    
					pagerPOPW.update();
				}
				pagerPOPW.update();
								
				listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						pagerPOPW.dismiss();
						// List positions are zero-based and pages one-based, so position 0 loads
						// page 1; this load runs at once, with no delay.
						pageNumber = arg2 + 1;
						Message msg = new Message();
						msg.what = 100;
						msg.obj = jsonObject;
						mainHandler.sendMessage(msg);
					}
				});				
			}else {
				if(tag.equals("nextpage")) {
					// Bounded by pageCount and 1, so clicks past either end leave the page
					// unchanged.
					if(pageNumber < pageCount){
						pageNumber = pageNumber + 1 ;
					}
				}else {//perpage
					if(pageNumber > 1){
						pageNumber = pageNumber - 1 ;
					}
				}
				
				Button ts_pager_prepage = (Button)findViewById(R.id.ts_pager_prepage);
				Button ts_pager_nextpage = (Button)findViewById(R.id.ts_pager_nextpage);
				TextView ts_pager_count = (TextView)findViewById(R.id.ts_pager_count);
	
				// The counter and arrows update at once, ahead of the delayed load.
				ts_pager_count.setText(pageNumber + "/" + pageCount);
			
				// Prev hides on page 1 and next hides on the last page; with a single page both
				// hide.
				if(pageNumber == 1) {
					ts_pager_prepage.setVisibility(View.INVISIBLE);
					if(pageNumber == pageCount) {
						ts_pager_nextpage.setVisibility(View.INVISIBLE);
					}else {
						ts_pager_nextpage.setVisibility(View.VISIBLE);
					}				
				}
				else {
					ts_pager_prepage.setVisibility(View.VISIBLE);
					if(pageNumber == pageCount) {
						ts_pager_nextpage.setVisibility(View.INVISIBLE);
					}else {
						ts_pager_nextpage.setVisibility(View.VISIBLE);
					}
				}	
				
				//load the page after a short delay, so repeated clicks only load once
				mainHandler.postDelayed(pagerRunnable, 700);
			}
			
			
		}
	};
	
	private Runnable showAddToGaugesMenu = new Runnable() {
		
		@Override
		public void run() {
			// isRowChanged is set when a touch arrives for a row other than the selected one and
			// reset on each ACTION_DOWN; only an unchanged row gets the menu.
			if(!isRowChanged) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				View view = inflater.inflate(R.layout.gauges_datarow_menu, null);
				
				ImageView tsi_inlist = (ImageView)selectedDataRow_view.findViewById(R.id.tsi_inlist);
				
					// tsi_inlist is shown only for rows already in the gauge list, so a hidden
					// icon offers Add (1030) and a shown one offers Remove (1031); both go through
					// btnListener.
					if(tsi_inlist.getVisibility() == View.GONE) { 
						Button gdrm_add = (Button)view.findViewById(R.id.gdrm_add);
						gdrm_add.setVisibility(View.VISIBLE);
						gdrm_add.setTag(1030);
						gdrm_add.setOnClickListener(btnListener);
						
					}else {
						Button gdrm_remove = (Button)view.findViewById(R.id.gdrm_remove);
						gdrm_remove.setVisibility(View.VISIBLE);
						gdrm_remove.setTag(1031);
						gdrm_remove.setOnClickListener(btnListener);
					}		
				dataRowMenuPOPW = new PopupWindow(view,WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,true);
				dataRowMenuPOPW.setBackgroundDrawable(new BitmapDrawable());
				dataRowMenuPOPW.setOutsideTouchable(true);
				dataRowMenuPOPW.setAnimationStyle(R.style.AnimationMenu);    				
				// Drops down from the selected row, 10 pixels in from its left edge.
				dataRowMenuPOPW.showAsDropDown(selectedDataRow_view, 10, 0);
				dataRowMenuPOPW.update();
			}
			
			mainHandler.removeCallbacks(this);
		}
	};
	
	/**
	 * Row last pressed; its tag is the trigger ID used by the add and remove requests.
	 */
	private View selectedDataRow_view = null;
	/**
	 * Its view id, which CreateView sets to the row's index, used to restore its striped
	 * background; -1 before any press.
	 */
	private int selectedDataRow_index = -1;
	private boolean isRowChanged = false;
	
	View.OnTouchListener dataRowTouchListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			// A touch on a row other than the selected one cancels any pending menu for the old
			// row.
			if(v!= selectedDataRow_view){
				isRowChanged = true;
				mainHandler.removeCallbacks(showAddToGaugesMenu);
			}
			
			int eventaction = event.getAction();
			switch(eventaction)
			{				
				case MotionEvent.ACTION_DOWN:
					isRowChanged = false;					
					
					// Restores the old row's stripe by the same parity rule CreateView uses; for
					// example index 3 gets item_style_b.
					if(selectedDataRow_index > -1) {
						if(selectedDataRow_index % 2 == 0) {
							selectedDataRow_view.setBackgroundResource(R.drawable.item_style_a);
						}else {
							selectedDataRow_view.setBackgroundResource(R.drawable.item_style_b);
						}
					}
					
					selectedDataRow_index = v.getId();
					selectedDataRow_view = v;
					v.setBackgroundResource(R.drawable.item_style_selected);
					
					// long press shows the add/remove menu
					mainHandler.postDelayed(showAddToGaugesMenu, 1000);
					break;
				case MotionEvent.ACTION_UP:
					mainHandler.removeCallbacks(showAddToGaugesMenu);
					break;
				
				case MotionEvent.ACTION_CANCEL:
					mainHandler.removeCallbacks(showAddToGaugesMenu);
					break;
			}
			// Returning true consumes the event, so the UP and CANCEL events of the same gesture
			// reach this listener.
			return true;
		}
	};
	
	
	///#region [ Load Data ]
	private void loadData() {
		new Thread(new Runnable() {
			public void run() {
				try {
					
					// The query is built from the state fields as they are when the thread runs.
					// Example: trend, no search, page 2, order "1" asc gives
					// Triggers?Perf=0&&Find=&pn=2&ps=50&oB=1&OD=asc&guid=.
					WCFMethod wcf = new WCFMethod("Triggers?Perf="+isPerformance+"&&Find="+searchText+"&pn="+pageNumber+"&ps="+pageSize+"&oB="+ts_OB+"&OD="+ts_OD+"&guid=",guID);
					JSONObject json = new JSONObject(wcf.GetResult());
					
					// When the session is invalid, the login screen opens and this activity
					// finishes, with no 101 message.
					if(json.getString("Error_Message").contains("Invalid Session")) {	
						Intent i = new Intent(Triggers.this, Login_v2.class);
						Triggers.this.startActivity(i);
						Triggers.this.finish(); 
						stopProgressDialog();
						return;
					}
					
					// This thread only fetches and parses; rows are built on the UI thread through
					// message 101.
					Message msg = new Message();
					msg.what = 101;
					msg.obj = json;
					mainHandler.sendMessage(msg);
	
				} catch (ClientProtocolException e) { 
					Log.i("valretra", String.valueOf(e.getMessage()));
				} catch (IOException e) {

					Log.i("valretra", String.valueOf(e.getMessage()));

				} catch (JSONException e) { 

					Log.i("valretra", e.getMessage());
				} finally {

					stopProgressDialog();

				}
			}

		}).start();
	}
	///#endregion
	
	///#region [ Add/Remove a trigger ]
	private String addorremoveURL; 
	/**
	 * Sends the request held in addorremoveURL on a new thread; the 1030 and 1031 cases set that
	 * field just before calling.
	 */
	private void AddOrRemoveTrigger() throws UnsupportedEncodingException {
		new Thread(new Runnable() {
			public void run() {
				try {
					
					WCFMethod wcf = new WCFMethod(addorremoveURL,guID);
					// The add/remove reply is read here only, and the 100 message then reloads
					// the whole current page.
					JSONObject json = new JSONObject(wcf.GetResult());
					
					if(json.getString("Error_Message").contains("Invalid Session")) {	
						Intent i = new Intent(Triggers.this, Login_v2.class);
						Triggers.this.startActivity(i);
						Triggers.this.finish(); 
						stopProgressDialog();
					}
					
					Message msg = new Message();
					// 100 reloads the current page, so the row's in-list icon is drawn from the
					// fresh reply.
					msg.what = 100;
					msg.obj = json;
					mainHandler.sendMessage(msg);
	
				} catch (ClientProtocolException e) { 
					Log.i("valretra", String.valueOf(e.getMessage()));
				} catch (IOException e) {

					Log.i("valretra", String.valueOf(e.getMessage()));

				} catch (JSONException e) { 

					Log.i("valretra", e.getMessage());
				} finally {

					stopProgressDialog();

				}
			}

		}).start();
	}
	///#endregion
	
	///#region [ Create This View ]
	
	private void CreateView() throws JSONException {
		//Header Row
		TableRow ts_head_trend = (TableRow)findViewById(R.id.ts_head_trend);
		TableRow ts_head_perf = (TableRow)findViewById(R.id.ts_head_perf);
		
		//Display Top Header Row
		Button ts_trend_btn = (Button)this.findViewById(R.id.ts_trend_btn);
		Button ts_performance_btn = (Button)this.findViewById(R.id.ts_performance_btn);
		// The current mode's button gets the underscore-suffixed drawable and is disabled, and
		// only that mode's header row is shown.
		if (isPerformance == 0) {
			ts_trend_btn.setBackgroundResource(R.drawable.ts_trend_btn_);
			ts_trend_btn.setEnabled(false);
			ts_performance_btn.setBackgroundResource(R.drawable.ts_performance_btn);
			ts_performance_btn.setEnabled(true);
			ts_head_trend.setVisibility(View.VISIBLE);
			ts_head_perf.setVisibility(View.GONE);
		} else {
			ts_trend_btn.setBackgroundResource(R.drawable.ts_trend_btn);
			ts_trend_btn.setEnabled(true);
			ts_performance_btn.setBackgroundResource(R.drawable.ts_performance_btn_);
			ts_performance_btn.setEnabled(false);
			ts_head_trend.setVisibility(View.GONE);
			ts_head_perf.setVisibility(View.VISIBLE);
		}
		

		// remove all the dynamic child views
		LinearLayout ts_content = (LinearLayout) findViewById(R.id.ts_content);
		// Rows are rebuilt from scratch on every reply.
		ts_content.removeAllViews();
		
		JSONArray dataArray = jsonObject.getJSONArray("TSData");
		for (int i = 0; i < dataArray.length(); i++) {
			View itemview;

			if (isPerformance == 0) {// Normal trend information
				itemview = getLayoutInflater().inflate(R.layout.triggers_item_trend, null);
				// The view id is the row index, which dataRowTouchListener reads back to restore
				// the stripe.
				itemview.setId(i);
				itemview.setOnTouchListener(dataRowTouchListener);

				JSONArray data = dataArray.getJSONObject(i).getJSONArray("RowData");

				TextView tsi_trend_name = (TextView) itemview.findViewById(R.id.tsi_trend_name);
				ImageView tsi_trend_inlist = (ImageView) itemview.findViewById(R.id.tsi_inlist);
				TextView tsi_trend_status = (TextView) itemview.findViewById(R.id.tsi_trend_status);
				TextView tsi_trend_sd = (TextView) itemview.findViewById(R.id.tsi_trend_sd);
				ImageView tsi_trend_sdicon = (ImageView) itemview.findViewById(R.id.tsi_trend_sdicon);
				TextView tsi_trend_sta = (TextView) itemview.findViewById(R.id.tsi_trend_sta);
				ImageView tsi_trend_staicon = (ImageView) itemview.findViewById(R.id.tsi_trend_staicon);
				TextView tsi_trend_cusum = (TextView) itemview.findViewById(R.id.tsi_trend_cusum);
				ImageView tsi_trend_cusumicon = (ImageView) itemview.findViewById(R.id.tsi_trend_cusumicon);
				ImageView tsi_trend_geo = (ImageView) itemview.findViewById(R.id.tsi_trend_geo);
				TextView tsi_trend_login = (TextView) itemview.findViewById(R.id.tsi_trend_login);

				// name,inlist,TID,status,statusbc,statusfc,sd,sdicon,sta,staicon,cusum,cusumicon,geo,login
				String name = data.getString(0);
				tsi_trend_name.setText(name);
				String inlist = data.getString(1);
				// A flag cell counts as set only when it reads "true", in any letter case; any
				// other text leaves the icon at its layout default.
				if (inlist.toLowerCase().equals("true")) {
					tsi_trend_inlist.setVisibility(View.VISIBLE);
				}
				String triggerID = data.getString(2);
				// The trigger ID is kept on the row view's tag for the add and remove requests.
				itemview.setTag(triggerID);					
				
				String status = data.getString(3);
				String statusbc = data.getString(4);
				String statusfc = data.getString(5);
				tsi_trend_status.setText(status);
				// Colors arrive as hex digits without the hash, so for example "FF0000" becomes
				// "#FF0000".
				tsi_trend_status.setBackgroundColor(Color.parseColor("#"+ statusbc));
				tsi_trend_status.setTextColor(Color.parseColor("#"+ statusfc));
				String sd = data.getString(6);
				tsi_trend_sd.setText(sd);
				String sdicon = data.getString(7);
				if (sdicon.toLowerCase().equals("true")) {
					tsi_trend_sdicon.setVisibility(View.VISIBLE);
				}
				String sta = data.getString(8);
				tsi_trend_sta.setText(sta);
				String staicon = data.getString(9);
				if (staicon.toLowerCase().equals("true")) {
					tsi_trend_staicon.setVisibility(View.VISIBLE);
				}
				String cusum = data.getString(10);
				tsi_trend_cusum.setText(cusum);
				String cusumicon = data.getString(11);
				if (cusumicon.toLowerCase().equals("true")) {
					tsi_trend_cusumicon.setVisibility(View.VISIBLE);
				}
				String geo = data.getString(12);
				if (geo.toLowerCase().equals("true")) {
					tsi_trend_geo.setVisibility(View.VISIBLE);
				}
				String login = data.getString(13);
				tsi_trend_login.setText(login);

			} else {// Performanace's information
				itemview = getLayoutInflater().inflate(R.layout.triggers_item_perf,null);
				itemview.setId(i);
				itemview.setOnTouchListener(dataRowTouchListener);

				JSONArray data = dataArray.getJSONObject(i).getJSONArray("RowData");

				TextView tsi_perf_name = (TextView) itemview.findViewById(R.id.tsi_perf_name);
				ImageView tsi_perf_inlist = (ImageView) itemview.findViewById(R.id.tsi_inlist);
				TextView tsi_perf_status = (TextView) itemview.findViewById(R.id.tsi_perf_status);
				TextView tsi_perf_nowc = (TextView) itemview.findViewById(R.id.tsi_perf_nowc);

				TextView tsi_perf_now = (TextView) itemview.findViewById(R.id.tsi_perf_now);
				ImageView tsi_perf_nowicon = (ImageView) itemview.findViewById(R.id.tsi_perf_nowicon);
				TextView tsi_perf_mtdc = (TextView) itemview.findViewById(R.id.tsi_perf_mtdc);
				TextView tsi_perf_mtdp = (TextView) itemview.findViewById(R.id.tsi_perf_mtdp);
				ImageView tsi_perf_mtdicon = (ImageView) itemview.findViewById(R.id.tsi_perf_mtdicon);
				TextView tsi_perf_login = (TextView) itemview.findViewById(R.id.tsi_perf_login);

				// name,inlist,TID,status,statusbc,statusfc,nowc,now,nowicon,mtdc,mtdp,mtdpicon,login
				String name = data.getString(0);
				tsi_perf_name.setText(name);
				String inlist = data.getString(1);
				if (inlist.toLowerCase().equals("true")) {
					tsi_perf_inlist.setVisibility(View.VISIBLE);
				}
				String triggerID = data.getString(2);
				itemview.setTag(triggerID);
				
				String status = data.getString(3);
				String statusbc = data.getString(4);
				String statusfc = data.getString(5);
				tsi_perf_status.setText(status);			
				tsi_perf_status.setBackgroundColor(Color.parseColor("#"+ statusbc));
				tsi_perf_status.setTextColor(Color.parseColor("#"+ statusfc));
				
				String nowc = data.getString(6);
				tsi_perf_nowc.setText(nowc);
				String now = data.getString(7);
				tsi_perf_now.setText(now);
				String nowicon = data.getString(8);
				// Direction cells hold "+" for up and "-" for down; any other value, including
				// empty, leaves the image unchanged.
				if (nowicon != "" && !nowicon.isEmpty()) {
					if (nowicon.toLowerCase().equals("+")) {
						tsi_perf_nowicon.setImageResource(R.drawable.tsi_up);
					} else if (nowicon.toLowerCase().equals("-")) {
						tsi_perf_nowicon.setImageResource(R.drawable.tsi_down);
					}
				}
				String mtdc = data.getString(9);
				tsi_perf_mtdc.setText(mtdc);
				String mtdp = data.getString(10);
				tsi_perf_mtdp.setText(mtdp);
				String mtdpicon = data.getString(11);
				if (mtdpicon != "" && !mtdpicon.isEmpty()) {
					if (mtdpicon.toLowerCase().equals("+")) {
						tsi_perf_mtdicon.setImageResource(R.drawable.tsi_up);
					} else if (mtdpicon.toLowerCase().equals("-")) {
						tsi_perf_mtdicon.setImageResource(R.drawable.tsi_down);
					}
				}
				String login = data.getString(12);
				tsi_perf_login.setText(login);

			}

			// Even rows get style a and odd rows style b; the touch listener uses the same rule to
			// restore them.
			if (i % 2 == 0) {
				itemview.setBackgroundResource(R.drawable.item_style_a);
			} else {
				itemview.setBackgroundResource(R.drawable.item_style_b);
			}

			ts_content.addView(itemview);
		}	
								
		JSONObject pager = jsonObject.getJSONObject("TSFooter");		
		String tsi_CurrentPageNumber = pager.getString("CurrentPageNumber");
		String tsi_PageCount = pager.getString("PageCount");
			
		Button ts_pager_prepage = (Button)findViewById(R.id.ts_pager_prepage);
		Button ts_pager_nextpage = (Button)findViewById(R.id.ts_pager_nextpage);
		TextView ts_pager_count = (TextView)findViewById(R.id.ts_pager_count);		
		
		// Page fields come from the reply and replace the values that were requested; both must be
		// numeric strings for parseInt.
		pageNumber = Integer.parseInt(tsi_CurrentPageNumber);
		pageCount = Integer.parseInt(tsi_PageCount);
		ts_pager_count.setText(pageNumber + "/" + pageCount);
		// This tag sends counter clicks to the page-picker branch of pagerListener.
		ts_pager_count.setTag("pageNumebrList");
		
		ts_pager_count.setOnClickListener(pagerListener);
	
		// Each arrow gets its tag and listener only when it is visible.
		if(pageNumber == 1) {
			ts_pager_prepage.setVisibility(View.INVISIBLE);
			if(pageNumber == pageCount) {
				ts_pager_nextpage.setVisibility(View.INVISIBLE);
			}else {
				ts_pager_nextpage.setVisibility(View.VISIBLE);
				ts_pager_nextpage.setTag("nextpage");
				ts_pager_nextpage.setOnClickListener(pagerListener);
			}				
		}else {
			ts_pager_prepage.setVisibility(View.VISIBLE);
			ts_pager_prepage.setTag("perpage");
			ts_pager_prepage.setOnClickListener(pagerListener);
			
			if(pageNumber == pageCount) {
				ts_pager_nextpage.setVisibility(View.INVISIBLE);
			}else {
				ts_pager_nextpage.setVisibility(View.VISIBLE);
				ts_pager_nextpage.setTag("nextpage");
				ts_pager_nextpage.setOnClickListener(pagerListener);
			}
		}
		
		// For example pageCount 3 gives "1", "2" and "3"; a count of 0 leaves the list empty.
		pageNumberList.clear();
		for(int i = 1; i <= pageCount; i++){
			pageNumberList.add(String.valueOf(i));
		}		
		
		// Closes the dialog opened by whichever action led to this load.
		stopProgressDialog();
		
	}
	///#endregion
}
