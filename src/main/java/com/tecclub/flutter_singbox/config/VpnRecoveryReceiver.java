package com.tecclub.flutter_singbox.config;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class VpnRecoveryReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {}
}
