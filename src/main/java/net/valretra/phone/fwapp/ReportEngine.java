/*
 * Shows a paged, sortable table of report rows for the current trigger. loadData fetches one page
 * on a background thread with WCFMethod, stores the parsed JSON in reJson and posts message 101.
 * The main-thread handler then calls CreateView, which rebuilds the header and data rows from
 * reJson and copies the server's page number, page count and end date back into the fields. Header
 * taps change re_OB/re_OD and pager taps change pageNumber; both run loadData again, so each query
 * uses whatever those fields hold when the thread builds its URL. Tapping a row reads its hidden
 * id cell, and message 201 opens the detail screen.
 */
package net.valretra.phone.fwapp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TableRow;
import android.widget.TextView;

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

public class ReportEngine extends BaseActivity {

	private ArrayAdapter<String> adapter;
	
	private String eventId;
	
	private JSONObject reJson = null; 
	public String guID = "";
	public String triggerID = "";
	/**
	 * Sent as the PS parameter; nothing in this class changes it.
	 */
	private int pageSize = 30;
	/**
	 * One-based page number sent as PN; CreateView overwrites it with the server's
	 * r_CurrentPageNumber after each load.
	 */
	private int pageNumber = 1;
	private int pageCount = 1;
	/**
	 * Holds the Order tag of the sorted header column, compared as a string with each header's
	 * tag.
	 */
	private String re_OB = "1"; //排序字段
	private String re_OD = "asc"; // 排序方式
	/**
	 * Empty on the first query, so it is sent as "ED=". After each response it holds the server's
	 * r_EndDate, already URL-encoded.
	 */
	private String re_ED = "";  //查询的结束时间(end date), 由服务器返回, 以后每次查询时带上
	/**
	 * Page labels "1".."pageCount" as strings, rebuilt in CreateView and shown in the page-picker
	 * popup.
	 */
	private ArrayList<String> pageNumberList=new ArrayList<String>();
	private PopupWindow pagerPOPW=null;
	
	View.OnClickListener titlebtn=new View.OnClickListener(){
		public void onClick(View v) {
			ReportEngine.this.finish();
		}
	};

