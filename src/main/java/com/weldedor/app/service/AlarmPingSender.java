/*
 * Loops forever, sending a heartbeat through the shared client every five seconds while logged in
 * and connected; an interrupted sleep notifies observers and ends the loop.
 */
package com.weldedor.app.service;

import com.weldedor.app.AppContext;

import java.util.Observable;

public class AlarmPingSender extends Observable implements Runnable {

	private void restart() {
		super.setChanged();
		super.notifyObservers();
	}

	@Override
	public void run() {
		WebSocketClient client = AppContext.getInstance().webSocketClient;
		while (true) {
			if (AppContext.getInstance().isLogin()) {
				if (client.isConnected()) {
					client.heartbeat();
				}
			}
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				restart();
				return;
			}
		}
	}

}
