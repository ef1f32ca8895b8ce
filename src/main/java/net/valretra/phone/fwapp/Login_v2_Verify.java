/*
 * Runs a three-step exchange with the service: fetch the user's addresses (request 100), send a
 * code to the selected one (101), check the typed code (102). Every step goes through callService,
 * which shows a progress dialog, makes the call on a worker thread and posts the parsed reply to
 * mainHandler; there the dialog is closed and msg.what chooses the handling. Send stays off until
 * a non-empty address list arrives, and Verify until the code field holds non-blank text. Only a
 * 102 reply with no error message ends the screen with RESULT_OK.
 */
package net.valretra.phone.fwapp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import valretra.core.BaseActivity;
import valretra.core.FwApp;
import valretra.core.WCFMethod;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import net.valretra.phone.fwapp.model.Email;
import net.valretra.phone.fwapp.model.Emails;
import net.valretra.phone.fwapp.model.SimpleReturn;

/**
 * Two-factor check after sign-in: the user picks one of the addresses, gets a code sent there and
 * types it in. A verified code returns RESULT_OK to Login_v2.
 */
public class Login_v2_Verify extends BaseActivity {

	private Spinner spEmail;
	private Button btSend, btVerify;
	private EditText etCode;
	private String guID;
	private final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_v2_verify);

		// Session id sent with each request.
		guID = FwApp.getInstance().getGUID();
		spEmail = (Spinner) findViewById(R.id.verify_email);
		btSend = (Button) findViewById(R.id.verify_send);
		btVerify = (Button) findViewById(R.id.verify_submit);
		etCode = (EditText) findViewById(R.id.verify_code);

		btSend.setEnabled(false);
		btSend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Email email = (Email) spEmail.getSelectedItem();
				// Send is enabled only after a non-empty list arrives, so a selection exists here.
				callService(101, "Send2FACode", "EmailGUID", email.getEmailGUID(), SimpleReturn.class);
			}
		});

		btVerify.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				callService(102, "Verify2FACode", "Code", etCode.getText().toString().trim(), SimpleReturn.class);
			}
		});

		etCode.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateVerifyEnableStatus();
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// Run once at start so Verify begins disabled while the field is empty.
		updateVerifyEnableStatus();

		callService(100, "Get2FAEmails", null, null, Emails.class);
	}

	void updateVerifyEnableStatus() {
		btVerify.setEnabled(!"".equals(etCode.getText().toString().trim()));
	}

	/**
	 * Calls method (with key=value, URL-encoded, when key is given) on a worker thread; the reply,
	 * parsed into type, comes to mainHandler as msg.obj (null when the call failed).
	 */
	private void callService(final int what, final String method, final String key, final String value, final Class<?> type) {
		startProgressDialog("PLEASE WAIT...");
		new Thread(new Runnable() {
			public void run() {
				Message msg = new Message();
				msg.what = what;
				try {
					// Example: key "Code", value "12 34" gives "Code=12+34&", so WCFMethod gets
					// "Verify2FACode?Code=12+34&GUID=" along with guID.
					String query = key == null ? "" : key + "=" + URLEncoder.encode(value, "UTF-8") + "&";
					WCFMethod wcf = new WCFMethod(method + "?" + query + "GUID=", guID);
					// A failed call or unparsable reply leaves msg.obj null.
					msg.obj = gson.fromJson(wcf.GetResult(), type);
				} catch (IOException | JsonParseException e) {
					Log.i("valretra", e.toString());
				} finally {
					// Sent in every case, so the progress dialog always closes.
					mainHandler.sendMessage(msg);
				}
			}
		}).start();
	}

	@SuppressLint("HandlerLeak")
	Handler mainHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			stopProgressDialog();
			// A failed call only closes the dialog, with no message.
			if (msg.obj == null) {
				return;
			}
			switch (msg.what) {
				case 100:// addresses loaded
					Emails emails = (Emails) msg.obj;
					if (showError(emails.getError_Message())) {
						break;
					}
					// A missing list counts as empty, which keeps Send disabled.
					List<Email> list = emails.getList() != null ? emails.getList() : new ArrayList<Email>();
					ArrayAdapter<Email> adapter = new ArrayAdapter<Email>(Login_v2_Verify.this,
							android.R.layout.simple_spinner_item, list);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					spEmail.setAdapter(adapter);
					btSend.setEnabled(!list.isEmpty());
					break;

				case 101:// code sent
					if (!showError(((SimpleReturn) msg.obj).getError_Message())) {
						Toast.makeText(getApplicationContext(), "Code sent", Toast.LENGTH_SHORT).show();
					}
					break;

				case 102:// code checked
					if (!showError(((SimpleReturn) msg.obj).getError_Message())) {
						setResult(RESULT_OK);
						finish();
					}
					break;
			}
		}
	};

	// Shows a non-empty service message to the user; true when there was one
	boolean showError(String errorMessage) {
		// Null and empty both mean no error.
		if (errorMessage == null || errorMessage.isEmpty()) {
			return false;
		}
		new AlertDialog.Builder(this, AlertDialog.THEME_TRADITIONAL)
				.setTitle(R.string.login_v2_login_failed_title)
				.setMessage(errorMessage)
				.create().show();
		return true;
	}
}
