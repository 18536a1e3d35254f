/*
 * Runs a camera screen that previews the default camera on a SurfaceView, saves a JPEG to the path
 * given in the "picturePath" extra and returns that path with RESULT_OK once the user confirms.
 * The surface callbacks own the camera: it is opened and configured when the surface is created
 * and released when it is destroyed, and the orientation listener is switched on and off at the
 * same points. Taking a photo writes the file, sets mIsPhotoTaken and swaps the buttons. Cancel
 * then either resumes the preview or closes the screen. Device tilt is kept in mOrientation and
 * turned into the JPEG rotation.
 */
package com.minelor.engine.utils.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.os.Bundle;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import com.minelor.GamePlatformExt.ResUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

@SuppressWarnings("deprecation")
public class MyCameraActivity extends Activity {
	/**
	 * Set in surfaceCreated and set back to null in surfaceDestroyed.
	 */
	private Camera mCamera;
	private String savePath;
	private Button btnOk = null;
	private Button btnTakePhoto = null;
	private OrientationEventListener mOrEventListener = null;
	/**
	 * Device tilt snapped to 0, 90, 180 or 270.
	 */
	private int mOrientation = 0;
	/**
	 * True from a successful save until cancel; it decides what cancel does.
	 */
	private boolean mIsPhotoTaken = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(ResUtil.getLayoutId(this, "mycamera"));

		this.savePath = getIntent().getStringExtra("picturePath");
		
		mOrEventListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
            	// Examples: 100 gives 90, 200 gives 180 and 300 gives 270, while 20, 330 and -1
            	// (unknown tilt) all stay at 0.
            	int actualOrientation = 0;
                if ((orientation < 0 || orientation > 45) && orientation <= 315) {
                    if (orientation > 45 && orientation <= 135){
                        actualOrientation = 90;
                    } else if (orientation > 135 && orientation <= 225 ){
                        actualOrientation = 180;
                    } else if (orientation > 225 && orientation <= 315 ){
                        actualOrientation = 270;
                    }
                }
                
                // Pushes camera parameters only when the tilt crosses into a new bucket, not on
                // every sensor event.
                if (actualOrientation == mOrientation)
                	return;
                	
                mOrientation = actualOrientation;
                
