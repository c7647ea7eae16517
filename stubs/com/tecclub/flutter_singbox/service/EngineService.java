// Stand-in for the Android service that runs the VPN engine (TUN device and command server).
package com.tecclub.flutter_singbox.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import app.status.ErrorCode;
import app.status.ServiceStatus;

import io.nekohasekai.libbox.BoxService;
import io.nekohasekai.libbox.CommandServer;

import kotlin.Unit;

import network.NetworkMonitor;

public class EngineService extends Service {
    public static final String ACTION_STOP = "com.tecclub.flutter_singbox.STOP";
    public static final String ACTION_STATUS_CHANGED = "com.tecclub.flutter_singbox.BROADCAST_STATUS_CHANGED";
    public static final String ACTION_ALERT = "com.tecclub.flutter_singbox.BROADCAST_ALERT";
    static final String CHANNEL_ID = "engine_service";
    static final int NOTIFICATION_ID = 1;

    /** The running engine, or null. */
    public volatile BoxService engine;

    public final class EngineBinder extends Binder {
        public boolean isEngineRunning() {
            BoxService e = engine;
            return e != null && e.isRunning();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new EngineBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            status(ServiceStatus.Stopping);
            shutdown();
            stopForeground(true);
            status(ServiceStatus.Stopped);
            stopSelf();
        } else if (engine != null) {
            status(ServiceStatus.Started);
        } else {
            startEngine();
        }
        return START_NOT_STICKY;
    }

    private void startEngine() {
        status(ServiceStatus.Starting);
        String config = getSharedPreferences("singbox_config", MODE_PRIVATE).getString("config", "");
        BoxService box = null;
        if (config == null || config.isBlank()) {
            alert(ErrorCode.EmptyConfiguration, null);
        } else {
            try {
                box = new BoxService(config);
            } catch (Exception e) {
                alert(ErrorCode.CreateService, e.getMessage());
            }
        }
        if (box == null) {
            status(ServiceStatus.Stopped);
            stopSelf();
            return;
        }
        box.start();
        engine = box;
        CommandServer.start(box);
        NetworkMonitor.INSTANCE.start(network -> Unit.INSTANCE);
        startForeground(NOTIFICATION_ID, notification());
        status(ServiceStatus.Started);
    }

    private void shutdown() {
        BoxService box = engine;
        if (box == null) return;
        engine = null;
        CommandServer server = CommandServer.get();
        if (server != null && server.service == box) server.close();
        NetworkMonitor.INSTANCE.stop();
        box.close();
    }

    private Notification notification() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "VPN", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        return builder.setSmallIcon(app.fenlazo.vpn.R.drawable.ic_vpn_notification)
                .setContentTitle("VPN")
                .setContentText("Connected")
                .setOngoing(true)
                .build();
    }

    private void status(ServiceStatus status) {
        sendBroadcast(new Intent(ACTION_STATUS_CHANGED).setPackage(getPackageName())
                .putExtra("status", status.ordinal()));
    }

    private void alert(ErrorCode code, String message) {
        sendBroadcast(new Intent(ACTION_ALERT).setPackage(getPackageName())
                .putExtra("alert", code.ordinal()).putExtra("alert_message", message));
    }

    @Override
    public void onDestroy() {
        shutdown();
        super.onDestroy();
    }
}
