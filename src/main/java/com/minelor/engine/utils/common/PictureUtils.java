/*
 * Watches the media store's external images for new screenshots, saves a reduced copy to a fixed
 * file under the documents path and reports it to the game on its GL thread; ExtCMD also exposes
 * rotate, merge and size queries by string command. InitScreenshot must run first to store the
 * context and screen size and register the observer, and reports flow only after StartListen and
 * while SetCanScreenshot has not turned them off. Each change must pass path keywords, a
 * ten-second age window, an exact screen-size match and a history of handled paths. A shared busy
 * flag lets one change be handled at a time; it is released on the GL thread after a queued
 * report, otherwise at the end of onChange.
 */
package com.minelor.engine.utils.common;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.minelor.engine.GameActivity;
import com.minelor.engine.utils.system.DeviceInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class PictureUtils {
    private static final String TAG = "PictureUtils";
    /**
     * Registered by InitScreenshot and unregistered by DestoryListen.
     */
    private static ContentObserver mContentObserver;
    private static Context mContext;
    /**
     * Largest gap in seconds, either way, between now and a picture's date_added for it to count
     * as new.
     */
    private static final long DEFAULT_DETECT_WINDOW_SECONDS = 10L;
    /**
     * Real screen size in pixels; while it is null no picture passes the size check.
     */
    private static Point mScreenRealSize;
    private static boolean mCanScreenshot = true;
    private static boolean mIsListening = false;
    /**
     * Busy flag: true while one change is being handled, so overlapping onChange calls are
     * dropped, not queued.
     */
    private static Boolean mLock = false;
    /**
     * Paths already reported, oldest first, so the same screenshot is reported only once.
     */
    private static final List<String> mHasCallbackPaths = new ArrayList<>();
    /**
     * Used as a pattern by String.matches, which must match the whole change URI string.
     */
    private static final String EXTERNAL_CONTENT_URI_MATCHER = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString();
    private static final String[] PROJECTION = new String[]{
            "_display_name",
            "_data",
            "date_added"
    };
    /**
     * Newest first, so moveToFirst lands on the latest image.
     */
    private static final String SORT_ORDER = "date_added DESC";

    /**
     * Width and height must be the screen size in pixels exactly as saved screenshots have it,
     * since CheckPictureSize compares for equality. The observer is registered with
     * notifyForDescendants true, so changes under the images collection also arrive.
     */
    public static void InitScreenshot(Context context, int width, int height) {
        mContext = context;
        mScreenRealSize = new Point(width, height);
        mHasCallbackPaths.clear();
        final ContentResolver contentResolver = context.getContentResolver();
        // With a null Handler, onChange is not posted to the main thread, which is why the report
        // to the game is queued on the GL thread.
        mContentObserver = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, final Uri uri) {

                // Only the caller that flips the flag from false to true goes on.
                boolean bMatchLock = false;
                synchronized (mLock) {
                    if (!mLock) {
                        bMatchLock = true;
                        mLock = true;
                    }
                }

                // Drops the change if another is in progress, screenshots are disabled, the game
                // is restarting or listening is off; the flag is released only by the call that
                // took it.
                if (!bMatchLock || !mCanScreenshot || GameActivity.sGameRestart || !mIsListening) {
                    if (bMatchLock) {
                        synchronized (mLock) {
                            mLock = false;
                        }
                    }
                    super.onChange(selfChange, uri);
                    return;
                }
                // Start of the 3000 ms budget, checked after saving and again when the GL thread
                // runs the report.
                final long startTime = System.currentTimeMillis();
                boolean bQueued = false;
                Log.d(TAG, "onChange: " + selfChange + ", " + uri.toString());
                if (uri.toString().matches(EXTERNAL_CONTENT_URI_MATCHER)) {
                    Cursor cursor = null;
                    try {
                        // Only the first, newest row is examined.
                        cursor = contentResolver.query(uri, PROJECTION, null, null, SORT_ORDER);
                        if (cursor != null && cursor.moveToFirst()) {
                            String path = cursor.getString(cursor.getColumnIndex("_data"));
                            long createTime = cursor.getLong(cursor.getColumnIndex("date_added"));
                            // CheckCallback records the path, so it runs last and only after the
                            // path, time and size checks have all passed.
                            if (CheckPicturePath(path)
                                    && CheckPictureTime(createTime)
                                    && CheckPictureSize(path)
                                    && CheckCallback(path)) {
                                String docuPath = DeviceInfo.getExternalStoragePath();
                                // Every report writes the same mycreatepicture.png, so a later
                                // screenshot replaces the earlier copy.
                                final String newPath = docuPath + DeviceInfo.DOC_SUB_PATH + "/mycreatepicture.png";
                                if (SaveScreenshotToDocuments(path, newPath)) {
                                    long endTime = System.currentTimeMillis();
                                    long usedTime = endTime - startTime;
                                    Log.d(TAG, "use time: " + usedTime);
                                    // If saving took more than 3000 ms, the report is dropped and
                                    // the flag released in the else branch.
                                    if ((endTime - startTime) <= 3000) {
                                        Log.d(TAG, "screenshot occur: " + newPath);
                                        //在GL线程中通知游戏截图事件。
                                        Runnable tmp = new Runnable() {
                                            @Override
                                            public void run() {
                                                long endTime = System.currentTimeMillis();
                                                long usedTime = endTime - startTime;
                                                Log.d(TAG, "use time2: " + usedTime);
                                                if ((endTime - startTime) <= 3000) {
                                                    CommonUtils.OnScreenshotNotification(newPath);
                                                } else {
                                                    Log.d(TAG, "low device.2");
                                                }
                                                synchronized (mLock) {
                                                    if (mLock) {
                                                        mLock = false;
                                                    }
                                                }
                                            }
                                        };
                                        // Queued on whichever of the GL thread and the GL view is
                                        // present.
                                        if (GameActivity.gameActivity.uGLThread != null) {
                                            GameActivity.gameActivity.uGLThread.queueEvent(tmp);
                                        }
                                        if (GameActivity.gameActivity.mGLView != null) {
                                            GameActivity.gameActivity.mGLView.queueEvent(tmp);
                                        }
                                        // From here the runnable owns the flag release.
                                        bQueued = true;
                                    } else {
                                        Log.d(TAG, "low device.");
                                        synchronized (mLock) {
                                            if (mLock) {
                                                mLock = false;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any failure while querying or reading the row is logged and counts as no
                        // screenshot; finally still closes the cursor.
                        Log.d(TAG, "open cursor fail");
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
                // Only a queued report releases the flag later; every other outcome releases it here.
                if (!bQueued) {
                    synchronized (mLock) {
                        mLock = false;
                    }
                }
                super.onChange(selfChange, uri);
            }
        };
        contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mContentObserver);
    }

    /**
     * For example, with now at 1000 s, createTime 992 gives 8 and passes, while 1011 gives 11 and
     * fails.
     */
    private static boolean CheckPictureTime(long createTime) {
        // date_added is in seconds
        long currentTime = System.currentTimeMillis() / 1000;
        return Math.abs(currentTime - createTime) <= DEFAULT_DETECT_WINDOW_SECONDS;
    }

    /**
     * A null path fails. The lower-cased path must contain one of eight spellings of screenshot or
     * screencap, written with a space, underscore, hyphen or nothing between the words, so
     * "/Pictures/Screenshots/Screenshot_1.png" passes.
     */
    private static boolean CheckPicturePath(String picturePath) {
        boolean ret = picturePath != null;
        // A path under a /minelor/ directory is rejected even if its name looks like a screenshot.
        ret = ret && !picturePath.toLowerCase().contains("/minelor/");
        ret = ret && (picturePath.toLowerCase().contains("screenshot")
                || picturePath.toLowerCase().contains("screen_shot")
                || picturePath.toLowerCase().contains("screen-shot")
                || picturePath.toLowerCase().contains("screen shot")
                || picturePath.toLowerCase().contains("screencap")
                || picturePath.toLowerCase().contains("screen_cap")
                || picturePath.toLowerCase().contains("screen-cap")
                || picturePath.toLowerCase().contains("screen cap"));
        return ret;
    }

    /**
     * Orientation counts: with a 1080x2340 screen, a 2340x1080 picture fails.
     */
    private static boolean CheckPictureSize(String picturePath) {
        boolean ret = false;
        Point ptPicSize = GetPictureSize(picturePath);
        if (mScreenRealSize != null && mScreenRealSize.x == ptPicSize.x && mScreenRealSize.y == ptPicSize.y)
            ret = true;
        return ret;
    }

    /**
     * inJustDecodeBounds reads only the header dimensions without allocating pixels; a file that
     * cannot be decoded reports -1 for both.
     */
    public static Point GetPictureSize(String picturePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(picturePath, options);
        return new Point(options.outWidth, options.outHeight);
    }

    // Returns true only the first time a path is seen; keeps a bounded history of handled paths.
    private static boolean CheckCallback(String picturePath) {
        boolean ret = false;
        if (!mHasCallbackPaths.contains(picturePath)) {
            // At 20 entries the five oldest are dropped, leaving 15, and the new path makes 16; a
            // path pushed out this way can be reported again.
            if (mHasCallbackPaths.size() >= 20) {
                for (int i = 0; i < 5; i++) {
                    mHasCallbackPaths.remove(0);
                }
            }
            mHasCallbackPaths.add(picturePath);
            ret = true;
        }
        return ret;
    }

    /**
     * Only clears the flag checked by onChange; the observer stays registered.
     */
    public static void StopListen() {
        mIsListening = false;
    }

    /**
     * The flag starts false, so nothing is reported until this is called after InitScreenshot.
     */
    public static void StartListen() {
        mIsListening = true;
    }

    /**
     * If InitScreenshot never ran, mContext is null and the exception is printed and ignored.
     * After this call, InitScreenshot must run again before changes are observed.
     */
    public static void DestoryListen() {
        try {
            mContext.getContentResolver().unregisterContentObserver(mContentObserver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mHasCallbackPaths.clear();
    }

    /**
     * Scale is applied before rotation to the full bitmap; for example, a 100x200 image with scale
     * 0.5 and "left" becomes 100x50.
     */
    public static boolean RotatePicture(String filePath, String newPath, String sDir, float scale) {
        boolean ret = false;
        // Returns false when sDir is null, the file is missing, it cannot be decoded or the result
        // cannot be saved. Directions other than left, right and down mean no rotation.
        if (sDir != null) {
            File f = new File(filePath);
            if (f.exists()) {
                Bitmap bmp = BitmapFactory.decodeFile(filePath);
                if (bmp != null) {
                    int bmpWidth = bmp.getWidth();
                    int bmpHeight = bmp.getHeight();
                    Matrix matrix = new Matrix();
                    matrix.postScale(scale, scale);
                    if (sDir.equalsIgnoreCase("left")) {
                        matrix.postRotate(-90);
                    } else if (sDir.equalsIgnoreCase("right")) {
                        matrix.postRotate(90);
                    } else if (sDir.equalsIgnoreCase("down")) {
                        matrix.postRotate(180);
                    } else {
                        matrix.postRotate(0);
                    }
                    // The last argument false turns off bilinear filtering for the transform.
                    Bitmap resizeBmp = Bitmap.createBitmap(bmp, 0, 0, bmpWidth, bmpHeight, matrix, false);
                    ret = SavePictureToFile(resizeBmp, newPath);
                }
            }
        }
        return ret;
    }

    /**
     * Any existing file is deleted first. PNG is lossless, so the quality value 90 is ignored by
     * the encoder.
     */
    public static boolean SavePictureToFile(Bitmap bitmap, String filePath) {
        boolean ret = false;
        File f = new File(filePath);
        if (f.exists()) f.delete();
        try (FileOutputStream out = new FileOutputStream(f)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Used by the observer to write the reduced copy, with the output size taken from the source
     * header alone.
     */
    public static boolean SaveScreenshotToDocuments(String picPath, String savePath) {
        File f = new File(savePath);
        if (f.exists()) f.delete();
        Point size = GetPictureSize(picPath);
        // Caps the shorter side at 640 and keeps the aspect ratio. For example, 1080x2340 gives
        // scale=640/1080, so the output is 640x1386 after truncation. Images whose shorter side is 640
        // or less keep their size.
        double shortSide =  size.x < size.y ? size.x : size.y;
        int width = size.x;
        int height = size.y;
        if (shortSide > 640) {
            double scale = 640.0 / shortSide;
            width = (int)(size.x * scale);
            height = (int)(size.y * scale);
        }
        return ResizePicture(picPath, savePath, width, height);
    }

    /**
     * Draws the second image over a mutable ARGB_8888 copy of the first, with its top-left corner
     * at (x, y). The result keeps the first image's size, so parts of the second outside it are
     * cut off. Decode failures throw inside the try and give false.
     */
    public static boolean MergeTwoPicture(String filePath1, String filePath2, String newPath, int x, int y) {
        boolean ret = false;
        File f1 = new File(filePath1);
        File f2 = new File(filePath2);
        if (f1.exists() && f2.exists()) {
            try {
                Bitmap bitmap1 = BitmapFactory.decodeFile(filePath1);
                Bitmap bitmap2 = BitmapFactory.decodeFile(filePath2);
                Bitmap newBitmap = bitmap1.copy(Bitmap.Config.ARGB_8888, true);
                Canvas canvas = new Canvas(newBitmap);
                canvas.drawBitmap(bitmap2, x, y, null);
                ret = SavePictureToFile(newBitmap, newPath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Scales to exactly width by height with filtering and ignores the aspect ratio;
     * SaveScreenshotToDocuments passes a proportional size.
     */
    public static boolean ResizePicture(String filePath, String savePath, int width, int height) {
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        Bitmap resizeBmp = Bitmap.createScaledBitmap(bitmap, width, height, true);
        return SavePictureToFile(resizeBmp, savePath);
    }

    /**
     * Read by onChange for each change; false drops screenshots without unregistering the
     * observer.
     */
    public static void SetCanScreenshot(boolean canScreenshot) {
        mCanScreenshot = canScreenshot;
    }

    /**
     * Returns "true" or "false", except GetPictureSize, which returns "w,h"; a null or unknown
     * command gives "false". SetCanScreenshot returns "true" even when arg is neither "true" nor
     * "false", and then leaves the setting unchanged.
     */
    public static String ExtCMD(String cmd, String arg) {
        String ret = "false";
        if (cmd != null) {
            if (cmd.equals("SetCanScreenshot")) {
                if (arg.equals("true")) {
                    SetCanScreenshot(true);
                } else if (arg.equals("false")) {
                    SetCanScreenshot(false);
                }
                ret = "true";
            } else if (cmd.equals("RotatePicture")) {
                boolean bRet = false;
                // Comma-separated source, destination, direction and optional scale, for example
                // "a.png,b.png,left,0.5". A scale that does not parse throws
                // NumberFormatException, since this branch has no catch.
                String[] args = arg.split(",");
                if (args.length >= 3) {
                    float scale = 1.0f;
                    if (args.length >= 4) {
                        scale = Float.valueOf(args[3]);
                    }
                    bRet = RotatePicture(args[0], args[1], args[2], scale);
                }
                if (bRet) {
                    ret = "true";
                } else {
                    Log.e(TAG, "RotatePicture failed.");
                }
            } else if (cmd.equals("MergeTwoPicture")) {
                boolean bRet = false;
                // Comma-separated first path, second path, output path, x and y; parse errors are
                // caught and give "false".
                String[] args = arg.split(",");
                if (args.length >= 5) {
                    try {
                        String filePath1 = args[0];
                        String filePath2 = args[1];
                        String newPath = args[2];
                        int x = Integer.valueOf(args[3]);
                        int y = Integer.valueOf(args[4]);
                        bRet = MergeTwoPicture(filePath1, filePath2, newPath, x, y);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (bRet) {
                    ret = "true";
                } else {
                    Log.e(TAG, "MergeTwoPicture failed.");
                }
            } else if (cmd.equals("GetPictureSize")) {
                // A file that cannot be decoded gives "-1,-1".
                Point point = GetPictureSize(arg);
                ret = String.valueOf(point.x) + "," + String.valueOf(point.y);
            }
        }
        return ret;
    }
}
