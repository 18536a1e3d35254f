/*
 * Prepares the game's data on the device and records install state. It extracts a bundled resource
 * zip onto external storage. When an expansion .obb is present in the shared obb directory, that
 * is extracted too. It also copies asset trees and saved user files, and keeps its flags in a
 * private SharedPreferences file. initGameSettings must run first: its init call sets
 * RESOURCE_ROOT_DIRECTORY and the static preferences and editor that the save, version and
 * language methods use, and purge clears them again. Extraction reports start, progress, failure
 * and completion through GameActivity.gameHandler messages; the unzip flag is set to true only
 * after a run finishes, and marker directories record finished copies.
 */
package com.minelor.engine.utils.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.minelor.GamePlatformExt.ResUtil;
import com.minelor.engine.GameActivity;
import com.minelor.engine.utils.common.CommonUtils;
import com.minelor.engine.utils.common.LocaleUitls;
import com.minelor.engine.utils.system.DebugUtil;
import com.minelor.engine.utils.system.DeviceInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DataUtils {
	private static final String		NLUA_ZIP_FILE_NAME				= "tap4funnlua.zip";
	/**
	 * Relative path that is appended to the canonical external storage path, followed by the
	 * package name and the expansion file name.
	 */
	public static final String		ANDROID_OBB_DIR					= "/Android/obb/";

	public static final String		SP_KEY							= "invasion_push_sp";	
	public static final String		KEY_CURRENT_VERSION				= "KEY_CURRENT_VERSION_CODE";
	public static final String		KEY_HAS_UNZIP_DATA				= "KEY_HAS_UNZIP_DATA";
	public static final String		KEY_GAME_SET_LANGUAGE			= "KEY_USER_SET_LANGUAGE";
	/**
	 * Estimated byte totals used only as progress denominators: 25 MiB (26,214,400 bytes) for the
	 * bundled zip and 55 MiB for the expansion file.
	 */
	public static final long		RESOURCE_UNZIPPED_SIZE			= 1024L * 1024L * 25L;
	public static final long		RESOURCE_UNZIPPED_SIZE_OBB		= 1024L * 1024L * 55L;	
	
	/**
	 * Empty until init runs, so the expressOver marker path built from it depends on
	 * initGameSettings having been called.
	 */
	public static String			RESOURCE_ROOT_DIRECTORY			= "";
	/**
	 * Shared by every static accessor; null before init and after purge, so the save methods and
	 * getGameSetLanguageCode throw NullPointerException in those windows.
	 */
	private static SharedPreferences preferences;
	private static SharedPreferences.Editor	editor;
	/**
	 * Set by initGameSettings: true when no version code had been stored yet.
	 */
	private static boolean			isFirstInstall					= false;
	/**
	 * Filled by isAppVersionExpired from the package's versionCode. unzipGameData and expressnlua
	 * store it as KEY_CURRENT_VERSION, so isAppVersionExpired must run before them or the int
	 * default 0 is stored.
	 */
	private static int				appVersion;
	private static final String		TAG								= "DataUtils";
    
	/**
	 * Name of a marker directory under the doc prefix in the app's private files directory; its
	 * existence means user data has been copied.
	 */
	private static final String		CopyUserInfoMark				= "copymark";

	private static final boolean	DEBUG_STORAGE					= false;
	private static final boolean	USE_CRC32						= false;
	/**
	 * Gates exception logging and the failure details put into CommonUtils.customParam.
	 */
	private static final boolean	DEBUG							= true;
	private static final boolean	NEED_CHECKSUM					= true;

	/**
	 * This is 100 MiB of free space, raised by the argument to isStorageSpaceEnough.
	 */
	private static final long		GAME_NEEDED_SPACE_SIZE			= 1024*1024*100L;
	private static final String		ZIP_FILE_NAME					= "minelor.zip";
	
    /**
     * Copies one asset to directory + "/" + filename in 1 KiB chunks, keeping the asset's relative
     * path. FileOutputStream does not create folders, so the parent directories must already
     * exist. Any exception is printed and turns the result into false.
     */
    private static Boolean CopyAssetsFile(Context context, String filename,String directory)
	{      
		Boolean iscopysussess = true;
        AssetManager assetsManager = context.getAssets();    
        
        InputStream is = null;    
        OutputStream os = null;    
        
        try {
            is = assetsManager.open(filename);  
            
            String newFileName = directory + "/" + filename;
            
            System.out.println("CopyAssetsFile....filename: "+filename);
            System.out.println("CopyAssetsFile....newFileName: "+newFileName);
            
            os = new FileOutputStream(newFileName);
            byte[] buffer = new byte[1024];    
            while (true) 
            {    
                int ins = is.read(buffer);    
                if (ins == -1) 
                {    
                    break;    
                }    
                    
                os.write(buffer, 0, ins);    
            }    

            // Closing inside the try means a failed final write or flush is reported as a failure;
            // the second close in finally then has no effect.
            is.close();    
            os.flush();    
            os.close();    
        }    
        catch (Exception e) 
        {    
        	iscopysussess = false;
            e.printStackTrace();    
        }    
        finally
        {
            try {
                if (is != null) is.close();
                if (os != null) os.close();
            } catch (IOException e) {
            }
        }
        return iscopysussess;		
	}	
    
    /**
     * Copies an asset path recursively under directory. AssetManager.list returns an empty array
     * for a plain file, so an empty list is handled as a file copy. For a non-empty directory, the
     * matching target folder is created and each child is recursed into, stopping at the first
     * failure.
     */
    private static  Boolean CopyAssetsDir(Context context, String assetsPath, String directory)
    {
    	Boolean iscopysussess = true;
    	
    	String list[] = null;
    	
    	try 
    	{
			list = context.getAssets().list(assetsPath);
		} 
    	catch (IOException e) 
    	{
			return false;
		}
    	
    	if (list.length == 0) 
    	{
    		iscopysussess = CopyAssetsFile(context, assetsPath, directory);
    		if (iscopysussess == false) 
    		{
				return iscopysussess;
			}
    	}
    	else 
    	{
    		// check and create the directory
    		// for example assets/images...
    		File tmp_dir = new File(directory + "/" + assetsPath);
    		// When the target folder already exists, its children are not visited and true is
    		// returned, so a tree copied earlier is left as it is.
    		if (!tmp_dir.exists()) 
    		{
    			// mkdir creates one level only; the parent exists because the recursion creates
    			// outer folders before inner ones.
    			if (!tmp_dir.mkdir()) 
    			{
					return false;
				}
    			else 
    			{
					for (int i = 0; i < list.length; i++) 
					{
						iscopysussess = CopyAssetsDir(context, assetsPath + "/" + list[i], directory);
						
						if (iscopysussess == false) 
						{
							break;
						}
					}
				}
			}
    	}    		
    		
    	return iscopysussess;
    }
	
	/**
	 * Mirrors a file-system directory tree into targetDir. mkdirs creates the whole target path
	 * first so copyFile can open files in it; each copyFile result is ignored.
	 */
	public static void copyDirectiory(String sourceDir,String targetDir)
	{
		System.out.println("copyDirectiory sourceDir: "+sourceDir);
		System.out.println("copyDirectiory targetDir: "+targetDir);		
		
		new File(targetDir).mkdirs();// create target file dir

		File[] file = (new File(sourceDir)).listFiles();
		for (int i = 0; i < file.length; i++) 
		{
			System.out.println("copyDirectiory getName: "+file[i].getName());
			
			if (file[i].isFile())
			{
				// get the source filename
				File sourceFile = file[i];
				// get the target filename
				File targetFile = new File(new File(targetDir).getAbsolutePath()+ File.separator + file[i].getName());
				copyFile(sourceFile.getAbsolutePath(),targetFile.getAbsolutePath());
			}
			if (file[i].isDirectory())
			{
				// get the source file dir
				String dir1 = sourceDir + "/" + file[i].getName();
				// get the target file dir
				String dir2 = targetDir + "/" + file[i].getName();
				// recursion call
				copyDirectiory(dir1, dir2);
			}
		}
	}

	/**
	 * Copies one file byte for byte in 2 KiB chunks, replacing any existing target.
	 */
	public static Boolean copyFile(String sourceFile, String targetFile) 
	{
		System.out.println("copyFile sourcePath: "+sourceFile);
		System.out.println("copyFile targetPath: "+targetFile);
		
		File src=new File(sourceFile);  
		// A missing source counts as success. Stream errors are printed, and false is returned.
		if (!src.exists()) {
			return true;
		}

		FileInputStream is = null;
		FileOutputStream os = null;
		Boolean iscopysucess = true;

		try {
			is = new FileInputStream(sourceFile);
			os = new FileOutputStream(targetFile);
			byte[] buffer = new byte[2048];
			int len = 0;
			for (;;) {
				len = is.read(buffer);
				// read returns -1 at end of stream; it returns 0 only for a zero-length buffer, so
				// a result of 0 or less ends the loop.
				if (len <= 0) {
					break;
				}
				os.write(buffer, 0, len);
			}
		} catch (FileNotFoundException fe) {
			iscopysucess = false;
			fe.printStackTrace();
		} catch (IOException ie) {
			iscopysucess = false;
			ie.printStackTrace();
		} finally {
			try {
				if (null != is) {
					is.close();
				}
			} catch (IOException e) {
			}
			try {
				if (null != os) {
					os.close();
				}
			} catch (IOException e) {
			}
		}

		return iscopysucess;
	}
	
	/**
	 * Creates the copymark directory without copying anything, so needCopyUserInfo then returns
	 * false and copyUserInfo returns at once.
	 */
	public static void markCopyUserInfoEnd(Context context)
	{
        // The prefix comes from a string resource looked up by name through ResUtil;
        // needCopyUserInfo and copyUserInfo build their paths from the same resource.
        String userDataPrefix = context.getString(ResUtil.getStringId(context, "DOC_SUB_PATH"));
        
        String desDirForStorage = context.getFilesDir().getAbsolutePath()+"/"+userDataPrefix;
		
        String keyPath = desDirForStorage+"/"+CopyUserInfoMark;
        
        File keyFile = new File(keyPath);
        
        if (!keyFile.exists()) 
        {
        	keyFile.mkdirs();
		}
	}
	
	/**
	 * 复制sd卡的用户资料到应用私有目录
	 * @param context
	 */
	public static void copyUserInfo(Context context)
	{
        // Fixed list of names copied one by one; subfolders of the source directory are not
        // copied.
        String fileNameArray[] = {"LOGININFO.raw","LOGININFO.tfl","LOGINHISTORY.tfl","AF873491FLAVPTPY.sav"
        		,"AF8Q2FNW4OQYPT5QR.sav","AF8WOQYPTQYJ9Z8.sav","SETTING.tfl","ACTIVITYDATA.tfl","GLOCALDATA.tfl"};
		
        String userDataPrefix = context.getString(ResUtil.getStringId(context, "DOC_SUB_PATH"));
        
        // Source is under the external storage root and target under the private files directory,
        // both with the same prefix.
        String userDataDirForSD = Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+userDataPrefix;
        String desDirForStorage = context.getFilesDir().getAbsolutePath()+"/"+userDataPrefix;
        
        String keyPath = desDirForStorage+"/"+CopyUserInfoMark;
        
        File keyFile = new File(keyPath);
        
        if (keyFile.exists()) 
        {
        	System.out.println("copymark.exists()......");
        	return ;
		}
        
        File dirForStorage = new File(desDirForStorage);
        
        if (!dirForStorage.exists()) 
        {      
        	dirForStorage.mkdirs();
		}
        
        boolean copied = true;
        for (int i = 0; i < fileNameArray.length; i++) 
        {
        	String sourcePath = userDataDirForSD+"/"+fileNameArray[i];
        	String targetPath = desDirForStorage+"/"+fileNameArray[i];
        	
        	// &= lets the loop attempt every file even after a failure. A missing source still
        	// counts as success because copyFile returns true for it.
        	copied &= copyFile(sourcePath, targetPath);
		}
        
        // copymark is a directory used as a marker. It is created after the loop and only when
        // every copy succeeded, so an interrupted or failed copy runs again next time.
        if (copied)
        {
        	keyFile.mkdirs();
        }
	}
	
	
	/**
	 * 是否需要拷贝
	 */
	public static Boolean needCopyUserInfo(Context context)
	{
		// Returns true only when a version code was stored earlier and the copymark marker is
		// absent, i.e. an upgrade whose copy has not finished.
		Boolean needCopy = false;
		String desDirForStorage = context.getFilesDir().getAbsolutePath()+"/"+context.getString(ResUtil.getStringId(context, "DOC_SUB_PATH"));
		
		// Opens the same preferences file as init, but directly from the context, so this works
		// before initGameSettings.
		SharedPreferences tempSp = context.getSharedPreferences(SP_KEY, Context.MODE_PRIVATE);  
		if (tempSp != null)
		{  
			int versionCode = tempSp.getInt(KEY_CURRENT_VERSION, -1);  
			// No stored version means a fresh install: the marker is created and no copy is
			// requested.
			if (versionCode == -1) 
			{  
				File tempKeyFile = new File(desDirForStorage+"/"+ CopyUserInfoMark);
		        
		        if (!tempKeyFile.exists()) {
					tempKeyFile.mkdirs();
				}
		        
				return needCopy;  
			}  
		}
		
        String keyPath = desDirForStorage+"/"+CopyUserInfoMark;
        File keyFile = new File(keyPath);   
        
        // the same marker copyUserInfo and markCopyUserInfoEnd make
        if (!keyFile.exists()) 
        {
        	needCopy = true;
		}
        
        return needCopy;
	}
	
	/**
	 * Needs GameActivity.gameActivity to be set; the editor is created once and reused by all save
	 * methods.
	 */
	private static void init() {
		RESOURCE_ROOT_DIRECTORY = DeviceInfo.getExternalStoragePath() + DeviceInfo.APP_SUB_PATH;

		preferences = GameActivity.gameActivity.getSharedPreferences(SP_KEY, Context.MODE_PRIVATE);
		editor = preferences.edit();
	}

	public static SharedPreferences getSharedPreferences() {
		return preferences;
	}

	/**
	 * Each save commits synchronously and returns only after the write to disk, so it blocks the
	 * calling thread.
	 */
	public static void saveBooleanValue(String key, boolean value) {
		editor.putBoolean(key, value);
		editor.commit();
	}

	public static void saveIntValue(String key, int value) {
		editor.putInt(key, value);
		editor.commit();
	}

	public static void saveStringValue(String key, String value) {
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * Calls init, records whether this is a first install, and writes default settings while the
	 * unzip flag is unset.
	 */
	public static void initGameSettings() {
		init();

		isFirstInstall = false;
		if (getSharedPreferences().getInt(KEY_CURRENT_VERSION, -1) == -1) {
			isFirstInstall = true;
		}

		// The defaults are written on every start until an extraction succeeds. unzipGameData sets
		// the flag back to false first, so after a failed extraction the stored language is reset
		// to the device language on the next start.
		if (!preferences.getBoolean(KEY_HAS_UNZIP_DATA, false)) {
			editor.putBoolean("BUILD", true);
			editor.putBoolean("COMBAT", true);
			editor.putString(KEY_GAME_SET_LANGUAGE, getDeviceLanguage());

			editor.commit();
		}
	}

	/**
	 * A plain string comparison with MEDIA_MOUNTED, so storage mounted read-only counts as not
	 * mounted.
	 */
	public static boolean isStorageMounted() {
		return (Environment.getExternalStorageState().compareTo(Environment.MEDIA_MOUNTED) == 0);
	}

	public static boolean isStorageSpaceEnough(long requireAdditionalBytes) {
		long[] sizes = getSDCardSize();
		// Free space must be at least 100 MiB plus the argument. For example, passing 30 MiB
		// needs 130 MiB free. If storage is not mounted, free space reads as 0.
		if (sizes[1] < GAME_NEEDED_SPACE_SIZE + requireAdditionalBytes) {
			return false;
		}
		return true;
	}
	
	public static boolean isStorageSpaceEnough() {
		return isStorageSpaceEnough(0);
	}

	/**
	 * Returns {total, available} in bytes for the external storage path, or {0, 0} when it is not
	 * mounted. The int block values are widened to long before multiplying, e.g. 4,096 × 1,000,000
	 * available blocks gives 4,096,000,000 without int overflow.
	 */
	public static long[] getSDCardSize() {
		long size[] = { 0, 0 };

		if (isStorageMounted()) {
			File path = new File(DeviceInfo.getExternalStoragePath());
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long blockCount = stat.getBlockCount();
			long availableCount = stat.getAvailableBlocks();
			size[0] = blockCount * blockSize;
			size[1] = availableCount * blockSize;
		}

		return size;
	}

	public static String formatSize(long size) {
		return formatSize(size, false);
	}

	/**
	 * Divides by 1024 while the value is above 900, up to PB. Example: 1,500,000 bytes → 1464.84
	 * KB → 1.43 MB, giving "1.43MB", or "1.4MB" with alwaysZeroTail. Values below 1 always get two
	 * decimals and values of 100 or more get none. String.format uses the default locale, so the
	 * decimal mark may be a comma.
	 */
	public static String formatSize(long size, boolean alwaysZeroTail) {
		String unite = "B";

		float sizef = size;
		if (sizef > 900) {
			sizef /= 1024;
			unite = "KB";
		}
		if (sizef > 900) {
			sizef /= 1024;
			unite = "MB";
		}
		if (sizef > 900) {
			sizef /= 1024;
			unite = "GB";
		}
		if (sizef > 900) {
			sizef /= 1024;
			unite = "TB";
		}
		if (sizef > 900) {
			sizef /= 1024;
			unite = "PB";
		}

		String sizes = "";

		if (sizef < 1.0f) {
			sizes = String.format("%.2f", sizef);
		} else if (sizef < 10.0f) {
			if (alwaysZeroTail) {
				sizes = String.format("%.1f", sizef);
			} else {
				sizes = String.format("%.2f", sizef);
			}
		} else if (sizef < 100.0f) {
			if (alwaysZeroTail) {
				sizes = String.format("%.0f", sizef);
			} else {
				sizes = String.format("%.2f", sizef);
			}
		} else {
			sizes = String.format("%.0f", sizef);
		}

		return sizes + unite;
	}
	
	public static boolean isFirstInstall() {
		return isFirstInstall;
	}

	/**
	 * Returns true when the stored version (-1 if none) is below the installed versionCode.
	 * Example: stored 41, installed 42 → true. It also caches appVersion for the later save of
	 * KEY_CURRENT_VERSION.
	 */
	public static boolean isAppVersionExpired() {
		PackageManager pm = GameActivity.gameActivity.getPackageManager();
		try {
			PackageInfo pinfo = pm.getPackageInfo(GameActivity.gameActivity.getPackageName(), 0);
			DataUtils.appVersion = pinfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			if (DEBUG)
				DebugUtil.LogException(TAG, e);
		}

		int oldVersion = getSharedPreferences().getInt(KEY_CURRENT_VERSION, -1);
		return oldVersion < DataUtils.appVersion;
	}
	
	/**
	 * Clears the unzip flag at once, then extracts on a new thread. Message 1000 is sent before
	 * the work starts, 1002 carries progress in arg1 (from unzipAssetFile), 1001 is sent on
	 * failure and 1003 on success.
	 */
	public static void unzipGameData() {
		// 准备解压，首先设置未解压状态
		saveBooleanValue(KEY_HAS_UNZIP_DATA, false);
		DebugUtil.LogDebug(TAG, "unzipGameData");
		Thread unzipThread = new Thread() {

			@Override
			public void run() {
				try {
					DebugUtil.LogDebug(TAG, "uzipGameData");
					GameActivity.gameHandler.sendEmptyMessage(1000);

					boolean overwrite = true;

					// 先删除已解压的文件，保留doc目录下的帐号标记文件
					deleteExistingAssetFile(true);

					unzipAssetFile(GameActivity.gameActivity, ZIP_FILE_NAME, DeviceInfo.getExternalStoragePath(),
							overwrite);

				} catch (Exception e) {
					if (DEBUG)
						DebugUtil.LogException(TAG, e);
					if (DEBUG) {
						// decompress fail
						CommonUtils.customParam = Log.getStackTraceString(e);
						try {
							long[] sizes = getSDCardSize();
							// Prefixes the free byte count to the stack trace kept in
							// CommonUtils.customParam.
							CommonUtils.customParam = "FreeSize:" + sizes[1] + "," + CommonUtils.customParam;
						} catch (Exception e2) {
							// ignore
						}
					}
					GameActivity.gameHandler.sendEmptyMessage(1001);
					return;
				}

				// 保存解压标记
				saveBooleanValue(KEY_HAS_UNZIP_DATA, true);
				saveIntValue(KEY_CURRENT_VERSION, DataUtils.appVersion);
				GameActivity.gameHandler.sendEmptyMessage(1003);
			}
		};
		unzipThread.start();
	}

	/**
	 * Exceptions from either deletion are logged and swallowed, so callers go on even when
	 * deletion fails.
	 */
	public static void deleteExistingAssetFile(boolean removeAccount) {
		String SDPath = DeviceInfo.getExternalStoragePath();
		try {
			deleteFileRecursively(SDPath + DeviceInfo.APP_SUB_PATH);
			// Despite the parameter name, only the files named in deleteFiles are deleted from the
			// doc directory. The LOGININFO files and all directories remain.
			if (removeAccount) {
				// delete the listed files in the doc directory as well
				String deleteFiles[] = { "StreamingListSave.tfl", "FileQuickCheckInfo.tfl","NEXTDOFILEINFO.tfl","StreamingListCrc.sav","StreamingListSave.sav" };
				deleteFileRecursivelyOnlyFile(SDPath + DeviceInfo.DOC_SUB_PATH, deleteFiles);
			}
		} catch (Exception e) {
			if (DEBUG)
				DebugUtil.LogException(TAG, e);
		}

	}
	
	/**
	 * Wipes the extracted app folder, then every file under the doc folder except the skip list.
	 * Each step has its own try, so the second runs even if the first throws, and all errors are
	 * silently ignored.
	 */
	public static void deleteAllExistingAssetFile() {
		String SDPath = DeviceInfo.getExternalStoragePath();
		try {
			deleteFileRecursively(SDPath+DeviceInfo.APP_SUB_PATH);
		} catch (Exception e) {
		}
		
		try {
			String skipFiles[] = { "LOGININFO.tfl", "LOGININFO.raw","QA.txt","PROD.txt","TXPAY.txt","US.txt","config.txt"};
			deleteFileRecursivelySkipFile(SDPath+DeviceInfo.DOC_SUB_PATH,skipFiles);
		} catch (Exception e) {
		}
	}
	
	// Deletes only the files whose names are in the given list; directories are kept.
	private static void deleteFileRecursivelyOnlyFile(String fileName,String[] deleteFiles) throws IOException 
	{
		File file = new File(fileName);

		if (!file.exists()) 
		{
			if (DEBUG)
				DebugUtil.LogDebug(TAG, "delete file does not exist: " + fileName);
			return;
		}
			
		if (file.isDirectory()) 
		{
			File[] listFiles = file.listFiles();
			long length = listFiles.length;
			
			if (length == 0) 
			{
				if (DEBUG)
					DebugUtil.LogDebug(TAG, "delete directory: " + file.getPath());
			} 
			else 
			{
				for (int i = 0; i < listFiles.length; i++) {
					deleteFileRecursivelyOnlyFile(listFiles[i].getAbsolutePath(),deleteFiles);
				}
				
				if (DEBUG)
					DebugUtil.LogDebug(TAG, "delete directory: " + file.getPath());
			}

		} 
		else 
		{
			if (DEBUG)
				DebugUtil.LogDebug(TAG, "delete file: " + file.getPath());
			
			boolean needDelete = false;
			for (int i = 0; i < deleteFiles.length; i++) 
			{
				// compareTo returning 0 means an exact, case-sensitive name match, applied at any
				// depth in the tree.
				if (file.getName().compareTo(deleteFiles[i]) == 0) 
				{
					if (DEBUG)
						DebugUtil.LogDebug(TAG, "skip delete file: " + file.getPath());
					needDelete = true;
				}
			}
			
			if (needDelete) 
			{
				file.delete();
			}
		}
	}
	
	// Deletes all files except those whose names are in the given list; directories are kept.
	private static void deleteFileRecursivelySkipFile(String fileName,String[] skipFiles) throws IOException 
	{
		File file = new File(fileName);

		if (!file.exists()) 
		{
			if (DEBUG)
				DebugUtil.LogDebug(TAG, "delete file does not exist: " + fileName);
			return;
		}
			
		if (file.isDirectory()) 
		{
			File[] listFiles = file.listFiles();
			long length = listFiles.length;
			
			if (length == 0) 
			{
				if (DEBUG)
					DebugUtil.LogDebug(TAG, "delete directory: " + file.getPath());
			} 
			else 
			{
				for (int i = 0; i < listFiles.length; i++) 
				{
					deleteFileRecursivelySkipFile(listFiles[i].getAbsolutePath(),skipFiles);
				}
				
				if (DEBUG)
					DebugUtil.LogDebug(TAG, "delete directory: " + file.getPath());				
			}

		} 
		else 
		{
			if (DEBUG)
				DebugUtil.LogDebug(TAG, "delete file: " + file.getPath());
			
			boolean needDelete = true;
			for (int i = 0; i < skipFiles.length; i++) 
			{
				// Exact, case-sensitive match; a listed name is kept wherever it appears in the
				// tree.
				if (file.getName().compareTo(skipFiles[i]) == 0) 
				{
					if (DEBUG)
						DebugUtil.LogDebug(TAG, "skip delete file: " + file.getPath());
					needDelete = false;
				}
			}
			
			if (needDelete) 
			{
				file.delete();
			}
		}
	}

	/**
	 * Deletes depth-first: children are removed before their directory, because File.delete fails
	 * on a directory that still has entries. Results of delete are not checked.
	 */
	private static void deleteFileRecursively(String fileName) throws IOException {
		File file = new File(fileName);

		if (!file.exists()) {
			if (DEBUG)
				DebugUtil.LogDebug(TAG, "delete file does not exist: " + fileName);
			return;
		}
			
		if (file.isDirectory()) {
			File[] listFiles = file.listFiles();
			long length = listFiles.length;
			if (length == 0) {
				if (DEBUG)
					DebugUtil.LogDebug(TAG, "delete directory: " + file.getPath());
				file.delete();
			} else {
				for (int i = 0; i < listFiles.length; i++) {
					deleteFileRecursively(listFiles[i].getAbsolutePath());
				}
				if (DEBUG)
					DebugUtil.LogDebug(TAG, "delete directory: " + file.getPath());
				file.delete();
			}

		} else {
			if (DEBUG)
				DebugUtil.LogDebug(TAG, "delete file: " + file.getPath());
			file.delete();
		}
	}

	/**
	 * Extracts the expansion .obb, if present, into destDirName with progress 0–30, then extracts
	 * the bundled asset zip with progress 30–100. Each entry's path is checked before anything is
	 * created.
	 */
	public static void unzipAssetFile(Context context, String srcFileName, String destDirName, boolean overwriteExisting)
			throws IOException {
		DebugUtil.LogInfo(TAG, "unzipAssetFile: " + srcFileName + destDirName);

		File destDir = new File(destDirName);
		if (!destDir.exists()) {
			destDir.mkdirs();
		}

		boolean hasExpansion = false;
		// Expected file name is "main.<versionCode>.<packageName>.obb" in
		// <storage>/Android/obb/<packageName>/.
		String expansionFileName = "main." + GameActivity.gameActivity.getAppVersionCode() +"."+context.getPackageName()+".obb";
		String packageName = context.getPackageName();
		
		String expansionFilePath = "";
		expansionFilePath = new File(DeviceInfo.getExternalStoragePath()).getCanonicalPath() + ANDROID_OBB_DIR + packageName + "/" + expansionFileName;	
		
		DebugUtil.LogDebug("guo", "expansiobFileDir="+expansionFilePath);
		DebugUtil.LogDebug("guo", "expansiobFileDir="+expansionFilePath);
		
		File expansionFile = new File(expansionFilePath);
		
		if (expansionFile.exists()) 
		{
			//有扩展包存在
			DebugUtil.LogDebug("guo", "fuck file exist");
			/**
			 * 扩展包解压到主目录，进度占前30%
			 */
			FileInputStream fis = new FileInputStream(expansionFile);
			CheckedInputStream checkInMain = new CheckedInputStream(fis, new Adler32());
			BufferedInputStream inMain = new BufferedInputStream(checkInMain);
			ZipInputStream zipInMain = new ZipInputStream(inMain);
			byte[] buffer = new byte[20 * 1024];
			int streamBytesRead;
			float totalSizeSoFar = 0;
			int percentComplete = 0;
			int percentCompleteMain = 0;

			ZipEntry nextEntry;
			while ((nextEntry = zipInMain.getNextEntry()) != null) {
				if (nextEntry.isDirectory()) 
				{
					//创建文件夹
					File temp = new File(destDirName+ File.separator + nextEntry.getName());
					// Throws IOException when the entry resolves outside the destination, which
					// aborts the whole extraction.
					checkEntryPath(destDirName, temp);
					// With overwriteExisting false, existing entries are skipped and their bytes
					// are not counted toward progress.
					if(!overwriteExisting && temp.exists()){
						continue;
					}
					// A single-level mkdir is enough, because file entries below create missing
					// parents with mkdirs.
					temp.mkdir();
					continue;
				} else {
					//解压出文件
					File des = new File(destDirName+ File.separator + nextEntry.getName());
					checkEntryPath(destDirName, des);
					if(!overwriteExisting && des.exists()){
						continue;
					}

					if (!des.getParentFile().exists()) {
						des.getParentFile().mkdirs();
					}
					des.createNewFile();

					FileOutputStream fout = new FileOutputStream(des);
					CheckedOutputStream check = new CheckedOutputStream(fout, new Adler32());
					OutputStream dest = new BufferedOutputStream(check);

					// On a ZipInputStream, read returns only the current entry's bytes and ends at
					// that entry's end.
					while (((streamBytesRead = zipInMain.read(buffer)) > 0)) {
						dest.write(buffer, 0, streamBytesRead);
						totalSizeSoFar += streamBytesRead;
						// Example: 27.5 MiB written out of 55 MiB → 30 × 0.5 = 15 percent.
						percentComplete = (int) (30 * totalSizeSoFar / RESOURCE_UNZIPPED_SIZE_OBB);
						// A message is posted only when the integer percent changes, not for every
						// 20 KiB buffer.
						if (percentCompleteMain != percentComplete) {
							GameActivity.gameHandler.sendMessage(GameActivity.gameHandler.obtainMessage(1002, percentComplete, 0));
							percentCompleteMain = percentComplete;
						}
						// Set only once expansion data has actually been written; it chooses the
						// denominator for the next phase.
						hasExpansion = true;
					}
					dest.close();
				}
			}

			zipInMain.close();
		}

		InputStream fis = context.getAssets().open(srcFileName);
		CheckedInputStream checkIn = new CheckedInputStream(fis, new Adler32());
		BufferedInputStream in = new BufferedInputStream(checkIn);
		ZipInputStream zipIn = new ZipInputStream(in);
		byte[] buffer = new byte[20 * 1024];
		int streamBytesRead;
		float totalSizeSoFar = 0;
		int percentComplete = 0;
		int percentCompleteMain = 0;

		ZipEntry nextEntry;
		while ((nextEntry = zipIn.getNextEntry()) != null) {
			if (nextEntry.isDirectory()) 
			{
				//创建文件夹
				File temp = new File(destDirName+ File.separator + nextEntry.getName());
				checkEntryPath(destDirName, temp);
				if(!overwriteExisting && temp.exists()){
					continue;
				}
				temp.mkdir();
				continue;
			} 
			else 
			{
				//解压出文件
				File des = new File(destDirName + File.separator + nextEntry.getName());
				checkEntryPath(destDirName, des);
				if(!overwriteExisting && des.exists()){
					continue;
				}
				
				if (!des.getParentFile().exists()) {
					des.getParentFile().mkdirs();
				}
				des.createNewFile();

				FileOutputStream fout = new FileOutputStream(des);
				CheckedOutputStream check = new CheckedOutputStream(fout, new Adler32());
				OutputStream dest = new BufferedOutputStream(check);

				while (((streamBytesRead = zipIn.read(buffer)) > 0)) {
					dest.write(buffer, 0, streamBytesRead);
					totalSizeSoFar += streamBytesRead;
					// the bundled zip covers the remaining 70% of the progress
					percentComplete = (int) (70 * totalSizeSoFar
							/ (hasExpansion ? RESOURCE_UNZIPPED_SIZE : RESOURCE_UNZIPPED_SIZE + RESOURCE_UNZIPPED_SIZE_OBB)) + 30;
					if (percentCompleteMain != percentComplete) {
						GameActivity.gameHandler.sendMessage(GameActivity.gameHandler.obtainMessage(1002, percentComplete, 0));
						percentCompleteMain = percentComplete;
					}
				}
				dest.close();
			}
		}

		zipIn.close();

		
		// expressOver is a marker directory under RESOURCE_ROOT_DIRECTORY; it is reached only when
		// both archives were fully read.
		File flagFile = new File(DataUtils.RESOURCE_ROOT_DIRECTORY + "/expressOver");
		if (!flagFile.exists()) {
			flagFile.mkdirs();
		}
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links before comparing. Example: destination
	 * /sdcard with entry "../x" resolves to /x, which does not start with "/sdcard/", so
	 * IOException is thrown. The second test accepts an entry that resolves to the destination
	 * itself.
	 */
	private static void checkEntryPath(String destDirName, File entryFile) throws IOException {
		String basePath = new File(destDirName + File.separator).getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		String entryPath = entryFile.getCanonicalPath();
		if (!entryPath.startsWith(basePath) && !(entryPath + File.separator).equals(basePath)) {
			throw new IOException("Zip entry outside of target directory: " + entryFile.getPath());
		}
	}
	
    /**
     * Copies the AssetsBundle asset tree into desDir/AssetsBundle; failure is only printed.
     */
    public static void expressnBundle(Context context,String desDir)
    {
    	System.out.println("expressnBundle....outputDirectory: "+desDir);
        String assertBundleName = "AssetsBundle";
        Boolean iscopysucess = CopyAssetsDir(context,assertBundleName,desDir);
        
        if (iscopysucess == false) 
        {
			System.out.println("expressnBundle....faild!");
		}
    }
	
	/**
	 * Extracts the Lua asset zip into desDir. Each entry name's USE_BUNDLE_ID_PATH is replaced
	 * with the package name, and the unzip flag and version are stored on completion.
	 */
	public static void expressnlua(Context context, String desDir, boolean recoverExisting) throws IOException 
	{
		String expansionFileName = "main." + GameActivity.gameActivity.getAppVersionCode() +"."+context.getPackageName()+".obb";
		String packageName = context.getPackageName();
		
		String expansionFilePath = "";
		expansionFilePath = new File(DeviceInfo.getExternalStoragePath()).getCanonicalPath() + ANDROID_OBB_DIR + packageName + "/" + expansionFileName;	
		DebugUtil.LogDebug("guo", "expansiobFileDir="+expansionFilePath);
		
		// Clears the extracted folder and listed doc files first, like unzipGameData.
		deleteExistingAssetFile(true);
		
		// Stays false if any step below throws, because the true value is saved only after the
		// loop.
		saveBooleanValue(KEY_HAS_UNZIP_DATA, false);
		
		InputStream fis = context.getAssets().open(NLUA_ZIP_FILE_NAME);
		
		CheckedInputStream checkIn = new CheckedInputStream(fis, new Adler32());
		BufferedInputStream in = new BufferedInputStream(checkIn);
		ZipInputStream zipIn = new ZipInputStream(in);
		byte[] buffer = new byte[20 * 1024];
		int streamBytesRead;
		ZipEntry nextEntry;
		
		String bundleId = GameActivity.gameActivity.getPackageName(); // 将路径中的USE_BUNDLE_ID_PATH替换为当前包的bundleid
		
		File file = new File("");
		
		while ((nextEntry = zipIn.getNextEntry()) != null) {
			if (nextEntry.isDirectory()) {
				// The placeholder is replaced before checkEntryPath, so the check applies to the
				// final path.
				File temp = new File(desDir + File.separator + nextEntry.getName().replace("USE_BUNDLE_ID_PATH",bundleId));
				checkEntryPath(desDir, temp);

				if(!recoverExisting && temp.exists()){
					continue;
				}
				temp.mkdir();
			} else {
				file = new File(desDir + File.separator + nextEntry.getName().replace("USE_BUNDLE_ID_PATH",bundleId));
				checkEntryPath(desDir, file);
				if(!recoverExisting && file.exists()){
					continue;
				}
				if (!file.getParentFile().exists()) {
					file.getParentFile().mkdirs();
				}
				file.createNewFile();

				FileOutputStream fout = new FileOutputStream(file);
				CheckedOutputStream check = new CheckedOutputStream(fout, new Adler32());
				OutputStream dest = new BufferedOutputStream(check);

				while (((streamBytesRead = zipIn.read(buffer)) > 0)) {
					dest.write(buffer, 0, streamBytesRead);
				}
				dest.close();
			}
		}
		zipIn.close();

		saveBooleanValue(DataUtils.KEY_HAS_UNZIP_DATA, true);
		// Stores appVersion, so isAppVersionExpired must have run first for the real version code
		// to be saved.
		DataUtils.saveIntValue(DataUtils.KEY_CURRENT_VERSION, appVersion);
		
		File flagFile = new File(DataUtils.RESOURCE_ROOT_DIRECTORY + "/expressOver");
		if (!flagFile.exists()) {
			flagFile.mkdirs();
		}
	}
	
	/**
	 * Maps the Java language code to the game's own code set through LocaleUitls.
	 */
	public static String getDeviceLanguage() {
		String currentLanguage = Locale.getDefault().getLanguage();
		currentLanguage = LocaleUitls.getIOSLanguageCodeFromJava(currentLanguage);

		return currentLanguage;
	}
	
	public static String getGameSetLanguageCode() {		
		// Returns the stored choice, or the device language when none is stored; preferences must
		// already be initialized.
		String currentLanguage = preferences.getString(DataUtils.KEY_GAME_SET_LANGUAGE, getDeviceLanguage());
		DebugUtil.LogInfo(TAG, "getCurrentLanguageCode: " + currentLanguage);

		return currentLanguage;
	}
	
	/**
	 * After this call, the save methods and getGameSetLanguageCode fail until initGameSettings
	 * runs again.
	 */
	public static void purge() {
		preferences = null;
		editor = null;
	}
}
