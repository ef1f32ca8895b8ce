/*
 * Gathers device and app facts, each getter reading its value at call time and passing it through
 * encode. Package info is looked up once in the constructor; if that fails it stays null and both
 * version getters return "".
 */
package valretra.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.TimeZone;

/**
 * Device and app facts sent with login and the agreement; each getter returns its value
 * URL-encoded (UTF-8), ready for a query string.
 */
public class PhoneInfo {
	private Context context;
	private PackageInfo packageInfo;

	public PhoneInfo(Context context) {
		this.context = context;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			Log.i("valretra", e.toString());
		}
	}

	public String getDID() {
		return encode(FwApp.GetDeviceUUId(context));
	}

	public String getAppID() {
		return encode(context.getPackageName());
	}

	public String getAppVer() {
		return encode(packageInfo == null ? null : packageInfo.versionName);
	}

	public String getAppBld() {
		// versionCode goes out as decimal text, for example 42 as "42".
		return encode(packageInfo == null ? null : String.valueOf(packageInfo.versionCode));
	}

	public String getDBrand() {
		return encode(Build.BRAND);
	}

	public String getDName() {
		return encode(Build.MODEL);
	}

	public String getDTZone() {
		// A zone id such as "Europe/Berlin" goes out as "Europe%2FBerlin".
		return encode(TimeZone.getDefault().getID());
	}

	public String getOSName() {
		return encode("Android");
	}

	public String getOSVer() {
		return encode(Build.VERSION.RELEASE);
	}

	// null (unknown) goes out as an empty value
	private static String encode(String value) {
		try {
			// Spaces become "+" and other unsafe characters "%XX".
			return value == null ? "" : URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported in Java, so this fallback only satisfies the checked
			// exception.
			return "";
		}
	}
}
