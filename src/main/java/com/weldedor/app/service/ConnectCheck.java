/*
 * Loops forever, asking the shared client to connect every five seconds while logged in and
 * disconnected; an interrupted sleep notifies observers and ends the loop.
 */
package com.weldedor.app.service;

import com.weldedor.app.AppContext;

import java.util.Observable;

public class ConnectCheck extends Observable implements Runnable {

	private void restart() {
		super.setChanged();
		super.notifyObservers();
	}

	@Override
	public void run() {
		WebSocketClient client = AppContext.getInstance().webSocketClient;
		while (true) {
			if (!client.isConnected()) {
				if (AppContext.getInstance().isLogin()) {
					client.connect();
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
