/*
 * Contract for showing a wait dialog with default, resource or literal text, and for hiding it.
 */
package com.weldedor.app.ui.dialog;

public interface DialogControl {

	  public WaitDialog showWaitDialog();
	  
	  public WaitDialog showWaitDialog(int resid);
	  
	  public WaitDialog showWaitDialog(String text);
	  
	  public void hideWaitDialog();
}
