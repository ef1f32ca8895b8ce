/*
 * Shows one trigger's map points, fetched from the server, as colored markers, and opens event
 * details from a marker's info window. onCreate reads the session GUID, trigger ID, trigger name
 * and map center from the FwApp singleton, then shows a progress dialog and asks the map fragment
 * for its map. Once the map is ready, loadThread fetches the MapCoords JSON on a worker thread
 * into gJson and posts a message to handler. The handler runs setUpMap on the main thread, which
 * draws markers from gJson and installs the info-window adapter and click listeners. onResume and
 * onStop keep FwApp's active flag and background time up to date, and onResume sends the user to
 * Login_v2 when FwApp.backgroundOvertime() reports true.
 */
package net.valretra.phone.fwapp;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import valretra.core.FwApp;
import valretra.core.WCFMethod;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.valretra.phone.fwapp.dialog.CustomProgressDialog;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GaugeMap extends FragmentActivity implements GoogleMap.OnMarkerClickListener{
	public List<LatLng> allLatLng = new ArrayList<LatLng>();
	public ImageView imageLogo = null;
	public String guID = "";
	public String gaugesID = "";	
	/**
	 * Written by the worker thread in loadThread and read on the main thread by addMarkersToMap,
	 * but only after handler receives its message.
	 */
	private JSONObject gJson;
	private GoogleMap mMap;
	/**
	 * Initial camera target, also used when the response holds no marker points.
	 */
	private LatLng defaultLL;
	
	//For loading dialog
	private CustomProgressDialog progressDialog;
    
	View.OnClickListener  titlebtn = new View.OnClickListener() {
		 public void onClick(View v) {
				finish();
	     }
	};
	
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, which is
	 * the main thread, so setUpMap can touch the map here. msg.what is not checked. Any exception
	 * from drawing is logged and closes the dialog.
	 */
	Handler handler = new Handler()
	{
	    @Override
	    public void handleMessage(Message msg)
	    	{
	            super.handleMessage(msg);
	            try{
	            	setUpMap();
	            }catch(Exception e){
	            	// String.valueOf turns a null exception message into the text "null" before it
	            	// is logged.
	            	String err = String.valueOf(e.getMessage());
	            	Log.i("valretra",  err );
	            	stopProgressDialog();
	            }
	    	}
    };	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	FwApp.getInstance().addActivity(this);
    	// requestWindowFeature has to come before setContentView. setFeatureInt then swaps in the
    	// custom title bar layout once the content exists.
    	requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.gaugemap);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.gaugebar);		
		
		//For loading dialog
		startProgressDialog("PLEASE WAIT...");
		
		guID =  FwApp.getInstance().getGUID();
		gaugesID = FwApp.getInstance().getTriggerID();
		String triggerName =  FwApp.getInstance().getTriggerName();
		double lat = FwApp.getInstance().getCenterLat();
		double lon = FwApp.getInstance().getCenterLon();
		defaultLL = new LatLng(lat,lon);
	    TextView triggerName_text = (TextView) findViewById(R.id.triggerName_text);
	    triggerName_text.setText(triggerName);
		
		Button btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(titlebtn);
		
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
        	// mMap starts null on each new instance, so onCreate takes this getMapAsync branch.
        	// The else branch starts the load directly.
        	SupportMapFragment f = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        	// The fetch starts only inside onMapReady, so by the time setUpMap runs, mMap has
        	// already been assigned.
        	f.getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(GoogleMap googleMap) {
					mMap = googleMap;			            
		            // Check if we were successful in obtaining the map.
		            if (mMap != null) {
		                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(defaultLL,14));
		            }
		            loadThread();
				}
			});
        } else {                
        	loadThread();      	
        }  		
	}
	
	@Override	
	protected void onSaveInstanceState(Bundle outState) {
	    try {
	        // Errors while saving state are ignored.
	        super.onSaveInstanceState(outState);
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	}	
	
	/**
	 * Performs the network call off the main thread. The path carries the trigger ID as TID, and
	 * the GUID is passed separately to WCFMethod.
	 */
	public void loadThread(){
    	new Thread(new Runnable() {
    		@Override
    		public void run() {
    			try {
    				// Retrieving All map coordinates from Server
    				WCFMethod wcf = new WCFMethod("MapCoords?TID=" + gaugesID+"&GUID=",guID);    
    				// Non-object text makes the JSONObject constructor throw JSONException. That
    				// is caught below, so no message is posted and no markers are drawn.
    				gJson = new JSONObject(wcf.GetResult());
    				
    				if(gJson==null){
    					return;
    				}
    				
    				// getString throws JSONException when Error_Message is absent, which skips the
    				// message, so the response must carry that key. On "Invalid Session" the login
    				// screen opens and the message is still sent.
    				if(gJson.getString("Error_Message").contains("Invalid Session")){
    					Intent i = new Intent(GaugeMap.this, Login_v2.class);
    					startActivity(i);
    					stopProgressDialog();
    				}
					Message message=new Message();
					message.what=1;
					handler.sendMessage(message);					
					
    			} catch (ClientProtocolException e) {
    				String err = String.valueOf(e.getMessage());
					Log.i("valretra",  err );
    			} catch (IOException e) {
    				String err = String.valueOf(e.getMessage());
					Log.i("valretra",  err );
    			} catch (JSONException e) {
    				String err = e.getMessage();
					Log.i("valretra",  err );
    			} finally{
    				// Runs after success and after every caught failure, so the dialog is closed
    				// even when the request fails.
    				stopProgressDialog();
    			}
    		}

    	}).start();   		
	}
	
	/**
	 * Taken from the response's ViewGroupID. A nonzero value adds a button row to info windows and
	 * makes a window click open event details.
	 */
	int viewGroupID = 0;
	
	/**
	 * Draws the markers first, then installs the adapter that renders each marker's title as rows,
	 * and finally the click handlers that read viewGroupID.
	 */
	private void setUpMap() {
		addMarkersToMap();
		  
		mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
			
			@Override
            public View getInfoWindow(Marker marker) {
            	// Returning null keeps the default window frame and makes the map call
            	// getInfoContents for the inner view.
            	return null;
            }


			@Override
			public View getInfoContents(Marker marker) {
				View myContentView = getLayoutInflater().inflate(R.layout.map_custom_info_win, null);
				LinearLayout base_content = (LinearLayout) myContentView.findViewById(R.id.base_content);
				// The title holds the Bubble text, read as a JSON array of [label, value] pairs.
				// For example, [["Level","3.2"],["Status","OK"]] gives two rows, and a title that
				// is not an array gives none.
				String title = marker.getTitle();
				
				JSONArray lines;
				
				try {
					lines = new JSONArray(title);
				}catch(Exception e){
					lines = new JSONArray(); 
				}
				
				for(int i = 0 ; i < lines.length() ; i++){
					RelativeLayout lineView = (RelativeLayout) getLayoutInflater().inflate(R.layout.map_custom_info_line, null);
					
					String titleStr = "";
					String valueStr = "";
					try{
						JSONArray line = lines.getJSONArray(i);
						// A one-element pair leaves the value blank, and an empty pair gives two
						// blanks. An entry that is not an array still adds a row, with both fields
						// empty.
						if(line.length()>0){
							titleStr = line.getString(0);
						}
						if(line.length()>1){
							valueStr = line.getString(1);
						}
					
					}catch(Exception e){
						titleStr = "";
					}
					
					TextView title_field = (TextView) lineView.findViewById(R.id.title_field);
					title_field.setText(titleStr);
					TextView value_field = (TextView) lineView.findViewById(R.id.value_field);
					value_field.setText(valueStr);
					
					base_content.addView(lineView);	
				}
				
				if(viewGroupID !=0){
					View btnView = getLayoutInflater().inflate(R.layout.map_custom_info_btn, null);
					base_content.addView(btnView);	
				}
				
				return myContentView;
			}			
        	
        });
		
		mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() { 
			@Override
			public void onInfoWindowClick(Marker marker) {				
				if(viewGroupID !=0){
					// The snippet carries the EventID stored by addMarkersToMap.
					String eventId = marker.getSnippet();
					
			        Intent it = new Intent(GaugeMap.this, EventIncidentDetails.class);
			        it.putExtra("eventId", eventId);   
			        GaugeMap.this.startActivity(it);		
				}
			}
		});
		
		mMap.setOnMarkerClickListener(this);
		
		stopProgressDialog();           
	}

    private void addMarkersToMap() {
		try {
			// If ViewGroupID or p_MCL is missing, the catch below is taken before any marker is
			// added, and the camera stays where onMapReady put it.
			viewGroupID = gJson.getInt("ViewGroupID");
			JSONArray ja = gJson.getJSONArray("p_MCL");		
			
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			
			for(int i =0 ; i<ja.length() ;i++){
	 			String pincolor = ja.getJSONObject(i).getString("PinColor");
	 			String bubble = ja.getJSONObject(i).getString("Bubble");
	 			String eventID = ja.getJSONObject(i).getString("EventID");
	 			// Coordinates arrive as strings. A NumberFormatException is not caught here and
	 			// reaches the handler's catch.
	 			double latitude = Double.parseDouble(ja.getJSONObject(i).getString("Latitude"));
	 			double longitude = Double.parseDouble(ja.getJSONObject(i).getString("Longitude"));
	 			LatLng latlng = new LatLng(latitude, longitude);
	 			builder.include(latlng);
	 			// Only the exact uppercase strings FF0000, 00FF00 and 0000FF select a hue. Any
	 			// other value, such as 00ff00, falls back to red.
	 			float icon = BitmapDescriptorFactory.HUE_RED;
	 			if(pincolor.equals("FF0000")){
	 				icon = BitmapDescriptorFactory.HUE_RED;
		 		}else if(pincolor.equals("00FF00")){
		 			icon = BitmapDescriptorFactory.HUE_GREEN;
		 		}else if(pincolor.equals("0000FF")){
		 			icon = BitmapDescriptorFactory.HUE_BLUE;
		 		}
	 			
				mMap.addMarker(new MarkerOptions()
								.position(latlng)
								.icon(BitmapDescriptorFactory.defaultMarker(icon))
								.snippet(eventID)
								.title(bubble));		
			}
			// LatLngBounds.Builder.build throws IllegalStateException when no point was included,
			// so an empty list uses the default center instead.
			if(ja.length() == 0){
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(defaultLL,14));
			}else{
				LatLngBounds bounds = builder.build();
				// Fits every marker into view with 5 pixels of padding.
				mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 5)); 
			}
		} catch (JSONException e) {
			String err = e.getMessage();
			Log.i("valretra",  err );
			stopProgressDialog();
		}	

    }

	
	@Override
	public boolean onMarkerClick(Marker arg0) {
		// Returning false lets the map keep its default marker click behavior of centering on the
		// marker and opening its info window.
		return false;
	}
	
	@Override
	protected void onResume() {

		// isAppActive is false after onStop. Only then is the time spent in the background
		// checked, which can route to the login screen.
		if(!FwApp.getInstance().isAppActive()){
			//判断最小化或息屏后再唤醒，时效是否超时
			if(FwApp.getInstance().backgroundOvertime()){
	        	Intent it = new Intent(GaugeMap.this, Login_v2.class);
	        	it.putExtra("alertSendID", "");
	        	startActivity(it);	
			}	
		}
		
		// Resets the reference time and marks the app active for the next background check.
		FwApp.getInstance().setBackgroundTime(new Date());
		FwApp.getInstance().setAppActive(true);
		super.onResume();
	}
	
	@Override
	protected void onStop() {		
    	// Records when the screen left the foreground. onResume compares against this time.
    	FwApp.getInstance().setBackgroundTime(new Date());
		FwApp.getInstance().setAppActive(false);   	
		super.onStop();
	}
	
	
	
	/**
	 * 定义加载框
	 */
	protected synchronized void startProgressDialog(String msg){
		// Dismisses any earlier dialog first, so progressDialog is null afterwards and a fresh
		// dialog is always created. Both methods are synchronized because worker threads also call
		// stopProgressDialog.
		stopProgressDialog ();
		if (progressDialog == null){
			progressDialog = CustomProgressDialog.createDialog(GaugeMap.this);
			progressDialog.setMessage(msg);
		}
		progressDialog.show();
	}
	
	/**
	 * 停止加载框
	 */
	protected synchronized void stopProgressDialog(){
		
		if (progressDialog != null){
			 progressDialog.dismiss();
			 // Clearing the field makes repeated stop calls do nothing.
			 progressDialog = null;
		}
	}
}
