package com.tencent.bugly;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.tencent.bugly.crashreport.common.strategy.StrategyBean;

/**
 * module基类
 *
 */
public abstract class a {

    /**
     * Every hook below is an empty default, so a module overrides only the callbacks it needs.
     * Init, strategy and database events are otherwise ignored.
     */
    public String moduleName; // module名称
    public int id; // module id

    /**
     * 初始化
     *
     * @param context
     * @param isApp
     * @param strategy
     */
    public void init(Context context, boolean isApp, BuglyStrategy strategy) {
    }

    /**
     * 策略改变的回调
     *
     * @param strategy
     */
    public void onServerStrategyChanged(StrategyBean strategy) {

    }

    /**
     * 创建数据库表的回调
     *
     * @param db
     */
    public void onDbCreate(SQLiteDatabase db) {

    }

    /**
     * 数据库升级的回调
     *
     * @param db
     * @param oldVersion
     * @param newVersion
     */
    public void onDbUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * 数据库降级的回调
     *
     * @param db
     * @param oldVersion
     * @param newVersion
     */
    public void onDbDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}
