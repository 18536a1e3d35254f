/* Stand-in for the game's native engine library (C++/Lua, the game's own engine, served by no registry): one
 * function for every `native` method the Java side declares. Each reports its call through
 * android.util.Log.i(tag "Engine", "<Class>.<method>(<args>)") and answers 0 / false / nothing.
 * Argument codes for report(): s jstring, i int, z boolean, f float, c Context (shown as "context"). */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct { char *p; size_t n, cap; } buf;

static void put(buf *b, const char *s) {
    size_t l = strlen(s);
    if (b->n + l + 1 > b->cap) {
        size_t cap = (b->n + l + 1) * 2;
        char *p = realloc(b->p, cap);
        if (!p) return;
        b->p = p; b->cap = cap;
    }
    memcpy(b->p + b->n, s, l + 1);
    b->n += l;
}

static void report(JNIEnv *env, const char *call, const char *types, ...) {
    buf b = {0};
    char num[64];
    va_list ap;
    put(&b, call);
    put(&b, "(");
    va_start(ap, types);
    for (const char *t = types; *t; t++) {
        if (t != types) put(&b, ", ");
        switch (*t) {
        case 's': {
            jstring s = va_arg(ap, jstring);
            const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
            put(&b, c ? c : "null");
            if (c) (*env)->ReleaseStringUTFChars(env, s, c);
            break;
        }
        case 'i': snprintf(num, sizeof num, "%d", va_arg(ap, int)); put(&b, num); break;
        case 'z': put(&b, va_arg(ap, int) ? "true" : "false"); break;
        case 'f': snprintf(num, sizeof num, "%g", va_arg(ap, double)); put(&b, num); break;
        case 'c': (void) va_arg(ap, jobject); put(&b, "context"); break;
        }
    }
    va_end(ap);
    put(&b, ")");
    if (!b.p) return;
    jclass log = (*env)->FindClass(env, "android/util/Log");
    if (log) {
        jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
        jstring tag = (*env)->NewStringUTF(env, "Engine"), msg = (*env)->NewStringUTF(env, b.p);
        if (i && tag && msg) (*env)->CallStaticIntMethod(env, log, i, tag, msg);
        (*env)->DeleteLocalRef(env, tag);
        (*env)->DeleteLocalRef(env, msg);
        (*env)->DeleteLocalRef(env, log);
    }
    free(b.p);
}

#define CU(name) Java_com_minelor_engine_utils_common_CommonUtils_##name
#define SU(name) Java_com_minelor_engine_utils_store_StoreUtils_##name
#define NU(name) Java_com_minelor_engine_utils_notification_NotificationUtils_##name
#define GL(name) Java_com_minelor_engine_utils_gl_GL2JNILib_##name
#define ARGS JNIEnv *env, jclass cls

/* com.minelor.engine.utils.common.CommonUtils */
JNIEXPORT void JNICALL CU(initJNI)(ARGS) { report(env, "CommonUtils.initJNI", ""); }
JNIEXPORT void JNICALL CU(releaseJNI)(ARGS) { report(env, "CommonUtils.releaseJNI", ""); }
JNIEXPORT void JNICALL CU(callLuaOnResume)(ARGS) { report(env, "CommonUtils.callLuaOnResume", ""); }
JNIEXPORT void JNICALL CU(callLuaOnPause)(ARGS) { report(env, "CommonUtils.callLuaOnPause", ""); }
JNIEXPORT void JNICALL CU(callLuaLogicOnPause)(ARGS) { report(env, "CommonUtils.callLuaLogicOnPause", ""); }
JNIEXPORT void JNICALL CU(callLuaOnAlertViewCanceled)(ARGS, jint alertTag) { report(env, "CommonUtils.callLuaOnAlertViewCanceled", "i", alertTag); }
JNIEXPORT void JNICALL CU(callLuaSendReport)(ARGS, jint alertTag) { report(env, "CommonUtils.callLuaSendReport", "i", alertTag); }
JNIEXPORT void JNICALL CU(dialogDismissed)(ARGS, jint dialogId) { report(env, "CommonUtils.dialogDismissed", "i", dialogId); }
JNIEXPORT jboolean JNICALL CU(backKeyPressed)(ARGS) { report(env, "CommonUtils.backKeyPressed", ""); return JNI_FALSE; }
JNIEXPORT void JNICALL CU(onGetClickedNotificationId)(ARGS, jstring pushId) { report(env, "CommonUtils.onGetClickedNotificationId", "s", pushId); }
JNIEXPORT void JNICALL CU(callLuaHandleWebViewURL)(ARGS, jstring url) { report(env, "CommonUtils.callLuaHandleWebViewURL", "s", url); }
JNIEXPORT jint JNICALL CU(callLuaFunctionWithString)(ARGS, jint nLuaFunc, jstring sParam) { report(env, "CommonUtils.callLuaFunctionWithString", "is", nLuaFunc, sParam); return 0; }
JNIEXPORT jint JNICALL CU(callLuaGlobalFunctionWithString)(ARGS, jstring sFunctName, jstring sParam) { report(env, "CommonUtils.callLuaGlobalFunctionWithString", "ss", sFunctName, sParam); return 0; }
JNIEXPORT jint JNICALL CU(retainLuaFunction)(ARGS, jint nLuaFunc) { report(env, "CommonUtils.retainLuaFunction", "i", nLuaFunc); return 0; }
JNIEXPORT jint JNICALL CU(releaseLuaFunction)(ARGS, jint nLuaFunc) { report(env, "CommonUtils.releaseLuaFunction", "i", nLuaFunc); return 0; }
JNIEXPORT void JNICALL CU(setGCMToken)(ARGS, jstring token) { report(env, "CommonUtils.setGCMToken", "s", token); }
JNIEXPORT void JNICALL CU(nativeSetContext)(ARGS, jobject context) { report(env, "CommonUtils.nativeSetContext", "c", context); }
JNIEXPORT void JNICALL CU(restartGame)(ARGS) { report(env, "CommonUtils.restartGame", ""); }
JNIEXPORT void JNICALL CU(disconnectChat)(ARGS) { report(env, "CommonUtils.disconnectChat", ""); }
JNIEXPORT void JNICALL CU(setOutputInfo)(ARGS, jint level) { report(env, "CommonUtils.setOutputInfo", "i", level); }
JNIEXPORT void JNICALL CU(OnExtCMDResultJNI)(ARGS, jstring className, jstring methodName, jstring param1, jstring param2) {
    report(env, "CommonUtils.OnExtCMDResultJNI", "ssss", className, methodName, param1, param2);
}
JNIEXPORT void JNICALL CU(OnScreenshotNotification)(ARGS, jstring path) { report(env, "CommonUtils.OnScreenshotNotification", "s", path); }
JNIEXPORT void JNICALL CU(PermissionResultCallback)(ARGS, jstring permission, jint result) { report(env, "CommonUtils.PermissionResultCallback", "si", permission, result); }

