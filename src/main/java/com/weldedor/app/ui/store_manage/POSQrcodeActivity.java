/*
 * Shows a payment QR code image for the id given in the launching intent's "id" extra. The image
 * is fetched from a server address that ends with that id, using xUtils BitmapUtils. A missing id
 * shows an error toast and closes the screen before any view is set up.
 */
package com.weldedor.app.ui.store_manage;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.weldedor.app.R;
import com.weldedor.app.base.BaseActivity;

public class POSQrcodeActivity extends BaseActivity{
	
	@ViewInject(R.id.toolbar)
	private Toolbar mToolbar;
	
	@ViewInject(R.id.iv_qrcode)
	private ImageView ivQrcode;
	
	private String id;
	
	private BitmapUtils bitmapUtils;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_posqrcode);
		
		this.id = getIntent().getStringExtra("id");
		// Only a null id is rejected. An empty string still goes on and is appended to the image
		// address.
		if(this.id == null){
			Toast.makeText(this, "参数错误!", Toast.LENGTH_SHORT).show();
			this.finish();
		}else{
			// bitmapUtils must exist before initView, because initView uses it to load the image.
			this.bitmapUtils = new BitmapUtils(this);
			initView();
			initData();
		}
	}

	@Override
	public void initView() {
		ViewUtils.inject(this);
		mToolbar.setTitle("收款");
		mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// The id is appended as the last path segment of the QR code address.
		String src = "http://www.shop.example:8000/api/util/qrcode/type/payment/id/"+this.id;
		bitmapUtils.display(ivQrcode, src);
	}

	@Override
	public void initData() {
		
	}
	
}
