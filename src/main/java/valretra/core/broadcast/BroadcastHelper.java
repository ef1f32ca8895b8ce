/*
 * Carries a push-registration result between components as a system broadcast with action
 * "gcmStatus" and a boolean extra. The static sender needs only a Context, while a helper instance
 * registers one receiver that unpacks the boolean and hands it to a CommonReceiver. Registration
 * and unregistration must happen on the same helper, since it holds the receiver.
 */
package valretra.core.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class BroadcastHelper {
    private Context mContext;
    BroadcastReceiver gcmStatusReceiver;

    public static final String Broadcast_GCMStatus = "gcmStatus";
    public static final String Broadcast_Key_GCMIsRegSuccess = "gcmIsRegSuccess";

    public BroadcastHelper(Context context) {
        mContext = context;
    }

    /**
     * Each call replaces the stored receiver, so only the most recent one can be removed by
     * unregisterGCMStatusReceiver.
     */
    public void registerGCMStatusReceiver(final CommonReceiver<Boolean> receiver) {
        gcmStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra reads as false, i.e. a failed registration.
                boolean isSuccess = intent.getBooleanExtra(Broadcast_Key_GCMIsRegSuccess,false);
                if (receiver != null)
                    receiver.onReceive(isSuccess);
            }
        };
        IntentFilter intentFilter = new IntentFilter(Broadcast_GCMStatus);
        mContext.registerReceiver(gcmStatusReceiver, intentFilter);
    }

    /**
     * Does nothing if no receiver was ever registered through this helper.
     */
    public void unregisterGCMStatusReceiver() {
        if (gcmStatusReceiver != null)
            mContext.unregisterReceiver(gcmStatusReceiver);
    }

    /**
     * Static so the sending side needs no helper instance; it uses Context.sendBroadcast, not a
     * local broadcast.
     */
    public static void sendGCMStatusBroadcast(Context context, boolean isSuccess) {
        Intent intent = new Intent(Broadcast_GCMStatus);
        intent.putExtra(Broadcast_Key_GCMIsRegSuccess, isSuccess);
        context.sendBroadcast(intent);
    }
}