/* com.minelor.engine.utils.store.StoreUtils */
JNIEXPORT void JNICALL SU(initJNI)(ARGS) { report(env, "StoreUtils.initJNI", ""); }
JNIEXPORT void JNICALL SU(releaseJNI)(ARGS) { report(env, "StoreUtils.releaseJNI", ""); }
JNIEXPORT void JNICALL SU(verifyPurchase)(ARGS, jstring purchaseData, jstring dataSignature, jstring productID) {
    report(env, "StoreUtils.verifyPurchase", "sss", purchaseData, dataSignature, productID);
}
JNIEXPORT void JNICALL SU(transactionFailed)(ARGS, jboolean bCancelled) { report(env, "StoreUtils.transactionFailed", "z", (int) bCancelled); }
JNIEXPORT void JNICALL SU(getSecureNonce)(ARGS, jboolean secureNonce) { report(env, "StoreUtils.getSecureNonce", "z", (int) secureNonce); }

/* com.minelor.engine.utils.notification.NotificationUtils */
JNIEXPORT void JNICALL NU(initJNI)(ARGS) { report(env, "NotificationUtils.initJNI", ""); }
JNIEXPORT void JNICALL NU(releaseJNI)(ARGS) { report(env, "NotificationUtils.releaseJNI", ""); }

/* com.minelor.engine.utils.gl.GL2JNILib */
JNIEXPORT void JNICALL GL(init)(ARGS) { report(env, "GL2JNILib.init", ""); }
JNIEXPORT void JNICALL GL(initGL)(ARGS) { report(env, "GL2JNILib.initGL", ""); }
JNIEXPORT void JNICALL GL(step)(ARGS) { report(env, "GL2JNILib.step", ""); }
JNIEXPORT void JNICALL GL(accelerometerEvent)(ARGS, jfloat x, jfloat y, jfloat z) { report(env, "GL2JNILib.accelerometerEvent", "fff", (double) x, (double) y, (double) z); }
JNIEXPORT void JNICALL GL(destroy)(ARGS) { report(env, "GL2JNILib.destroy", ""); }
JNIEXPORT void JNICALL GL(resize)(ARGS, jint width, jint height) { report(env, "GL2JNILib.resize", "ii", width, height); }
JNIEXPORT void JNICALL GL(orientationChanged)(ARGS, jint newOrient) { report(env, "GL2JNILib.orientationChanged", "i", newOrient); }
JNIEXPORT void JNICALL GL(touchEvent)(ARGS, jint phase, jint x, jint y, jint id) { report(env, "GL2JNILib.touchEvent", "iiii", phase, x, y, id); }
JNIEXPORT void JNICALL GL(stateChanged)(ARGS, jboolean active) { report(env, "GL2JNILib.stateChanged", "z", (int) active); }
JNIEXPORT void JNICALL GL(setNumExtraContext)(ARGS, jint numContext) { report(env, "GL2JNILib.setNumExtraContext", "i", numContext); }
JNIEXPORT void JNICALL GL(setPaths)(ARGS, jstring appPath, jstring docPath, jstring expansionFilePath, jstring logPath) {
    report(env, "GL2JNILib.setPaths", "ssss", appPath, docPath, expansionFilePath, logPath);
}
JNIEXPORT jint JNICALL GL(getNumExtraContext)(ARGS) { report(env, "GL2JNILib.getNumExtraContext", ""); return 0; }
JNIEXPORT void JNICALL GL(getViewSettings)(ARGS) { report(env, "GL2JNILib.getViewSettings", ""); }
