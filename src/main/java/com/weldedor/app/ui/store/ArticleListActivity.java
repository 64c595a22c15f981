/*
 * Hosts an ArticleListFragment below a toolbar with a back button; the fragment does all the
 * loading, so initData has nothing to do.
 */
package com.weldedor.app.ui.store;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.weldedor.app.R;
import com.weldedor.app.base.BaseActivity;
import com.weldedor.app.fragment.ArticleListFragment;

public class ArticleListActivity extends BaseActivity {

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
	public void initView(){
		ViewUtils.inject(this);
		
		mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
		mToolbar.setTitle("商户动态");
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		Fragment fragment1 = new ArticleListFragment();
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// replace removes whatever fragment_box already holds, so the container shows a single
		// list.
		ft.replace(R.id.fragment_box, fragment1);
		ft.commit();
	}
	
	@Override
	public void initData() {
		
	}
}
