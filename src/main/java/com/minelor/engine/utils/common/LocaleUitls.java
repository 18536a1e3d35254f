/*
 * Converts language codes between the Lua side, iOS-style codes such as zh_Hans and zh_Hant, and
 * Java's codes, and turns an iOS-style code into a java.util.Locale. A Lua code goes to iOS style
 * through getIOSLanguageCodeFromLua and then to a Locale through getLocaleByIOSLanguageCode, and
 * unknown codes fall back to "en" or Locale.US.
 */
package com.minelor.engine.utils.common;

import com.minelor.GamePlatformExt.MyApplication;
import com.minelor.GamePlatformExt.ResUtil;
import com.minelor.engine.GameActivity;

import java.util.Locale;

public class LocaleUitls {

    private static final String TAG = "LocaleUitls";
    private static final boolean DEBUG = false;

    /**
     * Only "zh", in any case, is resolved through the app's "language" string resource, because
     * plain "zh" does not say which Chinese variant is meant; any other code is returned
     * unchanged. Needs GameActivity.gameActivity to be set and a non-null argument.
     */
    public static String getIOSLanguageCodeFromJava(String javaLanguageCode) {
        String recodeCode;
        if (javaLanguageCode.compareToIgnoreCase("zh") == 0) {
            //获取value目录下的language节点值
            recodeCode = GameActivity.gameActivity.getString(ResUtil.getStringId(MyApplication.m_instance, "language"));
        } else {
            //其他直接返回
            recodeCode = javaLanguageCode;
        }

        return recodeCode;
    }

    /**
     * Exact, case-sensitive match, so "CN" or "xx" yields "en". Here "cn" means Simplified and
     * "zh" means Traditional Chinese.
     */
    public static String getIOSLanguageCodeFromLua(String luaLanguageCode) {
        String code = "en";
        if (luaLanguageCode.equals("cn")) {
            code = "zh_Hans";
        } else if (luaLanguageCode.equals("zh")) {
            code = "zh_Hant";
        } else if (luaLanguageCode.equals("jp")) {
            code = "ja";
        } else if (luaLanguageCode.equals("ger")) {
            code = "de";
        } else if (luaLanguageCode.equals("fr")) {
            code = "fr";
        } else if (luaLanguageCode.equals("kr")) {
            code = "ko";
        } else if (luaLanguageCode.equals("it")) {
            code = "it";
        } else if (luaLanguageCode.equals("po")) {
            code = "pt";
        } else if (luaLanguageCode.equals("sp")) {
            code = "es";
        } else if (luaLanguageCode.equals("ru")) {
            code = "ru";
        }

        return code;
    }

    /**
     * Both Chinese variants collapse to "zh", so the variant is lost; every other code passes
     * through.
     */
    public static String getJavaLanguageCodeFromIOS(String iosLanguageCode) {
        String code = iosLanguageCode;
        if (code.equals("zh_Hans")) {
            code = "zh";
        } else if (code.equals("zh_Hant")) {
            code = "zh";
        }

        return code;
    }

    /**
     * Any other code, including "en", gives Locale.US; pt, es and ru get language-only locales
     * with no country.
     */
    public static Locale getLocaleByIOSLanguageCode(String iosLanguageCode) {
        Locale uLocale = Locale.US;
        if (iosLanguageCode.equals("zh_Hans")) {
            uLocale = Locale.SIMPLIFIED_CHINESE;
        } else if (iosLanguageCode.equals("zh_Hant")) {
            uLocale = Locale.TRADITIONAL_CHINESE;
        } else if (iosLanguageCode.equals("ja")) {
            uLocale = Locale.JAPAN;
        } else if (iosLanguageCode.equals("de")) {
            uLocale = Locale.GERMANY;
        } else if (iosLanguageCode.equals("fr")) {
            uLocale = Locale.FRANCE;
        } else if (iosLanguageCode.equals("ko")) {
            uLocale = Locale.KOREA;
        } else if (iosLanguageCode.equals("it")) {
            uLocale = Locale.ITALY;
        } else if (iosLanguageCode.equals("pt")) {
            uLocale = new Locale("pt");
        } else if (iosLanguageCode.equals("es")) {
            uLocale = new Locale("es");
        } else if (iosLanguageCode.equals("ru")) {
            uLocale = new Locale("ru");
        }

        return uLocale;
    }

}
