/*
 * On device boot, clears the stored time of the last scheduled refresh and, unless refreshing is
 * turned off in preferences (a missing value counts as on), starts RefreshService.
 */
package com.vallazo.superwomen.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vallazo.superwomen.service.RefreshService;
import com.vallazo.superwomen.utils.Utils;

public class BootCompletedBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive (Context context, Intent intent) {
        // Zeroed because FetcherService stores an elapsedRealtime value here, and that clock
        // restarts at boot.
        Utils.putLong("lastscheduledrefresh", 0L);
        if (Utils.getBoolean("refresh.enabled", true))
        {
            Intent scheduledIntent = new Intent(context, RefreshService.class);
            context.startService(scheduledIntent);
        }
    }
}
