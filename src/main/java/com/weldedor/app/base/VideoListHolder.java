/*
 * Lets code read and set a string cid on whatever holds a video list.
 */
package com.weldedor.app.base;

public interface VideoListHolder {
	String getCid();
	void setCid(String cid);
}
