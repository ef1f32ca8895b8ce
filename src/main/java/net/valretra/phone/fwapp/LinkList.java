/*
 * Shows the user's list of link entries loaded through WCFMethod, and lets the user open, delete,
 * add and edit them, go to gauge setup, or log out. Each service call (getData, delete, getUrl)
 * runs on a new background thread with the session GUID read at startup. The result is posted to a
 * Handler on the main thread, which picks showLinkList, deleteFinish, openURL or invalidSession by
 * message code. An "Invalid Session" error opens Login_v2 and finishes this screen. An OK result
 * from the add or edit screens reloads the list.
 */
package net.valretra.phone.fwapp;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import com.zalvotor.swipelistview.SwipeMenu;
import com.zalvotor.swipelistview.SwipeMenuCreator;
import com.zalvotor.swipelistview.SwipeMenuItem;
import com.zalvotor.swipelistview.SwipeMenuListView;

import valretra.core.BaseActivity;
import valretra.core.FwApp;
import valretra.core.WCFMethod;

import java.io.IOException;
import java.util.ArrayList;

import net.valretra.phone.fwapp.adapter.LinkListAdapter;
import net.valretra.phone.fwapp.model.LinkModel;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LinkList extends BaseActivity
{
	private LinkListAdapter mAdapter;
	private Button editBtn;
	private Button doneBtn;
	private Button gaugesetupBtn;
	private Button logoutBtn;
	private MyHandler handler;
	private SwipeMenuListView listView;
	/**
	 * Session GUID copied from FwApp in initResources. It is put into every service query and
	 * replaces the "{GUID}" placeholder in stored link URLs.
	 */
	public String gUID = "";

	/**
	 * Codes 0 to 4 are Handler message codes. 10 and 11 are request codes for
	 * startActivityForResult, handled in onActivityResult, never sent as messages.
	 */
	private static final int ShowLinkList = 0;
	private static final int DeleteFinish = 1;
	private static final int OpenURL = 2;
	private static final int Invalid_Session = 3;
	private static final int ShowListAnim = 4;
	private static final int AddNewLink = 10;
	private static final int EditLinkList = 11;

	/**
	 * Set on the UI thread just before the delete worker starts, which reads it instead of taking
	 * a parameter.
	 */
	private String deleteId;
	/**
	 * Set by getUrl on the UI thread and read by its worker thread to pick how the URL is
	 * resolved.
	 */
	private LinkModel clickLinkModel;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.link_list);

		// Must run before getData, which needs both the handler and gUID that initResources sets.
		initResources();
		getData();
	}

	/**
	 * Created in initResources, called from onCreate, so it runs on the main thread. Every view
	 * and adapter change made from worker results therefore happens on the UI thread.
	 */
	private class MyHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case ShowLinkList:
					showLinkList((JSONObject) msg.obj);
					break;

				case DeleteFinish:
					deleteFinish((JSONObject) msg.obj);
					break;

				case OpenURL:
					openURL((String) msg.obj);
					break;

				case Invalid_Session:
					invalidSession();
					break;

				// Sent after every getData attempt, even a failed one, so the list is still
				// revealed when loading fails.
				case ShowListAnim:
					SwapListVisible(true);
					break;
			}
		}
	}

	private void initResources()
	{
		gUID = FwApp.getInstance().getGUID();
		handler = new MyHandler();
		editBtn = (Button) findViewById(R.id.editBtn);
		doneBtn = (Button) findViewById(R.id.doneBtn);
		gaugesetupBtn = (Button) findViewById(R.id.gaugesetupBtn);
        logoutBtn = (Button) findViewById(R.id.logoutBtn);

		initListView();

		editBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(LinkList.this, LinkListEdit.class);
				// Uses request code EditLinkList so an OK result from the edit screen triggers a
				// reload in onActivityResult.
				startActivityForResult(intent, EditLinkList);
			}
		});

		doneBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		gaugesetupBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(LinkList.this, GaugeSetup.class);
				startActivity(intent);
			}
		});

        logoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuLogout();
            }
        });
	}

	// Adapter item types: 11 is a link item, 12 is the "add new link" item
	private void initListView()
	{
		listView = (SwipeMenuListView) findViewById(R.id.listView);
		mAdapter = new LinkListAdapter(this, new ArrayList<LinkModel>());
		listView.setAdapter(mAdapter);
		// The list starts hidden and is revealed with an animation once loading ends.
		SwapListVisible(false);

		SwipeMenuCreator creator = new SwipeMenuCreator()
		{
			@Override
			public void create(SwipeMenu menu)
			{
				createDeleteMenu(menu);
			}

			private void createDeleteMenu(SwipeMenu menu)
			{
				SwipeMenuItem item = new SwipeMenuItem(getApplicationContext());
				// Every row gets one swipe item, so a tap on it arrives as menu index 0.
				item.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
				item.setWidth(dp2px(90));
				item.setIcon(R.drawable.swipelist_action_discard);
				menu.addMenuItem(item);
			}
		};

		listView.setMenuCreator(creator);
		listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu, int index)
			{
				LinkModel item = mAdapter.getItem(position);

				switch (index)
				{
					case 0:
						// Only data rows can be deleted. A swipe on the "add new link" row does
						// nothing here.
						if (mAdapter.getItemType(position) == LinkModel.DATAROW)
						{
							delete(item.UniqueID);
						}
						break;
				}

				return false;
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id)
			{
				// Also records the tapped position. deleteFinish later removes the row at the last
				// recorded position.
				mAdapter.setCurPosition(position);
				if (mAdapter.getItemType(position) == LinkModel.NEWBUTTON)
				{
					Intent intent = new Intent(LinkList.this, LinkAddAndEdit.class);
					startActivityForResult(intent, AddNewLink);
				}
				else if (mAdapter.getItemType(position) == LinkModel.DATAROW)
				{
					LinkModel model = mAdapter.getItem(position);
					getUrl(model);
				}
			}
		});

		listView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener()
		{
			@Override
			public void onSwipeStart(int position)
			{
				// Records the swiped row. When FunctionKeyRemove succeeds, deleteFinish removes
				// whichever position was recorded last.
				mAdapter.setCurPosition(position);
			}

			@Override
			public void onSwipeEnd(int position)
			{
				// Closes the menu at once on non-data rows, so the add-new row never stays open
				// showing a delete item.
				if (mAdapter.getItemType(position) != LinkModel.DATAROW)
				{
					listView.smoothCloseMenu();
				}
			}
		});
	}

	/**
	 * Trigger links ask the service for a URL by TriggerID. URL and WorkSpace links swap "{GUID}"
	 * in LinkURL for gUID. With LinkURL "page?id={GUID}" and gUID "42", openURL gets "page?id=42".
	 * Any other type leaves tempUrl empty.
	 */
	private void getUrl(LinkModel model)
	{
		clickLinkModel = model;
		startProgressDialog("PLEASE WAIT...");
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					boolean invalidSession = false;
					try
					{
						String tempUrl = "";
						WCFMethod wcf;
						switch (clickLinkModel.Type)
						{
							case LinkModel.Trigger:
								wcf = new WCFMethod(String.format("GetURL?GUID=%1$s&TID=%2$s", gUID, clickLinkModel.TriggerID), "");
								JSONObject tempJson = new JSONObject(wcf.GetResult());
								String errorMsg = tempJson.getString("Error_Message");
								// An error message that is not empty and not the literal text
								// "null" means failure. The break leaves tempUrl empty, so unless
								// the session is invalid, openURL receives "" and does nothing.
								if (errorMsg != null && !errorMsg.equals("") && !errorMsg.toLowerCase().equals("null"))
								{
									if (errorMsg.contains("Invalid Session"))
										invalidSession = true;
									break;
								}
								else
								{
									tempUrl = tempJson.getString("URL");
								}
								break;
							case LinkModel.URL:
								if (clickLinkModel.LinkURL != null) {
									tempUrl = clickLinkModel.LinkURL.replace("{GUID}", gUID);
								}
								break;
							case LinkModel.WorkSpace:
								if (clickLinkModel.LinkURL != null) {
									tempUrl = clickLinkModel.LinkURL.replace("{GUID}", gUID);
								}
								break;
						}
						if (invalidSession)
							handler.sendMessage(handler.obtainMessage(Invalid_Session));
						else
							handler.sendMessage(handler.obtainMessage(OpenURL, tempUrl));
					}
					catch (ClientProtocolException e)
					{
						e.printStackTrace();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				finally
				{
					// Runs whether or not the request or parsing threw, so the dialog closes even
					// though no message is posted on failure.
					stopProgressDialog();
				}
			}
		}).start();
	}

	private void openURL(String url)
	{
		try
		{
			// A null or empty URL is ignored. Any exception from parsing or launching is ignored
			// too, so nothing happens if no app handles the URI.
			if (url != null && !url.equals(""))
			{
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		}
		catch (Exception e)
		{
		}
	}

	private void getData()
	{
		startProgressDialog("PLEASE WAIT...");
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// The reply is expected to hold "Error_Message" and a "FunctionKeys" array,
					// both read in showLinkList.
					WCFMethod wcf = new WCFMethod(String.format("GetFunctionKeys?GUID=%1$s", gUID), "");
					JSONObject tempJson = new JSONObject(wcf.GetResult());
					// When the request or JSON parsing throws, no ShowLinkList message is sent and
					// the adapter keeps its current rows.
					handler.sendMessage(handler.obtainMessage(ShowLinkList, tempJson));
				}
				catch (ClientProtocolException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					stopProgressDialog();
					handler.sendMessage(handler.obtainMessage(ShowListAnim));
				}
			}
		}).start();
	}

	private void delete(String id)
	{
		deleteId = id;
		startProgressDialog("PLEASE WAIT...");
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Removes the entry on the server by UniqueID. The local row is removed only
					// in deleteFinish, after the reply is checked.
					WCFMethod wcf = new WCFMethod(String.format("FunctionKeyRemove?GUID=%1$s&UniqueID=%2$s", gUID, deleteId), "");
					JSONObject tempJson = new JSONObject(wcf.GetResult());
					handler.sendMessage(handler.obtainMessage(DeleteFinish, tempJson));
				}
				catch (ClientProtocolException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					stopProgressDialog();
				}
			}
		}).start();
	}

	private void deleteFinish(JSONObject result)
	{
		try
		{
			String errorMsg = result.getString("Error_Message");
			// Same success rule as getUrl: an error message that is null, empty or the text "null"
			// means the delete worked.
			if (errorMsg == null || errorMsg.equals("") || errorMsg.toLowerCase().equals("null"))
			{
				mAdapter.remove(mAdapter.getCurPosition());
				Toast.makeText(getApplicationContext(), "Delete Success", Toast.LENGTH_SHORT).show();
			}
			else
			{
				if (errorMsg.contains("Invalid Session"))
				{
					Intent i = new Intent(this, Login_v2.class);
					startActivity(i);
					finish();
					stopProgressDialog();
				}
				else
				{
					Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Animates only on a change from hidden to visible. showLinkList and the ShowListAnim message
	 * both ask to show the list, and only the first call animates.
	 */
	private void SwapListVisible(boolean state){
		//show
		if(state){
			if(listView.getVisibility() != View.VISIBLE)
			{
				listView.setVisibility(View.VISIBLE);
				Animation anim = AnimationUtils.loadAnimation(this, R.anim.list_bottom_to_top);
				listView.startAnimation(anim);
			}
		}
		//hide
		else
		{
			listView.setVisibility(View.INVISIBLE);
		}
	}

	private void showLinkList(JSONObject data)
	{
		// Reveals the list even when data is null. In that case the adapter is left unchanged.
		SwapListVisible(true);

		if (data != null)
		{
			// The list is cleared before parsing. tempList is added after the catch, so rows
			// parsed before a JSON error are kept. If the third entry lacks "Icon", the first two
			// are still shown.
			mAdapter.clear();
			ArrayList<LinkModel> tempList = new ArrayList<LinkModel>();
			try
			{
				String errorMessage = data.getString("Error_Message");
				if (errorMessage != null && errorMessage.contains("Invalid Session"))
				{
					// After opening Login_v2, the method still goes on to parse FunctionKeys.
					Intent i = new Intent(this, Login_v2.class);
					startActivity(i);
					finish();
					stopProgressDialog();
				}

				JSONArray tempArray = data.getJSONArray("FunctionKeys");
				for (int i = 0; i < tempArray.length(); i++)
				{
					JSONObject tempObject = tempArray.getJSONObject(i);

					LinkModel tempModel = new LinkModel();
					tempModel.Icon = tempObject.getString("Icon");
					tempModel.Label = tempObject.getString("Label");
					tempModel.OrderID = tempObject.getInt("OrderID");
					tempModel.TriggerID = tempObject.getString("TriggerID");
					tempModel.Type = tempObject.getInt("Type");
					// The stored URL comes from the "OrigURL" key. getUrl replaces its "{GUID}"
					// placeholder when the link is tapped.
					tempModel.LinkURL = tempObject.getString("OrigURL");
					tempModel.UniqueID = tempObject.getString("UniqueID");
					tempList.add(tempModel);
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			mAdapter.add(tempList);
		}
	}

	private void invalidSession()
	{
		Intent i = new Intent(this, Login_v2.class);
		startActivity(i);
		finish();
		stopProgressDialog();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only RESULT_OK reloads. A cancelled add or edit screen leaves the list as it is.
		if (resultCode == RESULT_OK)
		{
			switch (requestCode)
			{
				case EditLinkList:
				case AddNewLink:
					getData();
					break;
			}
		}
	}

	private int dp2px(int dp)
	{
		// Scales by screen density and truncates to an int. At density 2.0, 90 dp gives 180 px,
		// and at 1.5 it gives 135 px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
	}
}
