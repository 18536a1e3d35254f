package com.minelor;

import static com.minelor.PictureTest.result;
import static org.junit.Assert.*;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import com.minelor.engine.utils.common.CommonUtils;
import com.minelor.engine.utils.common.PictureUtils;
import com.minelor.engine.utils.system.DeviceInfo;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiFunction;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/** Picture commands, GIF frames, screenshots and upload. */
public class PictureCommandTest extends GameTestBase {
	private String dir() {
		return activity.getCacheDir() + "/";
	}

	private String png(String name, int w, int h, int color) throws Exception {
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(color);
		bmp.setPixel(0, 0, Color.RED);
		String path = name.startsWith("/") ? name : dir() + name;
		new File(path).getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(path);
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return path;
	}

	private static int pixel(String path, int x, int y) {
		return BitmapFactory.decodeFile(path).getPixel(x, y);
	}

	@Test
	public void pictureCommandsOfBothExtCMDs() throws Exception {
		String src = png("src.png", 4, 2, Color.BLUE), dst = dir() + "dst.png", top = png("top.png", 2, 2, Color.GREEN);
		List<BiFunction<String, String, String>> ext = new ArrayList<>();
		ext.add(CommonUtils::ExtCMD);
		ext.add(PictureUtils::ExtCMD);
		for (BiFunction<String, String, String> cmd : ext) {
			assertEquals("true", cmd.apply("RotatePicture", src + "," + dst + ",left"));
			assertEquals("2,4", cmd.apply("GetPictureSize", dst));
			assertEquals("true", cmd.apply("RotatePicture", src + "," + dst + ",down,2"));
			assertEquals("8,4", cmd.apply("GetPictureSize", dst));
			assertEquals("false", cmd.apply("RotatePicture", dir() + "none.png," + dst + ",left"));

			assertEquals("true", cmd.apply("MergeTwoPicture", src + "," + top + "," + dst + ",2,0"));
			assertEquals("4,2", cmd.apply("GetPictureSize", dst));
			assertEquals(Color.GREEN, pixel(dst, 3, 1));
			assertEquals(Color.BLUE, pixel(dst, 1, 1));
			assertEquals("false", cmd.apply("MergeTwoPicture", src + "," + dir() + "none.png," + dst + ",0,0"));
			assertEquals("true", cmd.apply("SetCanScreenshot", "true"));
		}
		assertEquals("true", CommonUtils.ExtCMD("ResizePicture", src + "," + dst + ",7,5"));
		assertEquals("7,5", CommonUtils.ExtCMD("GetPictureSize", dst));
	}

	@Test
	public void convertGif2PngSavesEachFrame() throws Exception {
		File gif = new File(dir(), "anim.gif");
		ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
		ImageOutputStream out = ImageIO.createImageOutputStream(gif);
		writer.setOutput(out);
		writer.prepareWriteSequence(null);
		int[] colors = {0xFF0000, 0x00FF00, 0x0000FF};
		for (int c : colors) {
			BufferedImage img = new BufferedImage(6, 5, BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < 5; y++)
				for (int x = 0; x < 6; x++) img.setRGB(x, y, c);
			writer.writeToSequence(new javax.imageio.IIOImage(img, null, null), null);
		}
		writer.endWriteSequence();
		out.close();
		String ret = CommonUtils.ExtCMD("ConvertGif2Png", gif + "\u0001" + dir() + "\u0001fr");
		assertEquals("true\u0001fr0.png,fr1.png,fr2.png", ret);
		for (int i = 0; i < 3; i++) {
			assertEquals("6,5", PictureUtils.ExtCMD("GetPictureSize", dir() + "fr" + i + ".png"));
			assertEquals(0xFF000000 | colors[i], pixel(dir() + "fr" + i + ".png", 2, 2));
		}
	}

