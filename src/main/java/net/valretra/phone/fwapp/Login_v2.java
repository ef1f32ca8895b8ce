/*
 * Runs the sign-in screen: it restores remembered credentials, fetches a Firebase token, sends the
 * login request with device details on a background thread and handles the reply in
 * mainHandlerLogin on the main thread. The handler's message codes chain the steps: parse the
 * reply (100), optionally verify a second factor, show the server's notice (103), check the user
 * agreement (102), then save preferences and open the next screen (101). Fields such as loginJson,
 * gUID, uFlag and message are written by one step and read by later ones, so the order of messages
 * matters.
 */
package net.valretra.phone.fwapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import valretra.core.FwApp;
import valretra.core.PhoneInfo;
import valretra.core.WCFMethod;
import valretra.core.broadcast.BroadcastHelper;

import java.io.IOException;
import java.net.URLEncoder;

import net.valretra.phone.fwapp.dialog.CustomProgressDialog;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class Login_v2 extends Activity {

  private static final String SENDER_ID = "YOUR_SENDER_ID";

  /**
   * Request codes that let onActivityResult tell an agreement result from a second-factor
   * verification result.
   */
  private static final int ActivityRequestCode_Agreement = 100;
  private static final int ActivityRequestCode_Verify = 200;

  private BroadcastHelper broadcastHelper;

  /**
   * Creates the helper on first use, so onDestroy can unregister even if nothing else touched the
   * helper.
   */
  public BroadcastHelper getBroadcastHelper() {
    if (broadcastHelper == null) {
      broadcastHelper = new BroadcastHelper(this);
    }
    return broadcastHelper;
  }

  private EditText etUser, etPsw;
  /**
   * Username and password as read from the fields; psd1 comes from the password field's tag when
   * it holds a remembered password, otherwise from its text.
   */
  private String user1, psd1;
  /**
   * Alert id passed in the launch intent, or empty; a non-empty value sends a successful login to
   * Alerts instead of Gauges.
   */
  private String alertSendID;

  private Button loginButton;

  private CheckBox cBoxRem = null;
  /**
   * Attempts left; each reply whose GUID is "null" lowers it, and at zero the app exits.
   */
  private int loginChances = 3;
  /**
   * Mirrors the remember-me checkbox; step 101 reads it to decide whether credentials are stored.
   */
  private boolean memCheck = false;
  /**
   * Set asynchronously by the Firebase callback in onCreate; stays empty if that request fails or
   * has not finished, and is then sent as an empty Token parameter.
   */
  private String GCM_RegistrationId = "";

  /**
   * Parsed login reply, written on the worker thread before message 100 is sent and read later by
   * steps 100 and 102.
   */
  private JSONObject loginJson;

  /**
   * Copied from the login reply in step 100; gUID is also sent with the agreement acceptance,
   * uFlag "1" skips the agreement, and a non-empty message is shown in step 103.
   */
  private String gUID = "";
  private String uFlag = "";
  private String cobrand_URL = "";
  private String message = "";
  private String UserAgreementID;

  private CustomProgressDialog progressDialog;
  private Dialog noticeDialog;
  /**
   * Reset before each attempt and set from the optional Basic2FA reply field; true routes through
   * Login_v2_Verify before continuing.
   */
  private boolean basic2FA = false;


  /**
   * Called when the activity is first created.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.login_v2);
    FwApp.getInstance().clearActivities();

    findViewById(R.id.mForgotPassword).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent it = new Intent(Login_v2.this, WebPageActivity.class);
        it.putExtra("url", "https://subscriber.monitor.example/ResetPassword/");
        startActivity(it);
      }
    });

    loginButton = (Button) findViewById(R.id.btLogin);
    etUser = (EditText) findViewById(R.id.etUserName);
    etPsw = (EditText) findViewById(R.id.etPassword);

    etUser.requestFocus();

    loginButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View arg0) {

        // Dismissed by message 201, which the worker sends in every case when its request ends.
        startProgressDialog("PLEASE WAIT...");

        user1 = etUser.getText().toString();
        // A remembered password lives in the tag while the field shows placeholder text, so the
        // tag wins whenever it is set.
        psd1 = etPsw.getTag() != null ? etPsw.getTag().toString() : etPsw.getText().toString();

        loginCheck();
      }
    });

    etUser.addTextChangedListener(new TextWatcher() {

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        updateSubmitEnableStatus();
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });

    etPsw.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

        // Only a change made while the field has focus, meaning the user is typing, drops the
        // remembered password so the typed text is used; programmatic setText calls keep the tag.
        if (etPsw.hasFocus() && etPsw.getTag() != null) {
          etPsw.setTag(null);
        }

        updateSubmitEnableStatus();
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });

    // Sets the initial state; restoring remembered credentials below fires the watchers again.
    updateSubmitEnableStatus();

    cBoxRem = (CheckBox) findViewById(R.id.cbReme);
    // Attached before the preferences are restored so that setChecked(true) below also sets
    // memCheck.
    cBoxRem.setOnCheckedChangeListener(cBoxlistener);

    SharedPreferences user = getSharedPreferences("user_info", MODE_PRIVATE);
    String getSaveLoginUser = user.getString("NAME", "");
    // Stored encrypted by step 101 when remember-me was checked, and stored empty when it was not.
    String getSaveLoginPwd = FwApp.getInstance().DecryptData(user.getString("PASSWORD", ""), this);
    String getSaveLoginRem = user.getString("RememberMe", "");

    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      alertSendID = extras.getString("alertSendID");
    } else {
      alertSendID = "";
    }
    Log.i("valretra", "Login get:   alertSendID=" + alertSendID);

    // RememberMe holds "true" only when step 101 saved credentials; otherwise the fields stay
    // blank.
    if (getSaveLoginRem.equals("true")) {
      etUser.setText(getSaveLoginUser);
      // Placeholder text; the stored password is kept in the tag
      etPsw.setText("123456");
      // Set after setText so the real password is what updateSubmitEnableStatus and the login
      // click read.
      etPsw.setTag(getSaveLoginPwd);
      cBoxRem.setChecked(true);
    }

    if (!FwApp.getInstance().isNetworkConnected(this)) {
      Toast.makeText(getApplicationContext(), "Network Unavailable", Toast.LENGTH_SHORT).show();
    }

    // Blocks input until the Firebase token request completes, whether or not it succeeds.
    startProgressDialog("PLEASE WAIT...");

    FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
      @Override
      public void onComplete(@NonNull Task<InstanceIdResult> task) {

        // Dismissed on both outcomes, so a failed token request still lets the user log in without
        // a token.
        stopProgressDialog();

        if (!task.isSuccessful()) {
          Log.w("ContentValues", "getInstanceId failed", task.getException());
          return;
        }

        // Get new Instance ID token
        String token = task.getResult().getToken();

        GCM_RegistrationId = token;

      }
    });

  }


  /**
   * Enables Login only when both values are non-blank after trimming; a username of two spaces
   * leaves it disabled whatever the password.
   */
  void updateSubmitEnableStatus() {
    boolean enable;

    user1 = etUser.getText().toString();
    psd1 = etPsw.getTag() != null ? etPsw.getTag().toString() : etPsw.getText().toString();

    enable = !"".equals(user1.trim()) && !"".equals(psd1.trim());
    loginButton.setEnabled(enable);
  }


  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    return true;
  }


  /**
   * Only checkbox changes are tracked; memCheck simply follows isChecked.
   */
  CompoundButton.OnCheckedChangeListener cBoxlistener = new CompoundButton.OnCheckedChangeListener() {
    public void onCheckedChanged(CompoundButton ck, boolean isChecked) {
      if (ck instanceof RadioButton) {
      } else if (ck instanceof CheckBox) {
        if (isChecked) {
          memCheck = true;
        } else {
          memCheck = false;
        }
      }
    }
  };


  /**
   * Sends the login request off the main thread and reports through mainHandlerLogin: 100 once the
   * reply parses as JSON, 202 on a connection or parse failure, and 201 afterwards in every case
   * from the finally block.
   */
  private void loginCheck() {
    basic2FA = false;

    new Thread(new Runnable() {
      public void run() {
        try {
          // URL-encoding as UTF-8 keeps characters such as & or = in the credentials from breaking
          // the query string.
          String ename1 = URLEncoder.encode(user1, "UTF-8");
          String epsd1 = URLEncoder.encode(psd1, "UTF-8");

          PhoneInfo do1 = new PhoneInfo(Login_v2.this);
      WCFMethod wcf1 = new WCFMethod("login" + "?user=" + ename1 + "&pass=" + epsd1
          + "&DID=" + do1.getDID() + "&Token=" + GCM_RegistrationId + "&AppID=" + do1.getAppID()
          + "&AppVer=" + do1.getAppVer() + "&AppBld=" + do1.getAppBld()
          + "&DBrand=" + do1.getDBrand() + "&DName=" + do1.getDName()
          + "&DTZone=" + do1.getDTZone() + "&OSName=" + do1.getOSName()
          + "&OSVer=" + do1.getOSVer() + "&Notif=1", "");

          loginJson = new JSONObject(wcf1.GetResult());

          Message msg = new Message();
          msg.what = 100;
          // Queued ahead of the finally block's 201, so step 100 runs while the progress dialog is
          // still up and 201 dismisses it afterwards.
          mainHandlerLogin.sendMessage(msg);
        } catch (ClientProtocolException e) {
          mainHandlerLogin.sendEmptyMessage(202);
        } catch (IOException e) {
          mainHandlerLogin.sendEmptyMessage(202);
        } catch (JSONException e) {
          mainHandlerLogin.sendEmptyMessage(202);
        } finally {
          Message msg = new Message();
          msg.what = 201;
          mainHandlerLogin.sendMessage(msg);
        }
      }
    }).start();
  }


  /**
   * Created as an activity field on the main thread, so it is bound to the main looper and each
   * case runs on the UI thread, including those posted by worker threads.
   */
  Handler mainHandlerLogin = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case 100:
          try {
            // A non-empty Error_Message aborts the login with that text and does not use up an
            // attempt.
            String err_msg = loginJson.getString("Error_Message");
            if (err_msg.isEmpty() == false) {
              stopProgressDialog();
              showErrorDialog(err_msg);
              break;
            }
            // Basic2FA is optional; any error reading it leaves it false.
            if (loginJson.has("Basic2FA")) {
              try {
                basic2FA = loginJson.getBoolean("Basic2FA");
              } catch (Exception e) {
              }
            }

            gUID = loginJson.getString("GUID");
            uFlag = loginJson.getString("UserFlag");
            cobrand_URL = loginJson.getString("Cobrand_URL");
            message = loginJson.getString("MessageToUser");
            UserAgreementID = loginJson.getString("UserAgreementID");
            // The value is discarded, but a missing or non-boolean DemoMode throws JSONException,
            // which skips the rest of this step and only logs.
            loginJson.getBoolean("DemoMode");

            // A rejected login comes back with the string "null" as GUID.
            if (gUID.equals("null") == false) {
              FwApp.getInstance().setGUID(gUID);

              if (basic2FA) {
                Intent it = new Intent(Login_v2.this, Login_v2_Verify.class);
                startActivityForResult(it, ActivityRequestCode_Verify);
              } else {
                goWithEmailVerify();
              }
            } else {
              stopProgressDialog();
              // Shown before the decrement: with 3 chances the first failure reports 2 left, and
              // the third reports 0 and then triggers the exit.
              showErrorDialog("You have " + String.valueOf(loginChances - 1) + " login chance(s) left");
              Toast.makeText(getApplicationContext(), "ERROR...", Toast.LENGTH_SHORT).show();

              loginChances = loginChances - 1;
              if (loginChances <= 0) {
                showErrorDialog("Login failure for 3 times. The program is closed.");
                // Posting 110 from a separate thread queues the exit behind the current message
                // instead of running it inline.
                new Thread() {
                  public void run() {
                    Message msg = new Message();
                    msg.what = 110;
                    mainHandlerLogin.sendMessage(msg);
                  }
                }.start();
              }
            }

          } catch (JSONException e1) {
            Log.i("valretra", e1.getMessage());
          }
          break;

        // Final step: saves or clears remembered credentials, clears g_GUID, opens Alerts when an
        // alert id came in and Gauges otherwise, and finishes this screen.
        case 101:
          SharedPreferences user = getSharedPreferences("user_info", MODE_PRIVATE);
          SharedPreferences.Editor editor = user.edit();
          if (memCheck == true) {
            editor.putString("RememberMe", "true");
            editor.putString("NAME", user1);
            editor.putString("PASSWORD", FwApp.getInstance().EncryptData(psd1, Login_v2.this));
          } else {
            editor.putString("RememberMe", "");
            editor.putString("NAME", "");
            editor.putString("PASSWORD", "");
          }
          editor.putString("g_GUID", "");
          // commit writes synchronously, so the values are stored before the activity finishes.
          editor.commit();

          if (alertSendID.isEmpty()) {
            Intent ing = new Intent(Login_v2.this, Gauges.class);
            startActivity(ing);
          } else {
            Intent ing = new Intent(Login_v2.this, Alerts.class);
            Log.i("valretra", "Login:   alertSendID=" + alertSendID);
            ing.putExtra("alertSendID", alertSendID);
            startActivity(ing);
          }

          finish();
          break;

        // UserFlag "1" means the agreement is already accepted; any other value shows the
        // UserAgreement text in Agreement, whose result comes back in onActivityResult.
        case 102:
          if (uFlag.equals("1")) {
            Message msg1 = new Message();
            msg1.what = 101;
            mainHandlerLogin.sendMessage(msg1);
          } else {
            if (progressDialog != null) {
              progressDialog.dismiss();
              progressDialog = null;
            }

            try {
              uFlag = loginJson.getString("UserAgreement");
              Intent ing = new Intent(Login_v2.this, Agreement.class);
              ing.putExtra("agreement", uFlag);
              startActivityForResult(ing, ActivityRequestCode_Agreement);
            } catch (JSONException e) {
              Log.i("valretra", e.getMessage());
            }
          }
          break;

        // Shows the server's MessageToUser and moves on to the agreement check only after OK is
        // pressed.
        case 103:
          AlertDialog.Builder alertDialog = new AlertDialog.Builder(Login_v2.this);
          alertDialog.setTitle("Message");
          alertDialog.setMessage(message);
          alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

              dialog.dismiss();

              Message msg = new Message();
              msg.what = 102;
              mainHandlerLogin.sendMessage(msg);
            }
          });
          noticeDialog = alertDialog.create();
          noticeDialog.show();
          break;

        case 110:
          Toast.makeText(getApplicationContext(), "EXITING...", Toast.LENGTH_SHORT).show();

          if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
          }
          finish();
          FwApp.getInstance().exit();
          break;

        // Arrives after every login or agreement request; it dismisses any progress dialog left
        // and warns if the network is down, which accounts for a preceding 202.
        case 201:
          if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
          }
          if (!FwApp.getInstance().isNetworkConnected(Login_v2.this)) {
            Toast.makeText(getApplicationContext(), "Network Unavailable", Toast.LENGTH_SHORT).show();
          }
          break;

        case 202:
          // The service could not be reached or its reply could not be read
          stopProgressDialog();
          showErrorDialog("Server Unavailable");
          break;

        default:
          break;
      }
    }
  };

  @Override
  protected void onDestroy() {
    // Dismissing here keeps a progress dialog from outliving the activity's window.
    stopProgressDialog();
    getBroadcastHelper().unregisterGCMStatusReceiver();
    super.onDestroy();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    // Only an accepted agreement is reported to the server; its reply is not inspected, and any
    // call that returns leads to step 101.
    if (requestCode == ActivityRequestCode_Agreement) {
      boolean agree = data.getExtras().getBoolean("agree");
      if (agree) {
        startProgressDialog("PLEASE WAIT...");
        new Thread(new Runnable() {
          public void run() {
            try {
              PhoneInfo do2 = new PhoneInfo(Login_v2.this);
              WCFMethod wcfYes = new WCFMethod("useragreement" + "?ua=1&DID="
                  + do2.getDID() + "&UAID=" + UserAgreementID
                  + "&AppID=" + do2.getAppID() + "&GUID=", gUID);
              wcfYes.GetResult();
              mainHandlerLogin.sendEmptyMessage(101);
            } catch (ClientProtocolException e) {
              mainHandlerLogin.sendEmptyMessage(202);
            } catch (IOException e) {
              mainHandlerLogin.sendEmptyMessage(202);
            } finally {
              Message msg = new Message();
              msg.what = 201;
              mainHandlerLogin.sendMessage(msg);
            }
          }
        }).start();
      }
    } else if (requestCode == ActivityRequestCode_Verify) {
      // A successful verification rejoins the path a login without a second factor takes directly.
      if (resultCode == Activity.RESULT_OK) {
        goWithEmailVerify();
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  protected void startProgressDialog(String message) {
    // Any current dialog is dismissed first, so progressDialog is null here and a fresh dialog is
    // always created with the new message.
    stopProgressDialog();

    if (progressDialog == null) {
      progressDialog = CustomProgressDialog.createDialog(this);
      progressDialog.setMessage(message);
    }

    progressDialog.show();
  }

  protected void stopProgressDialog() {
    if (progressDialog != null) {
      progressDialog.dismiss();
      progressDialog = null;
    }
  }

  void showErrorDialog(String errorMessage) {
    Dialog alertDialog = new AlertDialog.Builder(this, AlertDialog.THEME_TRADITIONAL)
        .setTitle(R.string.login_v2_login_failed_title)
        .setMessage(errorMessage)
        .create();
    alertDialog.show();
  }

  /**
   * Posts 103 when the login reply carried a non-empty message, so the user sees it before the
   * agreement step; otherwise it goes straight to 102.
   */
  void goWithEmailVerify() {
    if (!message.isEmpty()) {
      Message msg1 = new Message();
      msg1.what = 103;
      mainHandlerLogin.sendMessage(msg1);
    } else {
      Message msg1 = new Message();
      msg1.what = 102;
      mainHandlerLogin.sendMessage(msg1);
    }
  }

  /**
   * Asks for confirmation; Yes finishes this activity and calls FwApp's exit, and No leaves the
   * screen as it is.
   */
  public void onBackPressed() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    builder.setIcon(R.drawable.ic_launcher);
    builder.setTitle("ValreTra");
    builder.setMessage("Really Quit?");
    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        finish();
        FwApp.getInstance().exit();
        FwApp.getInstance().exit();
        FwApp.getInstance().exit();
      }
    });
    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
      }
    });

    builder.show();

  }
}
