/*
 * Records a short hold-to-record video from the back camera into one file in app storage and
 * returns its path to the caller. When the preview surface is created, the camera opens and
 * preview starts. When it is destroyed, the camera is released. Pressing the record button starts
 * a countdown thread and a MediaRecorder. Releasing the button, or reaching full progress, stops
 * the take through recordDone, which offers the OK button when the take succeeded. The isRecording
 * flag is shared between the touch handler, the recorder code and the countdown thread, and the
 * rotation computed for the preview is reused as the recording's orientation hint.
 */
package com.weldedor.app.ui.message;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.weldedor.app.R;
import com.weldedor.app.base.BaseActivity;

import java.io.File;
import java.io.IOException;

public class MediaRecorderActivity extends BaseActivity implements android.view.View.OnTouchListener{

	@ViewInject(R.id.surfaceview)
	private SurfaceView mSurfaceView;
	@ViewInject(R.id.record_cancel)
	private ImageView closeButton;
	@ViewInject(R.id.record_controller)
	private ImageView controllerButton;
	@ViewInject(R.id.record_tip)
	private TextView recordTip;
	@ViewInject(R.id.progressBar)
	private ProgressBar progressBar;
	@ViewInject(R.id.record_ok)
	private ImageView okButton;
	private SurfaceHolder mSurfaceHolder;
	private MediaRecorder mediaRecorder;
	private Camera mCamera;
	/**
	 * Set on touch down and read by the countdown thread. It is cleared by recordDone, or by
	 * stopmediaRecorder when stop fails, and clearing it ends the thread's loop.
	 */
	private boolean isRecording = false;
	/**
	 * Recording limit in seconds; it feeds both the recorder's maximum duration (10000 ms) and the
	 * progress calculation in countdown.
	 */
	private final int maxLenght = 10;
	/**
	 * A single fixed file that every new take overwrites and returnResult hands back.
	 */
	private String videoFilepath;
	private int width;
	private int height;
	private Handler handler;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_media_recorder);
		videoFilepath = this.getFilesDir().getAbsolutePath()+"/shortvideo.mp4";
		width = 320;
		height = 240;
		// Runs on the main thread, so the countdown thread posts here instead of touching views.
		// what 1 carries the progress percentage in arg1, and what 2 ends the take.
		handler = new Handler(new Handler.Callback() {
				public boolean handleMessage(Message msg) {
					switch (msg.what) {
					case 1:
						int p = msg.arg1; 
						progressBar.setProgress(p);
						break;
					case 2:
						recordDone();
					}
				return true;
			}
		});
		initView();
		initData();
	}

	@Override
	public void initView() {
		ViewUtils.inject(this);
		mSurfaceHolder = mSurfaceView.getHolder();
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		controllerButton.setOnTouchListener(this);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				returnResult();
			}
		});
		// The camera's lifetime follows the surface: it is opened when the surface is created and
		// released when the surface is destroyed.
		mSurfaceHolder.addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				releaseCamera();
			}

			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				initpreview();
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format,
					int width, int height) {
			}
		});
	}

	@Override
	public void initData() {
	}

	protected void releaseCamera() {
		if (mCamera != null) {
			// recorder() unlocks the camera for MediaRecorder, so lock reclaims it before preview
			// is stopped and the camera is released.
			mCamera.lock();
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	protected void initpreview() {
		if (mCamera != null) {
			mCamera = null;
			Log.d("--mcamera--", "isnull");
		}
		mCamera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
		try {
			mCamera.setPreviewDisplay(mSurfaceHolder);
		} catch (IOException e) {
			e.printStackTrace();
		}
		setCameraDisplayOrientation(this, Camera.CameraInfo.CAMERA_FACING_BACK, mCamera);
		mCamera.startPreview();
	}
	
	/**
	 * Last computed display rotation in degrees; recorder() reuses it as the orientation hint so
	 * the saved video matches the preview.
	 */
	private int result;
	public void setCameraDisplayOrientation(Activity activity,int cameraId, Camera camera) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		int degrees = 0;
		switch (rotation) {
		case Surface.ROTATION_0:
			degrees = 0;
			break;
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		}
		// Front cameras are mirrored. Example: orientation 270 with an unrotated screen gives 270,
		// then (360 - 270) % 360 = 90. For a back camera at 90 with the screen at ROTATION_90, (90
		// - 90 + 360) % 360 = 0.
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			result = (info.orientation + degrees) % 360;
			result = (360 - result) % 360; // compensate the mirror
		} else { // back-facing
			result = (info.orientation - degrees + 360) % 360;
		}
		camera.setDisplayOrientation(result);
	}

	private void recordDone() {
		recordTip.setText("按住开始拍摄");
		stopmediaRecorder();
		// isRecording is still true here only when the take started and the stop succeeded, so the
		// OK button appears just for a usable file.
		if (isRecording) {
			okButton.setVisibility(View.VISIBLE);
		}
		isRecording = false;
	}

	/**
	 * Progress is the share of the 10 s window already used. With 4000 ms left, p = 100 -
	 * 100*4000/10000 = 60. At or past the deadline, p reaches 100 or more.
	 */
	private void countdown(final long stoptime) {
		new Thread() {
			public void run() {
				while (isRecording) {
					long now = System.currentTimeMillis();
					int p = (int) (100 - (100 * (stoptime - now)) / (maxLenght * 1000));
					// At full progress it requests recordDone but still posts this value. The loop
					// ends only once recordDone clears isRecording on the main thread, so a few
					// extra stop requests may be posted in between.
					if (p >= 100) {
						handler.sendEmptyMessage(2);
					}
					Message msg = new Message();
					msg.what = 1;
					msg.arg1 = p;
					handler.sendMessage(msg);
					try {
						sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			};
		}.start();
	}

	private void stopmediaRecorder() {
		if (mediaRecorder != null) {
			// stop is called only on an active take. A failed stop clears isRecording so
			// recordDone won't offer the file. The recorder is released and dropped in either
			// case.
			if (isRecording) {
				try {
					mediaRecorder.stop();
				} catch (RuntimeException e) {
					e.printStackTrace();
					isRecording = false;
				}
			}
			mediaRecorder.release();
			mediaRecorder = null;
		}
	}

	public void recorder() {
		okButton.setVisibility(View.GONE);
		// The previous take is deleted so the recorder writes a fresh file.
		File file = new File(videoFilepath);
		if (file.exists()) {
			file.delete();
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Relies on the camera opened in surfaceCreated. The camera must be unlocked before
		// MediaRecorder can use it, and releaseCamera locks it back.
		mCamera.unlock();
		mediaRecorder = new MediaRecorder();
		mediaRecorder.reset();
		mediaRecorder.setPreviewDisplay(mSurfaceHolder.getSurface());
		mediaRecorder.setCamera(mCamera);
		mediaRecorder.setMaxDuration(maxLenght*1000);
		// The setters follow MediaRecorder's required order: sources first, then output format,
		// then encoders and their parameters and output file, and only then prepare and start.
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		mediaRecorder.setVideoSize(width,height);
		// Uses the rotation last applied to the preview, for example 90 for a back camera mounted
		// at 90 with the screen unrotated.
		mediaRecorder.setOrientationHint(result);
		mediaRecorder.setVideoFrameRate(18);
		mediaRecorder.setVideoEncodingBitRate(302500);
		// AMR narrowband records at 8 kHz, and 12.2 kbit/s is its top rate.
		mediaRecorder.setAudioEncodingBitRate(12200);
		mediaRecorder.setAudioSamplingRate(8000);
		mediaRecorder.setOutputFile(videoFilepath);
		try {
			mediaRecorder.prepare();
			mediaRecorder.start();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "拍摄失败!", 0).show();
			isRecording = false;
			recordDone();
		}
	}
	
	public void onDestroy(){
		super.onDestroy();
		releaseCamera();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (v.getId() == R.id.record_controller) {
			switch (event.getAction()) {
			// The flag is set before countdown starts so the thread's loop actually runs. The
			// deadline is fixed at this moment, 10000 ms ahead.
			case MotionEvent.ACTION_DOWN:
				isRecording = true;
				recordTip.setText("拍摄中...");
				okButton.setVisibility(View.GONE);
				event.getY();
				long stoptime = System.currentTimeMillis() + maxLenght * 1000;
				countdown(stoptime);
				recorder();
				break;
			case MotionEvent.ACTION_UP:
				recordDone();
				break;
			}
		}
		// Always consuming the event keeps ACTION_UP coming to this view after ACTION_DOWN.
		return true;
	}
	private void returnResult() {
		// The camera is freed before finishing. The caller reads the path from the "file" extra.
		releaseCamera();
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("file", videoFilepath);
		intent.putExtras(bundle);
		setResult(RESULT_OK,intent);
		finish();
	}
}
