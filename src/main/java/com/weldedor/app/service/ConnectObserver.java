/*
 * Restarts the connect loop: each notification spawns a new ConnectCheck thread observed by this
 * same observer.
 */
package com.weldedor.app.service;

import java.util.Observable;
import java.util.Observer;

public class ConnectObserver implements Observer {

	@Override
	public void update(Observable observable, Object data) {
		ConnectCheck run = new ConnectCheck();
		run.addObserver(this);
		new Thread(run).start();
	}

}
