/*
 * Android service that owns the socket client's background work. On creation it publishes the
 * shared client to AppContext, builds the connect-check and heartbeat loops with their restart
 * observers, and starts each loop on its own thread. On destroy it detaches the observers before
 * interrupting the threads, so the interrupts end the loops instead of respawning them, then
 * closes a live connection.
 */
package com.weldedor.app.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.weldedor.app.AppContext;
import com.weldedor.app.R;

public class CoreService extends Service {
	WebSocketClient client;
	ConnectCheck connectCheck;
	Thread connectThread;
	AlarmPingSender ping;
	Thread pingThread;
	static final String TAG = "CoreService";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		Log.w("service", "created");
		client = WebSocketClient.getInstance(this);
		// ConnectCheck and AlarmPingSender read the client from AppContext when their run starts,
		// so it must be set before startCon and startPing.
		AppContext.getInstance().webSocketClient = client;
		connectCheck = new ConnectCheck();
		connectCheck.addObserver(new ConnectObserver());
		ping = new AlarmPingSender();
		ping.addObserver(new PingObserver());
		NotificationManager notificationManager = (NotificationManager) AppContext.getInstance()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26, so only there is the channel created and
		// the service moved to the foreground with a notification on it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID_STRING, getString(R.string.app_name),
					NotificationManager.IMPORTANCE_LOW);
			notificationManager.createNotificationChannel(mChannel);
			Notification notification = new Notification.Builder(getApplicationContext(), CHANNEL_ID_STRING).build();
			startForeground(FOREGROUND_ID, notification);
		}
		startCon();
		startPing();
	}

	public static final String CHANNEL_ID_STRING = "service_01";
	private static final int FOREGROUND_ID = 0x402;

	private void startCon() {
		connectThread = new Thread(connectCheck);
		connectThread.start();
	}

	private void startPing() {
		pingThread = new Thread(ping);
		pingThread.start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, as when the system restarts the service, returns 0
		// (START_STICKY_COMPATIBILITY) instead of the default result.
		if (intent == null) {
			return 0;
		}
		if (!client.isConnected()) {
		}
		if (connectThread != null) {
			if (!connectThread.isAlive()) {
			}
		}
		if (pingThread != null) {
			if (!pingThread.isAlive()) {
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		connectCheck.deleteObservers();
		ping.deleteObservers();
		if (connectThread != null) {
			connectThread.interrupt();
		}
		if (pingThread != null) {
			pingThread.interrupt();
		}
		if (client.isConnected()) {
			client.close();
		}
	}
}
