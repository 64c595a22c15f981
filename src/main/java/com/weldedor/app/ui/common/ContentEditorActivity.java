/*
 * Shows paragraphs read from the app-wide ACache in a ListView. onCreate builds the
 * ParagraphAdapter before initView, because initView attaches it to the list. It then loads the
 * cached content synchronously between UIHelper.startProcess and endProcess. The content must
 * already be stored under CONTENT_CACHE, since this screen only reads it.
 */
package com.weldedor.app.ui.common;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.weldedor.app.AppContext;
import com.weldedor.app.R;
import com.weldedor.app.adapter.ParagraphAdapter;
import com.weldedor.app.base.BaseActivity;
import com.weldedor.app.model.Paragraph;
import com.weldedor.app.util.UIHelper;

import java.util.ArrayList;

import org.afinal.simplecache.ACache;
import org.json.JSONException;

public class ContentEditorActivity extends BaseActivity{
	
	/**
	 * Cache key read by initData; content stored under any other key is not shown.
	 */
	public static final String CONTENT_CACHE = "paraghaph_content_cache";
	
	@ViewInject(R.id.toolbar)
	private Toolbar mToolbar;
	
	@ViewInject(R.id.paragraph_list) private ListView paragraphList;
	@ViewInject(R.id.btn_add) private Button btnAdd;
	
	private ParagraphAdapter mAdapter;
	private String dataurl;
	private ArrayList<Paragraph> paragraphs = new ArrayList<Paragraph>();
	private ACache cache;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_content_editor);
		cache = AppContext.getInstance().mCache;
		// Created before initView because initView attaches it to the list.
		mAdapter = new ParagraphAdapter(this, R.layout.list_cell_paragraph);
		initView();
		UIHelper.startProcess(this);
		initData();
		UIHelper.endProcess();
	}

	@Override
	public void initView() {
		ViewUtils.inject(this);
		mToolbar.setTitle("编辑内容");
		mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		paragraphList.setAdapter(mAdapter);
	}

	@Override
	public void initData() {
		String content = cache.getAsString(CONTENT_CACHE);
		try {
			// The parsed list goes only to the adapter; if parsing throws, the adapter keeps
			// whatever it had, which is nothing on first load.
			ArrayList<Paragraph> paragraphs = Paragraph.parse(content);
			mAdapter.setDatas(paragraphs);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
}
