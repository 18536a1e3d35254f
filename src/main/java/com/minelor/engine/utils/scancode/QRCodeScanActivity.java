/*
 * The static texts must be set before the activity starts; onCreate copies them into the
 * qrcode_scan layout and waits for the preview surface. Once the surface exists, SurfaceCallback
 * opens the camera, sets continuous focus if it is offered, and routes each preview frame to
 * onFrame. mDone stops decoding after a result, an error or back, and the camera is released when
 * the surface goes away.
 */
package com.minelor.engine.utils.scancode;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.minelor.GamePlatformExt.ResUtil;
import com.minelor.engine.utils.system.DebugUtil;

import java.util.List;

/**
 * Scans a QR code from the back camera's preview. The first decoded frame finishes RESULT_OK with
 * extra "result"; a camera failure or a frame that cannot be read at all finishes RESULT_OK with
 * extra "error"; back finishes RESULT_CANCELED. Frames without a readable code are skipped.
 */
@SuppressWarnings("deprecation")
public class QRCodeScanActivity extends Activity {
	private static final String TAG = "QRCodeScanActivity";

	public static String mScanTitleText;
	public static String mScanText;
	public static String mScanText2;
	public static String mAddrTip;
	public static String mAddr;

	private Camera mCamera;
	private final QRCodeReader mReader = new QRCodeReader();
	/**
	 * Once set, frames that still arrive are ignored.
	 */
	private boolean mDone = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(ResUtil.getLayoutId(this, "qrcode_scan"));

		((TextView) findViewById(ResUtil.getId(this, "qrcode_title"))).setText(mScanTitleText);
		((TextView) findViewById(ResUtil.getId(this, "qrcode_text"))).setText(mScanText);
		((TextView) findViewById(ResUtil.getId(this, "qrcode_text2"))).setText(mScanText2);
		((TextView) findViewById(ResUtil.getId(this, "qrcode_addr_tip"))).setText(mAddrTip);
		((TextView) findViewById(ResUtil.getId(this, "qrcode_addr"))).setText(mAddr);

		SurfaceView surfaceView = this.findViewById(ResUtil.getId(this, "qrcode_preview_view"));
		// Ignored on Android 3.0 and later, which set the surface type automatically.
		surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		surfaceView.getHolder().setKeepScreenOn(true);
		surfaceView.getHolder().addCallback(new SurfaceCallback());
	}

	/**
	 * Decodes one NV21 preview frame; called for each frame the camera delivers.
	 */
	void onFrame(byte[] data, int width, int height) {
		if (mDone) {
			return;
		}
		try {
			// Decodes the full frame with no crop, reading only the luminance plane of the NV21
			// data. The bytes keep the sensor's orientation, whatever the display rotation.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
			Result result = mReader.decode(new BinaryBitmap(new HybridBinarizer(source)));
			finishWith("result", result.getText());
		} catch (ReaderException e) {
			// no code in this frame, keep scanning
		} catch (RuntimeException e) {
			DebugUtil.LogException(TAG, e);
			finishWith("error", e.toString());
		} finally {
			// The one reader is reused for every frame, so it is reset after each attempt, whether
			// or not a code was found.
			mReader.reset();
		}
	}

	private void finishWith(String key, String value) {
		mDone = true;
		Intent intent = new Intent();
		intent.putExtra(key, value);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onBackPressed() {
		mDone = true;
		setResult(RESULT_CANCELED);
		finish();
	}

	private void releaseCamera() {
		if (mCamera != null) {
			// The callback is removed before stopping, so no frame reaches onFrame during release;
			// nulling mCamera makes a second call do nothing.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	private final class SurfaceCallback implements SurfaceHolder.Callback {
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			try {
				// Camera.open() with no argument opens the first back-facing camera and returns
				// null when there is none; the next line then throws into the catch.
				mCamera = Camera.open();
				// Rotates only the preview shown on screen, for portrait use.
				mCamera.setDisplayOrientation(90);
				Camera.Parameters params = mCamera.getParameters();
				List<String> focusModes = params.getSupportedFocusModes();
				if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
					params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
					mCamera.setParameters(params);
				}
				// Read once, after focus is set; every frame is decoded with this size.
				final Camera.Size size = mCamera.getParameters().getPreviewSize();
				mCamera.setPreviewDisplay(holder);
				mCamera.setPreviewCallback(new Camera.PreviewCallback() {
					@Override
					public void onPreviewFrame(byte[] data, Camera camera) {
						onFrame(data, size.width, size.height);
					}
				});
				mCamera.startPreview();
			} catch (Exception e) {
				DebugUtil.LogErr(TAG, "surfaceCreated failed.");
				DebugUtil.LogException(TAG, e);
				releaseCamera();
				// A camera that fails to open or start still finishes with RESULT_OK, with the
				// exception text under error.
				finishWith("error", e.toString());
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Releasing here frees the camera whenever the surface goes away, for example when the
			// activity stops.
			releaseCamera();
		}
	}
}
