package com.pririria.mobilelocus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Restarts MobileLocusService while recording is on; the service's plain start restores the
 * recording from the stored flag.
 */
public class MobileLocusReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (MobileLocusService.isRecording(context)) {
            context.startService(new Intent(context, MobileLocusService.class));
        }
    }
}
