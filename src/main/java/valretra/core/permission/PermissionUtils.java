/*
 * Runs Android runtime-permission requests through AndPermission, showing its own explanation
 * dialog before the system prompt. Start filters the list down to denied permissions and succeeds
 * at once if none remain; otherwise a warning dialog's button triggers the system request and
 * cancelling it reports failure. After a denial, permissions the user blocked from further prompts
 * lead to a second dialog that opens the system settings, and the result is checked on return.
 * ShowPermissionDialog turns permissions into icons through the static PermissionMap, which groups
 * related permissions. Results reach the caller only through PermissionListener.
 */
package valretra.core.permission;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RequestExecutor;
import com.yanzhenjie.permission.Setting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.valretra.phone.fwapp.R;

public class PermissionUtils {
    /**
     * Every permission in a group maps to the same PermissionItem instance; ShowPermissionDialog
     * relies on that, because PermissionItem does not override equals and contains() compares by
     * identity.
     */
    static HashMap<String, PermissionItem> PermissionMap = new HashMap<>();

    static {
        PermissionItem permissionItem = new PermissionItem(R.string.permission_calendar, R.drawable.permission_ic_calendar);
        PermissionMap.put(Manifest.permission.READ_CALENDAR, permissionItem);
        PermissionMap.put(Manifest.permission.WRITE_CALENDAR, permissionItem);

        permissionItem = new PermissionItem(R.string.permission_camera, R.drawable.permission_ic_camera);
        PermissionMap.put(Manifest.permission.CAMERA, permissionItem);

        permissionItem = new PermissionItem(R.string.permission_contacts, R.drawable.permission_ic_contacts);
        PermissionMap.put(Manifest.permission.READ_CONTACTS, permissionItem);
        PermissionMap.put(Manifest.permission.WRITE_CONTACTS, permissionItem);
        PermissionMap.put(Manifest.permission.GET_ACCOUNTS, permissionItem);

        permissionItem = new PermissionItem(R.string.permission_location, R.drawable.permission_ic_location);
        PermissionMap.put(Manifest.permission.ACCESS_FINE_LOCATION, permissionItem);
        PermissionMap.put(Manifest.permission.ACCESS_COARSE_LOCATION, permissionItem);

        permissionItem = new PermissionItem(R.string.permission_micro_phone, R.drawable.permission_ic_micro_phone);
        PermissionMap.put(Manifest.permission.RECORD_AUDIO, permissionItem);

        permissionItem = new PermissionItem(R.string.permission_phone, R.drawable.permission_ic_phone);
        PermissionMap.put(Manifest.permission.READ_PHONE_STATE, permissionItem);
        PermissionMap.put(Manifest.permission.CALL_PHONE, permissionItem);
        PermissionMap.put(Manifest.permission.READ_CALL_LOG, permissionItem);
        PermissionMap.put(Manifest.permission.WRITE_CALL_LOG, permissionItem);
        PermissionMap.put(Manifest.permission.ADD_VOICEMAIL, permissionItem);
        PermissionMap.put(Manifest.permission.USE_SIP, permissionItem);
        PermissionMap.put(Manifest.permission.PROCESS_OUTGOING_CALLS, permissionItem);

        permissionItem = new PermissionItem(R.string.permission_sensors, R.drawable.permission_ic_sms);
        PermissionMap.put(Manifest.permission.BODY_SENSORS, permissionItem);

        permissionItem = new PermissionItem(R.string.permission_sms, R.drawable.permission_ic_sms);
        PermissionMap.put(Manifest.permission.SEND_SMS, permissionItem);
        PermissionMap.put(Manifest.permission.RECEIVE_SMS, permissionItem);
        PermissionMap.put(Manifest.permission.READ_SMS, permissionItem);
        PermissionMap.put(Manifest.permission.RECEIVE_WAP_PUSH, permissionItem);
        PermissionMap.put(Manifest.permission.RECEIVE_MMS, permissionItem);

        permissionItem = new PermissionItem(R.string.permission_storage, R.drawable.permission_ic_storage);
        PermissionMap.put(Manifest.permission.READ_EXTERNAL_STORAGE, permissionItem);
        PermissionMap.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, permissionItem);
    }

    /**
     * Keeps the input order and any duplicates; an empty input gives an empty list.
     */
    public static List<String> GetDeniedPermissions(Context context, List<String> permissions) {
        List<String> dataList = new ArrayList<>();
        for (String data : permissions) {
            if (!AndPermission.hasPermissions(context, data))
                dataList.add(data);
        }

        return dataList;
    }

    public static void Start(final Context context, List<String> dataList, final PermissionListener listener) {
        List<String> permissions = GetDeniedPermissions(context, dataList);
        // Nothing left to ask for, so Success is called synchronously and no dialog appears.
        if (permissions.size() <= 0) {
            if (listener != null)
                listener.Success();
        } else {
            final String[] permissionArray = permissions.toArray(new String[permissions.size()]);
            if (AndPermission.hasPermissions(context, permissionArray)) {
                if (listener != null)
                    listener.Success();
            } else {

                // Go runs when the user presses the dialog button, Cancel when the dialog is
                // cancelled with back.
                DialogListener dialogListener = new DialogListener() {
                    @Override
                    public void Go() {
                        AndPermission.with(context)
                                .runtime()
                                .permission(permissionArray)
                                .rationale(new Rationale<List<String>>() {
                                    @Override
                                    public void showRationale(Context context, List<String> data, RequestExecutor executor) {
                                        // Continues straight to the system prompt, since the app's
                                        // own dialog has already explained the request.
                                        executor.execute();
                                    }
                                })
                                .onGranted(new Action<List<String>>() {
                                    @Override
                                    public void onAction(List<String> permissions) {
                                        if (listener != null)
                                            listener.Success();
                                    }
                                })
                                .onDenied(new Action<List<String>>() {
                                    @Override
                                    public void onAction(List<String> permissions) {
                                        // Filters the denied list again, dropping any permission
                                        // granted in the meantime; if none remain, the request
                                        // counts as a success.
                                        List<String> deniedPermissions = GetDeniedPermissions(context, permissions);
                                        if (deniedPermissions.size() == 0) {
                                            if (listener != null)
                                                listener.Success();
                                        } else if (AndPermission.hasAlwaysDeniedPermission(context, deniedPermissions)) {
                                            ShowPermissionDialog(context, PermissionUtils.Dialog_Type_Setting, deniedPermissions, new DialogListener() {
                                                @Override
                                                public void Go() {
                                                    AndPermission.with(context)
                                                            .runtime()
                                                            .setting()
                                                            .onComeback(new Setting.Action() {
                                                                @Override
                                                                public void onAction() {
                                                                    // Checks the whole original array, not just the
                                                                    // denied subset. For example, with CAMERA and
                                                                    // RECORD_AUDIO requested, only CAMERA blocked, and
                                                                    // CAMERA enabled in settings, both pass and Success
                                                                    // is called.
                                                                    if (AndPermission.hasPermissions(context, permissionArray)) {
                                                                        if (listener != null)
                                                                            listener.Success();
                                                                    } else {
                                                                        if (listener != null)
                                                                            listener.Failed();
                                                                    }
                                                                }
                                                            }).start();
                                                }

                                                @Override
                                                public void Cancel() {
                                                    if (listener != null)
                                                        listener.Failed();
                                                }
                                            });
                                        } else {
                                            // Denied this time but still askable later, so failure
                                            // is reported without offering settings.
                                            if (listener != null)
                                                listener.Failed();
                                        }
                                    }
                                }).start();
                    }

                    @Override
                    public void Cancel() {
                        if (listener != null)
                            listener.Failed();
                    }
                };

                // Lists only the permissions still denied, not the caller's full list.
                ShowPermissionDialog(context, PermissionUtils.Dialog_Type_Warning, permissions, dialogListener);
            }
        }
    }

    /**
     * Go and Cancel are mutually exclusive: the button dismisses the dialog, and dismissing does
     * not fire the cancel listener.
     */
    public interface DialogListener {
        void Go();

        void Cancel();
    }

    /**
     * Private, yet ShowPermissionDialog is public and takes an int; any value other than 1 gets
     * the settings texts.
     */
    private static final int Dialog_Type_Warning = 1;
    private static final int Dialog_Type_Setting = 2;

    /**
     * The listener must be non-null here, unlike the PermissionListener in Start.
     */
    public static void ShowPermissionDialog(Context context, int dialogType, List<String> permissions, final DialogListener listener) {
        // Re-filtered so permissions granted since the caller built its list are not shown.
        permissions = GetDeniedPermissions(context, permissions);
        PermissionItem permissionItem;
        List<PermissionItem> permissionItemList = new ArrayList<PermissionItem>();
        for (String item : permissions) {
            permissionItem = PermissionMap.get(item);
            // Collapses groups to one icon: READ_CONTACTS and GET_ACCOUNTS share one item, so
            // contacts appears once.
            if (!permissionItemList.contains(permissionItem))
                permissionItemList.add(permissionItem);
        }

        final AlertDialog permissionDialog = new AlertDialog.Builder(context).create();
        // The content view is set after show(), once the dialog has been created, so the custom
        // layout is not replaced by the dialog's own.
        permissionDialog.show();
        permissionDialog.setCancelable(true);
        // Back cancels and so triggers Cancel; touches outside the dialog do not close it.
        permissionDialog.setCanceledOnTouchOutside(false);
        Window window = permissionDialog.getWindow();
        permissionDialog.setContentView(R.layout.permission_request_dialog);

        String appName = getAppName(context);
        TextView permissionTitle = window.findViewById(R.id.permissionTitle);
        TextView permissionDesc = window.findViewById(R.id.permissionDesc);
        WrapHeightGridView permissionGrid = window.findViewById(R.id.permissionGrid);
        Button permissionGo = window.findViewById(R.id.permissionGo);

        if (dialogType == PermissionUtils.Dialog_Type_Warning) {
            // The title and message strings are format strings that take the app name.
            permissionTitle.setText(String.format(context.getString(R.string.permission_dialog_title), appName));
            permissionDesc.setText(String.format(context.getString(R.string.permission_dialog_msg), appName));
            permissionGo.setText(context.getString(R.string.permission_dialog_next));
        } else {
            // Settings variant: the title has no placeholder, and the message and button point the
            // user to system settings.
            permissionTitle.setText(context.getString(R.string.permission_dialog_warning));
            permissionDesc.setText(String.format(context.getString(R.string.permission_dialog_denied_always), appName));
            permissionGo.setText(context.getString(R.string.permission_dialog_setting));
        }

        // At most three columns: two items give two columns, five give three columns over two
        // rows.
        permissionGrid.setNumColumns(permissionItemList.size() < 3 ? permissionItemList.size() : 3);
        permissionGrid.setAdapter(new PermissionAdapter(permissionItemList));

        permissionGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                permissionDialog.dismiss();

                listener.Go();
            }
        });
        permissionDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                listener.Cancel();
            }
        });
    }

    /**
     * Reads the label through applicationInfo.labelRes; if the package lookup fails, an empty
     * string is returned and is formatted into the dialog texts as is.
     */
    public static String getAppName(Context context) {
        String applicationName;
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            int stringId = packageInfo.applicationInfo.labelRes;
            applicationName = context.getResources().getString(stringId);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            applicationName = "";
        }
        return applicationName;
    }

    /**
     * Success when every requested permission is granted; Failed when a dialog is cancelled or any
     * permission stays denied.
     */
    public interface PermissionListener {
        void Success();

        void Failed();
    }
}
