/*
 * Plain menu entry holding an id, label, target class, icon resource, divider flag, info text,
 * new-item flag, remote icon and optional background drawable.
 */
package com.weldedor.app.common;

import android.graphics.drawable.Drawable;

public class MyMenuItem{
	public int id;
	public String name;
	public Class clz; 
	public int icon;
	public boolean divider;
	public String info = "";
	public boolean haveNew = false;
	public String httpIcon;
	public Drawable bg;
	public MyMenuItem(int _id,String _name,Class _clz,int _icon,boolean _divider,String _info){
		id = _id;
		name = _name;
		clz = _clz;
		icon = _icon;
		divider = _divider;
		info = _info;
	}
	
	/**
	 * Delegates with an empty info string, so info is never null from this constructor.
	 */
	public MyMenuItem(int _id,String _name,Class _clz,int _icon,boolean _divider){
		this(_id,_name,_clz,_icon,_divider,"");
	}
	
	public void setBg(Drawable _bg){
		bg = _bg;
	}
}