	/**
	 * Created on the UI thread with the activity, so handleMessage runs there; worker threads and
	 * click listeners only send it messages. Message 101 turns reJson into views; message 201
	 * opens the detail screen for the eventId stored by the row click.
	 */
	Handler mainHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 101:
				try {
					CreateView();
				} catch (JSONException e) {
					stopProgressDialog();
					Log.i("valretra",e.getMessage());
				}
				break;
			case 201:
					Intent it =new Intent(ReportEngine.this,EventIncidentDetails.class);
					it.putExtra("eventId", eventId);
					ReportEngine.this.startActivity(it);
				break;
			}
		}
	};

	/***
	 * 标题列表的click
	 */
	View.OnClickListener headerListener = new View.OnClickListener() {
		public void onClick(View v) {
			startProgressDialog("PLEASE WAIT...");
			String tag = (String) v.getTag();
			// Tapping the sorted column again flips the direction; any other column becomes the
			// sort key in ascending order. Example: OB "1" asc, tap tag "1" gives desc; tap tag
			// "3" gives OB "3" asc. pageNumber is kept as is.
			if ((String.valueOf(re_OB)).equals(tag)) {//当再次点击相同列 时, 变换升序降序 
				if (re_OD.equals("asc"))
					re_OD = "desc";
				else
					re_OD = "asc";
			} else {
				re_OB = tag;
				re_OD = "asc";
			}
			
			try {
				// Returns at once; the worker thread's finally closes the dialog.
				loadData();
			} catch (UnsupportedEncodingException e) {
				stopProgressDialog();
				Log.i("valretra",e.getMessage());
			}
		}
	};//End View.OnClickListener headerListener
	
	/***
	 * 延迟加载分页数据
	 */
	private Runnable pagerRunnable = new Runnable() {
		public void run() {
			try {
				startProgressDialog("PLEASE WAIT...");
				loadData();
			} catch (UnsupportedEncodingException e) {
				stopProgressDialog();
				Log.i("valretra",e.getMessage());
			}
			// Drops any further pending copy of this runnable so only one delayed load runs.
			mainHandler.removeCallbacks(this);
		}
	};
	
	/***
	 * 分页点击事件
	 */
	View.OnClickListener pagerListener=new View.OnClickListener(){
		public void onClick(View v) {

			// Cancels the pending delayed load, so quick taps merge into one request 700 ms after
			// the last. Example: three "next" taps from page 2 show 5/n and load once.
			mainHandler.removeCallbacks(pagerRunnable);
			String tag = (String) v.getTag();
			// This tag is set on the page-count label in CreateView and must match that spelling.
			if(tag.equals("pageNumebrList")){
				//页码列表	
				LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
				View view = inflater.inflate(R.layout.pager_layout, null);
				final ListView listView1=(ListView)view.findViewById(R.id.listView1);
				MyPagerAdapter adapter=new MyPagerAdapter(ReportEngine.this,pageNumberList);
				listView1.setAdapter(adapter);
				
				DisplayMetrics metric = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metric);  
				int screenW = metric.widthPixels;
				int screenH = metric.heightPixels;
				// Fixed popup height in pixels: the screen height less 100.
				int popwindowH = screenH - 100;
				// Adapter positions are zero-based, so page 1 highlights index 0.
				adapter.selectedIndex = pageNumber - 1; //高亮显示当前页
				//页数大于15时使用固定高度, 否则自适应高度
				if(pageCount > 15){
					pagerPOPW = new PopupWindow(view,200, popwindowH,true);
					// PopupWindow needs a background drawable for outside touches to dismiss it.
					pagerPOPW.setBackgroundDrawable(new BitmapDrawable());
					pagerPOPW.setOutsideTouchable(true);
					View base = findViewById(R.id.re_foot_rl);
				
					int[] location = new int[2];
					base.getLocationOnScreen(location);
					 int offsetY = location[1] - popwindowH; //上移弹出框
					pagerPOPW.showAtLocation(base, Gravity.NO_GRAVITY, screenW - 235, offsetY);
					//显示弹出框
					pagerPOPW.update();
					// Scrolls the list so the row at index pageNumber sits popwindowH/2 pixels
					// from the top.
					listView1.setSelectionFromTop(pageNumber, popwindowH/2); // 设置列表选中的项目, 来显示最好的位置
				}else{
			        pagerPOPW = new PopupWindow(view, 200, LayoutParams.WRAP_CONTENT, true);
			        pagerPOPW.setBackgroundDrawable(new BitmapDrawable());
			        pagerPOPW.setOutsideTouchable(true);
			        TextView tv = (TextView) findViewById(R.id.re_pager_count);
					View base = findViewById(R.id.re_foot_rl);
				
					int[] location = new int[2];
					base.getLocationOnScreen(location);
					// Estimates the popup height as one count-label height per page plus 20 px.
					// Example: 10 pages at 30 px puts the top 320 px above the footer.
					int offsetY = location[1] - pageCount * tv.getHeight()- 20; //上移弹出框
					pagerPOPW.showAtLocation(base, Gravity.NO_GRAVITY, screenW - 235, offsetY);
					//显示弹出框
					pagerPOPW.update();
				}	
				
				listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					 public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3){
					  pagerPOPW.dismiss();
					  // Converts the zero-based list position to a page number and loads it at
					  // once, without the 700 ms delay.
					  pageNumber = arg2+1;
					  try {
						  startProgressDialog("PLEASE WAIT...");
                        loadData();
                    } catch (UnsupportedEncodingException e) {
                    	stopProgressDialog();
						Log.i("valretra",e.getMessage());
                    }
					 }
				});
				
			}else{
				
				// "nextpage" moves forward up to pageCount; any other tag (the previous button
				// uses "perpage") moves back down to 1.
				if(tag.equals("nextpage")){
					if(pageNumber < pageCount)
						pageNumber++;
				}else{
					if(pageNumber > 1)
						pageNumber--;
				}
				
				Button re_pager_prepage = (Button) findViewById(R.id.re_pager_prepage);
				Button re_pager_nextpage = (Button) findViewById(R.id.re_pager_nextpage);
				TextView re_pager_count = (TextView) findViewById(R.id.re_pager_count);
				
				// The label and buttons update at once, before the delayed load returns.
				re_pager_count.setText( pageNumber + "/" + pageCount);
				// Hides "previous" on page 1 and "next" on the last page; at 1/1 both are hidden.
				if(pageNumber == 1){
					re_pager_prepage.setVisibility(Button.INVISIBLE);
					if(pageNumber == pageCount)
						re_pager_nextpage.setVisibility(Button.INVISIBLE);
					else
					{
						re_pager_nextpage.setVisibility(Button.VISIBLE);
						re_pager_nextpage.setTag("nextpage");
						re_pager_nextpage.setOnClickListener(pagerListener);
					}
				} else {
					re_pager_prepage.setVisibility(Button.VISIBLE);
					re_pager_prepage.setTag("perpage");
					re_pager_prepage.setOnClickListener(pagerListener);
					
					if(pageNumber == pageCount)
						re_pager_nextpage.setVisibility(Button.INVISIBLE);
					else
					{
						re_pager_nextpage.setVisibility(Button.VISIBLE);
						re_pager_nextpage.setTag("nextpage");
						re_pager_nextpage.setOnClickListener(pagerListener);
					}
				}
				// Loads the new page 700 ms later unless another pager tap cancels it first.
				mainHandler.postDelayed(pagerRunnable, 700);
			}// end if
			
		}// end OnClick
	};
	
	/**
	 * 选中行
	 */
	private View selectedDataRow_view = null;
	/**
	 * -1 means no row has been selected yet, so the first click has no old row to restore.
	 */
	private int selectedDataRow_index = -1;
	
	/**
	 * 每一行的 click 事件
	 */
	private View.OnClickListener dataRowClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Gives the previously selected row back its stripe, using its index parity the same
			// way CreateView does.
			if(selectedDataRow_index > -1){
				if((selectedDataRow_index % 2) == 0)
					selectedDataRow_view.setBackgroundResource(R.drawable.item_style_a);
				else
					selectedDataRow_view.setBackgroundResource(R.drawable.item_style_b);
				// Padding is set again after each background change to keep the 10-pixel sides
				// that CreateView sets.
				selectedDataRow_view.setPadding(10, 0, 10, 0);
			}
			
			// The Integer row index that CreateView stores as the row's tag.
			selectedDataRow_index = (Integer)v.getTag();
			selectedDataRow_view = v;
			v.setBackgroundResource(R.drawable.item_style_selected);
			v.setPadding(10, 0, 10, 0);
			// The id is read from the extra cell tagged "eventId", the one beyond the header
			// columns.
			TextView idV = (TextView)v.findViewWithTag("eventId");
			eventId = idV.getText().toString();
			
			Message message = new Message();
			message.what = 201;
			mainHandler.sendMessage(message);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 自定义标题栏
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.reportengin);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.gaugebar);// titlebar
		// The dialog stays until the load thread's finally or CreateView stops it.
		startProgressDialog("PLEASE WAIT...");// 加载进度条
		// These must be read before loadData, because the request URL and the call use them.
		guID = FwApp.getInstance().getGUID();
		triggerID = FwApp.getInstance().getTriggerID();
		String triggerName=FwApp.getInstance().getTriggerName();
		TextView triggerName_text=(TextView)findViewById(R.id.triggerName_text);
		triggerName_text.setText(triggerName);
		
		Button btnBack = (Button) findViewById(R.id.btn_back);//返回
		btnBack.setOnClickListener(titlebtn);
		
		FwApp.getInstance().addActivity(this);
		
		try {
			loadData();
		} catch (UnsupportedEncodingException e) {
			Log.i("valretra",e.getMessage());
			stopProgressDialog();
		}
	}// end onCreate
	
	/**
	 * 创建菜单
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding any items.
		return true;
	}

	/**
	 * 获取数据
	 *
	 */
	private void loadData() throws UnsupportedEncodingException 
	{
		// Network work runs off the main thread. Each call starts a new thread that reads the
		// paging and sort fields when it runs.
		new Thread                                              
		(
			new Runnable() {
				public void run() {
					
					try{
						// The query ends with an empty GUID=, and guID is passed separately as the
						// second argument.
						WCFMethod wcf1= new WCFMethod("EventListV2?TID="+triggerID+"&PN="+pageNumber+"&PS="+pageSize+"&OB="+re_OB+"&OD="+re_OD+"&ED="+re_ED+"&GUID=",guID);		   
						// reJson is shared: this worker writes it, and CreateView reads it on the
						// main thread after message 101.
						reJson= new JSONObject(wcf1.GetResult());
						// A response without Error_Message throws JSONException here, which is
						// only logged, so no table is built.
						String message= reJson.getString("Error_Message");
						// An expired session opens the login screen, with no 101 message.
						if(message.contains("Invalid Session"))
						{
							Intent i = new Intent(ReportEngine.this, Login_v2.class);
							startActivity(i);
							stopProgressDialog(); 
							return;
						}
						
						Message msg = new Message();	
						msg.what = 101;
						mainHandler.sendMessage(msg);
						
						
					}catch(ClientProtocolException e){
						// String.valueOf keeps the log call working when the exception message is
						// null.
						Log.i("valretra",String.valueOf(e.getMessage()));
					}catch(IOException e){
						Log.i("valretra",String.valueOf(e.getMessage()));
					}catch(JSONException e){
						Log.i("valretra",e.getMessage());
					}finally{
						// Runs on every path, including success, so the dialog may close before
						// CreateView has drawn the table.
						stopProgressDialog(); 
	}
  }
							}).start();

	}
	/**
	 * 创建表的View
	 * @throws JSONException
	 */
	private void CreateView() throws JSONException 
	{
		// A ViewGroupID of 0 leaves the rows without a click listener, so no detail screen can be
		// opened.
		int viewGroupID = reJson.getInt("ViewGroupID");
		TableRow re_head_tr = (TableRow)findViewById(R.id.re_head_tr);// 标题
		re_head_tr.removeAllViews();
		// Each header object supplies Align, Header, Order and Width.
		JSONArray title = reJson.getJSONArray("d_RHL"); // 从标题取得每列的宽度和对齐方式
		
		int[] widthArray = new int[title.length()]; //保存 width
		String[] alignArray = new String[title.length()];
		
		TextView tv;
		for(int i = 0; i < title.length(); i++)
		{
			tv = new TextView(this);
			String align = title.getJSONObject(i).getString("Align").toLowerCase();//对齐方式----
			String header = title.getJSONObject(i).getString("Header");//头部文字-----
			String order = title.getJSONObject(i).getString("Order"); // 排序
			int width = Integer.parseInt(title.getJSONObject(i).getString("Width").toString());//宽度-----
			if(align.equals("center"))
				tv.setGravity(Gravity.CENTER);//设定对齐方式为中央对齐
			else if(align.equals("right"))
				tv.setGravity(Gravity.RIGHT);
			else
				tv.setGravity(Gravity.LEFT);
			
			tv.setTextColor(Color.WHITE);
			// The sorted column is shown in yellow with an asc or desc icon on its left.
			if(order.equals(re_OB))
			{
				tv.setTextColor(Color.YELLOW);
				if(re_OD.equals("asc"))
				{
					Drawable draw= getResources().getDrawable( R.drawable.asc);
					//位图的高和宽按照内容的高和宽
					tv.setCompoundDrawablesWithIntrinsicBounds(draw , null, null, null);
				}
				else
				{
					Drawable draw= getResources().getDrawable( R.drawable.desc);
					//位图的高和宽按照内容的高和宽
					tv.setCompoundDrawablesWithIntrinsicBounds(draw , null, null, null);
				}
            }
			
			// Adds 30 dp to the server width. Example: Width "80" becomes 110 dp, which is 220 px
			// at density 2.0. The same value sizes the matching data cells.
			width += 30;
			widthArray[i] = width;
			alignArray[i] = align;
			tv.setWidth(Dp2Px(getBaseContext(),width));
			tv.setMinHeight(40);
			tv.setGravity(Gravity.CENTER_VERTICAL);
			TextPaint tp = tv.getPaint();
			tp.setFakeBoldText(true);
			tv.setText(header);
			// headerListener reads this tag to set re_OB.
			tv.setTag(order); // 保存 Order 字段
			tv.setOnClickListener(headerListener);
			re_head_tr.addView(tv);
		}//End For header
		
		LinearLayout re_sl_con = (LinearLayout)findViewById(R.id.re_sl_con);
		re_sl_con.removeAllViews();
			// Each row object carries a d_RowData array of cell strings in header order.
			JSONArray dataArray = reJson.getJSONArray("d_RDL");//存放数据例如：Assist,1 等等
				
			for(int i = 0; i < dataArray.length(); i++)
			{
				//	对于每条记录都要放到TableRow里
					
				TableRow dataTR = new TableRow(this);
					
				dataTR.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.WRAP_CONTENT));
				dataTR.setGravity(Gravity.CENTER_VERTICAL);
				dataTR.setMinimumHeight(30);
				// The index tag lets dataRowClickListener restore the right stripe color later.
				dataTR.setTag(i); // 设置 Tag
			
				if(viewGroupID != 0)
				{
					dataTR.setOnClickListener(dataRowClickListener);//-----
				}
					
				if((i % 2) == 0)
					dataTR.setBackgroundResource(R.drawable.item_style_a);
				else
					dataTR.setBackgroundResource(R.drawable.item_style_b);
				dataTR.setPadding(10, 0, 10, 0);
													
				JSONArray data = dataArray.getJSONObject(i).getJSONArray("d_RowData");
				//数据集合，该数据是每条记录的数据集合，可通过循环，调用 getString(int)来获取数据
					
				for (int j=0;j < data.length(); j++)
				{
					tv = new TextView(this);
					String text = data.getString(j);
					tv.setText(text);
						
					if (j < widthArray.length) {
							
						tv.setWidth(Dp2Px(getBaseContext(),widthArray[j]));
						tv.setPadding(0, 0, 20, 0);
						
						if(alignArray[j].equals("center"))
							tv.setGravity(Gravity.CENTER);//设定对齐方式为中央对齐
						else if(alignArray[j].equals("right"))
							tv.setGravity(Gravity.RIGHT);
						else
							tv.setGravity(Gravity.LEFT);
					}
					// 多出的一列是隐藏的 eventId
					else
					{
						// 99 px wide and 0 high, so the id stays in the row for lookup while
						// taking no height.
						tv.setWidth(99);
						tv.setHeight(0);
						tv.setTag("eventId");
					}
					dataTR.addView(tv);
				}
							
				//把一个Row放到Table里
				re_sl_con.addView(dataTR);
		}
				
		JSONObject pager = reJson.getJSONObject("d_RI");//*************************************************
		String r_CurrentPageNumber = pager.getString("r_CurrentPageNumber");//取得信息
		String r_PageCount = pager.getString("r_PageCount");//*********************************
		
		Button re_pager_prepage=(Button)findViewById(R.id.re_pager_prepage);
		Button re_pager_nextpage=(Button)findViewById(R.id.re_pager_nextpage);
		TextView re_pager_count=(TextView)findViewById(R.id.re_pager_count);
			
		// The server's values replace the local ones, so page numbers changed by the pager are
		// corrected here.
		pageCount = Integer.parseInt(r_PageCount);
		pageNumber = Integer.parseInt(r_CurrentPageNumber);
		re_pager_count.setText( pageNumber + "/" + pageCount);
		// Tapping the "n/m" label opens the page-picker popup through pagerListener.
		re_pager_count.setTag("pageNumebrList");
		re_pager_count.setOnClickListener(pagerListener);
		
		if(pageNumber == 1){
			re_pager_prepage.setVisibility(Button.INVISIBLE);
			if(pageNumber == pageCount)
				re_pager_nextpage.setVisibility(Button.INVISIBLE);
			else
			{
				re_pager_nextpage.setVisibility(Button.VISIBLE);
				re_pager_nextpage.setTag("nextpage");
				re_pager_nextpage.setOnClickListener(pagerListener);
			}
		} else {
			re_pager_prepage.setVisibility(Button.VISIBLE);
			re_pager_prepage.setTag("perpage");
			re_pager_prepage.setOnClickListener(pagerListener);
			if(pageNumber == pageCount)
				re_pager_nextpage.setVisibility(Button.INVISIBLE);
			else
			{
				re_pager_nextpage.setVisibility(Button.VISIBLE);
				re_pager_nextpage.setTag("nextpage");
				re_pager_nextpage.setOnClickListener(pagerListener);
			}
		}
		
		// Stored already encoded, so the next request can add it to the query string as is.
		re_ED = URLEncoder.encode(pager.getString("r_EndDate"));
		
		// Rebuilt on each load. Example: pageCount 3 gives "1","2","3".
		pageNumberList.clear();
		for(int i=1; i <= pageCount; i++) {
			pageNumberList.add(String.valueOf(i));
		}
		// Success path: the dialog closes only after the whole table and pager are built.
		stopProgressDialog();
	}
	
	/**
	 * Multiplies dp by the screen density and rounds half up. Example: 75 dp at density 1.5 gives
	 * 112.5 + 0.5 = 113 px.
	 */
	public int Dp2Px(Context context, float dp)
	{
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}
}// end class
