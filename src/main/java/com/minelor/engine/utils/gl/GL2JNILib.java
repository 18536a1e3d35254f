/*
 * Bridges the game engine's native code and Android. Native methods pass lifecycle, frame steps,
 * input, resizes and file paths into native code. The static Java methods store view settings,
 * create the GL thread, switch the accelerometer and load bundled resources as bytes. setupPaths
 * looks for the app's OBB expansion file on external storage and passes its location to setPaths
 * only when the file exists.
 */
package com.minelor.engine.utils.gl;

import android.os.Environment;

import com.minelor.engine.GameActivity;
import com.minelor.engine.UnityGLThread;
import com.minelor.engine.utils.system.DebugUtil;
import com.minelor.engine.utils.system.DeviceInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * The Class GL2JNILib.
 */
public class GL2JNILib
{
    private static final String TAG = GL2JNILib.class.getSimpleName();

    /**
     * These defaults (16-bit color, 16-bit depth, no stencil, no CSAA) hold until setViewSettings
     * overwrites all five fields together.
     */
    public static int mPixelSize = 16;
    public static int mDepthSize = 16;
    public static int mStencilSize = 0;
    public static int mCSAA = 0;
    public static int mDepthNonLinear = 0;

    public native static void init();

    public native static void initGL();

    public native static void step();

    public native static void accelerometerEvent(float x, float y, float z);

    public native static void destroy();

    public native static void resize(int width, int height);

    public native static void orientationChanged(int newOrient);

    public native static void touchEvent(int phase, int x, int y, int id);

    public native static void stateChanged(boolean active);

    public native static void setNumExtraContext(int numContext);

    public native static void setPaths(String appPath, String docPath, String expansionFilePath, String logPath);

    public native static int getNumExtraContext();

    public native static void getViewSettings();

    public static void setViewSettings(int pixelSize, int depthSize, int stencilSize, int csaa, int depthNonLinear)
    {
        // Values are stored as given, with no range checks.
        mPixelSize = pixelSize;
        mDepthSize = depthSize;
        mStencilSize = stencilSize;
        mCSAA = csaa;
        mDepthNonLinear = depthNonLinear;
    }

    public static boolean setCurrentContext(int _index)
    {
        // Reports success for any index and switches no context.
        return true;
    }

    public static void setupPaths(){
        // The file name is main.<versionCode>.<package>.obb. For version 12 and package a.b it is
        // main.12.a.b.obb, found under <storage>/Android/obb/a.b/.
        String obb_file_name = "main." + GameActivity.gameActivity.getAppVersionCode() + "." + GameActivity.gameActivity.getPackageName() + ".obb";
        String package_name = GameActivity.gameActivity.getPackageName();
        File path = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
        String pathdir="";
        try{
            // If getCanonicalPath throws, pathdir stays empty and obb_path starts at /Android/obb.
            pathdir = path.getCanonicalPath();
        }catch(Exception e){

        }
        String obb_path = pathdir + "/Android/obb/" + package_name + "/" + obb_file_name;
        File expansionFile = new File(obb_path);
        boolean expansionExists = expansionFile.exists();
        DebugUtil.LogDebug("guo", "expansiobFileDir=" + obb_path + ", obb exist:" + (expansionExists ? "true" : "false"));
        // With no expansion file, an empty expansion path is passed. Otherwise the OBB path, a "!"
        // and APP_SUB_PATH are joined to name a sub path inside the archive.
        if(expansionExists == false){
            setPaths(DeviceInfo.getAppPath(), DeviceInfo.getDocPath(), "", DeviceInfo.getLogPath());
        }
        else{
            setPaths(DeviceInfo.getAppPath(), DeviceInfo.getDocPath(), obb_path + "!" + DeviceInfo.APP_SUB_PATH, DeviceInfo.getLogPath());
        }
    }

    public static void createView()
    {
        // Replaces any GL thread object the activity held before.
        GameActivity.gameActivity.uGLThread = new UnityGLThread();
    }

    public static void enableAccelerometer(boolean _enable, float _updateRate)
    {
        GameActivity.gameActivity.enableAccelerometer(_enable, _updateRate);
    }

    /**
     * Returns the whole resource as bytes, or null when it is missing or an IOException occurs
     * while reading it.
     */
    public static byte[] getResource(String fname)
    {
        // strip a leading dot before loading the path as a class resource
        try
        {
            if (fname.startsWith("."))
            {
                // For example "./data.bin" becomes "/data.bin", which Class.getResourceAsStream
                // resolves from the classpath root rather than from this class's package.
                fname = fname.substring(1);
            }
            InputStream is = GL2JNILib.class.getResourceAsStream(fname);
            if (is == null)
            {
                return null;
            }
            // try-with-resources closes the stream even when a read throws.
            try (DataInputStream dis = new DataInputStream(is))
            {
                System.out.print("getResource " + fname + ": " + dis.available() + " bytes");

                // available() may report less than the whole resource, so read to the end.
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                // read returns -1 at the end of the stream, and each pass copies at most 4096
                // bytes.
                while ((n = dis.read(buffer)) != -1)
                {
                    data.write(buffer, 0, n);
                }

                return data.toByteArray();
            }
        }
        catch (IOException e)
        {
            DebugUtil.LogException(TAG, e);
        }

        return null;
    }
}