               	updateCameraOrientation();
            }
        };
		
		SurfaceView surfaceView = this.findViewById(ResUtil.getId(this, "mycamera_preview_view"));
		surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		surfaceView.getHolder().setKeepScreenOn(true);
		surfaceView.getHolder().addCallback(new SurfaceCallback());
		
		btnTakePhoto = findViewById(ResUtil.getId(this, "mycamera_take_photo"));
		btnTakePhoto.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// Only the JPEG callback is given, so only compressed data arrives. Any
					// exception here, such as no open camera, closes the screen with no result.
					mCamera.takePicture(null, null, new MyPictureCallback());
				} catch (Exception e) {
					finish();
				}
			}});
		btnTakePhoto.setVisibility(View.VISIBLE);
		
		Button btnCancel = findViewById(ResUtil.getId(this, "mycamera_cancel"));
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// After a photo, cancel throws away the shot by resuming the preview, but the
				// saved file stays on disk. Before a photo, it finishes without setting a result.
				if (mIsPhotoTaken) {
					mCamera.startPreview();

					mIsPhotoTaken = false;
					btnOk.setVisibility(View.INVISIBLE);
					btnTakePhoto.setVisibility(View.VISIBLE);				
				} else {
					finish();
				}
			}});
		
		btnOk = findViewById(ResUtil.getId(this, "mycamera_ok"));
		btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent mIntent = new Intent();  
				Bundle mBundle = new Bundle(); 
				// Returns the same path the caller passed in.
				mBundle.putString("picturePath", MyCameraActivity.this.savePath);
				mIntent.putExtras(mBundle);  
				MyCameraActivity.this.setResult(RESULT_OK, mIntent); 
				
				finish();
			}});
		// Stays hidden until a photo has been saved.
		btnOk.setVisibility(View.INVISIBLE);
	}

	private void updateCameraOrientation() {
        if (mCamera != null) {
			Camera.Parameters params = mCamera.getParameters();
			// The JPEG rotation is the tilt plus 90: tilt 90 gives 180, and tilt 270 gives 360,
			// which wraps to 0. The display orientation is fixed at 90.
			int realOrientation = mOrientation + 90;
			if (realOrientation == 360) {
				realOrientation = 0;
			}
			params.setRotation(realOrientation);
			mCamera.setDisplayOrientation(90);
			mCamera.setParameters(params);
        }
	}

	private void setCameraParameters() {
		Camera.Parameters myParam = mCamera.getParameters();
		
		List<Size> previewSupportSize = myParam.getSupportedPreviewSizes();
		// Takes the first listed preview size as it is, without matching it to the view's size.
		if (previewSupportSize.size() > 0) {
			Size previewSize = previewSupportSize.get(0);
			myParam.setPreviewSize(previewSize.width, previewSize.height);				
		}
		
		List<Size> picSupportSize = myParam.getSupportedPictureSizes();
		if (picSupportSize.size() > 0) {
			Size savePicSize = picSupportSize.get(0);
			// Picks the first size in list order below 4,000,000 pixels. For example, 2592x1944
			// (5,038,848) is skipped and 1920x1080 (2,073,600) is chosen. If none qualifies, the
			// first size is kept.
			for (Size pictureSize : picSupportSize) {
				if (pictureSize.width * pictureSize.height < 4000000) {
					savePicSize = pictureSize;
					break;
				}
			}
			
			myParam.setPictureSize(savePicSize.width, savePicSize.height);
		}

		myParam.setPictureFormat(PixelFormat.JPEG);
		myParam.setJpegQuality(100);
		myParam.setJpegThumbnailQuality(100);

		// Uses the same tilt-to-rotation mapping as updateCameraOrientation.
		int realOrientation = mOrientation + 90;
		if (realOrientation == 360) {
			realOrientation = 0;
		}
		myParam.setRotation(realOrientation);

		// If setParameters throws, it is retried once with auto focus. A second failure goes out
		// to surfaceCreated's catch.
		try {
			if (myParam.getSupportedFocusModes().contains(
					Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				myParam.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			} else {
				myParam.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			}

			mCamera.setParameters(myParam);
		} catch (Exception e) {
			Log.e("MyCameraActivity", "set FOCUS_MODE_CONTINUOUS_PICTURE failed.");

			myParam.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			mCamera.setParameters(myParam);
		}
	}

	/**
	 * Overwrites any file at path. A failed write is thrown to the caller.
	 */
	public static void saveToSDCard(byte[] data, String path) throws IOException {
		File imageFile = new File(path);
		// try-with-resources closes the stream even when write throws.
		try (FileOutputStream fileOutputStream = new FileOutputStream(imageFile)) {
			fileOutputStream.write(data);
		}
	}

	private final class MyPictureCallback implements PictureCallback {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			try {
				MyCameraActivity.saveToSDCard(data, MyCameraActivity.this.savePath);

				// The UI switches to the OK state only once the file was written; a failed write
				// throws past it.
				mIsPhotoTaken = true;
				btnOk.setVisibility(View.VISIBLE);
				btnTakePhoto.setVisibility(View.INVISIBLE);
				
				camera.stopPreview();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Maps display rotation to preview degrees, for example ROTATION_0 to 90 and ROTATION_90 to 0.
	 * It is applied only when the camera opens; later orientation updates reset the display
	 * orientation to 90.
	 */
	public static int getPreviewDegree(Activity activity) {    
	    int degree = 0;    
	    switch(activity.getWindowManager().getDefaultDisplay().getRotation()) {    
	    case Surface.ROTATION_0:    
	      degree = 90;    
	    break;    
	    case Surface.ROTATION_90:    
	      degree = 0;    
	    break;    
	    case Surface.ROTATION_180:    
	      degree = 270;    
	    break;    
	    case Surface.ROTATION_270:    
	      degree = 180;    
	      break;    
	    }   
	    
	    return degree;    
	}
	
	private final class SurfaceCallback implements SurfaceHolder.Callback {
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			updateCameraOrientation();
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// Runs in order: open, orient, configure, attach the holder, then start the preview. A
			// failure at any step is logged and the remaining steps are skipped.
			try {
				mCamera = Camera.open();
				mCamera.setDisplayOrientation(getPreviewDegree(MyCameraActivity.this)); 
				setCameraParameters();
				mCamera.setPreviewDisplay(holder);

				mCamera.startPreview();
			} catch (Exception e) {
				Log.e("MyCameraActivity", "surfaceCreated failed.");
				e.printStackTrace();
			}
	    	
	        // Enabled even if opening failed, since updateCameraOrientation checks for a null
	        // camera.
	        mOrEventListener.enable();
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			if (mCamera != null) {
				mCamera.release();
				// Setting the field to null turns any later orientation updates into no-ops.
				mCamera = null;
			}
	        mOrEventListener.disable();
		}

	}
}
