package com.minelor.engine;

import android.content.ContextWrapper;
import android.os.Build;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.unity3d.player.UnityPlayer;

public class MyUnityPlayer extends UnityPlayer {

  private String TAG = "MyUnityPlayer";
  public static boolean IsEnableCleanEvent = false;
  private static MotionEvent DownCopy = null;


  public MyUnityPlayer(ContextWrapper contextWrapper) {
    super(contextWrapper);
  }

  @Override
  protected void addPhoneCallListener() {
    // From API 31 up the base phone-call listener is never registered; below that the base
    // behaviour is kept unchanged.
    if (Build.VERSION.SDK_INT >= 31) {
      return;
    }
    super.addPhoneCallListener();
  }

  void debug(String s) {
    System.out.println(TAG + ":" + s);
  }
  /**
   * Builds a synthetic finger event with pointer ids 0..pointerCount-1, all placed at (-100,-100).
   * Meta, button, precision, device, edge, source and flags are copied from the last cancel event,
   * or are 0 before any cancel was seen.
   */
  private MotionEvent NewEvent(int action, int pointerCount) {
    long downTime = SystemClock.uptimeMillis();
    long eventTime = SystemClock.uptimeMillis();

    MotionEvent.PointerProperties[] pointerProperties = new MotionEvent.PointerProperties[pointerCount];
    for ( int i = 0; i < pointerCount; ++i ) {
      MotionEvent.PointerProperties pp = new MotionEvent.PointerProperties();
      pp.id = i;
      pp.toolType = MotionEvent.TOOL_TYPE_FINGER;
      pointerProperties[i] = pp;
    }
    MotionEvent.PointerCoords[] pointerCoords = new MotionEvent.PointerCoords[pointerCount];
    for ( int i = 0; i < pointerCount; ++i ) {
      MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
      pc.x = -100;
      pc.y = -100;
      pointerCoords[i] = pc;
    }

    return MotionEvent.obtain(downTime,
            eventTime,
            action,
            pointerCount,
            pointerProperties,
            pointerCoords,
            DownCopy == null ? 0 : DownCopy.getMetaState(),
            DownCopy == null ? 0 : DownCopy.getButtonState(),
            DownCopy == null ? 0 : DownCopy.getXPrecision(),
            DownCopy == null ? 0 : DownCopy.getYPrecision(),
            DownCopy == null ? 0 : DownCopy.getDeviceId(),
            DownCopy == null ? 0 : DownCopy.getEdgeFlags(),
            DownCopy == null ? 0 : DownCopy.getSource(),
            DownCopy == null ? 0 : DownCopy.getFlags());


  }
  /**
   * Presses pointers one to five, then releases them in reverse order, so the player ends with no
   * pointer held. The action codes put the pointer index above bit 8: 261 = POINTER_DOWN(5) +
   * 1*256, and 1030 = POINTER_UP(6) + 4*256.
   */
  private void CleanEvent() {
    super.onTouchEvent(NewEvent(MotionEvent.ACTION_DOWN, 1));

    super.onTouchEvent(NewEvent(261, 2));

    super.onTouchEvent(NewEvent(517, 3));

    super.onTouchEvent(NewEvent(773, 4));

    super.onTouchEvent(NewEvent(1029, 5));

    super.onTouchEvent(NewEvent(1030, 5));

    super.onTouchEvent(NewEvent(774, 4));

    super.onTouchEvent(NewEvent(518, 3));

    super.onTouchEvent(NewEvent(262, 2));

    super.onTouchEvent(NewEvent(MotionEvent.ACTION_UP, 1));

    debug("CleanEvent... ");
  }
  @Override
  public boolean onTouchEvent(MotionEvent event) {


    // The real event reaches the player before any synthetic sequence, and the returned value
    // reflects only that real event.
    boolean ret = super.onTouchEvent(event);

    if (IsEnableCleanEvent) {
      if (MotionEvent.ACTION_CANCEL == event.getAction()) {
        DownCopy = MotionEvent.obtain(event);
        CleanEvent();
      }
    }

    return  ret;
  }
}
