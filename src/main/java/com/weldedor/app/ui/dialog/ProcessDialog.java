/*
 * A progress spinner dialog with a title. The constructor title is stored and written into the
 * label whenever window focus changes, while setTitle writes the label directly.
 */
package com.weldedor.app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weldedor.app.R;

public class ProcessDialog extends Dialog {
	
	private Context context = null;
	private String title = null;
	private boolean cancelble = true;
	
	public ProcessDialog(Context context, String title) {
		super(context, R.style.ProcessDialog);
		this.context = context;
		
		setContentView(R.layout.dialog_process);
		
		if(title != null) {
			this.title = title;
		}
		setCancelable(cancelble);
	}
	public void setTitle(String title){
		TextView tvTitle = (TextView) findViewById(R.id.title);
		if(title != null) {
			tvTitle.setText(title);
		}
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		
		ProgressBar progressbar = (ProgressBar) findViewById(R.id.progressBar);
		TextView tvTitle = (TextView) findViewById(R.id.title);
		// This reapplies the constructor title on every focus change, replacing any text set
		// through setTitle in between.
		if(title != null) {
			tvTitle.setText(title);
		}
	}
	/**
	 * 设置是否可以取消
	 * 
	 * */
	public void setCancelble(boolean cancelble) {
		// The field and the dialog's cancelable flag are kept in step.
		this.cancelble = cancelble;
		setCancelable(cancelble);
	}
}