	/** The media store: rows newest first; an insert tells the collection's observers. */
	public static class MediaProvider extends ContentProvider {
		final List<Object[]> rows = new ArrayList<>();

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] {"_display_name", "_data", "date_added"});
			for (Object[] row : rows) c.addRow(row);
			return c;
		}

		public Uri insert(Uri uri, ContentValues v) {
			rows.add(0, new Object[] {v.getAsString("_display_name"), v.getAsString("_data"), v.getAsLong("date_added")});
			getContext().getContentResolver().notifyChange(uri, null);
			return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
		}

		public String getType(Uri uri) {
			return null;
		}

		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	private int shot = 0;

	/** Adds an image to the media store; returns how many screenshots reached the engine so far. */
	private int add(String name, int w, int h, long ageSeconds) throws Exception {
		String path = png(DeviceInfo.getExternalStoragePath() + "/Pictures/" + name + (shot++) + ".png", w, h, Color.WHITE);
		ContentValues v = new ContentValues();
		v.put("_display_name", new File(path).getName());
		v.put("_data", path);
		v.put("date_added", System.currentTimeMillis() / 1000 - ageSeconds);
		activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
		int n = 0;
		for (String call : engineCalls()) if (call.startsWith("CommonUtils.OnScreenshotNotification(")) n++;
		return n;
	}

	// (the test's name is in the storage path, so it names no screenshot)
	@Test
	public void newScreenImagesAreCopiedAndReportedWhileListening() throws Exception {
		Robolectric.buildContentProvider(MediaProvider.class).create("media");
		new File(DeviceInfo.getDocPath()).mkdirs(); // the engine's documents folder (GL2JNILib.setPaths)
		PictureUtils.InitScreenshot(activity, 720, 1280);
		assertEquals(0, add("Screenshots/Screenshot_", 720, 1280, 0));
		PictureUtils.StartListen();
		assertEquals(0, add("Camera/IMG_", 720, 1280, 0));
		assertEquals(1, add("Screenshots/Screenshot_", 720, 1280, 0));
		String copy = DeviceInfo.getDocPath() + "/mycreatepicture.png";
		assertEquals("CommonUtils.OnScreenshotNotification(" + copy + ")", engineCalls().get(engineCalls().size() - 1));
		assertEquals("640,1137", PictureUtils.ExtCMD("GetPictureSize", copy));
		activity.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
		assertEquals(1, add("Screenshots/Screenshot_", 1280, 720, 0));
		assertEquals(1, add("Screenshots/Screenshot_", 720, 1280, 20));
		assertEquals(1, add("minelor/Screenshot_", 720, 1280, 0));
		CommonUtils.ExtCMD("SetCanScreenshot", "false");
		assertEquals(1, add("Screenshots/Screen_shot_", 720, 1280, 0));
		CommonUtils.ExtCMD("SetCanScreenshot", "true");
		assertEquals(2, add("Screenshots/screencap_", 720, 1280, 0));
		PictureUtils.StopListen();
		assertEquals(2, add("Screenshots/Screenshot_", 720, 1280, 0));
		PictureUtils.StartListen();
		assertEquals(3, add("Screenshots/Screenshot_", 720, 1280, 0));
		PictureUtils.DestoryListen();
		assertEquals(3, add("Screenshots/Screenshot_", 720, 1280, 0));
		PictureUtils.StopListen();
	}

	@Test
	public void uploadFile2SendsFileAndReportsStatus() throws Exception {
		final List<String> got = Collections.synchronizedList(new ArrayList<String>());
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/up", ex -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			ex.getRequestBody().transferTo(body);
			got.add(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Authorization") + " " + body);
			ex.sendResponseHeaders(201, -1);
			ex.close();
		});
		server.start();
		try {
			File f = new File(dir(), "up.txt");
			FileOutputStream out = new FileOutputStream(f);
			out.write("file body".getBytes());
			out.close();
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/up";
			String headers = "127.0.0.1\n9\nsha\nprivate\nAWS key:sig\nToday";
			assertEquals("true", CommonUtils.ExtCMD("UploadFile2", f + "\u0001" + url + "\u0001put\u0001" + headers));
			assertTrue(waitForEngineCall(result("UploadFile2", "201")));
			assertEquals("[PUT AWS key:sig file body]", got.toString());
			assertEquals("true", CommonUtils.ExtCMD("UploadFile2", f + "\u0001" + url + "\u0001post\u0001"));
			for (int i = 0; i < 100 && got.size() < 2; i++) Thread.sleep(50);
			assertEquals("POST null file body", got.get(1));
			assertEquals("true", CommonUtils.ExtCMD("UploadFile2", dir() + "none\u0001" + url + "\u0001put\u0001"));
			assertTrue(engineCalls().contains(result("UploadFile2", "-1")));
		} finally {
			server.stop(0);
		}
	}
}
