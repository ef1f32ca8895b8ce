/*
 * Shows a paged, sortable, searchable list of alerts from the server, and opens an alert's detail
 * when a row is tapped or when the screen was started with an alertSendID. Each user action (sort
 * header, search, search close, pager) only changes the query fields and posts message 100 to
 * mainHandler. loadData then fetches on a worker thread and posts 101, whose handler stores the
 * reply and calls CreateView to rebuild the rows and pager controls. One app-wide polling thread,
 * kept in FwApp, posts 110 about once a minute while the app is active, which reloads the current
 * page. CreateView overwrites pageNumber and pageCount with the server's footer, so the server's
 * values win after each load.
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
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.SearchView;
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

public class Alerts extends BaseActivity {

	public String guID = "";
	private JSONObject jsonObject = null;

	private String searchText = "";
	/**
	 * Rows requested per page, sent as ps.
	 */
	private int pageSize = 50; // 默认50
	/**
	 * A 1-based page sent as pn. The pager buttons keep it within 1..pageCount, and every load
	 * replaces it with the footer's CurrentPageNumber.
	 */
	private int pageNumber = 1; // 当前页码
	private int pageCount = 1; // 总页数
	/**
	 * The default sort column "2" matches alerts_head_2, which bindButtonClickListener marks as
	 * the current header with the desc arrow.
	 */
	private String alerts_OB = "2"; // orderby
	private String alerts_OD = "desc"; // order [asc,desc]

	/**
	 * Holds "1" through pageCount for the page-picker popup and is rebuilt in CreateView.
	 */
	private ArrayList<String> pageNumberList = new ArrayList<String>();

	/**
	 * Non-null only when this screen started the polling thread; onDestroy uses this to decide
	 * whether to interrupt it.
	 */
	private Thread timerThread = null;

	/**
	 * An alert to open once, on the first 110 message. It is emptied after use, so later ticks
	 * only reload.
	 */
	private String alertSendID;
	private boolean isIntenting = false;
	private PopupWindow popupMenu = null;
	private ImageButton btnSetting = null;

	private PopupWindow pagerPOPW = null;

	private TextView orderByHead = null;

	/**
	 * Tapping the current sort header flips asc and desc; tapping another header makes it the sort
	 * column in ascending order. Example: with OB "2" desc, tapping header "2" gives asc, then
	 * tapping header "3" gives OB "3" asc. The page number is kept.
	 */
	View.OnClickListener headerListener = new View.OnClickListener() {

		public void onClick(View v) {

			startProgressDialog("PLEASE WAIT...");
			String tag = (String) v.getTag();

			TextView view = (TextView) v;
			// The header highlighted before goes back to white with no arrow before the tapped one
			// becomes current.
			orderByHead.setTextColor(Color.WHITE);
			orderByHead.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			orderByHead = view;

			Drawable draw;
			// 修改查询条件
			if (alerts_OB.equals(tag)) {
				if (alerts_OD.equals("asc")) {
					alerts_OD = "desc";
					draw = getResources().getDrawable(R.drawable.desc);
					view.setCompoundDrawablesWithIntrinsicBounds(draw, null, null, null);
				} else {
					alerts_OD = "asc";
					draw = getResources().getDrawable(R.drawable.asc);
					view.setCompoundDrawablesWithIntrinsicBounds(draw, null, null, null);
				}
				view.setTextColor(Color.YELLOW);
			} else {
				view.setTextColor(Color.YELLOW);
				draw = getResources().getDrawable(R.drawable.asc);
				view.setCompoundDrawablesWithIntrinsicBounds(draw, null, null, null);
				alerts_OB = tag;
				alerts_OD = "asc";
			}
			// Case 100 does not read obj; the reload uses the sort fields just set.
			Message msg = new Message();
			msg.what = 100;
			msg.obj = jsonObject;
			mainHandler.sendMessage(msg);
		}
	};

	// 搜索背景点击
	SearchView.OnCloseListener closeListener = new SearchView.OnCloseListener() {

		// Restores the search icon, clears the filter and returns to page 1 before reloading.
		// Returning false lets SearchView run its own close handling.
		public boolean onClose() {
			startProgressDialog("PLEASE WAIT...");
			ImageView alerts_searchicon = (ImageView) findViewById(R.id.alerts_searchicon);
			alerts_searchicon.setVisibility(View.VISIBLE);

			SearchView alerts_searchview = (SearchView) findViewById(R.id.alerts_searchview);
			alerts_searchview.setVisibility(View.GONE);

			searchText = "";
			pageNumber = 1;

			Message msg = new Message();
			msg.what = 100;
			msg.obj = jsonObject;
			mainHandler.sendMessage(msg);

			return false;
		}
	};

	// 搜索框监听
	SearchView.OnQueryTextListener searchListener = new SearchView.OnQueryTextListener() {

		public boolean onQueryTextChange(String newText) {
			return false;
		}

		public boolean onQueryTextSubmit(String query) {
			startProgressDialog("PLEASE WAIT...");
			try {
				// Encoded so the text can sit in the query string; for example "disk full" becomes
				// "disk+full".
				searchText = URLEncoder.encode(query, "UTF-8");
				pageNumber = 1;
				Message msg = new Message();
				msg.what = 100;
				msg.obj = jsonObject;
				mainHandler.sendMessage(msg);

			} catch (UnsupportedEncodingException e) {
				stopProgressDialog();
				Log.i("valretra", e.getMessage());
			}

			return false;

		}
	};

	View.OnClickListener btnListener = new View.OnClickListener() {

		public void onClick(View v) {

			// Tags are Integers set in initTitle (1001, 1002) and in bindButtonClickListener
			// (2000).
			int tag = (Integer) v.getTag();
			// isIntenting is set and cleared within the same click, around startActivity or
			// menuLogout.
			if (isIntenting == false) {
				switch (tag) {
				case 1001:
					isIntenting = true;
					startProgressDialog("PLEASE WAIT...");
					Intent it1 = new Intent(Alerts.this, Gauges.class);
					startActivity(it1);
					isIntenting = false;
					stopProgressDialog();
					break;
				case 1002:
					isIntenting = true;
					startProgressDialog("PLEASE WAIT...");
					Intent it3 = new Intent(Alerts.this, Triggers.class);
					startActivity(it3);
					isIntenting = false;
					stopProgressDialog();
					break;
				case 1004:
					isIntenting = true;
					startProgressDialog("PLEASE WAIT...");
					Intent it4 = new Intent(Alerts.this, GaugeSetup.class);
					startActivity(it4);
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
				// The search icon hides itself and shows the expanded SearchView in its place;
				// closeListener reverses this.
				case 2000:

					SearchView alerts_searchview = (SearchView) findViewById(R.id.alerts_searchview);
					alerts_searchview.setIconified(false);
					alerts_searchview.setVisibility(View.VISIBLE);
					v.setVisibility(View.GONE);
					alerts_searchview.findFocus();
					break;

				default:
					break;
				}
			} else {
				Toast.makeText(getApplicationContext(), "Progressing...", Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Message codes: 100 starts a background reload, 101 rebuilds the list from the reply in msg.obj, and
	 * 110 is the polling tick. A 110 first opens a pending alert detail, if there is one, and then
	 * reloads.
	 */
	Handler mainHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 100:
				startProgressDialog("PLEASE WAIT...");
				loadData();

				break;

			case 101:
				try {
					// The loader's reply is taken here, on this thread, before the rows are built.
					jsonObject = (JSONObject) msg.obj;
					ScrollView sView = (ScrollView) findViewById(R.id.alerts_scrollview);
					sView.scrollTo(0, 0);
					CreateView();
					SearchView alerts_searchview = (SearchView) findViewById(R.id.alerts_searchview);
					alerts_searchview.clearFocus();
				} catch (JSONException e) {
					stopProgressDialog();
					Log.i("valretra", e.getMessage());
				}

				break;
			case 110:
				// onCreate turns a missing extra into "", so this check needs no null test.
				if (!alertSendID.isEmpty()) {
					Intent it = new Intent(Alerts.this, AlertDetail.class);
					Log.i("valretra", "Alerts:   alertSendID=" + alertSendID);
					it.putExtra("alertSendID", alertSendID);
					alertSendID = "";
					startActivity(it);
				}
				// A tick reloads whether or not a detail screen was opened.
				loadData();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * A debounced reload: pagerListener removes any pending copy and reposts it after 700 ms.
	 */
	private Runnable pagerRunnable = new Runnable() {
		public void run() {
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
			// Cancelling the pending reload makes quick taps coalesce. Example: from page 2, three
			// quick taps on next show page 5, and a single load runs 700 ms after the last tap.
			mainHandler.removeCallbacks(pagerRunnable);
			String tag = (String) v.getTag();
			// The page count label opens a list of page numbers; the other tags, "nextpage" and
			// "perpage", are set in CreateView.
			if (tag.equals("pageNumebrList")) {

				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				View view = inflater.inflate(R.layout.pager_layout, null);

				ListView listView1 = (ListView) view.findViewById(R.id.listView1);
				MyPagerAdapter adapter = new MyPagerAdapter(Alerts.this, pageNumberList);
				listView1.setAdapter(adapter);

				/*补偿高度*/
				DisplayMetrics metric = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metric);
				int screenW = metric.widthPixels;
				int screenH = metric.heightPixels;
				// Popup height for long lists is the screen height less 50 px, for example 750 on
				// an 800 px screen.
				int popwindowH = screenH - 50;
				
				// Highlights the current page; list positions are 0-based and pages are 1-based.
				adapter.selectedIndex = pageNumber - 1;
				
				// Above 17 pages the popup is screen-high and scrolls; otherwise it wraps its
				// content.
				if (pageCount > 17) {

					pagerPOPW = new PopupWindow(view, 200, popwindowH, true);
					pagerPOPW.setBackgroundDrawable(new BitmapDrawable());
					pagerPOPW.setOutsideTouchable(true);

					View base = findViewById(R.id.alerts_foot_rl);
					int[] location = new int[2];
					base.getLocationOnScreen(location);
					// Puts the popup's bottom at the footer's top; for example, a footer at y 760
					// and a height of 750 give y 10.
					int offsetY = location[1] - popwindowH;

					pagerPOPW.showAtLocation(base, Gravity.NO_GRAVITY, screenW - 235, offsetY);
					pagerPOPW.update();
					// Scrolls so the rows around the current page sit near the middle of the
					// popup.
					listView1.setSelectionFromTop(pageNumber, popwindowH/2);

				} else {

					pagerPOPW = new PopupWindow(view, 200, LayoutParams.WRAP_CONTENT, true);
					pagerPOPW.setBackgroundDrawable(new BitmapDrawable());
					pagerPOPW.setOutsideTouchable(true);

					TextView tv = (TextView) findViewById(R.id.alerts_pager_count);

					View base = findViewById(R.id.alerts_foot_rl);
					int[] location = new int[2];
					base.getLocationOnScreen(location);
					// Estimates the popup height as one label height per page plus 20 px; for
					// example, a footer at 700, 5 pages and a 40 px label give y 480.
					int offsetY = location[1] - pageCount * tv.getHeight() - 20;

					pagerPOPW.showAtLocation(base, Gravity.NO_GRAVITY, screenW - 235, offsetY);
					pagerPOPW.update();
				}
				pagerPOPW.update();

				listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
						pagerPOPW.dismiss();
						// The clicked position is 0-based, so item 0 is page 1.
						pageNumber = arg2 + 1;
						Message msg = new Message();
						msg.what = 100;
						msg.obj = jsonObject;
						mainHandler.sendMessage(msg);

					}
				});
			} else {

				// Any tag other than "nextpage" steps back; both directions stop at the ends.
				if (tag.equals("nextpage")) {
					if (pageNumber < pageCount) {
						pageNumber = pageNumber + 1;
					}
				} else {
					if (pageNumber > 1) {
						pageNumber = pageNumber - 1;
					}
				}
				// The label and buttons update at once, so taps show right away; the data follows
				// from the delayed reload.
				Button alerts_pager_prepage = (Button) findViewById(R.id.alerts_pager_prepage);
				Button alerts_pager_nextpage = (Button) findViewById(R.id.alerts_pager_nextpage);
				TextView alerts_pager_count = (TextView) findViewById(R.id.alerts_pager_count);

				alerts_pager_count.setText(pageNumber + "/" + pageCount);

				if (pageNumber == 1) {
					alerts_pager_prepage.setVisibility(View.INVISIBLE);
					if (pageNumber == pageCount) {
						alerts_pager_nextpage.setVisibility(View.INVISIBLE);
					} else {
						alerts_pager_nextpage.setVisibility(View.VISIBLE);
						alerts_pager_nextpage.setTag("nextpage");
					}
				} else {
					alerts_pager_prepage.setVisibility(View.VISIBLE);
					if (pageNumber == pageCount) {
						alerts_pager_nextpage.setVisibility(View.INVISIBLE);
					} else {
						alerts_pager_nextpage.setVisibility(View.VISIBLE);

					}
				}
				mainHandler.postDelayed(pagerRunnable, 700);
			}

		}
	};
	
	/**
	 * Alert IDs by row index, filled by CreateView; a row's Integer tag indexes this array.
	 */
	private String[] alertSendIDs;
	private View selectedDataRow_view = null;
	private int selectedDataRow_index = -1;
	private View.OnClickListener dataRowClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Restores the row selected before to the even/odd stripe CreateView gave it; for
			// example, row 3 gets item_style_b.
			if (selectedDataRow_index > -1) {
				if (selectedDataRow_index%2 == 0) {
					selectedDataRow_view.setBackgroundResource(R.drawable.item_style_a);
				}else {
					selectedDataRow_view.setBackgroundResource(R.drawable.item_style_b);
				}
				
			}
			selectedDataRow_index = (Integer) v.getTag();
			selectedDataRow_view = v;
			v.setBackgroundResource(R.drawable.item_style_selected);
			
			String alertID = alertSendIDs[selectedDataRow_index];
			TextView alerts_item_name = (TextView) v.findViewById(R.id.alerts_item_name);
			// Removes the unread dot CreateView put beside the name, since the alert is being
			// opened.
			alerts_item_name.setCompoundDrawables(null, null, null, null);
			
			Intent it = new Intent(Alerts.this, AlertDetail.class);
			it.putExtra("alertSendID", alertID);
			startActivity(it);
		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The custom title has to be requested before setContentView; initTitle then fills it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.alerts);
		initTitle();
		startProgressDialog("PLEASE WAIT...");

		// 加载按钮的点击监听
		bindButtonClickListener();

		guID = FwApp.getInstance().getGUID();
		// The starter of this screen may set this to open one alert directly; the first 110
		// message handles it.
		alertSendID = getIntent().getStringExtra("alertSendID");

		if (alertSendID == null) {
			alertSendID = "";
		}
		//将当前页面保存于Application集合中
		FwApp.getInstance().addActivity(this);

		//当前程序只能有一个线程
		timerThread = FwApp.getInstance().getAlertThread();
		// The polling thread is shared through FwApp so that one runs for the app at a time. A new
		// thread sends 110 before its first sleep, which triggers the first load.
		if (timerThread == null) {
			try {
				//启动线程，轮训服务器是否存在新的警报
				timerThread = new Thread(new AlertsThread());
				timerThread.start();
				FwApp.getInstance().setAlertThread(timerThread);
			} catch (Exception e) {
				Log.i("valretra", String.valueOf(e.getMessage()));
				stopProgressDialog();
			}
		} else {
			// Another screen's loop, which that screen ends
			timerThread = null;
			// Without its own thread, this screen sends 110 directly so it still opens a pending
			// alert and loads its first page.
			Message msg = new Message();
			msg.what = 110;
			mainHandler.sendMessage(msg);
		}
	}

	@Override
	protected void onDestroy() {
		// The polling loop this screen started posts to it only, so it ends here and the next
		// Alerts starts its own.
		if (timerThread != null) {
			// interrupt wakes the sleep in AlertsThread, whose catch returns.
			timerThread.interrupt();
			FwApp.getInstance().setAlertThread(null);
		}
		super.onDestroy();
	}

	public void onPopupButtonClick(View button) {
		Intent intent = new Intent(this, LinkList.class);
		startActivity(intent);
	}

	// 初始化界面title
	void initTitle() {
		
		ImageButton btnGauge = (ImageButton)findViewById(R.id.btnGauge);
		if (btnGauge!=null) {
			((ViewGroup)btnGauge.getParent().getParent()).removeAllViews();
		}
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);

		ImageButton btnGauge1 = (ImageButton) findViewById(R.id.btnGauge);
		btnGauge1.setTag(1001);
		btnGauge1.setOnClickListener(btnListener);

		ImageButton btnTriggers = (ImageButton) findViewById(R.id.btnTriggers);
		btnTriggers.setTag(1002);
		btnTriggers.setOnClickListener(btnListener);

		ImageButton btnAlerts = (ImageButton) findViewById(R.id.btnAlerts);
		// The Alerts button gets only the highlighted background and no listener, as this is the
		// current screen.
		btnAlerts.setBackgroundResource(R.drawable.nav_alert_btn_alt);

	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	
		// This callback runs only for changes the activity handles itself, when onCreate does not
		// run again, so the title bar is rebuilt here.
		initTitle();
		
	}

	// 增加控件监听
	private void bindButtonClickListener() {
		ImageView alerts_searchicon = (ImageView) findViewById(R.id.alerts_searchicon);
		alerts_searchicon.setTag(2000);
		alerts_searchicon.setOnClickListener(btnListener);

		SearchView alerts_searchview = (SearchView) findViewById(R.id.alerts_searchview);
		alerts_searchview.setOnQueryTextListener(searchListener);
		alerts_searchview.setOnCloseListener(closeListener);

		TextView alerts_head_1 = (TextView) findViewById(R.id.alerts_head_1);
		alerts_head_1.setOnClickListener(headerListener);

		TextView alerts_head_2 = (TextView) findViewById(R.id.alerts_head_2);
		orderByHead = alerts_head_2;

		Drawable draw = getResources().getDrawable(R.drawable.desc);
		alerts_head_2.setCompoundDrawablesWithIntrinsicBounds(draw, null, null, null);
		alerts_head_2.setTextColor(Color.YELLOW);
		alerts_head_2.setOnClickListener(headerListener);

		TextView alerts_head_3 = (TextView) findViewById(R.id.alerts_head_3);
		alerts_head_3.setOnClickListener(headerListener);
	}

	// 获取数据
	private void loadData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {


					// The query string carries the search text, page, page size, sort column and
					// order; guID is passed to WCFMethod separately.
					WCFMethod wcf1 = new WCFMethod("AlertList?Find=" +
							searchText + "&pn=" + pageNumber + "&ps="
									+ pageSize + "&oB="+ alerts_OB +"&OD=" + alerts_OD + "&guid=", guID);

					JSONObject json = new JSONObject(wcf1.GetResult());

					// When the session is invalid, the app goes to the login screen and finishes
					// this one, with no 101 message.
					if (json.getString("Error_Message").contains("Invalid Session")) {

						Intent i = new Intent(Alerts.this, Login_v2.class);
						startActivity(i);
						finish();

						stopProgressDialog();
						return;
					}

					Message msg = new Message();
					msg.what = 101;
					msg.obj = json;
					mainHandler.sendMessage(msg);

				} catch (ClientProtocolException e) {
					Log.i("valretra", String.valueOf(e.getMessage()));
				} catch (IOException e) {
					Log.i("valretra", String.valueOf(e.getMessage()));
				} catch (Exception e) {
					Log.i("valretra", String.valueOf(e.getMessage()));
				} finally {
					// Runs on every path, including the early return and logged failures, so the
					// dialog started for this load is closed.
					stopProgressDialog();
				}
			}
		}).start();

	}

	private void CreateView() throws JSONException {

		LinearLayout alerts_content = (LinearLayout) findViewById(R.id.alerts_content);
		// Clears the old rows so a reload replaces them rather than appending.
		alerts_content.removeAllViews();

		JSONArray dataArray = jsonObject.getJSONArray("ALData");
		alertSendIDs = new String[dataArray.length()];
		for (int i = 0; i < dataArray.length(); i++) {

			View itemview = getLayoutInflater().inflate(R.layout.alerts_item, null);
			itemview.setTag(i);
			itemview.setOnClickListener(dataRowClickListener);
			
			JSONObject dataJson = dataArray.getJSONObject(i);
			// RowData columns used: 0 name, 1 time, 2 summary, 4 alert ID, 5 flag; column 3 is not
			// read.
			JSONArray data = dataJson.getJSONArray("RowData");
			
			TextView alerts_item_name = (TextView) itemview.findViewById(R.id.alerts_item_name);
			TextView alerts_item_time = (TextView) itemview.findViewById(R.id.alerts_item_time);
			TextView alerts_item_summary = (TextView) itemview.findViewById(R.id.alerts_item_summary);
			
			String name = data.getString(0);
			alerts_item_name.setText(name);
			String time = data.getString(1);
			alerts_item_time.setText(time);
			String summary = data.getString(2);
			alerts_item_summary.setText(summary);
			String alertID = data.getString(4);

			alertSendIDs[i] = alertID;
			// A flag of "0" puts a dot drawable, 3 px wider than its minimum width, to the left of
			// the name.
			if (data.getString(5).equals("0")) {
				Drawable drawable = getResources().getDrawable(R.drawable.point);
				drawable.setBounds(0, 0, drawable.getMinimumWidth() + 3, drawable.getMinimumHeight());
				alerts_item_name.setCompoundDrawables(drawable, null, null, null);
			}
			// Alternating stripes by index; dataRowClickListener uses the same parity to restore a
			// row.
			if (i%2 == 0) {
				itemview.setBackgroundResource(R.drawable.item_style_a);
			} else {
				itemview.setBackgroundResource(R.drawable.item_style_b);
			}
			
			alerts_content.addView(itemview);
		}

		JSONObject pager = jsonObject.getJSONObject("ALFooter");

		String tsi_CurrentPageNumber = pager.getString("CurrentPageNumber");
		String tsi_PageCount = pager.getString("PageCount");

		Button alerts_pager_prepage = (Button) findViewById(R.id.alerts_pager_prepage);
		Button alerts_pager_nextpage = (Button) findViewById(R.id.alerts_pager_nextpage);
		TextView alerts_pager_count = (TextView) findViewById(R.id.alerts_pager_count);

		// The server's footer replaces the local paging state, so the page shown is the one the
		// server returned.
		pageCount = Integer.parseInt(tsi_PageCount);
		pageNumber = Integer.parseInt(tsi_CurrentPageNumber);

		alerts_pager_count.setText(pageNumber + "/" + pageCount);
		alerts_pager_count.setTag("pageNumebrList");
		alerts_pager_count.setOnClickListener(pagerListener);

		// Previous is hidden on the first page and next on the last; with a single page both are
		// hidden. Listeners are attached only to the buttons shown.
		if (pageNumber == 1) {
			alerts_pager_prepage.setVisibility(View.INVISIBLE);
			if (pageNumber == pageCount) {
				alerts_pager_nextpage.setVisibility(View.INVISIBLE);
			} else {
				alerts_pager_nextpage.setVisibility(View.VISIBLE);
				alerts_pager_nextpage.setTag("nextpage");
				alerts_pager_nextpage.setOnClickListener(pagerListener);
			}
		} else {
			alerts_pager_prepage.setVisibility(View.VISIBLE);
			alerts_pager_prepage.setTag("perpage");
			alerts_pager_prepage.setOnClickListener(pagerListener);
			if (pageNumber == pageCount) {
				alerts_pager_nextpage.setVisibility(View.INVISIBLE);
			} else {
				alerts_pager_nextpage.setVisibility(View.VISIBLE);
				alerts_pager_nextpage.setTag("nextpage");
				alerts_pager_nextpage.setOnClickListener(pagerListener);
			}
		}

		pageNumberList.clear();
		// For example, a pageCount of 3 gives "1", "2", "3".
		for (int i = 1; i <= pageCount; i++) {
			pageNumberList.add(String.valueOf(i));
		}

		// Ends the dialog started by the 100 message or by the user action.
		stopProgressDialog();
	}

	// 轮询线程(1分钟一次)
	public class AlertsThread implements Runnable {
		@Override
		public void run() {
			// Loops until interrupted. While FwApp reports the app inactive, nothing is sent and
			// the condition is checked again.
			while (!Thread.currentThread().isInterrupted()) {
				
				if (FwApp.getInstance().isAppActive()) {
					
					try {
						
						Message msg = new Message();
						msg.what = 110;
						// Case 110 does not read obj.
						msg.obj = jsonObject;
						mainHandler.sendMessage(msg);
						// One tick every 60000 ms, about a minute; the first tick is sent before
						// the first sleep.
						Thread.sleep(60000);
					} catch (InterruptedException e) {
						Log.i("valretra", String.valueOf(e.getMessage()));
						// Interrupted when the screen is destroyed
						return;
					}
				
				}
				
			}
		}
	}

}
