package com.minelor;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.minelor.engine.utils.common.CommonUtils;
import com.minelor.engine.utils.common.LocaleUitls;
import com.minelor.engine.utils.data.DataUtils;
import com.minelor.engine.utils.gl.GL2JNILib;
import com.minelor.reignofwar.CustomGameActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DataTest extends GameTestBase {
	private static File ext(String path) {
		return new File(Environment.getExternalStorageDirectory(), path);
	}

	private static void write(File f, String text) throws IOException {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File f) throws IOException {
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null;
	}

	private void restart() {
		controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(CustomGameActivity.class).setup();
		activity = controller.get();
		GL2JNILib.createView();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void firstStartSettingsAndChosenLanguageSurviveRestartOnceUnzipped() throws Exception {
		SharedPreferences sp = DataUtils.getSharedPreferences();
		assertTrue(DataUtils.isFirstInstall());
		assertTrue(sp.getBoolean("BUILD", false) && sp.getBoolean("COMBAT", false));
		assertEquals(Arrays.asList("unzip started", "unzip progress: 30", "unzip done"), unzipLog());
		CommonUtils.setLocale("jp");
		Locale.setDefault(Locale.CHINA);
		try {
			restart();
			assertFalse(DataUtils.isFirstInstall());
			assertEquals("ja", DataUtils.getGameSetLanguageCode());
			// before the data is unzipped a start takes the device language again, "zh" as the app's string
			sp.edit().putBoolean(DataUtils.KEY_HAS_UNZIP_DATA, false).commit();
			restart();
			assertEquals("zh_Hans", DataUtils.getGameSetLanguageCode());
		} finally {
			Locale.setDefault(Locale.US);
		}
	}

	@Test
	public void setLocaleStoresMappedCodeOnce() {
		String[] lua = { "cn", "zh", "jp", "ger", "kr", "po", "sp", "xx", "fr" };
		String[] ios = { "zh_Hans", "zh_Hant", "ja", "de", "ko", "pt", "es", "en", "fr" };
		for (int i = 0; i < lua.length; i++) {
			CommonUtils.setLocale(lua[i]);
			assertEquals(ios[i], DataUtils.getGameSetLanguageCode());
			assertEquals(ios[i], DataUtils.getSharedPreferences().getString(DataUtils.KEY_GAME_SET_LANGUAGE, null));
		}
		ShadowLog.clear();
		CommonUtils.setLocale("fr");
		assertEquals("Already set to language: fr, do nothing", ShadowLog.getLogsForTag("CommonUtils").get(1).msg);
		assertEquals("zh", LocaleUitls.getJavaLanguageCodeFromIOS("zh_Hant"));
		assertEquals("ja", LocaleUitls.getJavaLanguageCodeFromIOS("ja"));
		assertEquals(Locale.SIMPLIFIED_CHINESE, LocaleUitls.getLocaleByIOSLanguageCode("zh_Hans"));
		assertEquals(Locale.KOREA, LocaleUitls.getLocaleByIOSLanguageCode("ko"));
		assertEquals(new Locale("pt"), LocaleUitls.getLocaleByIOSLanguageCode("pt"));
		assertEquals(Locale.US, LocaleUitls.getLocaleByIOSLanguageCode("xx"));
	}

	private static void zip(File f, String name, byte[] data) throws IOException {
		f.getParentFile().mkdirs();
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f));
		out.putNextEntry(new ZipEntry(name));
		out.write(data);
		out.close();
	}

	@Test
	public void unzipAtNewVersionExtractsObbAndBundledZipAndStopsAtEntryOutsideTarget() throws Exception {
		SharedPreferences sp = DataUtils.getSharedPreferences();
		unzipLog();
		assertEquals("A", read(ext("minelor/app/data.txt")));
		assertTrue(sp.getBoolean(DataUtils.KEY_HAS_UNZIP_DATA, false));
		assertEquals(1, sp.getInt(DataUtils.KEY_CURRENT_VERSION, -1));
		assertTrue(ext("minelor/app/expressOver").isDirectory());

		File obb = ext("Android/obb/com.minelor.reignofwar/main.1.com.minelor.reignofwar.obb");
		zip(obb, "minelor/app/obb.dat", new byte[2000000]);
		sp.edit().remove(DataUtils.KEY_CURRENT_VERSION).commit();
		assertTrue(DataUtils.isAppVersionExpired());
		ShadowLog.clear();
		DataUtils.unzipGameData();
		assertEquals(Arrays.asList("unzip started", "unzip progress: 1", "unzip progress: 30", "unzip done"), unzipLog());
		assertEquals(2000000, ext("minelor/app/obb.dat").length());
		assertEquals("A", read(ext("minelor/app/data.txt")));

		zip(obb, "../x", new byte[] { 1 });
		ShadowLog.clear();
		DataUtils.unzipGameData();
		assertEquals(Arrays.asList("unzip started", "unzip failed"), unzipLog());
		assertFalse(new File(Environment.getExternalStorageDirectory().getParentFile(), "x").exists());
		assertFalse(sp.getBoolean(DataUtils.KEY_HAS_UNZIP_DATA, true));
	}

	@Test
	public void luaZipAndBundleAreExtracted() throws Exception {
		unzipLog();
		File dir = ext("lua");
		DataUtils.expressnlua(activity, dir.getPath(), false);
		assertEquals("M", read(new File(dir, "com.minelor.reignofwar/m.lua")));
		assertEquals("K", read(new File(dir, "k.lua")));
		assertTrue(ext("minelor/app/expressOver").isDirectory());
		write(new File(dir, "k.lua"), "old");
		DataUtils.expressnlua(activity, dir.getPath(), false);
		assertEquals("old", read(new File(dir, "k.lua")));
		DataUtils.expressnlua(activity, dir.getPath(), true);
		assertEquals("K", read(new File(dir, "k.lua")));

		DataUtils.expressnBundle(activity, dir.getPath());
		assertEquals("B", read(new File(dir, "AssetsBundle/b.txt")));
	}

	@Test
	public void userInfoIsCopiedOnceAfterUpgrade() throws Exception {
		unzipLog();
		Context ctx = activity;
		File dst = new File(ctx.getFilesDir(), "minelor/Documents");
		write(ext("minelor/Documents/SETTING.tfl"), "S");
		write(ext("minelor/Documents/other.tfl"), "O");
		assertTrue(DataUtils.needCopyUserInfo(ctx));
		DataUtils.copyUserInfo(ctx);
		assertEquals("S", read(new File(dst, "SETTING.tfl")));
		assertFalse(new File(dst, "other.tfl").exists());
		assertFalse(DataUtils.needCopyUserInfo(ctx));
		write(ext("minelor/Documents/SETTING.tfl"), "T");
		DataUtils.copyUserInfo(ctx);
		assertEquals("S", read(new File(dst, "SETTING.tfl")));

		deleteTree(dst);
		DataUtils.markCopyUserInfoEnd(ctx);
		assertFalse(DataUtils.needCopyUserInfo(ctx));
		DataUtils.copyUserInfo(ctx);
		assertFalse(new File(dst, "SETTING.tfl").exists());

		deleteTree(dst);
		DataUtils.getSharedPreferences().edit().remove(DataUtils.KEY_CURRENT_VERSION).commit();
		assertFalse(DataUtils.needCopyUserInfo(ctx));
	}

	private static void deleteTree(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				deleteTree(c);
			}
		}
		f.delete();
	}

	@Test
	public void deleteExistingDataKeepsTheRightDocFiles() throws Exception {
		unzipLog();
		String[] docs = { "StreamingListSave.tfl", "sub/StreamingListCrc.sav", "LOGININFO.tfl", "QA.txt", "other.txt" };
		for (String d : docs) {
			write(ext("minelor/Documents/" + d), d);
		}
		DataUtils.deleteExistingAssetFile(true);
		assertFalse(ext("minelor/app").exists());
		boolean[] kept = { false, false, true, true, true };
		for (int i = 0; i < docs.length; i++) {
			assertEquals(docs[i], kept[i], ext("minelor/Documents/" + docs[i]).exists());
		}
		write(ext("minelor/app/data.txt"), "A");
		write(ext("minelor/Documents/sub/StreamingListCrc.sav"), "x");
		DataUtils.deleteAllExistingAssetFile();
		assertFalse(ext("minelor/app").exists());
		boolean[] keptAll = { false, false, true, true, false };
		for (int i = 0; i < docs.length; i++) {
			assertEquals(docs[i], keptAll[i], ext("minelor/Documents/" + docs[i]).exists());
		}
		assertTrue(ext("minelor/Documents/sub").isDirectory());
	}

	@Test
	public void storageSizesAndFormat() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 20000, 12800);
		assertTrue(DataUtils.isStorageMounted());
		long[] sizes = DataUtils.getSDCardSize();
		assertEquals(100000L * 4096, sizes[0]);
		assertEquals(12800L * 4096, sizes[1]);
		// 50 MiB free: short of the 100 MiB; 150 MiB free: 50 MiB more than that, not a byte beyond
		assertFalse(DataUtils.isStorageSpaceEnough());
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 20000, 38400);
		assertTrue(DataUtils.isStorageSpaceEnough(50L * 1024 * 1024));
		assertFalse(DataUtils.isStorageSpaceEnough(50L * 1024 * 1024 + 1));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertFalse(DataUtils.isStorageMounted());
		assertArrayEquals(new long[] { 0, 0 }, DataUtils.getSDCardSize());

		assertEquals("0.93KB", DataUtils.formatSize(950));
		assertEquals("0.95MB", DataUtils.formatSize(1000000));
		assertEquals("900B", DataUtils.formatSize(900));
		assertEquals("5.00KB", DataUtils.formatSize(5 * 1024));
		assertEquals("5.0KB", DataUtils.formatSize(5 * 1024, true));
		assertEquals("50.29KB", DataUtils.formatSize(50 * 1024 + 300));
		assertEquals("50KB", DataUtils.formatSize(50 * 1024 + 300, true));
		assertEquals("50GB", DataUtils.formatSize(50L << 30, true));
		assertEquals("1.00TB", DataUtils.formatSize(1L << 40));
	}

	@Test
	public void fileCommandsOfExtCMD() throws Exception {
		File src = ext("f/a.bin");
		write(src, "abc");
		assertEquals("true", CommonUtils.ExtCMD("CreateDirs", ext("g/h").getPath()));
		assertTrue(ext("g/h").isDirectory());
		assertEquals("true", CommonUtils.ExtCMD("CopyFile", src + "\u0001" + ext("g/h/b.bin")));
		assertEquals("abc", read(ext("g/h/b.bin")));
		assertEquals("false", CommonUtils.ExtCMD("CopyFile", ext("none") + "\u0001" + ext("g/c.bin")));
		assertEquals("3", CommonUtils.ExtCMD("GetFileSize", ext("g/h/b.bin").getPath()));
		assertEquals("0", CommonUtils.ExtCMD("GetFileSize", ext("none").getPath()));
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
				CommonUtils.ExtCMD("GetFileSHA256", src.getPath()));
		write(src, "zero9"); // a digest that starts with a zero
		assertEquals("0aa988ad03a1654aa1605c37d1d9f1d28fe2a584d3565469f946399694eb5453",
				CommonUtils.ExtCMD("GetFileSHA256", src.getPath()));
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(),
				CommonUtils.ExtCMD("GetExternalStorageDirectory", ""));
		assertEquals("", CommonUtils.ExtCMD("GetApplicationMetaData", "channel"));
	}
}
