/*
 * Shows a full-screen camera preview on a SurfaceView and records video from it into the directory
 * given by ImageUtiles.getFilePath, naming each file by the current time. The surface callbacks
 * own the camera: surfaceCreated opens it, surfaceChanged applies parameters and starts the
 * preview, and surfaceDestroyed stops any recording and releases it. The send button starts a
 * recording through getVideoFormCaram and the cancel button stops it through stopRecording.
 * Between those two the recorder field is set and the camera is unlocked for it; stopping clears
 * the field and locks the camera again. A camera-intent photo path also exists, and its result is
 * decoded at reduced size.
 */
package com.brivono.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.torrelia.location.R;
import com.brivono.LocationApplication;
import com.brivono.util.ImageUtiles;
import com.brivono.util.TimeUtil;
import com.brivono.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class PreviewCameraActivity extends Activity implements SurfaceHolder.Callback {

	private static final String TAG = "PreviewCameraActivity";
	/**
	 * Request code that matches the photo-capture result in onActivityResult to the intent sent by
	 * getImgFormCaram.
	 */
	private final int IMAGE_CODE_CAMERA = 4;
	private final String IMAGE_TYPE = "image/*";
	/**
	 * Opened in surfaceCreated and released in surfaceDestroyed; null when no camera could be
	 * opened or preview setup failed.
	 */
	private Camera camera;
	/**
	 * Non-null while a recording is prepared or running; getVideoFormCaram refuses to start a
	 * second one while it is set.
	 */
	private MediaRecorder mMediaRecorder;
	/**
	 * Tracks whether the preview must be stopped before surfaceChanged applies new parameters.
	 */
	private boolean previewRunning;
	private SurfaceHolder surfaceHolder;
	private SurfaceView surfaceView;
	private Button btnOK, btnCancle;
	private String localTempImgFileName, cuUserId;
	private String jid = "10000000000@conference.203.0.113.10";
	private LocationApplication locapplication;
	private ImageView ivPic;
	private ProgressBar waitBar;
    /**
     * 20 seconds; used as the maximum duration only by startRecording.
     */
    private final int maxDurationInMs = 20000;
    
    /**
     * Recording limit of 500000 bytes, applied only by startRecording.
     */
    private final long maxFileSizeInBytes = 500000;
   
    private final int videoFramesPerSecond = 20;
    
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		locapplication = LocationApplication.getInstance();
		setContentView(R.layout.activity_family_msg_camera);
		surfaceView = (SurfaceView) findViewById(R.id.id_family_msg_camera_sv);
		btnOK = (Button) findViewById(R.id.id_family_carm_send_btn);
		btnCancle = (Button) findViewById(R.id.id_family_carm_cancel_btn);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		surfaceHolder.addCallback(this);
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The computed path is not used; the tap only starts video recording.
				String path = ImageUtiles.getFilePath();
				path += localTempImgFileName;
				getVideoFormCaram();
			}
		});
		btnCancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			   stopRecording();
			}
		});
	}

	private void getImgFormCaram() {
		String path = ImageUtiles.getFilePath();
		if (Utils.StringIsEmpty(path)) {
			Toast.makeText(this, "请插入SD卡", Toast.LENGTH_LONG).show();
		} else {
			// The photo file is named from the current time, and the name is kept in a field
			// because onActivityResult rebuilds the same path to read the result.
			String imgName = TimeUtil.getTimeCharacter(System.currentTimeMillis()) + ".jpg";
			this.localTempImgFileName = imgName;
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			File f = new File(path, localTempImgFileName);
			Uri uri = Uri.fromFile(f);
			intent.putExtra("orientation", 0);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			startActivityForResult(intent, IMAGE_CODE_CAMERA);
		}
	}
	private void getVideoFormCaram(){
		
		// The calls follow MediaRecorder's state order: camera, sources, profile, output file,
		// preview surface, then prepare and start. Calling them out of order throws
		// IllegalStateException. A tap while a recording runs, or with no camera, does nothing.
		if (mMediaRecorder != null || camera == null) {
			return;
		}
		mMediaRecorder = new MediaRecorder();
		// Step 1: Unlock and set camera to MediaRecorder
		
		camera.unlock();
		mMediaRecorder.setCamera(camera);
		// Step 2: Set sources
		
		mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		
		// Step 3: Set a CamcorderProfile
		mMediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH));
		// Step 4: Set output file
		mMediaRecorder.setMaxDuration(60000);
		String title = TimeUtil.getTimeCharacter(System.currentTimeMillis());
    	final String filename = title + ".mp4";
    	
        String cameraDirPath = ImageUtiles.getFilePath();
        
        final String filePath = cameraDirPath + filename;
		mMediaRecorder.setOutputFile(filePath);
		// Step 5: Set the preview output
	    mMediaRecorder.setPreviewDisplay(surfaceView.getHolder().getSurface());
	    
	    
	    // Step 6: Prepare configured MediaRecorder and start it
	 try {
		// If prepare fails, start throws IllegalStateException, which the outer RuntimeException
		// catch logs before it releases the recorder and gives the camera back.
		try {
			mMediaRecorder.prepare();
		} catch (IOException e) {
			e.printStackTrace();
		}
		mMediaRecorder.start();
	 } catch (RuntimeException e) {
	        Log.e(TAG, "Could not start media recorder. ", e);
	        mMediaRecorder.release();
	        mMediaRecorder = null;
	        camera.lock();
	        Toast.makeText(this, "相机出错！", Toast.LENGTH_LONG).show();
	  }
	}



	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the photo request is handled; other request codes go straight to the superclass.
		if (requestCode == IMAGE_CODE_CAMERA) {
			// 拍摄照片后
			String path = ImageUtiles.getFilePath();
			path += localTempImgFileName;
			File file = new File(path);
			if (file.exists()) {
				BitmapFactory.Options opt = new BitmapFactory.Options();
				// The first decode only measures the image bounds into opt, which
				// computeSampleSize needs to choose a downscale factor.
				opt.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, opt);
				Bitmap bmp = BitmapFactory.decodeFile(path);
				opt.inSampleSize = ImageUtiles.computeSampleSize(opt, -1, 10800);
				opt.inJustDecodeBounds = false;
				bmp.recycle();
				// The final decode uses the computed sample size, so it loads a smaller bitmap
				// than the full-size file.
				Bitmap bm = BitmapFactory.decodeFile(path, opt);
				if (bm != null) {
					ivPic.setImageBitmap(bm);
				}

			} else {
				Toast.makeText(this, "相机出错！", Toast.LENGTH_LONG).show();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		// Cancels every request tagged with this activity's TAG on the application's shared queue,
		// so none completes after the screen is gone.
		locapplication.reqQueue.cancelAll(TAG);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@SuppressLint("NewApi")
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Without a camera (none, or released after a failed setPreviewDisplay) there is nothing
		// to set up.
		if (camera == null) {
			return;
		}
		// Camera parameters are changed only while the preview is stopped, so a running preview is
		// halted first.
		if (previewRunning) {
			camera.stopPreview();
		}
		Camera.Parameters parameters = camera.getParameters();
		List<Camera.Size> vSizeList = parameters.getSupportedPictureSizes();
		for (int num = 0; num < vSizeList.size(); num++) {

			Camera.Size size = vSizeList.get(num);
		}
		// Recording hint marks the preview as one that video recording will use; the NewApi
		// suppression covers this call.
		parameters.setRecordingHint(true);
		parameters.set("orientation", "portrait");
		camera.setParameters(parameters);
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			// When the preview cannot be attached the camera is released and nulled, so later
			// calls that check for null skip it.
			camera.release();
			camera = null;
			return;
		}
		camera.startPreview();
		previewRunning = true;
		camera.autoFocus(new Camera.AutoFocusCallback() {
			@Override
			public void onAutoFocus(boolean success, Camera camera) {
			}
		});
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Camera.open takes the first back-facing camera and returns null when there is none,
		// which is handled by closing the screen.
		camera = Camera.open();
		if (camera != null) {
			Camera.Parameters params = camera.getParameters();

			camera.setParameters(params);
		} else {
			Toast.makeText(getApplicationContext(), "Camera not available!", Toast.LENGTH_LONG).show();
			finish();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// A recording still running is stopped first, so the recorder lets go of the camera.
		stopRecording();
		if (camera != null) {
			camera.stopPreview();
			previewRunning = false;
			camera.release();
		}
	}
	
	/**
	 * Builds a recorder with separate format, encoder, size and limit calls instead of a profile.
	 * The video size is the surface view's pixel size. It returns false only on
	 * IllegalStateException or IOException; any other runtime exception reaches the caller.
	 */
	public boolean startRecording()
	{
		try 
		{
			camera.unlock();
			mMediaRecorder = new MediaRecorder();
			mMediaRecorder.setCamera(camera);

			// Step 2: Set sources
			mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

			// Step 3: Set output format
			 mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
			
			// Step 4: Set output file
			mMediaRecorder.setMaxDuration(maxDurationInMs);
			String title = TimeUtil.getTimeCharacter(System.currentTimeMillis());
	    	final String filename = title + ".mp4";
	    	
	        String cameraDirPath = ImageUtiles.getFilePath();
	        
	        final String filePath = cameraDirPath + filename;
			mMediaRecorder.setOutputFile(filePath);
			 mMediaRecorder.setVideoSize(surfaceView.getWidth(), surfaceView.getHeight());
			 mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
		        
			 mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.DEFAULT);
			
		    	 mMediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());
		    	 
		    	 mMediaRecorder.setMaxFileSize(maxFileSizeInBytes);
		    	
            //开始录制    
            mMediaRecorder.prepare();
            mMediaRecorder.start();    
	
		} catch (IllegalStateException e) {    
            Log.e(TAG, e.getMessage());    
            e.printStackTrace();
            return false;
        } catch (IOException e) {    
            Log.e(TAG, e.getMessage());    
            e.printStackTrace();
            return false;
        }  
		
		return true;
	}
	
	/**
	 * Does nothing when no recorder is running. stop throws RuntimeException when no valid data
	 * was recorded.
	 */
	public void stopRecording()
	{
		if (mMediaRecorder == null) {
			return;
		}
		// The recorder is reset and released before the field is cleared; locking the camera
		// afterwards gives it back to this activity for preview.
		mMediaRecorder.stop();
		mMediaRecorder.reset();
		mMediaRecorder.release();
		mMediaRecorder = null;
		if(camera!=null)
			camera.lock();
		
		
	}
	
}
