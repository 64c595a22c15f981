/*
 * Restarts the heartbeat loop: each notification spawns a new AlarmPingSender thread observed by
 * this same observer.
 */
package com.weldedor.app.service;

import java.util.Observable;
import java.util.Observer;

public class PingObserver implements Observer {

	@Override
	public void update(Observable observable, Object data) {
		AlarmPingSender ping = new AlarmPingSender();
		ping.addObserver(this);
		new Thread(ping).start();
	}

}
