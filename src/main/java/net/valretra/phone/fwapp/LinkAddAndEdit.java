/*
 * Screen for creating or editing a link whose type is a trigger, a workspace or a URL, saved with
 * a FunctionKeySave request. Search typing is debounced: each text change schedules a
 * SearchTipThread one second out on scheduledExecutor and cancels the previous one, and the
 * surviving timer posts to MyHandler, which runs SearchTrigger on the main thread. SearchTrigger
 * fetches matches on a worker thread and tags the request with a fresh UUID kept on the adapter,
 * and updateTriggerList replaces the rows only for the reply whose tag still matches. Worker
 * threads hand their results back through MyHandler, whose handleMessage updates the views. The
 * canAutoSetLinkName flag lets the URL field, the chosen trigger and the workspace choice fill the
 * link name until the user types a name of their own.
 */
package net.valretra.phone.fwapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import valretra.core.BaseActivity;
import valretra.core.FwApp;
import valretra.core.WCFMethod;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.valretra.phone.fwapp.adapter.TriggerListAdapter;
import net.valretra.phone.fwapp.model.LinkModel;
import net.valretra.phone.fwapp.model.TriggerModel;
import net.valretra.phone.fwapp.view.InnerListView;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LinkAddAndEdit extends BaseActivity {
	/**
	 * Sent as the GUID parameter of every request; a reply whose Error_Message contains "Invalid
	 * Session" sends the user to Login_v2.
	 */
	public String gUID = "";

	/**
	 * Values for msg.what; each one selects a single action in MyHandler.handleMessage.
	 */
	private static final int SearchTrigger = 1;
	private static final int ShowTriggerList = 2;
	private static final int SaveFinish = 3;
	private static final int StopLoadingAnimation = 4;

	/**
	 * Used only for the debounce timers; network calls run on plain Threads.
	 */
	private ScheduledExecutorService scheduledExecutor = Executors.newScheduledThreadPool(10);
	/**
	 * The pending debounce timer; schedule cancels it before storing the new one, so only the
	 * latest query's timer is tracked.
	 */
	private ScheduledFuture scheduledFuture = null;

	private TriggerListAdapter triggerListAdapter;
	/**
	 * True while the link name may be overwritten by code; the linkName watcher clears it once the
	 * user types a non-blank name.
	 */
	private boolean canAutoSetLinkName = true;

	private TextView title;
	private ScrollView contentScrollView;
	private SearchView searchView;
	private RadioButton linkTypeTigger;
	private RadioButton linkTypeWorkSpace;
	private RadioButton linkTypeURL;
	private LinearLayout searchLayout;
	private InnerListView searchList;
	private EditText linkName;
	private EditText urltext;
	private Button saveBtn;
	private Button cancelBtn;
	private ImageView loadingImageView;
	private AnimationDrawable loadingImageAnimation;
	private LinearLayout loadingImageLayout;
	private LinearLayout urlLayout;
	private MyHandler handler;
	/**
	 * Last parsed server reply, written by worker threads and read by updateTriggerList; when
	 * real-time search is off it is fetched once and then filtered on the device.
	 */
	private JSONObject triggerJson;
	/**
	 * Latest query text; SearchTipThread fires only if its text still equals this.
	 */
	private String currentSearchTip;
	/**
	 * The in-flight search request, kept so that a newer search can Abort it.
	 */
	private WCFMethod triggerHttp;
	private InputMethodManager inputMethodManager;

	private TextView needmoreText;

	private String uniqueID = "00000000-0000-0000-0000-000000000000";
	/**
	 * Trigger passed in by the caller; its name is fetched on create and it is the fallback TID in
	 * save.
	 */
	private String triggerID = "";
	private boolean isEdit = false;
	/**
	 * When true every query goes to the server; when false the whole list is loaded once with an
	 * empty query and filtered by name locally.
	 */
	private boolean isRealTimeSearch = true;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);      
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.link_add);

		inputMethodManager = (InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE);

		handler = new MyHandler();
		// Views and listeners must exist before initModelData sets the intent's values, so that
		// the watchers and the type listener react to them.
		initResources();
		initSearchView();
		initModelData();
		if (!isRealTimeSearch) {
			SearchTrigger("");
		}

		// Runs after initModelData because triggerID is read from the intent there.
		getTriggerData(triggerID);
    }

    @Override
    protected void onDestroy() {
        // The search executor's threads end with the screen
        scheduledExecutor.shutdownNow();
        super.onDestroy();
    }
    
	private void initResources() {
		gUID = FwApp.getInstance().getGUID();
		title = (TextView) this.findViewById(R.id.title);
		contentScrollView = (ScrollView) this.findViewById(R.id.contentScrollView);
		searchView = (SearchView) findViewById(R.id.search_view);
		linkName = (EditText) this.findViewById(R.id.linkname);
		urltext = (EditText) this.findViewById(R.id.urltext);
        linkTypeTigger = (RadioButton) this.findViewById(R.id.linktypeTrigger);
        linkTypeWorkSpace = (RadioButton) this.findViewById(R.id.linktypeWorkSpace);
        linkTypeURL = (RadioButton) this.findViewById(R.id.linktypeWorkURL);
		searchLayout = (LinearLayout) this.findViewById(R.id.searchLayout);
		urlLayout = (LinearLayout) this.findViewById(R.id.urlLayout);
		searchList = (InnerListView) this.findViewById(R.id.searchList);
		searchList.parentScrollView = contentScrollView;

		saveBtn = (Button) findViewById(R.id.saveBtn);
		cancelBtn = (Button) findViewById(R.id.cancelBtn);
		
		loadingImageView = (ImageView) findViewById(R.id.loadingImageView);
		loadingImageAnimation = (AnimationDrawable) loadingImageView.getDrawable();
		loadingImageLayout = (LinearLayout) findViewById(R.id.loadingImageLayout);
		needmoreText = (TextView) findViewById(R.id.needmoreText);
			
		linkTypeTigger.setOnCheckedChangeListener(linkTypeChangeListener);
        linkTypeWorkSpace.setOnCheckedChangeListener(linkTypeChangeListener);
        linkTypeURL.setOnCheckedChangeListener(linkTypeChangeListener);
		// The listener is already attached, so this shows the search layout and hides the URL
		// layout.
		linkTypeTigger.setChecked(true);
		// The linkName watcher re-enables the button once the name is non-blank.
		saveBtn.setEnabled(false);
		
		triggerListAdapter = new TriggerListAdapter(this,new ArrayList<TriggerModel>(),searchList);
		searchList.setAdapter(triggerListAdapter);
		searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The name is filled only when the adapter accepts the selection, that is when
				// setCurPosition returns true.
				if(triggerListAdapter.setCurPosition(position))
				{
					TriggerModel tempModel = triggerListAdapter.getItem(position);
					if (canAutoSetLinkName) {
						// take focus from linkName so setting its text keeps auto-naming on
						searchView.requestFocus();
						linkName.setText(tempModel.Name);
					}
				}
			}
		});

		urltext.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (canAutoSetLinkName) {
					String urlValue = urltext.getText().toString().replace("http://", "").replace("https://", "");
					if (urlValue.indexOf("/") >= 0) {
						urlValue = urlValue.substring(0, urlValue.indexOf("/"));
					}
					linkName.setText(urlValue);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		linkName.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Only edits made while linkName has focus count as the user's own: clearing the
				// field turns auto-naming back on, any other text turns it off. Text set while
				// focus is elsewhere leaves the flag unchanged.
				if (linkName.hasFocus()) {
					if (linkName.getText().toString().trim().equals("")) {
						canAutoSetLinkName = true;
					} else {
						canAutoSetLinkName = false;
					}
				}
				saveBtn.setEnabled(!linkName.getText().toString().trim().equals(""));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		saveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});

		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	private void initModelData()
	{
		Bundle bundle = getIntent().getExtras();
		// Without a "type" extra tempType stays 0; the switch then checks a button only if 0
		// equals one of the LinkModel constants, otherwise the Trigger choice made in
		// initResources remains.
		int tempType = 0;
		if (bundle != null) {
			if (bundle.containsKey("uniqueID")) {
				uniqueID = bundle.getString("uniqueID");
			}
			// An empty uniqueID marks a new link and is replaced by the default value, which save
			// sends as UniqueID.
			if (!uniqueID.equals("")) {
				isEdit = true;
				title.setText(R.string.link_edit);
			} else {
				title.setText(R.string.link_new);
				uniqueID = "00000000-0000-0000-0000-000000000000";
			}

			if (bundle.containsKey("label")) {
				// Focus is taken first so the given label counts as typed by the user, which turns
				// auto-naming off when the label is non-blank.
				linkName.requestFocus();
				linkName.setText(bundle.getString("label"));
			}
			if (bundle.containsKey("type")) {
				tempType = bundle.getInt("type");

			}
			if (bundle.containsKey("url")) {
				urltext.setText(bundle.getString("url"));
			}
			if (bundle.containsKey("triggerID")) {
				triggerID = bundle.getString("triggerID");
			}
		}

		// A saved link keeps its type, so the type buttons are locked when editing.
		if (isEdit) {
			linkTypeTigger.setEnabled(false);
			linkTypeWorkSpace.setEnabled(false);
			linkTypeURL.setEnabled(false);
			searchLayout.setVisibility(View.VISIBLE);
		} else {
			linkTypeTigger.setEnabled(true);
			linkTypeWorkSpace.setEnabled(true);
			linkTypeURL.setEnabled(true);
			searchLayout.setVisibility(View.VISIBLE);
		}

		// setChecked fires linkTypeChangeListener, which shows the layout that matches the type.
		switch (tempType) {
		case LinkModel.Trigger:
			linkTypeTigger.setChecked(true);
			break;
		case LinkModel.URL:
			linkTypeURL.setChecked(true);
			break;
		case LinkModel.WorkSpace:
			linkTypeWorkSpace.setChecked(true);
			break;
		default:
			break;
		}
	}

	/**
	 * Runs only for a non-empty trigger ID and fetches that trigger through GetTriggerName. The
	 * reply goes to updateTriggerList with no SearchObj, so it is not filtered, and its first row
	 * becomes the selection.
	 */
	private void getTriggerData(String tid) {
		if (tid != null && !tid.equals("")) {
			startProgressDialog("PLEASE WAIT...");
			new Thread(new Runnable() {
				public void run() {
					try {
						WCFMethod wcf = new WCFMethod(String.format("/GetTriggerName?GUID=%1$s&TID=%2$s", gUID, tid), "");
						triggerJson = new JSONObject(wcf.GetResult());
						// Setting "" means the first query the user types differs from it, so
						// onQueryTextChange clears the rows shown from this reply.
						currentSearchTip = "";
						handler.sendMessage(handler.obtainMessage(ShowTriggerList, null));
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						stopProgressDialog();
					}
				}
			}).start();
		}
	}

	private void initSearchView() {
		searchView.setVisibility(View.VISIBLE);
		// The search field is opened and expanded at once instead of starting as an icon.
		searchView.setIconifiedByDefault(true);
		searchView.setIconified(false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			searchView.onActionViewExpanded();
		}
		searchView.setOnCloseListener(new SearchView.OnCloseListener(){
            @Override
            public boolean onClose() {
                // Returning true handles the close, so the default close behavior of SearchView
                // does not run.
                return true;
            }
        });
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			// query search
			public boolean onQueryTextSubmit(String query) {
				// Searching already happens on each text change; submit only hides the keyboard.
				hideSoftInput();
				return true;
			}

			// text change
			public boolean onQueryTextChange(String newText) {
				needmoreText.setVisibility(View.GONE);
				if (newText != null) {
					// While currentSearchTip is still null nothing is cleared; after that the old
					// rows are cleared as soon as the text changes.
					if (currentSearchTip != null && !currentSearchTip.equals(newText)) {
						triggerListAdapter.clear();
					}
					currentSearchTip = newText;
					showSearchTip(newText);
				}
				return true;
			}
		});
		EditSearchViewStyle(searchView);
	}
	
	public void showSearchTip(String newText) {
		// Waits 1000 ms, so a search runs only after the user pauses typing.
		scheduledFuture = this.schedule(new SearchTipThread(newText), 1000);// second
	}

	/**
	 * Cancelling with interrupt drops the earlier query: typing "a" at t=0 and "ab" at t=300 ms
	 * cancels the "a" timer, and only "ab" fires, at t=1300 ms.
	 */
	public ScheduledFuture<?> schedule(Runnable command, final long delayTimeMills) {
		if (scheduledFuture != null) {
			scheduledFuture.cancel(true);
		}
		scheduledFuture = scheduledExecutor.schedule(command, delayTimeMills, TimeUnit.MILLISECONDS);
		return scheduledFuture;
	}
	
	private void SearchTrigger(String searchText){
		// An older request still in flight is aborted so it does not compete with the new one.
		if (triggerHttp != null) {
			triggerHttp.Abort();
			triggerHttp = null;
		}
		// With keyLength 1, real-time search needs at least one character, so clearing the box
		// sends nothing. In the other mode any length passes, including the empty string that
		// onCreate uses to load the full list.
		int keyLength = 1;
		if (searchText.length() > 0 && searchText.length() < keyLength) {
			needmoreText.setVisibility(View.VISIBLE);
		}
		boolean canSearch = false;
		if (isRealTimeSearch) {
			canSearch = searchText.length() >= keyLength;
		} else {
			canSearch = !(searchText.length() != 0 && searchText.length() < keyLength);
		}
		if (canSearch) {
			loadingImageLayout.setVisibility(View.VISIBLE);
			loadingImageAnimation.start();

			// The loading overlay takes the list's height so it covers the same area.
			ViewGroup.LayoutParams loadingParams = loadingImageLayout.getLayoutParams();
			loadingParams.height = searchList.getLayoutParams().height;
			loadingImageLayout.setLayoutParams(loadingParams);
			
			// The tag goes on the adapter now and comes back with the reply; if a later search has
			// replaced it by then, updateTriggerList discards this reply.
			final String UUIDTag = UUID.randomUUID().toString();
			triggerListAdapter.UUIDTag = UUIDTag;
			new Thread(new Runnable() {
				public void run() {
					try {
						// In local-filter mode the server is asked only once; after that the
						// cached triggerJson is filtered again by the new text.
						if (isRealTimeSearch || triggerJson == null) {
							triggerHttp = new WCFMethod(String.format("TriggerSearch?GUID=%1$s&Keywords=%2$s", gUID,
									URLEncoder.encode(searchText)), "");
							triggerJson = new JSONObject(triggerHttp.GetResult());
						}
						handler.sendMessage(handler.obtainMessage(ShowTriggerList, new SearchObj(UUIDTag, searchText)));
					} catch (ClientProtocolException e) {
						// Failures post StopLoadingAnimation so that MyHandler stops the spinner.
						handler.sendMessage(handler.obtainMessage(StopLoadingAnimation));
						e.printStackTrace();
					} catch (IOException e) {
						handler.sendMessage(handler.obtainMessage(StopLoadingAnimation));
						e.printStackTrace();
					} catch (Exception e) {
						handler.sendMessage(handler.obtainMessage(StopLoadingAnimation));
						e.printStackTrace();
					}
				}
			}).start();
		}
	}
	
	private void stopLoadingAnimation(){
		loadingImageAnimation.stop();
		loadingImageLayout.setVisibility(View.GONE);
	}
	
	/**
	 * Turns triggerJson into rows: an error row first if Error_Message is set, then each RowData
	 * entry that passes the filter. A null searchObj means the rows came from getTriggerData.
	 */
	private void updateTriggerList(SearchObj searchObj){
		if (triggerJson != null) {
			try {
				ArrayList<TriggerModel> tempTriggerModels = new ArrayList<TriggerModel>();
				
				String errorMessage = triggerJson.getString("Error_Message");
				if (errorMessage != null && !errorMessage.equals("")) {
					// An expired session opens Login_v2 and closes this screen; any other message
					// becomes a row with TriggerModel.ErrorId that shows the text.
					if (errorMessage.contains("Invalid Session")) {
						Intent i = new Intent(this, Login_v2.class);
						startActivity(i);
						finish();
						stopProgressDialog();
					} else {
						TriggerModel tempModel = new TriggerModel();
						tempModel.Id = TriggerModel.ErrorId;
						tempModel.Name = errorMessage;
						tempTriggerModels.add(tempModel);
					}
				}
				JSONArray tempArray = triggerJson.getJSONArray("RowData");
				boolean chooseFirst = false;
				for (int i = 0; i < tempArray.length(); i++) {
					JSONObject tempDatas = tempArray.getJSONObject(i);
					// Rows are filtered here only in local mode with a non-empty query, by a
					// case-insensitive substring match on Name; for example, "door" keeps "Front
					// Door".
					if (isRealTimeSearch
							|| searchObj==null
							|| searchObj.text.equals("")
							|| tempDatas.getString("Name").toLowerCase()
							.contains(searchObj.text.toLowerCase())) {
						TriggerModel tempModel = new TriggerModel();
						tempModel.Id = tempDatas.getString("ID");
						tempModel.Name = tempDatas.getString("Name");
						tempTriggerModels.add(tempModel);
						// For the getTriggerData reply, the first row is selected as soon as at
						// least one row was added.
						if(searchObj==null)
						{
							chooseFirst = true;
						}
					}
				}

				// Only a reply that carries the latest tag replaces the rows; stale replies are
				// dropped.
				if (searchObj==null || searchObj.tag.equals(triggerListAdapter.UUIDTag)) {
					triggerListAdapter.clear();
					loadingImageAnimation.stop();
					loadingImageLayout.setVisibility(View.GONE);
					triggerListAdapter.add(tempTriggerModels);
				}
				if(chooseFirst){
					triggerListAdapter.setCurPosition(0);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Gathers the type, trigger ID, URL and name and sends FunctionKeySave on a worker thread; the
	 * parsed reply goes to saveFinish through MyHandler.
	 */
	private void save() {
		startProgressDialog("PLEASE WAIT...");
		new Thread(new Runnable() {
			public void run() {
				try {
					int tempType = 0;
					String tempTriggerId = "";
					String urlValue = "";
					if (linkTypeTigger.isChecked()) {
						tempType = LinkModel.Trigger;
						TriggerModel triggerModel = triggerListAdapter.getCurItem();
						if (triggerModel != null) {
							tempTriggerId = triggerModel.Id;
						}
						// If no row is selected, or the selected row has an empty ID, the trigger
						// passed in by the caller is kept.
						if (tempTriggerId.equals("")) {
							tempTriggerId = triggerID;
						}
					} else if (linkTypeWorkSpace.isChecked()) {
						tempType = LinkModel.WorkSpace;
					} else if (linkTypeURL.isChecked()) {
						tempType = LinkModel.URL;
						urlValue = URLEncoder.encode(urltext.getText().toString());
					}
					// The label and URL are URL-encoded because they go into the query string; the
					// workspace type sends empty TID and URL.
					String linkNameValue = URLEncoder.encode(linkName.getText().toString());

					String requestUrl = String.format(
							"FunctionKeySave?GUID=%1$s&Type=%2$s&Label=%3$s&TID=%4$s&URL=%5$s&UniqueID=%6$s", gUID,
							tempType, linkNameValue, tempTriggerId, urlValue, uniqueID);
					WCFMethod wcf = new WCFMethod(requestUrl, "");
					handler.sendMessage(handler.obtainMessage(SaveFinish, new JSONObject(wcf.GetResult())));
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					stopProgressDialog();
				}
			}
		}).start();
	}

	/**
	 * Handles the reply on the main thread and closes the screen with RESULT_OK only when
	 * Error_Message is empty.
	 */
	private void saveFinish(JSONObject result){
		try {
			String errorMsg = result.getString("Error_Message");
			// An Error_Message of "null", in any letter case, counts as no error, the same as an
			// empty string.
			if (errorMsg == null || errorMsg.equals("") || errorMsg.toLowerCase().equals("null")) {
				Toast.makeText(getApplicationContext(), "Save Success", Toast.LENGTH_SHORT).show();
				setResult(RESULT_OK);
				finish();
			} else {
				if (errorMsg.contains("Invalid Session")) {
					Intent i = new Intent(this, Login_v2.class);
					startActivity(i);
					finish();
					stopProgressDialog();
				} else {
					Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Acts only on the button that became checked: it hides both optional layouts, then shows the
	 * one for that type.
	 */
	CompoundButton.OnCheckedChangeListener linkTypeChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				searchLayout.setVisibility(View.GONE);
				urlLayout.setVisibility(View.GONE);
				switch (buttonView.getId()) {
				case R.id.linktypeTrigger:
					searchLayout.setVisibility(View.VISIBLE);
					break;
				case R.id.linktypeWorkSpace:
					// Choosing a workspace fills in the workspace name only while auto-naming is
					// on.
					if (canAutoSetLinkName) {
						linkName.setText(R.string.link_type_workspace);
					}
					break;
				case R.id.linktypeWorkURL:
					urlLayout.setVisibility(View.VISIBLE);
					break;
				}
			}
		}
	};

	/**
	 * Created in onCreate, so handleMessage runs on the main thread and is where worker-thread
	 * results reach the views.
	 */
	private class MyHandler extends Handler {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SearchTrigger:
				SearchTrigger((String)msg.obj);
				break;
			case ShowTriggerList:
				updateTriggerList((SearchObj)msg.obj);
				break;
			case SaveFinish:
				saveFinish((JSONObject)msg.obj);
				break;
			case StopLoadingAnimation:
				stopLoadingAnimation();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Pairs a search's UUID tag with its query text so that updateTriggerList can drop stale
	 * replies and filter locally.
	 */
	class SearchObj {
		public SearchObj(String tag,String text) {
			this.tag = tag;
			this.text = text;
		}
		String tag;
		String text;
	}

	class SearchTipThread implements Runnable {
		String newText;
		public SearchTipThread(String newText) {
			this.newText = newText;
		}

		public void run() {
			// The cancelled timer may already be running, so the text is checked again against the
			// latest query before the search is posted.
			if (newText != null && newText.equals(currentSearchTip)) {
				handler.sendMessage(handler.obtainMessage(SearchTrigger, newText));
			}
		}
	}

	private void hideSoftInput() {
		// The keyboard is hidden only if some view has focus; then focus leaves the search field.
		if (inputMethodManager != null) {
			View v = getCurrentFocus();
			if (v != null) {
				inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
				searchView.clearFocus();
			}
		}
	}

	/**
	 * Reaches SearchView's private field "mSearchPlate" by reflection to change its background; if
	 * the field is missing or not accessible, the exception is printed and the default look stays.
	 */
	private void EditSearchViewStyle(SearchView mSearchView) {
		try {
			Field ownField = mSearchView.getClass().getDeclaredField("mSearchPlate");
			ownField.setAccessible(true);
			View mView = (View) ownField.get(mSearchView);
			mView.setBackgroundDrawable(getResources().getDrawable(R.drawable.text_bg));
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
}
