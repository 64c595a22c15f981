/*
 * Shows the merchant's news articles in MStoreArticleListFragment, with a toolbar "add" action.
 * The action opens StoreArticleEditActivity with "id" set to "0" as an extra. The list fragment
 * fills the fragment_box container of the shared activity_with_fragment layout.
 */
package com.weldedor.app.ui.store_manage;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.weldedor.app.R;
import com.weldedor.app.base.BaseActivity;
import com.weldedor.app.fragment.MStoreArticleListFragment;

/**
 * 商户动态
 *
 */
public class MStoreArticleActivity extends BaseActivity {
	
	@ViewInject(R.id.toolbar)
	private Toolbar mToolbar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_with_fragment);
		initView();
		initData();
	}

	@Override
	public void initView() {
		ViewUtils.inject(this);
		mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
		mToolbar.setTitle("商户动态");
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mToolbar.inflateMenu(R.menu.mstore_article);
		mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// The intent and bundle are built for every menu click, but only action_add uses
				// them. Any other item only returns false.
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				switch(item.getItemId()){
				case R.id.action_add:
					intent.setClass(MStoreArticleActivity.this, StoreArticleEditActivity.class);
					bundle.putString("id","0");
		            intent.putExtras(bundle);
		            startActivity(intent);
		            break;
				}
				return false;
			}
		  });
		
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// replace swaps out any fragment already in fragment_box, so there is at most one list
		// there.
		ft.replace(R.id.fragment_box, new MStoreArticleListFragment());
		ft.commit();
	}
	
	@Override
	public void initData() {
		
	}
	
}
