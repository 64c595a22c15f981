/*
 * Shows a store's photos in a grid from the Store/photo endpoint, keyed by the "store" extra. The
 * params field is shared by every request: initData always sets store, and tapping an album entry
 * adds its id as aid before reloading, so the album's photos replace the grid in place. Tapping a
 * plain photo opens a browser over all picture URLs of the current list, starting at the tapped
 * position.
 */
package com.weldedor.app.ui.store;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.weldedor.app.R;
import com.weldedor.app.adapter.StorePhotoAdapter;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.base.BaseActivity;
import com.weldedor.app.model.StorePhoto;
import com.weldedor.app.ui.empty.EmptyLayout;
import com.weldedor.app.util.UIHelper;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

public class AlbumActivity extends BaseActivity {

	private String storeId;
	private StorePhotoAdapter adapter;
	private boolean inAlbum = false;
	/**
	 * Reused across requests, so an aid put by an album tap stays in every later load.
	 */
	RequestParams params = new RequestParams();

	/**
	 * Replaced as a whole by each successful load; browsePhotos reads it, so its order must match
	 * the adapter's.
	 */
	private ArrayList<StorePhoto> photos = new ArrayList<StorePhoto>();
	
	@ViewInject(R.id.error_layout)
	private EmptyLayout errorLayout;
	@ViewInject(R.id.photo_grid)
	private GridView gridView;
	@ViewInject(R.id.toolbar)
	private Toolbar mToolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album);
		storeId = getIntent().getStringExtra("store");
		if(storeId == null){
			finish();
		}else {
			initView();
			initData();
		}
	}
		
	@Override
	public void initView(){
		ViewUtils.inject(this);
		
		mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
		mToolbar.setTitle("商户相册");
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		adapter = new StorePhotoAdapter(this,R.layout.grid_cell_store_photo);
		adapter.setPhotos(photos);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(showPhoto);
		
		// The error layout covers the grid until onFinish hides it.
		errorLayout.setErrorType(2);
		errorLayout.setVisibility(View.VISIBLE);
	}
	
	private AdapterView.OnItemClickListener showPhoto = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			StorePhoto photo = (StorePhoto) parent.getAdapter().getItem(position);
			// isAlbum decides between opening an album and viewing photos.
			if(photo.isAlbum){
				params.put("aid", photo.id);
				initData();
				inAlbum = true;
			}else {
				browsePhotos(position);
			}
		}
	};
	
	private void browsePhotos(int start) {
		// Copies every pic in list order, so start points at the tapped cell; e.g. tapping the
		// third cell opens the viewer at index 2 over all photos.
		String[] picsArr = new String[photos.size()];
		for(int i = 0; i < photos.size(); i++){
			picsArr[i] = photos.get(i).pic;
		}
		UIHelper.browserPhoto(this,picsArr,start);
	}
	
	@Override
	public void initData() {
		params.put("store", storeId);
		ApiHttpClient.get("Store/photo",params,new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
				String json = new String(responseBody);
				try {
					org.json.JSONObject jsonObj = new org.json.JSONObject(json);
					if(jsonObj.getInt("status") == 0){
						Toast.makeText(AlbumActivity.this, "获取数据失败!", Toast.LENGTH_SHORT).show();
					}else {
						String dataJson = jsonObj.getString("data");
						photos = StorePhoto.parseList(dataJson);
						adapter.setPhotos(photos);
						adapter.notifyDataSetChanged();
					}
				} catch (org.json.JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFinish() {
				// Hidden after success and failure alike, so a failed load leaves an empty grid
				// with only a toast.
				errorLayout.setVisibility(View.GONE);
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				Toast.makeText(AlbumActivity.this, "获取数据失败!", Toast.LENGTH_SHORT).show();
			}
		});
	}
}
