/*
 * Lets the user reorder, remove and then save the list of gauges (triggers). loadData fetches the
 * list on a worker thread and hands the array to mainHandlerSetup, which calls bindData on the
 * main thread to build row maps and bind them to the ListAdapter. Tapping a row toggles its
 * checkbox, and the up, down and remove buttons act on the checked rows. The back button saves the
 * remaining Trigger_IDs in list order and closes the screen through handler message 101.
 * arraylistright's isChecked strings and the adapter's isSelected map are kept in step after every
 * move.
 */
package net.valretra.phone.fwapp;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import valretra.core.BaseActivity;
import valretra.core.FwApp;
import valretra.core.ListAdapter;
import valretra.core.WCFMethod;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GaugeSetup extends BaseActivity {		
	public ListView listViewright = null;
	public int intMoveInRight = -1;
	public String  guID="";
	private  ListAdapter listviewAdapterright = null;
	/**
	 * One map per row: setuptxt1 is the position label, setuptxt2 the trigger name, setuptxt3 the
	 * source JSON object and isChecked is "0" or "1".
	 */
	List<Map<String,Object>> arraylistright =null;
	private JSONArray gJsonList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.gaugesetup);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.gaugebar);		
		//For loading dialog
		startProgressDialog("PLEASE WAIT...");
		
		Button btnSettingback = (Button) findViewById(R.id.btn_back);	
		// The Integer tags 101 to 104 let the shared listener btn tell the buttons apart. Back
		// (101) saves before closing.
		btnSettingback.setTag(101);
		btnSettingback.setOnClickListener(btn);
		
		Button btnUp = (Button) findViewById(R.id.moveToUp);	
		btnUp.setTag(102);
		btnUp.setOnClickListener(btn);
		
		Button btnDown = (Button) findViewById(R.id.moveToDown);	
		btnDown.setTag(103);
		btnDown.setOnClickListener(btn);
		
		Button btnRemove = (Button) findViewById(R.id.deletebtn);	
		btnRemove.setTag(104);
		btnRemove.setOnClickListener(btn);
		
		//定义listviewright
		listviewAdapterright = new ListAdapter(this);
        listViewright =(ListView) findViewById(R.id.listViewright);
        // Toggles the row's checkbox and records the new state by position in the adapter's
        // isSelected, then flips the row's isChecked string to match.
        listViewright.setOnItemClickListener(new AdapterView.OnItemClickListener() {	
			public void onItemClick(AdapterView<?> arg0, View view,	int position, long id) {
				ListAdapter.ViewHolder vHollder = (ListAdapter.ViewHolder) view.getTag();  
                vHollder.cBox.toggle(); 
                listviewAdapterright.isSelected.put(position, vHollder.cBox.isChecked());
                if (arraylistright.get(position).get("isChecked").toString() == "0"){
        	       arraylistright.get(position).put("isChecked", "1");	
                }else{
        	       arraylistright.get(position).put("isChecked", "0");	
                }
                listviewAdapterright.notifyDataSetChanged(); 
			}
		});		

        // The GUID must be set before loadData, because the worker thread reads it.
        guID =  FwApp.getInstance().getGUID();
        FwApp.getInstance().addActivity(this);
        loadData();
	}
	
  	
    //加载list数据
	private void bindData(JSONArray array){
	     arraylistright = new ArrayList<Map<String,Object>>();  
	     // Numbering counts only kept rows. For example, orders 2, 0 and 5 give rows labeled "1 .
	     // " and "2 . ", and the zero-order entry is dropped.
	     int rightpos=1;
	     for(int i =0 ; i< array.length();i++){
	 		try {
	 			JSONObject singleJson = array.getJSONObject(i);
	            if(Integer.parseInt(singleJson.getString("Trigger_Order")) > 0){
	         	    Map<String, Object> mapright = new HashMap<String, Object>();
		            mapright.put("setuptxt1",  String.valueOf(rightpos) + " . ");
		            mapright.put("setuptxt2",  singleJson.getString("Trigger_Name"));	
		            // Keeps the whole server object, from which saveGaugesSetup later reads
		            // Trigger_ID.
		            mapright.put("setuptxt3",  singleJson);
		            mapright.put("isChecked", "0");  
		            arraylistright.add(mapright); 
		            rightpos++;
	            }

			    listviewAdapterright.init(arraylistright);
			    listViewright.setAdapter(listviewAdapterright);	
			    listviewAdapterright.notifyDataSetChanged();  
			    stopProgressDialog();
			    
			} catch (JSONException e) {
				String err = e.getMessage();
				Log.i("valretra",  err );
				stopProgressDialog();
			}   
	     }	     
	}
		
	View.OnClickListener  btn = new View.OnClickListener() {
		 public void onClick(View v) {
			 // Every view that uses this listener must carry an Integer tag, or this cast fails.
			 int tag = (Integer) v.getTag();
			 switch(tag){
			 case 101:
				 startProgressDialog("PLEASE WAIT...");
				 saveGaugesSetup();
			 break;
			 case 102:
				 List<Integer>  u_selectIDs = new ArrayList<Integer>();;
				 int u_length=arraylistright.size();
				 for (int i = 0; i < u_length; i++) {
				   if(arraylistright.get(i).get("isChecked") == "1") {
					 u_selectIDs.add(i);
				   }
				 }
				 
				 // Moves each checked row up one place, in ascending index order, so adjacent
				 // checked rows shift together. Checked rows already at the top (the i-th checked
				 // row at index i) stay where they are. Inserting at idx-1 pushes the original to
				 // idx+1, which is then removed.
				 for(int i = 0; i < u_selectIDs.size(); i++){
					 if(u_selectIDs.get(i) > i){
					    // Worked example: rows A,B,C,D with B and C checked (1,2). Step i=0 turns
					    // B,A,B,C,D into B,A,C,D, and step i=1 turns B,C,A,C,D into B,C,A,D. The
					    // +1 yields an int, so remove takes a position rather than an object.
					    arraylistright.add(u_selectIDs.get(i)-1,arraylistright.get(u_selectIDs.get(i)));
					    arraylistright.remove(u_selectIDs.get(i)+1);
					 }
				 }
				
				//Right list
				reloadRightbindData();
				listviewAdapterright.init(arraylistright);
			    listViewright.setAdapter(listviewAdapterright);	
			    listviewAdapterright.notifyDataSetChanged(); 
			    
				// reset All selected items.
				listviewAdapterright.isSelected.clear();				
				// set selected items again.
				for(int i = 0; i < u_selectIDs.size(); i++){
					// A moved row now sits at idx-1 and an unmoved one keeps idx, so B and C from
					// the example are marked at 0 and 1.
					if(u_selectIDs.get(i) > i){
						listviewAdapterright.isSelected.put(u_selectIDs.get(i) - 1, true);
					}else{
						listviewAdapterright.isSelected.put(u_selectIDs.get(i), true);
					}
				}
				
				// reload isChecked status
				for (int i = 0; i < u_length; i++) {
					if (listviewAdapterright.isSelected.containsKey(i)) {
						arraylistright.get(i).put("isChecked", "1");
					} else {
						arraylistright.get(i).put("isChecked", "0");
					}
				}
				break;
				
			case 103:
				List<Integer>  d_selectIDs = new ArrayList<Integer>(); 
				int d_length=arraylistright.size(); 
				// Collects indices from the bottom up, so rows lower in the list move first and do
				// not land on rows still waiting to move.
				for (int i = d_length-1; i > -1; i--) {
					if (arraylistright.get(i).get("isChecked") == "1") {
						d_selectIDs.add(i);
					}
				}
					
				for (int i = 0; i < d_selectIDs.size(); i++) {
					// The i-th collected row is already packed at the bottom when its index equals
					// d_length-1-i. For example, with 5 rows and 4 and 3 checked, both are
					// skipped.
					if (d_selectIDs.get(i) < d_length-1-i) {
						// Inserting at idx+2 places the copy after the next row. Removing the
						// original at idx then shifts the copy to idx+1. Checked rows already at
						// the bottom are skipped.
						arraylistright.add(d_selectIDs.get(i) + 2, arraylistright.get(d_selectIDs.get(i)));
						// Worked example: A,B,C,D with B checked gives A,B,C,B,D and then A,C,B,D.
						// The (int) cast selects remove by position. Without it, remove(Object)
						// would look for an Integer among the maps and find none.
						arraylistright.remove((int) d_selectIDs.get(i));
					}
				}
				
				//Right list
				reloadRightbindData();				
				listviewAdapterright.init(arraylistright);
				listViewright.setAdapter(listviewAdapterright);
				listviewAdapterright.notifyDataSetChanged();
				 
				// reset All selected items.
				listviewAdapterright.isSelected.clear();
				 
				// set selected items again.
				for (int i = 0; i < d_selectIDs.size(); i++) {
					if (d_selectIDs.get(i) < d_length-1-i) {
						// A moved row now sits one place lower, at idx+1.
						listviewAdapterright.isSelected.put(d_selectIDs.get(i) + 1, true);
					} else {
						listviewAdapterright.isSelected.put(d_selectIDs.get(i), true);
					}
				}
				 
				// reload isChecked status
				for (int i = 0; i < d_length; i++) {
					if (listviewAdapterright.isSelected.containsKey(i)) {
						arraylistright.get(i).put("isChecked", "1");
					} else {
						arraylistright.get(i).put("isChecked", "0");
					}
				}
			break;
			
			case 104:
				  List<Map<String, Object>> newleft = new ArrayList<Map<String, Object>>();				
				  // Keeps only unchecked rows. The server sees the removal only when back saves
				  // the remaining IDs.
				  for (int i = 0; i < arraylistright.size(); i++) {
				    if (arraylistright.get(i).get("isChecked") == "0") {
				 	   newleft.add(arraylistright.get(i));		
				    }
				  }
				  arraylistright = newleft;
				  listviewAdapterright.init(arraylistright);	
				  listViewright.setAdapter(listviewAdapterright);	
				  listviewAdapterright.notifyDataSetChanged();
			break;	
			 }
	     }
	 };	 
	 /**
	  * Rewrites each label from the row's current index, as "1 . ", "2 . " and so on.
	  */
	 private void reloadRightbindData(){
	     for(int i=0; i<arraylistright.size();i++){
	    	 arraylistright.get(i).put("setuptxt1" , String.valueOf(i+1) + " . ");	
	    }
	} 
	
	AdapterView.OnItemClickListener onitemClick1 = new AdapterView.OnItemClickListener(){
		public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {	
			// Enables item focus only when the clicked view is the list itself.
			if (view == listViewright) {
				listViewright.setItemsCanFocus(true);
			}			
		}
	};
	
	/**
	 * Built on the main thread. Message 101 closes the screen, and 102 binds the array carried in
	 * msg.obj.
	 */
	Handler mainHandlerSetup = new Handler() {
		  @Override
		    public void handleMessage(Message msg) {
			  switch (msg.what) {
			   case 101:
					finish();
			   break;
				   
			   case 102:
				   JSONArray array = (JSONArray) msg.obj;				
				   bindData(array);
				break;
		    }
	      }
	};
	
	/**
	 * Loads the trigger list on a worker thread. TID is fixed at 1 here. The array is parsed off
	 * the main thread, and binding happens through the handler on the main thread. When the list
	 * can't be had the screen closes, with nothing saved.
	 */
	private void loadData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Retrieving Triggers list from Server
					WCFMethod wcf1 = new WCFMethod("GaugesListGet?TID=1" + "&GUID=",guID);
					// A response that is not a JSON array throws here, and the screen then closes
					// through message 101.
					gJsonList = new JSONArray(wcf1.GetResult());
					
					Message msg = new Message();
					msg.what = 102;	
					msg.obj = gJsonList;
					mainHandlerSetup.sendMessage(msg);
					
				} catch (ClientProtocolException e) {
					String err = String.valueOf(e.getMessage());
					Log.i("valretra",  err );
					mainHandlerSetup.sendEmptyMessage(101);
				} catch (IOException e) {
					String err = String.valueOf(e.getMessage());
					Log.i("valretra",  err );
					mainHandlerSetup.sendEmptyMessage(101);
				} catch (JSONException e) {
					String err = e.getMessage();
					Log.i("valretra",  err );
					mainHandlerSetup.sendEmptyMessage(101);
				} finally{
					stopProgressDialog();
				}
			}
		}).start();

	}
	
	/**
	 * Sends the Trigger_IDs in current row order. For example, rows with IDs 7, 3 and 9 send
	 * "7,3,9". The response body is ignored, and only a completed request posts 101 to close the
	 * screen.
	 */
	private void saveGaugesSetup(){
		new Thread(new Runnable() {
			@Override
			public void run() {

				try {
			        String ids = "";
					for(int i=0; i<arraylistright.size();i++){
					  JSONObject s;
					  try {
						  s  = (JSONObject) arraylistright.get(i).get("setuptxt3");
						  // A row whose object lacks Trigger_ID is logged and left out of the
						  // list.
						  ids += s.get("Trigger_ID").toString() + ",";
						  } catch (JSONException e) {
							String err = e.getMessage();
							Log.i("valretra",  err );
						}					
					}
					
					if (ids !="") {
						// Drops the trailing comma added after the last ID.
						ids = ids.substring(0, ids.length()-1); 
					}
					
					// With no rows, the id parameter is sent empty.
					WCFMethod wcfYes = new WCFMethod("Gaugessetup?id=" + ids + "&guid=",guID);
					wcfYes.GetResult();
					Message msg = new Message();
					msg.what = 101;			
					mainHandlerSetup.sendMessage(msg);					
					
				} catch (ClientProtocolException e) {
					String err = String.valueOf(e.getMessage());
					Log.i("valretra",  err );
				} catch (IOException e) {
					String err = String.valueOf(e.getMessage());
					Log.i("valretra",  err );
				} finally{
					// Runs whether or not the save succeeded. After a network failure no close
					// message is sent, so the screen stays open.
					stopProgressDialog();
				}
			}
		}).start();
	}
	
}
