package com.welvazo.baseilertu.push;

import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives the GCM messages; PushService registers one while it runs and releases its wake lock.
 */
public abstract class PushReceiver extends WakefulBroadcastReceiver {
}
