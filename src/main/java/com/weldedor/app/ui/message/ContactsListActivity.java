/*
 * Hosts the contact list fragment under a toolbar whose add action opens an overflow menu with
 * three choices: add a friend, create a group, or scan a QR code. Creating a group first picks
 * contacts in multi-select mode. Then, in onActivityResult, it asks for a group name, stores the
 * group through ContactHelper and reloads the fragment. A scan result goes to QrcodeHandler. The
 * menu is built during initView, so it exists before the toolbar can be tapped.
 */
package com.weldedor.app.ui.message;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.weldedor.app.R;
import com.weldedor.app.base.BaseActivity;
import com.weldedor.app.base.BaseFragment;
import com.weldedor.app.common.MyMenuItem;
import com.weldedor.app.fragment.ContactListFragment;
import com.weldedor.app.util.DialogHelp;
import com.weldedor.app.util.QrcodeHandler;
import com.weldedor.app.util.UIHelper;
import com.weldedor.app.widget.OverflowPopMenu;

import java.util.ArrayList;

public class ContactsListActivity extends BaseActivity{
	/**
	 * Created in onCreate before initView runs, because initView attaches it; onActivityResult
	 * later calls its initData to reload the list after a group is added.
	 */
	private BaseFragment fragment;
	@ViewInject(R.id.toolbar)
	private Toolbar mToolbar;
	private OverflowPopMenu overflowPopMenu;
	private final int REQUEST_CODE_ADD_FRIEND = 1;
	private final int REQUEST_CODE_NEW_GROUP = 2;
	/**
	 * Only the add action is handled, and it drops the overflow menu below the toolbar. Returning
	 * false reports the click as not consumed.
	 */
	private Toolbar.OnMenuItemClickListener onClickMenu = new Toolbar.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			switch (item.getItemId()) {
			case R.id.action_add:
				overflowPopMenu.showAsDropDown(mToolbar);
				break;
			}
			return false;
		}
	};
	private OverflowPopMenu.OnMenuItemClickListener onOverflowMenuItemClick = new OverflowPopMenu.OnMenuItemClickListener() {
		@Override
		public void onOverflowMenuItemClick(MyMenuItem item) {
			Intent intent = new Intent();
			// Items built in initOverflowMenu all pass null for the class, so every entry from
			// this activity's menu takes the switch on its id. An item carrying a class would be
			// started directly instead.
			if (item.clz != null) {
				intent.setClass(ContactsListActivity.this, item.clz);
				startActivity(intent);
			} else {
				switch (item.id) {
				case 1:
					intent.setClass(ContactsListActivity.this,AddFriendActivity.class);
					startActivity(intent);
					break;
				case 2:
					intent.setClass(ContactsListActivity.this,ContactGetterActivity.class);
					// Multi-select mode; the chosen contacts come back as the "contacts" string
					// extra, handled under REQUEST_CODE_NEW_GROUP in onActivityResult.
					intent.putExtra("mode", ContactGetterActivity.MODE_MULTI);
					startActivityForResult(intent,
							REQUEST_CODE_NEW_GROUP);
					break;
				case 3:
					// The scanned text returns through onActivityResult under
					// UIHelper.REQUEST_CODE_QRCODE_SCAN as the "SCAN_RESULT" extra.
					UIHelper.callCapture(ContactsListActivity.this, "UTF-8", UIHelper.REQUEST_CODE_QRCODE_SCAN);
					break;
				}
			}
			// The menu is dismissed after any choice, including an id that matches no case.
			overflowPopMenu.dismiss();
		}
	};
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_with_fragment);
		fragment = new ContactListFragment();
		initView();
		initData();
	}

	@Override
	public void initView() {
		ViewUtils.inject(this);
		mToolbar.setTitle("联系人");
		mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mToolbar.inflateMenu(R.menu.menu_contacts);
		mToolbar.setOnMenuItemClickListener(onClickMenu);

		// Keeps the same fragment instance from being attached twice.
		if (!fragment.isAdded()) {
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			ft.replace(R.id.fragment_box, fragment);
			ft.commit();
		}
		// Runs during onCreate, so overflowPopMenu is set before onClickMenu can use it without a
		// null check.
		initOverflowMenu();
	}
	

	/**
	 * The ids 1 to 3 given here must match the cases in onOverflowMenuItemClick.
	 */
	private void initOverflowMenu() {
		ArrayList<MyMenuItem> items = new ArrayList<MyMenuItem>();
		items.add(new MyMenuItem(1, "添加朋友", null,R.drawable.ic_person_add_white_24dp, false));
		items.add(new MyMenuItem(2, "创建群组", null,R.drawable.ic_group_add_white_24dp, false));
		items.add(new MyMenuItem(3, "扫一扫", null,R.drawable.ic_center_focus_weak_white_24dp, false));
		overflowPopMenu = new OverflowPopMenu(this,items);
		overflowPopMenu.setListener(onOverflowMenuItemClick);
	}
	
	@Override
	public void initData() {
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Cancelled results and results with no data are ignored for every request code.
		if(intent==null||resultCode!=RESULT_OK){
			return;
		}
		
		switch (requestCode) {
		
			case REQUEST_CODE_NEW_GROUP:
				// Final so the dialog's click listener can still read it after this method
				// returns.
				final String json = intent.getStringExtra("contacts");
				DialogHelp.getTextFieldDialog(ContactsListActivity.this, "输入新群组名称", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Reads the text field that DialogHelp exposes statically. Only a
						// non-empty name creates the group, after which the dialog is dismissed
						// and the fragment reloads its data.
						String name = DialogHelp.etField.getText().toString();
						if(name.length()<1){
							Toast.makeText(ContactsListActivity.this, "名称不能为空!", 0).show();
						}else{
							ContactHelper.addGroup(ContactsListActivity.this,json,name);
							dialog.dismiss();
							fragment.initData();
						}
					}
				}).show();
				break;
			case UIHelper.REQUEST_CODE_QRCODE_SCAN:
				// The raw scanned text is handed to QrcodeHandler unparsed.
				String scanResult = intent.getStringExtra("SCAN_RESULT");
				QrcodeHandler qrcodeHandler  = new QrcodeHandler(this);
				qrcodeHandler.parse(scanResult);
				break;
		}
	}
}
