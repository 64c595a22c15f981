/*
 * Shows the QR-code scanning layout; its initView and initData are empty, so the screen has no
 * behavior beyond that layout.
 */
package com.weldedor.app.ui;

import android.os.Bundle;

import com.weldedor.app.R;
import com.weldedor.app.base.BaseActivity;

/**
 * 二维码扫描
 */
public class ScanQrcodeActivity extends BaseActivity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan_qrcode);
	}

	@Override
	public void initView() {

	}

	@Override
	public void initData() {

	}
}
