/*
 * Gives every activity that extends it the shared session behaviour kept in the FwApp singleton.
 * Each instance registers itself with FwApp on creation. onStop records when the whole app left
 * the foreground, and onResume uses that record to send the user to Login_v2 after more than five
 * minutes away. Logout calls the remote Logout endpoint, wipes the saved credentials, then
 * finishes all registered activities and ends the process. Helpers for a single progress dialog
 * and a two-button alert are also included.
 */
package valretra.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import net.valretra.phone.fwapp.Login_v2;
import net.valretra.phone.fwapp.dialog.CustomProgressDialog;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends Activity {
	protected interface DialogCallBack {
		public void toDo();
	}

	private CustomProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Registering before super.onCreate puts every subclass instance in FwApp's activity list,
		// which exit and clearActivities later finish; addActivity skips an instance that is
		// already listed.
		FwApp.getInstance().setAppActive(true);
		FwApp.getInstance().addActivity(this);
		System.gc();
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStop() {
		// onStop also runs when moving between activities inside the app, so the background time
		// is saved only when the process has really left the foreground.
		if (!isAppOnForeground()) {
			// This method will exec when back to home from application.
			FwApp.getInstance().setBackgroundTime(new Date());
			FwApp.getInstance().setAppActive(false);
		}
		System.gc();
		super.onStop();
	}

	@Override
	protected void onResume() {	
		// Both checks are needed: isAppActive is false only after onStop saw the app leave the
		// foreground, and backgroundOvertime measures from the time saved then. Example: stopped
		// at time T and resumed at T plus six minutes, so Login_v2 is started.
		if (!FwApp.getInstance().isAppActive()
				&& FwApp.getInstance().backgroundOvertime()) {
			// This method will exec when open application after 5 or more
			// minutes.
			String sendID = "";
			Intent it = new Intent(this, Login_v2.class);
			it.putExtra("alertSendID", sendID);
			startActivity(it);
		}
		// Set after the check so the check above still sees the value written by onStop.
		FwApp.getInstance().setAppActive(true);
		System.gc();
		super.onResume();
	}

	public boolean isAppOnForeground() {
		boolean flag = false;
		ActivityManager activityManager = (ActivityManager) getApplicationContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = getApplicationContext().getPackageName();
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();
		// A null process list is treated as not in the foreground.
		if (appProcesses == null)
			return false;

		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			// Only the process named after this package counts, and only at foreground importance;
			// other processes and lower importance leave flag false.
			if (appProcess.processName.equals(packageName)
					&& appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				flag = true;
				break;
			}
		}
		return flag;
	}

	
	public void gotoLogin(){
		Intent i = new Intent(this,Login_v2.class);
		i.putExtra("alertSendID", "");
		startActivity(i);
		finish();
		// FwApp.exit finishes every registered activity and then calls System.exit(0), so nothing
		// after this call runs.
		FwApp.getInstance().exit();
	}
	public void menuLogout() {
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.detectDiskReads().detectDiskWrites().detectNetwork()
				.penaltyLog().build();
		// This thread policy only logs detected disk and network access, so the blocking Logout
		// request below runs on the calling thread. The VM policy kills the process when a leaked
		// SQLite object is found.
		StrictMode.setThreadPolicy(policy);

		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
				.detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath()
				.build());
		String guID = FwApp.getInstance().getGUID();
		String deviceID = getLocaldeviceId();
		WCFMethod wcf = new WCFMethod("Logout?DID=" + deviceID + "&GUID=",
				guID);

		try {
			// The response is only parsed and then discarded; request and parse failures are just
			// logged.
			new JSONObject(wcf.GetResult());
			///do nothing now..

		} catch (ClientProtocolException e) {
			Log.i("valretra", String.valueOf(e.getMessage()));
		} catch (JSONException e) {
			Log.i("valretra", e.getMessage());
		} catch (IOException e) {
			Log.i("valretra", String.valueOf(e.getMessage()));
		} finally {
			// Because this is in finally, the stored credentials are cleared and the login path is
			// taken whether the request succeeded or failed.
			SharedPreferences user = getSharedPreferences("user_info", MODE_PRIVATE);
			SharedPreferences.Editor editor = user.edit();
			editor.putString("RememberMe", "");
			editor.putString("NAME", "");
			editor.putString("PASSWORD", "");
			editor.putString("g_GUID", "");
			editor.commit();
			gotoLogin();
		}
	

	}

	/**
	 * Access local device id
	 * 
	 * @return device id
	 */
	public String getLocaldeviceId() {
		// Returns the UUID that FwApp keeps in preferences, so the value stays the same across
		// calls.
		return FwApp.GetDeviceUUId(this);
	}

	/**
	 * The orientation of phone is changed.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

		} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

		}
	}

	protected synchronized void startProgressDialog(String message) {
		// Dismissing first leaves progressDialog null, so each call builds a new dialog that shows
		// this call's message.
		stopProgressDialog();

		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(this);
			progressDialog.setMessage(message);
		}
		progressDialog.show();
	}

	/**
	 * Synchronized like startProgressDialog, so a dismiss and a create cannot interleave on the
	 * shared field.
	 */
	protected synchronized void stopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	protected void ShowAlertDialog(String title, String msg,
			String positiveLabel, String negativeLabel,
			final DialogCallBack callback1, final DialogCallBack callback2) {
		Dialog alertDialog = new AlertDialog.Builder(this,
				AlertDialog.THEME_TRADITIONAL)
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton(positiveLabel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// A null callback still lets the button close the dialog, with no
								// extra action.
								if (callback1 != null) {
									callback1.toDo();
								}
							}
						})
				.setNegativeButton(negativeLabel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								if (callback2 != null) {
									callback2.toDo();
								}
							}
						}).create();
		alertDialog.show();
	}
}
