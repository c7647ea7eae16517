// Stand-in for the Android service that runs the VPN engine (TUN device and command server).
package com.tecclub.flutter_singbox.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class EngineService extends Service {
    public static final String ACTION_STOP = "com.tecclub.flutter_singbox.STOP";
    public static final String ACTION_STATUS_CHANGED = "com.tecclub.flutter_singbox.BROADCAST_STATUS_CHANGED";
    public static final String ACTION_ALERT = "com.tecclub.flutter_singbox.BROADCAST_ALERT";

    public final class EngineBinder extends Binder {
        public boolean isEngineRunning() {
            return false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new EngineBinder();
    }
}
