/*
 * Holds process-wide state through one lazily built singleton: the registered activities, the
 * session GUID, trigger id and name, a map centre, three thread references, a foreground flag with
 * the time the app went to the background, and a cached RSA key pair. BaseActivity writes the flag
 * and the time, and backgroundOvertime reads the time to decide when login is needed again.
 * validGuid asks the remote Validate endpoint whether a session is still valid. Text is encrypted
 * with the public key and encoded as Base64, and DecryptData reverses this with the private key;
 * both keys are loaded from app-private files.
 */
package valretra.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.StrictMode;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class FwApp extends Application {

	/**
	 * context, activity list
	 */
	private List<Activity> mList = new LinkedList<Activity>();
	/**
	 * Assigned only in getInstance; the shown code never clears it.
	 */
	private static FwApp instance;

	/**
	 * Login identification
	 */
	private String gUID;
	private String gTriggerID;
	private String gTriggerName;
	private double centerLat = 33.049147;//default center lat
	private double centerLon = -117.284285;//default center lon
	private Thread gaugeThread;
	private Thread alertThread;
	private Thread triggerThread;
	/**
	 * These start as true and the construction time, so backgroundOvertime measures from creation
	 * until the first onStop saves a real background time.
	 */
	private boolean isAppActive = true;
	private Date backgroundTime = new Date();
	private PublicKey  publicKey;
	private PrivateKey privateKey;
	
	/**
	 * Constructor
	 */
	private FwApp() {
		super();
	}

	/**
	 * Synchronized so that two first calls running at once cannot each build an instance.
	 */
	public static synchronized FwApp getInstance() {
		if (null == instance) {
			instance = new FwApp();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		// contains matches by equals, so an activity registered twice is still finished only once.
		if (!mList.contains(activity)) {
			mList.add(activity);
		}
	}

	// Clear activities
	public void clearActivities() {
		for (Activity activity : mList) {
			if (null != activity) {
				// Each finish has its own try, so one failure does not stop the rest; the list is
				// then emptied so finished activities are no longer held.
				try {
					activity.finish();
				} catch (Exception e) {
				}
			}
		}
		mList.clear();
	}

	// Finish multiple activities
	public void exit() {
		// One try surrounds the whole loop, so an exception skips the remaining finishes, but
		// finally still ends the process with System.exit(0).
		try {
			for (Activity activity : mList) {
				if (activity != null) {
					activity.finish();
				}
			}
		} catch (Exception e) {
			Log.i("valretra", String.valueOf(e.getMessage()));
		} finally {
			System.exit(0);
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		System.gc();
	}

	/**
	 * Get GUID
	 * 
	 * @return
	 */
	public String getGUID() {
		return gUID;
	}

	public void setGUID(String guid) {
		gUID = guid;
	}

	/**
	 * Get trigger id
	 * 
	 * @return
	 */
	public String getTriggerID() {
		return gTriggerID;
	}

	public void setTriggerID(String triggerId) {
		gTriggerID = triggerId;
	}

	/**
	 * Get trigger name
	 * 
	 * @return
	 */
	public String getTriggerName() {
		return gTriggerName;
	}

	public void setTriggerName(String triggerName) {
		gTriggerName = triggerName;
	}
    /**
     * Get center lat value
     * @return
     */
	public double getCenterLat() {
		return centerLat;
	}

	public void setCenterLat(double lat) {
		this.centerLat = lat;
	}

	/**
	 * Get center lon value
	 * @return
	 */
	public double getCenterLon() {
		return centerLon;
	}

	public void setCenterLon(double lon) {
		this.centerLon = lon;
	}

	/**
	 * Get gauge thread
	 * @return
	 */
	public Thread getGaugeThread() {
		return gaugeThread;
	}

	public void setGaugeThread(Thread gaugeThread) {
		this.gaugeThread = gaugeThread;
	}

	/**
	 * Get alert thread
	 * @return
	 */
	public Thread getAlertThread() {
		return alertThread;
	}

	public void setAlertThread(Thread alertThread) {
		this.alertThread = alertThread;
	}

	/**
	 * Get trigger thread
	 * @return
	 */
	public Thread getTriggerThread() {
		return triggerThread;
	}

	public void setTriggerThread(Thread triggerThread) {
		this.triggerThread = triggerThread;
	}

	/**
	 * Get is app active
	 * @return
	 */
	public boolean isAppActive() {
		return isAppActive;
	}

	public void setAppActive(boolean isAppActive) {
		this.isAppActive = isAppActive;
	}

	/**
	 * Get background time
	 * @return
	 */
	public Date getBackgroundTime() {
		return backgroundTime;
	}

	public void setBackgroundTime(Date backgroundTime) {
		this.backgroundTime = backgroundTime;
	}

	/**
	 * Validate GUID
	 * 
	 * @param guID
	 * @return
	 */
	public boolean validGuid(String guID) {
		// Starts true: only an "Invalid Session" substring in Error_Message, or a failed request
		// or parse, makes the result false. Any other message, even an empty one, counts as valid.
		boolean valid = true;

		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.detectDiskReads().detectDiskWrites().detectNetwork()
				.penaltyLog().build();
		StrictMode.setThreadPolicy(policy);

		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
				.detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath()
				.build());

		WCFMethod wcf = new WCFMethod("Validate?GUID=", guID);

		try {
			JSONObject json = new JSONObject(wcf.GetResult());
			// getString throws JSONException when the key is missing, which is caught below and
			// gives false.
			String errMsg = json.getString("Error_Message");

			if (errMsg.contains("Invalid Session")) {
				valid = false;
			}
		} catch (ClientProtocolException e) {
			valid = false;
			Log.i("valretra", String.valueOf(e.getMessage()));

		} catch (JSONException e) {
			valid = false;
			Log.i("valretra", e.getMessage());
		} catch (IOException e) {
			valid = false;
			Log.i("valretra", String.valueOf(e.getMessage()));
		}
		return valid;
	}

	public boolean isNetworkConnected(Context context) {
		boolean netType = false;
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		// With no active network, this returns false.
		if (networkInfo == null) {
			return netType;
		} else {
			int nType = networkInfo.getType();

			// Only mobile and WiFi count as connected; any other network type returns false.
			if (nType == ConnectivityManager.TYPE_MOBILE) {
				netType = true;
			} else if (nType == ConnectivityManager.TYPE_WIFI) {
				netType = true;
			}

		}
		return netType;
	}

	public boolean backgroundOvertime() {
		boolean isOvertime = false;

		Date now = new Date();
		// 1000 * 60 * 5 is 300000 ms, or five minutes. after is strict: with backgroundTime at t,
		// now equal to t + 300000 gives false and t + 300001 gives true.
		Date appointTime = new Date(backgroundTime.getTime() + 1000 * 60 * 5);

		if (now.after(appointTime))
			isOvertime = true;

		return isOvertime;
	}

	public static String GetDeviceUUId(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				"device_info", Context.MODE_PRIVATE);
		String deviceId = preferences.getString("device_id", "");
		// An empty stored value counts as absent. The first call stores a random UUID, and later
		// calls return it until the app data is cleared.
		if (deviceId.equals("")) {
			SharedPreferences.Editor editor = preferences.edit();
			deviceId = UUID.randomUUID().toString();
			editor.putString("device_id", deviceId);
			editor.commit();
		}

		return deviceId;
	}
	
	public PublicKey getRSAPublicKey(Context context) {
		// The key is cached after the first successful load; a failure leaves it null, so the next
		// call tries again.
		if (publicKey == null) {
			try {
				// The key pair is made on first use and kept in the app's private files, so no
				// private key ships inside the package.
				if (!context.getFileStreamPath("rsa_public_key.pem").exists()) {
					RSAUtils.saveKeyPair(context, "rsa_private_key.pem", "rsa_public_key.pem");
				}
				InputStream inPublic = context.openFileInput("rsa_public_key.pem");
				publicKey = RSAUtils.loadPublicKey(inPublic);
			} catch (Exception e) {
				publicKey = null;
			}
		}
		return publicKey;
	}

	public PrivateKey getRSAPrivateKey(Context context) {
		if (privateKey == null) {
			try {
				// Nothing is generated here; if the file is absent, openFileInput throws and null
				// is returned, and getRSAPublicKey is the path that creates it.
				InputStream inPrivate = context.openFileInput("rsa_private_key.pem");
				privateKey = RSAUtils.loadPrivateKey(inPrivate);
			} catch (Exception e) {
				privateKey = null;
			}
		}
		return privateKey;
	}

	public String EncryptData(String source, Context context) {
		final PublicKey tempPublicKey = getRSAPublicKey(context);

		String result = null;
		if (tempPublicKey != null) {
			try {
				// getBytes uses the platform default charset, as does new String in DecryptData,
				// so a round trip on the same device gives back the same text.
				byte[] encryptByte = RSAUtils.encryptData(source.getBytes(),
						tempPublicKey);
				result = Base64Utils.encode(encryptByte);
			} catch (Exception e) {
			}
		}

		// Nothing is kept when encryption is unavailable, so the source never goes out in plain text
		if (result == null) {
			result = "";
		}

		return result;
	}

	public String DecryptData(String source, Context context) {
		PrivateKey tempPrivateKey = getRSAPrivateKey(context);

		String result = null;
		if (tempPrivateKey != null) {
			try {
				byte[] decryptByte = RSAUtils.decryptData(
						Base64Utils.decode(source), tempPrivateKey);
				result = new String(decryptByte);
			} catch (Exception e) {
			}
		}

		// Falls back to the source as given when decryption is unavailable
		if (result == null) {
			result = source;
		}

		return result;
	}

}
