/*
 * Loads a list of function-key links from a web service, lets the user reorder or remove them or
 * open one for editing, and on Done sends the removals and the new order back. getData fetches
 * JSON on a worker thread and posts it to MyHandler, which fills the adapter and keeps a snapshot
 * of the loaded order in LinkSourceList. Row button clicks and the Done results also go through
 * MyHandler, so list changes, toasts and navigation run on the main thread. done compares the
 * snapshot with the adapter, calls delete and then reOrder off the main thread, and doneFinish
 * turns the two result codes into a login redirect, a toast or a finished activity. isEdit records
 * that the edit screen reported a change, so cancel, back and Done all still return RESULT_OK.
 */
package net.valretra.phone.fwapp;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import valretra.core.BaseActivity;
import valretra.core.FwApp;
import valretra.core.WCFMethod;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.valretra.phone.fwapp.adapter.LinkListEditAdapter;
import net.valretra.phone.fwapp.model.LinkModel;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LinkListEdit extends BaseActivity{
	/**
	 * Session id read from FwApp in initResources and sent as the GUID query parameter on every
	 * service call.
	 */
	public String gUID = "";
	
	private LinkListEditAdapter mAdapter;
	
	private Button doneBtn;
	private Button cancelBtn;
	private ImageButton moveToUp;
	private ImageButton moveToDown;
	private ListView linkList;
	
	private MyHandler handler;
	
	/**
	 * ShowLinkList, MoreAction, RemoveAction and DoneAction are message codes for MyHandler;
	 * EditLink is instead the request code for the edit screen.
	 */
	private static final int ShowLinkList = 0;
	private static final int EditLink = 10;
	
	private static final int MoreAction = 2;
	private static final int RemoveAction = 3;
	private static final int DoneAction = 4;
	
	/**
	 * These travel as arg1 and arg2 of a DoneAction message. Delete codes sit in the 20s and
	 * reorder codes in the 30s, so the two kinds never share a value.
	 */
	private static final int Done_Result_Delete_None = 20;
	private static final int Done_Result_Delete_Success = 21;
	private static final int Done_Result_Delete_Fail = 22;
	private static final int Done_Result_Delete_Invalid_Session = 23;
	
	private static final int Done_Result_ReOrder_None = 30;
	private static final int Done_Result_ReOrder_Success = 31;
	private static final int Done_Result_ReOrder_Fail = 32;
	private static final int Done_Result_ReOrder_Invalid_Session = 33;

	private JSONObject LinkJsonSource;
	
	/**
	 * The order as last loaded from the server. needUpdate and reOrder compare the adapter's
	 * current order against it.
	 */
	private List<LinkModel> LinkSourceList;
	
	private boolean isEdit = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.link_list_edit);
		
		initResources();
		
		getData();
	}
	
	/**
	 * Runs from onCreate and again from onConfigurationChanged. The adapter is created only while
	 * null, so its rows survive a re-inflated layout, while the views and click listeners are
	 * bound again each time.
	 */
	private void initResources() {
		gUID = FwApp.getInstance().getGUID();
		
		handler = new MyHandler();
		LinkSourceList = new ArrayList<LinkModel>();
		
		doneBtn = (Button)findViewById(R.id.doneBtn);
		cancelBtn = (Button)findViewById(R.id.cancelBtn);
		moveToUp = (ImageButton)findViewById(R.id.moveToUp);
		moveToDown = (ImageButton)findViewById(R.id.moveToDown);
		linkList = (ListView)findViewById(R.id.linkList);
		
		if(mAdapter == null) {
			mAdapter = new LinkListEditAdapter(this, new ArrayList<LinkModel>());
			// Row buttons only post the clicked view to the handler; the handler reads the row
			// position from that view's tag.
			mAdapter.setClickMoreListener(new ClickMoreListener() {
				@Override
				public void onClick(View v) {
					handler.sendMessage(handler.obtainMessage(MoreAction, v));
				}
			});
			mAdapter.setClickRemoveListener(new ClickRemoveListener() {
				@Override
				public void onClick(View v) {
					handler.sendMessage(handler.obtainMessage(RemoveAction, v));
				}
			});
		}
		
		doneBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				done();
			}
		});
		
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A link changed through the edit screen is still reported to the caller even when
				// the user cancels here.
				if(isEdit) {
					setResult(RESULT_OK);
				}
				finish();
			}
		});
		
		moveToUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mAdapter.moveUp();
			}
		});
		
		moveToDown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mAdapter.moveDown();
			}
		});
		
		linkList.setAdapter(mAdapter);
		
		linkList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Tapping a row only records its position in the adapter; the edit screen is
				// reached through the row's more button instead.
				mAdapter.setCurPosition(position);
			}
		});
	}
	
	public interface ClickMoreListener{
		public void onClick(View v);
	}
	
	public interface ClickRemoveListener{
		public void onClick(View v);
	}
	
	/**
	 * Runs the request on a worker thread and posts the parsed JSON to the handler. On any
	 * exception nothing is posted and the list keeps its current rows; the finally block closes
	 * the progress dialog in both cases.
	 */
	private void getData() {
		startProgressDialog("PLEASE WAIT...");

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// With a gUID of "abc" this requests "GetFunctionKeys?GUID=abc".
					WCFMethod wcf = new WCFMethod(String.format("GetFunctionKeys?GUID=%1$s", gUID), "");
					
					LinkJsonSource = new JSONObject(wcf.GetResult());

					handler.sendMessage(handler.obtainMessage(ShowLinkList, LinkJsonSource));
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				finally {
					stopProgressDialog();
				}
			}
		}).start();
	}
	
	/**
	 * Clears both the adapter and the snapshot, then rebuilds them in server order from
	 * FunctionKeys. A JSONException on one entry stops the loop, but the models parsed before it
	 * are still added to the adapter.
	 */
	private void showLinkList(JSONObject data) {
		if (data != null) {
			mAdapter.clear();
			LinkSourceList.clear();
			List<LinkModel> tempList = new ArrayList<LinkModel>();
			
			try {
				String errorMessage = data.getString("Error_Message");
				
				if (errorMessage != null) {
					// Matching is by substring, so any message containing "Invalid Session" sends
					// the user to Login_v2 and closes this screen.
					if (errorMessage.contains("Invalid Session")) {
						Intent i = new Intent(this, Login_v2.class);
						
						startActivity(i);
						finish();
						
						stopProgressDialog();
					}
				}
				
				JSONArray tempArray = data.getJSONArray("FunctionKeys");
				
				for (int i=0;i<tempArray.length();i++) {
					JSONObject tempObject = tempArray.getJSONObject(i);
					LinkModel tempModel = new LinkModel();
					
					tempModel.Icon = tempObject.getString("Icon");
					tempModel.Label = tempObject.getString("Label");
					tempModel.OrderID = tempObject.getInt("OrderID");
					tempModel.TriggerID = tempObject.getString("TriggerID");
					tempModel.Type = tempObject.getInt("Type");
					// The model's LinkURL is filled from the "OrigURL" key.
					tempModel.LinkURL = tempObject.getString("OrigURL");
					tempModel.UniqueID = tempObject.getString("UniqueID");
					
					tempList.add(tempModel);
					LinkSourceList.add(tempModel);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			mAdapter.add(tempList);
		}
	}
	
	/**
	 * Returns true when any row was removed or the order of UniqueIDs differs. For example, a
	 * source of "a,b,c" becomes "a,c,b" after c moves up, and the strings no longer match.
	 */
	private boolean needUpdate() {
		boolean needUpdate = false;
		
		if(mAdapter.getRemoveList().size() > 0) {
			needUpdate = true;
		}
		
		String sourceIds = "";
		for(int i=0;i<LinkSourceList.size();i++) {
			if(i!=0) {
				sourceIds += ",";
			}
			
			sourceIds += LinkSourceList.get(i).UniqueID;
		}
		
		List<LinkModel> curLinks = mAdapter.getAllList();
		String curIds = "";
		for(int i=0;i<curLinks.size();i++) {
			if(i!=0) {
				curIds += ",";
			}
			
			curIds += curLinks.get(i).UniqueID;
		}
		
		if(!sourceIds.equals(curIds)) {
			needUpdate = true;
		}
		
		return needUpdate;
	}
	
	/**
	 * When nothing changed, it posts DoneAction with both None codes right away, and doneFinish
	 * simply finishes.
	 */
	private void done() {		
		if(needUpdate()) {
			startProgressDialog("PLEASE WAIT...");
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					int deleteResult = delete();
					// Reordering is tried only if the delete step did nothing or succeeded. After
					// a delete failure or an invalid session, the reorder result stays None.
					int reorderResult = Done_Result_ReOrder_None;
					if(deleteResult == Done_Result_Delete_None
							|| deleteResult == Done_Result_Delete_Success) {
						reorderResult = reOrder();
					}
					// The handler runs doneFinish on the main thread, since it shows toasts and
					// starts activities.
					handler.sendMessage(handler.obtainMessage(DoneAction, deleteResult, reorderResult));
					stopProgressDialog();
				}
			}).start();
		}
		else {
			handler.sendMessage(handler.obtainMessage(DoneAction, Done_Result_Delete_None, Done_Result_ReOrder_None));
		}
	}
	
	/**
	 * Checks run in this priority: an invalid session from either call, then a delete failure,
	 * then a reorder failure. On a failure it shows a toast and does not finish, so the user can
	 * press Done again.
	 */
	private void doneFinish(int deleteResult, int reorderResult) {
		if(deleteResult == Done_Result_Delete_Invalid_Session
				|| reorderResult == Done_Result_ReOrder_Invalid_Session) {
			Intent i = new Intent(this, Login_v2.class);
			
			startActivity(i);
			finish();
		}
		else if(deleteResult == Done_Result_Delete_Fail) {
			Toast.makeText(getApplicationContext(), "Delete Fail", Toast.LENGTH_LONG).show();
		}
		else if(reorderResult == Done_Result_ReOrder_Fail) {
			Toast.makeText(getApplicationContext(), "ReOrder Fail", Toast.LENGTH_LONG).show();
		}
		else {
			// The message is built from whichever steps succeeded. A successful delete with no
			// reorder gives "Delete Success"; both give "Delete Success And ReOrder Success".
			if(deleteResult == Done_Result_Delete_Success
					|| reorderResult == Done_Result_ReOrder_Success) {
				String tempMessage = "";
				if(deleteResult == Done_Result_Delete_Success) {
					tempMessage += "Delete Success";
				}
				if(reorderResult == Done_Result_ReOrder_Success) {
					if(!tempMessage.equals("")) {
						tempMessage += " And ";
					}
					
					tempMessage += "ReOrder Success";
				}
				
				Toast.makeText(getApplicationContext(), tempMessage, Toast.LENGTH_SHORT).show();
				
				setResult(RESULT_OK);
			}
			
			// Even when nothing was sent from this screen, an earlier edit still returns
			// RESULT_OK.
			if(isEdit) {
				setResult(RESULT_OK);
			}
			
			finish();
		}
	}
	
	/**
	 * Starts as Fail, so an exception leads to a Fail result. The removed UniqueIDs are joined
	 * with commas, so ids 7 and 9 are sent as "UniqueID=7,9". An empty remove list returns None
	 * without any request.
	 */
	private int delete() {
		int status = Done_Result_Delete_Fail;

		try {
			List<LinkModel> removeList = mAdapter.getRemoveList();
			if(removeList.size() > 0) {
				String deleteids = "";
				for(int i=0;i<removeList.size();i++) {
					LinkModel tempModel = removeList.get(i);
					if(i>0) {
						deleteids += ",";
					}
					deleteids += tempModel.UniqueID;
				}
				
				WCFMethod wcf = new WCFMethod(String.format("FunctionKeyRemove?GUID=%1$s&UniqueID=%2$s", gUID, deleteids), "");
				
				JSONObject jsonObj = new JSONObject(wcf.GetResult());
				
				String errorMsg = jsonObj.getString("Error_Message");
				// Success means an empty Error_Message or the literal text "null" in any case,
				// which is how a JSON null reads through getString.
				if(errorMsg == null || errorMsg.equals("") || errorMsg.toLowerCase().equals("null")) {
					status = Done_Result_Delete_Success;
				}
				else {
					if(errorMsg.contains("Invalid Session")) {
						status = Done_Result_Delete_Invalid_Session;
					}
					else {
						status = Done_Result_Delete_Fail;
					}
				}
			}else {
				status = Done_Result_Delete_None;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return status;
	}
	
	private int reOrder() {
		// Starts as Fail, so any exception thrown before a status is assigned is reported as a
		// reorder failure.
		int status = Done_Result_ReOrder_Fail;

		try {
			String sourceIds = "";
			for(int i=0;i<LinkSourceList.size();i++) {
				if(i!=0) {
					sourceIds += ",";
				}
				
				sourceIds += LinkSourceList.get(i).UniqueID;
			}
			
			List<LinkModel> curLinks = mAdapter.getAllList();
			String curIds = "";
			for(int i=0;i<curLinks.size();i++) {
				if(i!=0) {
					curIds += ",";
				}
				
				curIds += curLinks.get(i).UniqueID;
			}
			
			// Builds the same two strings as needUpdate and sends the full current order, such as
			// "UniqueIDs=a,c,b", only when it differs from the loaded order.
			if(!sourceIds.equals(curIds)) {
				WCFMethod wcf = new WCFMethod(String.format("UpdateFunctionKeys?GUID=%1$s&UniqueIDs=%2$s", gUID, curIds), "");
				
				JSONObject jsonObj = new JSONObject(wcf.GetResult());
				
				String errorMsg = jsonObj.getString("Error_Message");
				if(errorMsg == null || errorMsg.equals("") || errorMsg.toLowerCase().equals("null")) {
					status = Done_Result_ReOrder_Success;
				}
				else {
					if(errorMsg.contains("Invalid Session")) {
						status = Done_Result_ReOrder_Invalid_Session;
					}
					else {
						status = Done_Result_ReOrder_Fail;
					}
				}
			}
			else {
				status = Done_Result_ReOrder_None;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return status;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Re-inflates the layout and rebinds the views, then attaches the kept adapter to the new
		// ListView and refreshes it.
		setContentView(R.layout.link_list_edit);
		
		initResources();
		
		if(mAdapter!=null) {
			mAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After the edit screen reports a change, the list is reloaded from the server. That
		// replaces the adapter's rows and the snapshot with the server's current list.
		if(requestCode == EditLink && resultCode == RESULT_OK) {
			isEdit = true;
			getData();
		}
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode) {
			// Only sets the result here. Returning super lets the default back handling close the
			// activity.
			case KeyEvent.KEYCODE_BACK:
				if(isEdit) {
					setResult(RESULT_OK);
				}
			break;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case ShowLinkList:{
					showLinkList((JSONObject)msg.obj);
				}
				break;
				
				case MoreAction:{
					View v = (View)msg.obj;
					
					// Each row view's tag is the adapter's ViewHolder, and its position selects
					// the model to edit.
					LinkListEditAdapter.ViewHolder tempHolder = (LinkListEditAdapter.ViewHolder)v.getTag();
					LinkModel tempModel = mAdapter.getItem(tempHolder.position);
					
					Intent intent = new Intent(LinkListEdit.this, LinkAddAndEdit.class);

					// These extra keys are what the edit screen receives for the selected link.
					intent.putExtra("uniqueID", tempModel.UniqueID);
					intent.putExtra("label", tempModel.Label);
					intent.putExtra("type", tempModel.Type);
					intent.putExtra("url", tempModel.LinkURL);
					intent.putExtra("triggerID", tempModel.TriggerID);
					
					startActivityForResult(intent, EditLink);
				}
				break;
				
				case RemoveAction:{
					View v = (View)msg.obj;
					
					LinkListEditAdapter.ViewHolder tempHolder = (LinkListEditAdapter.ViewHolder)v.getTag();
					mAdapter.remove(tempHolder.position);
				}
				break;

				case DoneAction:{
					doneFinish(msg.arg1, msg.arg2);
				}
				break;
			}
		}
	}
}
