/*
 * Runs the form for creating or editing a member video: title, description, a show video and a
 * teach video with thumbnail covers, a price and a list of props. When the intent carries an id
 * other than "0", initData loads the record from MemberVideo/edit and fillDatas writes it into the
 * form. A save tap starts a polling thread that, once a second, sends at most one local file (prop
 * images first, then videos) through xUtils HttpUtils. The upload callback writes the returned
 * server path into the holder recorded for that upload and clears wait. When no path lacks the
 * "/Uploads" prefix, message 2 reaches the handler and save posts every field to MemberVideo/save.
 * The volatile flags wait and start are read by the polling thread and set by the callbacks,
 * dialogs and back key.
 */
package com.weldedor.app.ui.member;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.PreferencesCookieStore;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.weldedor.app.AppContext;
import com.weldedor.app.R;
import com.weldedor.app.adapter.FormFieldAdapter;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.base.BaseActivity;
import com.weldedor.app.model.FormField;
import com.weldedor.app.model.ImageText;
import com.weldedor.app.ui.common.ImageTextActivity;
import com.weldedor.app.ui.common.VideoChooserActivity;
import com.weldedor.app.ui.dialog.BackgroudTaskDialog;
import com.weldedor.app.util.BitmapUtil;
import com.weldedor.app.util.DialogHelp;
import com.weldedor.app.util.UIHelper;
import com.weldedor.app.widget.AdaptiveListView;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.cookie.Cookie;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoUploadActivity extends BaseActivity {
	@ViewInject(R.id.toolbar)
	private Toolbar mToolbar;
	@ViewInject(R.id.field_list)
	private AdaptiveListView fListView;
	@ViewInject(R.id.et_title)
	private EditText etTitle;
	@ViewInject(R.id.et_desp)
	private EditText etDesp;
	@ViewInject(R.id.iv_show)
	private ImageView ivShow;
	@ViewInject(R.id.iv_teach)
	private ImageView ivTeach;
	@ViewInject(R.id.btn_save)
	private Button btnSave;

	
	/**
	 * "0" marks a new video; onCreate replaces it with the "id" extra when present, initData loads
	 * only when it is not "0", and save always sends it.
	 */
	private String id = "0";
	/**
	 * Maps the slot keys "show" and "teach" to either a local file path or, after upload, a server
	 * path starting "/Uploads"; onCreate seeds both with "" so save's lookups find a string.
	 */
	private HashMap<String, String> videos = new HashMap<String, String>();
	private ArrayList<FormField> fields = new ArrayList<FormField>();
	private FormFieldAdapter fAdapter;
	/**
	 * Holds a server path or URL from the edit data, or "base64:" plus the encoded thumbnail after
	 * a video is picked.
	 */
	private String cover = "";
	private String coverTeach = "";
	/**
	 * True while one upload request is in flight: uploadFiles sets it, and the callback clears it
	 * on success or failure.
	 */
	private volatile boolean wait = false;
	/**
	 * Keeps the polling loop running; cleared by a failed upload, the dialog's stop, or a
	 * confirmed back press.
	 */
	private volatile boolean start = true;
	private Thread pollThread;
	private final int REQUEST_CODE_EDIT = 1;
	private final int REQUEST_CODE_SHOW_VIDEO = 2;
	private final int REQUEST_CODE_TEACH_VIDEO = 3;
	
	BitmapUtils bitmapUtils;
	private Handler handler;
	
	/**
	 * Parsed props; startProcess rebuilds them from the props field, uploads replace local image
	 * paths with server paths, and save serializes them.
	 */
	private ArrayList<ImageText> items = new ArrayList<ImageText>();
	/**
	 * Target of the current upload, read by uploadResult: an ImageText, or the videos map together
	 * with keyHolder as the key.
	 */
	private Object valueHolder;
	private String keyHolder;
	private String uploadingFile = "";
	
	/**
	 * 上传进度回调
	 */
	private RequestCallBack<String> uploadCallback = new RequestCallBack<String>(){

		@Override
		public void onStart() {
			dialog.update("上传文件" + uploadingFile, "上传准备中");
		}
		
		@Override
		public void onLoading(long total, long current, boolean isUploading) {
			Message msg = new Message();
			msg.what = 1;
			if (isUploading) {
				// Progress is the sent fraction as a whole percent, e.g. 512 of 2048 bytes gives
				// 0.25 and shows "25%".
				float progress = (float)current/(float)total;
				int p = (int)(progress*100);
				dialog.update("上传文件" + uploadingFile, "上传中: " + String.valueOf(p) + "%");				
			} else {
				dialog.update("上传文件" + uploadingFile, "reply: " + current + "/" + total);				
			}
		}

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			// The result is stored before wait is cleared, so the next poll tick sees this file as
			// uploaded and moves on to the next one.
			uploadResult(responseInfo.result);
			wait = false;
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			dialog.update("上传文件" + uploadingFile, "上传失败: " + msg);
			// Clearing start as well ends the polling loop; a later save tap rebuilds items and
			// runs again.
			wait = false;
			start = false;
		}
		
	};
	
	
	private PreferencesCookieStore preferencesCookieStore;
	private BackgroudTaskDialog dialog;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_upload);
		
		String id = getIntent().getStringExtra("id");
		if (id != null) {
			this.id = id;
		}
		
		// Price has no editor class, so it is edited in a text dialog; props opens
		// ImageTextActivity.
		fields.add(new FormField("price", "教学建议价格", "9.99", null));
		fields.add(new FormField("props", "相关道具", "", ImageTextActivity.class));
		
		videos.put("show", "");
		videos.put("teach", "");
		
		bitmapUtils = new BitmapUtils(this);
		
		fAdapter = new FormFieldAdapter(this, fields, R.layout.list_cell_formfield);
		// Built in onCreate, so message 2 sent from the polling thread runs save on this thread,
		// which also touches views.
		handler = new Handler(new Handler.Callback(){

			@Override
			public boolean handleMessage(Message msg) {
				switch(msg.what) {
				case 2:
					// 保存
					save();
					break;
				}
				return false;
			}
			
		});
		
		// initView must run first because it injects the views and binds the adapter; initClient
		// copies cookies before any upload; initData may then fill the injected views.
		initView();
		initClient();
		initData();
	}
	
	@Override
	public void initView() {
		ViewUtils.inject(this);
		
		mToolbar.setTitle("上传视频");
		mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
		mToolbar.setNavigationOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
		
		fListView.setAdapter(fAdapter);
		fListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				final FormField field = (FormField)parent.getAdapter().getItem(position);
				
				// Fields with an editor class open it for a result, which onActivityResult reads
				// back from the "name" and "value" extras.
				if (field.clz != null) {
					Intent intent = new Intent();
					intent.putExtra("name", field.name);
					intent.putExtra("text", field.text);
					intent.putExtra("value", field.value);
					intent.setClass(VideoUploadActivity.this, field.clz);
					startActivityForResult(intent, REQUEST_CODE_EDIT);
				} else {
					// Fields without an editor class get a text dialog; only price adds a hint
					// about final pricing.
					String hint = "";
					
					switch(field.name) {
					case "price":
						hint = "tip:最终定价权由示例平台决定!";
						break;
					}
					
					DialogHelp.getTextFieldDialog(VideoUploadActivity.this,
							field.text, 
							field.value,
							hint,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The entered text is read from the EditText that DialogHelp
									// keeps in its static etField.
									String value = DialogHelp.etField.getText().toString();
									saveField(field.name, value);
								}
														
							}
					).show();
				}
			}
			
		});
		
		ivShow.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				selectVideo(REQUEST_CODE_SHOW_VIDEO);
			}
			
		});

		ivTeach.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				selectVideo(REQUEST_CODE_TEACH_VIDEO);
			}
			
		});
		
		btnSave.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Taps are ignored while an upload is in flight or a run is still polling. Otherwise
				// any earlier progress dialog is dismissed before a new run creates its own.
				if (!wait && (pollThread == null || !pollThread.isAlive())) {
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
					startProcess();
				}
			}
			
		});
	}
	
	private void initClient(){
		// Copies each cookie's name, value, domain and path from the app-wide store into a
		// PreferencesCookieStore, so the xUtils upload requests send the same cookies as the
		// ApiHttpClient calls.
		preferencesCookieStore = new PreferencesCookieStore(this);
		for(Cookie cookie : AppContext.getInstance().getCookieStore().getCookies()){
			BasicClientCookie bcCookie = new BasicClientCookie(cookie.getName(), cookie.getValue());
			bcCookie.setDomain(cookie.getDomain());
			bcCookie.setPath(cookie.getPath());
			preferencesCookieStore.addCookie(bcCookie);
		}
	}
	
	private void selectVideo(int code) {
		Intent intent = new Intent();
		intent.setClass(this, VideoChooserActivity.class);
		startActivityForResult(intent, code);
	}
	
	/**
	 * Only the first field with a matching name is updated; for price the hint also shows the
	 * value, and other names change only the value.
	 */
	private void saveField(String name, String value) {
		for (FormField field : fields) {
			if (!field.name.equals(name)) {
				continue;
			}
			field.value = value;
			
			switch (field.name) {
			case "price":
				field.hint = field.value;
				break;
			}
			break;
		}
		fAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void initData() {
		if (!id.equals("0")) {
			RequestParams params = new RequestParams();
			params.put("id", id);
			ApiHttpClient.get("MemberVideo/edit", params, new AsyncHttpResponseHandler(){

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] bytes) {
					try {
						JSONObject jsonObject = new JSONObject(new String(bytes));
						// Status 0 means an error carrying an info message; otherwise "data" holds
						// the record. A missing key throws and is printed, which can leave the
						// form partly filled.
						if (jsonObject.getInt("status") == 0) {
							String info = jsonObject.getString("info");
							Toast.makeText(VideoUploadActivity.this, info, Toast.LENGTH_SHORT).show();
						} else {
							JSONObject data = jsonObject.getJSONObject("data");
							fillDatas(data);
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] bytes, Throwable throwable) {
					Toast.makeText(VideoUploadActivity.this, "加载数据失败", Toast.LENGTH_SHORT).show();
				}
				
			});
		}
	}
	
	private void fillDatas(JSONObject data) throws JSONException {
		etTitle.setText(data.getString("title"));
		etDesp.setText(data.getString("desp"));
		
		videos.put("show", data.getString("video_show"));
		videos.put("teach", data.getString("video_teach"));
		
		cover = data.getString("cover");
		coverTeach = data.getString("cover_teach");
		String coverUrl = cover;
		String teachCoverUrl = coverTeach;
		if (!coverUrl.startsWith("http://") && !coverUrl.startsWith("https://")) {
			coverUrl = "http://www.media-site.example:8000" + cover;
		}
		if (!teachCoverUrl.startsWith("http://") && !teachCoverUrl.startsWith("https://")) {
			teachCoverUrl = "http://www.media-site.example:8000" + coverTeach;
		}
		bitmapUtils.display(ivShow, coverUrl);
		bitmapUtils.display(ivTeach, teachCoverUrl);
		
		// The raw props JSON goes into the field value, and the parsed entries are counted for the
		// hint.
		String propsJson = data.getString("props");
		makePropsItems(propsJson);
		
		for (FormField field : fields) {
			if (field.name.equals("price")) {
				field.value = data.getString("price");
				field.hint = field.value;
			}
			
			if (field.name.equals("props")) {
				field.value = propsJson;
				field.hint = "已添加 " + items.size() + " 个道具";
			}
		}
		
		fAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Cancelled or failed results are ignored, so the form keeps its earlier values.
		if (resultCode == Activity.RESULT_OK) {
			switch(requestCode) {
			case REQUEST_CODE_EDIT:
				String name = data.getStringExtra("name");
				String value = data.getStringExtra("value");
				
				// The props result's hint counts the array entries, e.g. three entries give "已添加 3
				// 个道具"; unparsable JSON leaves the field unchanged. Other fields show their value
				// as the hint.
				for (FormField field : fields) {
					if (!name.equals(field.name)) {
						continue;
					}
					
					switch (name) {
					case "props":
						try {
							JSONArray arr = new JSONArray(value);
							int size = arr.length();
							String text = "已添加 " + size + " 个道具";
							
							field.value = value;
							field.hint = text;
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						break;
					default:
						field.value = value;
						field.hint = value;
						break;
					}
					break;
				}
				fAdapter.notifyDataSetChanged();
				break;
				
			case REQUEST_CODE_SHOW_VIDEO:
			case REQUEST_CODE_TEACH_VIDEO:
				onVideoReturn(data, requestCode);
				break;
			}
		}
	}
	
	private void onVideoReturn(Intent data, int code) {
		String file = data.getStringExtra("file");
		long id = data.getLongExtra("id", 0);
		// With no MediaStore id (0) nothing changes, not even the chosen file. Otherwise the
		// thumbnail becomes the cover, marked with a "base64:" prefix.
		if (id != 0) {
			Bitmap bitmap = MediaStore.Video.Thumbnails.getThumbnail(getContentResolver(), id, MediaStore.Video.Thumbnails.MINI_KIND, null);
			
			switch(code) {
			//展示视频
			case REQUEST_CODE_SHOW_VIDEO:
				ivShow.setImageBitmap(bitmap);
				videos.put("show", file);
				cover = "base64:" + BitmapUtil.bitmapToBase64(bitmap);
				break;
			//教学视频
			case REQUEST_CODE_TEACH_VIDEO:
				ivTeach.setImageBitmap(bitmap);
				videos.put("teach", file);
				coverTeach = "base64:" + BitmapUtil.bitmapToBase64(bitmap);
				break;
			}
		}
	}
	
	/**
	 * Appends to items without clearing them; a parse error, including a missing "text" or
	 * "image", stops at that entry and keeps the ones added before it.
	 */
	private void makePropsItems(String json) {
		try {
			JSONArray arr = new JSONArray(json);
			
			for (int i = 0; i < arr.length(); ++i) {
				ImageText item = new ImageText();
				item.text = arr.getJSONObject(i).getString("text");
				item.image = arr.getJSONObject(i).getString("image");
				items.add(item);
			}
		} catch (JSONException e) {}
	}
	
	private void startProcess() {
		// Cleared first, since makePropsItems only appends and a repeated save would otherwise
		// duplicate the props.
		items.clear();
		
		for (FormField field : fields) {
			if (field.name.equals("props")) {
				makePropsItems(field.value);
				break;
			}
		}
		
		// Each run gets a new dialog; stop only clears start, so the loop exits at its next check,
		// and this code does not cancel an upload already in flight.
		dialog = new BackgroudTaskDialog(VideoUploadActivity.this);
		dialog.setCallback(new BackgroudTaskDialog.Callback() {
			@Override
			public void stop() {
				start = false;
				dialog.dismiss();
			}
		});
		dialog.show();
		// Reset before the thread starts, since a failure or stop in an earlier run left it false.
		start = true;
		
		// Polls every 1000 ms until uploadFiles reports that everything is uploaded, or until an
		// upload fails or the stop is confirmed (start false). While an upload is in flight, wait
		// keeps the loop from starting another.
		pollThread = new Thread(){
			@Override
			public void run() {
				while(start) {
					boolean uploadFinished = false;
					if (!wait) {
						uploadFinished = uploadFiles();
					}
					if (uploadFinished) {
						break;
					}
					try {
						sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			
		};
		pollThread.start();
	}
	
	/**
	 * Does at most one step per call: it starts the first upload found and returns false, or, when
	 * nothing is pending, posts message 2 and returns true. Paths that are empty are skipped; any
	 * other path not starting "/Uploads" counts as local. Prop images come first, then videos in
	 * HashMap iteration order.
	 */
	private boolean uploadFiles() {
		if (!wait) {
			HttpUtils http = new HttpUtils();
			http.configCookieStore(preferencesCookieStore);
			
			boolean uploadStarted = false;
			for (ImageText item : items) {
				if (item.image != null && !item.image.equals("")) {
					if (!item.image.startsWith("/Uploads")) {
						//开始上传
						uploadStarted = true;
						wait = true;
						valueHolder = item;
						com.lidroid.xutils.http.RequestParams params = new com.lidroid.xutils.http.RequestParams();
						File file = new File(item.image);
						params.addBodyParameter("file", file);
						
						//保存上传文件名
						uploadingFile = file.getName();
						
						// The file goes up as the "file" body part to the "/Public/upload" path
						// formatted into API_URL; the response body becomes the new path in
						// uploadResult.
						http.send(HttpRequest.HttpMethod.POST, String.format(ApiHttpClient.API_URL, "/Public/upload"), params, uploadCallback);
						break;
					}
				}
			}
			// Returning false keeps the loop polling, and wait holds off further uploads until the
			// callback runs.
			if (uploadStarted) {
				return false;
			}
			
			for (Map.Entry<String, String> entry : videos.entrySet()) {
				Object key = entry.getKey();
				String videoFile = entry.getValue();
				
				if (videoFile != null && !videoFile.equals("")) {
					if (!videoFile.startsWith("/Uploads")) {
						//开始上传
						wait = true;
						valueHolder = videos;
						keyHolder = (String)key;
						com.lidroid.xutils.http.RequestParams params = new com.lidroid.xutils.http.RequestParams();
						File file = new File(videoFile);
						params.addBodyParameter("file", file);
						
						//保存上传文件名
						uploadingFile = file.getName();
						
						http.send(HttpRequest.HttpMethod.POST, String.format(ApiHttpClient.API_URL, "/Public/upload"), params, uploadCallback);
						return false;
					}
				}
			}
			
			// 全部文件已上传, 开始保存
			this.handler.sendEmptyMessage(2);
			return true;
		}
		return false;
	}

	/**
	 * The whole response body replaces the ImageText image or the video map entry under keyHolder.
	 */
	private void uploadResult(String result) {
		if (valueHolder instanceof ImageText) {
			((ImageText)valueHolder).image = result;
		}
		
		if (valueHolder instanceof HashMap) {
			((HashMap)valueHolder).put(keyHolder, result);
		}
	}
	
	private void save() {
		RequestParams params = new RequestParams();
		params.add("id", id);
		
		// Only server paths are sent, so an unpicked slot ("") is left out; both cover strings are
		// always sent.
		if (videos.get("show").startsWith("/Uploads")) {
			params.add("video_show", videos.get("show"));
		}
		if (videos.get("teach").startsWith("/Uploads")) {
			params.add("video_teach", videos.get("teach"));
		}
		params.put("cover", cover);
		params.put("cover_teach", coverTeach);
		
		// fastjson serializes the props, whose images now hold server paths.
		params.add("props", JSON.toJSONString(items));
		params.add("title", etTitle.getText().toString());
		params.add("desp", etDesp.getText().toString());
		
		for(FormField field : fields) {
			if (field.name.equals("price")) {
				params.add("price", field.value);
			}
		}
		
		// The progress stays up until onFinish, which runs after success or failure.
		UIHelper.startProcess(VideoUploadActivity.this, "保存中...");
		
		ApiHttpClient.post("MemberVideo/save", params, new AsyncHttpResponseHandler(){

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
				String json = new String(bytes);
				try {
					JSONObject jsonObject = new JSONObject(json);
					String info = jsonObject.getString("info");
					// Status 0 shows the info in a dialog and keeps the form open; any other
					// status shows a toast and closes the activity.
					if (jsonObject.getInt("status") == 0) {
						DialogHelp.getMessageDialog(VideoUploadActivity.this, info).show();
					} else {
						Toast.makeText(VideoUploadActivity.this, info, Toast.LENGTH_SHORT).show();
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] bytes, Throwable throwable) {
				if (bytes != null) {
					DialogHelp.getMessageDialog(VideoUploadActivity.this, new String(bytes)).show();
				}
			}

			@Override
			public void onFinish() {
				super.onFinish();
				UIHelper.endProcess();
			}	
		});
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event){  
        // Back during an upload asks for confirmation, and confirming only clears start. The key
        // event is passed to the default handling in every case.
        if(keyCode==KeyEvent.KEYCODE_BACK&&event.getAction()==KeyEvent.ACTION_DOWN) {
        	if (wait) {
        		//key back控制
        		DialogHelp.getConfirmDialog(this, "确定终止保存吗?", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						start = false;
					}
					
        		}).show();
        	}
        }
        return super.onKeyDown(keyCode, event);
    }
}
