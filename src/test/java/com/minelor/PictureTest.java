package com.minelor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.minelor.GamePlatformExt.ResUtil;
import com.minelor.engine.utils.camera.MyCameraActivity;
import com.minelor.engine.utils.common.CommonUtils;
import com.minelor.engine.utils.scancode.QRCodeScanActivity;
import com.minelor.engine.utils.system.DeviceInfo;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

/** Picking, taking and scanning pictures, each answered to the engine. */
public class PictureTest extends GameTestBase {
	static String result(String cmd, String arg) {
		return "CommonUtils.OnExtCMDResultJNI(GameUtils, OnExtCMDResult, " + cmd + ", " + arg + ")";
	}

	static File image(String path, int w, int h, Bitmap.CompressFormat format) throws Exception {
		File f = new File(path);
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.RED);
		FileOutputStream out = new FileOutputStream(f);
		bmp.compress(format, 90, out);
		out.close();
		return f;
	}

	static BitmapFactory.Options size(String path) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);
		return o;
	}

	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private Intent started(String action) {
		ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
		assertNotNull(next);
		if (action != null) assertEquals(action, next.intent.getAction());
		return next.intent;
	}

	private String picked() {
		return DeviceInfo.getDocPath() + "/data2/" + CommonUtils.PICKED_PHOTO_NAME;
	}

	@Test
	public void pickPhotoSavesRotatedShrunkPngOrCopiesGifOrCancels() throws Exception {
		// a GIF as the first picture ever picked is copied as it is
		File gif = new File(activity.getCacheDir(), "in.gif");
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "gif", gif);
		assertEquals("true", CommonUtils.ExtCMD("PickPhoto", ""));
		Intent ask = started(Intent.ACTION_GET_CONTENT);
		assertEquals("image/*", ask.getType());
		shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gif)));
		String gifPath = picked().replace(".png", ".gif");
		assertTrue(engineCalls().contains(result("PickPhoto", gifPath)));
		assertArrayEquals(Files.readAllBytes(gif.toPath()), Files.readAllBytes(new File(gifPath).toPath()));

		// 800x400 ARGB is over 1 MB; EXIF says turn it 90 degrees
		File jpg = image(activity.getCacheDir() + "/in.jpg", 800, 400, Bitmap.CompressFormat.JPEG);
		ExifInterface exif = new ExifInterface(jpg.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		CommonUtils.ExtCMD("PickPhoto", "");
		shadowOf(activity).receiveResult(started(null), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpg)));
		String path = picked();
		assertTrue(engineCalls().contains(result("PickPhoto", path)));
		BitmapFactory.Options o = size(path);
		assertEquals(326, o.outWidth);
		assertEquals(652, o.outHeight);
		assertTrue(o.outWidth * o.outHeight * 4 < 1024 * 1024);

		CommonUtils.ExtCMD("PickPhoto", "");
		shadowOf(activity).receiveResult(started(null), Activity.RESULT_CANCELED, null);
		assertEquals(result("PickPhoto", ""), engineCalls().get(engineCalls().size() - 1));
	}

	@Test
	public void takePhotoAsksCameraAppIntoData2() throws Exception {
		CommonUtils.ExtCMD("PickPhoto", "TakePhoto");
		Intent ask = started("android.media.action.IMAGE_CAPTURE");
		Uri out = ask.getParcelableExtra("output");
		// the camera app writes its picture where it was asked to
		image(out.getPath(), 40, 30, Bitmap.CompressFormat.JPEG);
		shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, null);
		assertTrue(engineCalls().contains(result("PickPhoto", picked())));
		assertEquals(40, size(picked()).outWidth);
	}

	/** The system shows the screen's preview surface; returns the camera the screen opened. */
	static Camera surfaceCreated(Activity a, String view) {
		SurfaceHolder h = shadowOf((SurfaceView) a.findViewById(ResUtil.getId(a, view))).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback cb : ((ShadowSurfaceView.FakeSurfaceHolder) h).getCallbacks()) {
			cb.surfaceCreated(h);
			cb.surfaceChanged(h, 0, 640, 480);
		}
		return ReflectionHelpers.getField(a, "mCamera");
	}

	@Test
	public void ownCameraTakesRetakesAndReturnsPicture() throws Exception {
		CommonUtils.ExtCMD("PickPhoto", "TakePhotoByMyCamera");
		Intent ask = started(null);
		String shot = ask.getStringExtra("picturePath");
		MyCameraActivity a = Robolectric.buildActivity(MyCameraActivity.class, ask).setup().get();
		Camera camera = surfaceCreated(a, "mycamera_preview_view");
		assertTrue(shadowOf(camera).isPreviewing());
		View take = a.findViewById(ResUtil.getId(a, "mycamera_take_photo"));
		View ok = a.findViewById(ResUtil.getId(a, "mycamera_ok"));
		View cancel = a.findViewById(ResUtil.getId(a, "mycamera_cancel"));
		take.performClick();
		assertTrue(new File(shot).exists());
		assertEquals(View.VISIBLE, ok.getVisibility());
		cancel.performClick();
		assertEquals(View.INVISIBLE, ok.getVisibility());
		assertFalse(a.isFinishing());
		take.performClick();
		// the stand-in camera gives an empty JPEG: put a picture in its place
		image(shot, 30, 20, Bitmap.CompressFormat.JPEG);
		ok.performClick();
		assertEquals(result("PickPhoto", shot), answer(a, ask));
		assertEquals(30, size(shot).outWidth);

		CommonUtils.ExtCMD("PickPhoto", "TakePhotoByMyCamera");
		ask = started(null);
		MyCameraActivity b = Robolectric.buildActivity(MyCameraActivity.class, ask).setup().get();
		b.findViewById(ResUtil.getId(b, "mycamera_cancel")).performClick();
		assertEquals(result("PickPhoto", ""), answer(b, ask));
	}

	private QRCodeScanActivity scan(Intent[] ask) {
		String texts = "Title\u0001Scan\u0001Scan2\u0001Tip\u0001Addr";
		assertEquals("true", CommonUtils.ExtCMD("ScanQRCode", texts));
		ask[0] = started(null);
		return Robolectric.buildActivity(QRCodeScanActivity.class, ask[0]).setup().get();
	}

	/** The screen's result goes back to the game; returns what then reached the engine last. */
	private String answer(Activity a, Intent ask) {
		assertTrue(a.isFinishing());
		shadowOf(activity).receiveResult(ask, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		List<String> calls = engineCalls();
		return calls.get(calls.size() - 1);
	}

	@Test
	public void scanQRCodeShowsTextsAndAnswersCodeErrorOrBack() throws Exception {
		Intent[] ask = new Intent[1];
		QRCodeScanActivity a = scan(ask);
		String[] views = {"qrcode_title", "qrcode_text", "qrcode_text2", "qrcode_addr_tip", "qrcode_addr"};
		String shown = "";
		for (String v : views) shown += ((TextView) a.findViewById(ResUtil.getId(a, v))).getText() + "|";
		assertEquals("Title|Scan|Scan2|Tip|Addr|", shown);
		Camera camera = surfaceCreated(a, "qrcode_preview_view");
		Camera.Size size = camera.getParameters().getPreviewSize();
		int w = size.width, h = size.height;
		byte[] frame = new byte[w * h * 3 / 2];
		java.util.Arrays.fill(frame, (byte) 128);
		shadowOf(camera).invokePreviewCallback(frame);
		assertFalse(a.isFinishing());
		BitMatrix qr = new QRCodeWriter().encode("hello qr", BarcodeFormat.QR_CODE, h - 40, h - 40);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				frame[y * w + x] = (byte) (x < qr.getWidth() && y < qr.getHeight() && qr.get(x, y) ? 0 : 255);
		shadowOf(camera).invokePreviewCallback(frame);
		assertEquals(result("ScanQRCode", "true\u0001hello qr"), answer(a, ask[0]));

		a = scan(ask);
		camera = surfaceCreated(a, "qrcode_preview_view");
		shadowOf(camera).invokePreviewCallback(new byte[16]);
		assertTrue(answer(a, ask[0]).startsWith(result("ScanQRCode", "false\u0001java.lang.").replace(")", "")));

		a = scan(ask);
		a.onBackPressed();
		assertEquals(result("ScanQRCode", "false\u0001"), answer(a, ask[0]));
	}
}
