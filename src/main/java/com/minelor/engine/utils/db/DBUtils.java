/*
 * Stores in-app purchase orders in the SQLite table order_info and reads them back, through one
 * static database handle. init opens a writable handle from GameDB, and purge closes it and sets
 * it to null. An order is inserted once with saveOrderInfo, later marked closed by closeOrder with
 * a timestamp and a success flag, and orders not yet closed can be rebuilt as OrderInfo objects
 * for one user. The insert and the read methods skip the database while the handle is null and
 * return false, null or an empty list.
 */
package com.minelor.engine.utils.db;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.minelor.engine.consts.PaymentChannel;
import com.minelor.engine.utils.store.OrderInfo;
import com.minelor.engine.utils.system.DebugUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DBUtils {
	private final static String TAG = "DBUtils";
	private  final static boolean DEBUG = false;
	/**
	 * Set by init and cleared by purge; each SQL method here works through this one handle.
	 */
	private static SQLiteDatabase mDb;
	
	public static void init(){		
		mDb = GameDB.sharedDB().getWritableDatabase();
	}
	
	public static boolean isOrderSaved(String channelOrderId){
		boolean ret = false;
		if (mDb != null){
			// count(*) always yields exactly one row, so moveToFirst succeeds and the count alone
			// decides the result.
			Cursor cursor = mDb.rawQuery("SELECT count(*) FROM order_info where order_id = ?", new String[]{ channelOrderId } );
			if (cursor.moveToFirst() && cursor.getInt(0) > 0) {
				ret = true;
			}
			cursor.close();
		}
		return ret;
	}
	
	public static synchronized void saveOrderInfo(OrderInfo _order){
		// save order to database
		try{
			if(mDb != null) {
				// Values are bound as parameters. The payment channel is stored as its integer
				// value, which getUnclosedOrder turns back into a PaymentChannel with
				// PaymentChannel.valueOf.
				mDb.execSQL("INSERT INTO order_info(order_id, item_id, user_name, payment_channel, item_name, serial_num) VALUES(?, ?, ?, ?, ?, ?);",
						new Object[]{
							_order.getOrderId(),
							_order.getItemId(),
							_order.getUserName(),
							_order.getPaymentChannel().value(),
							_order.getItemName(),
							_order.getSerialNum()
						}
				);
			}
		} catch (SQLException e) {
			// The SQLException is logged and not rethrown, so the caller cannot tell whether the
			// row was written.
			DebugUtil.LogException(TAG, e);
		}
	}
	
	public static synchronized void closeOrder(String userName, String orderID, boolean succeeded){
		// mark order as closed in database
		try{
			// The row must match both the user name and the order id. If none matches, nothing
			// changes and no error is raised.
			mDb.execSQL(
				"UPDATE order_info SET is_closed=1 , close_date=? , is_succeeded=? WHERE user_name = ? and order_id = ?",
					new Object[]{
						new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").format(new Date()),
						succeeded ? 1 : 0,
						userName,
						orderID
					}
			);
		} catch (SQLException e) {
			DebugUtil.LogException(TAG, e);
		}
	}
	
	public static String getOrderItemName(String userName, String orderID){
		if (mDb != null){
			Cursor cursor = mDb.rawQuery(
					"SELECT item_name FROM order_info WHERE order_id = ? AND user_name = ?"
					, new String[]{ orderID, userName } );
			// Only the first matching row is read. The cursor is closed on both return paths.
			if (cursor.moveToNext()) {
				String itemName = cursor.getString(0);
				cursor.close();
				return itemName;
			}
			cursor.close();
		}
		return null;
	}
	
	public static ArrayList<OrderInfo> getUnclosedOrder(String userName){
		ArrayList<OrderInfo> orders = new ArrayList<OrderInfo>();
		if (mDb != null){
			Cursor cursor = mDb.rawQuery(
				"SELECT * FROM order_info WHERE user_name = ? AND is_closed = 0", new String[]{userName} );
			// Each unclosed row becomes a new OrderInfo, with columns looked up by name rather
			// than by position.
			while (cursor.moveToNext()) {
				OrderInfo _order = new OrderInfo();
				_order.setOrderId(cursor.getString(cursor.getColumnIndex("order_id")));
				_order.setItemId(cursor.getString(cursor.getColumnIndex("item_id")));
				_order.setUserName(cursor.getString(cursor.getColumnIndex("user_name")));
				_order.setPaymentChannel(PaymentChannel.valueOf(cursor.getInt(cursor.getColumnIndex("payment_channel"))));
				_order.setItemName(cursor.getString(cursor.getColumnIndex("item_name")));
				_order.setSerialNum(cursor.getString(cursor.getColumnIndex("serial_num")));	
				// The stored 0/1 flags turn into booleans through != 0, as in closeOrder's
				// succeeded ? 1 : 0.
				_order.setSucceeded(cursor.getInt(cursor.getColumnIndex("is_succeeded")) != 0);
				_order.setCreateDate(cursor.getString(cursor.getColumnIndex("create_date")));
				_order.setCloseDate(cursor.getString(cursor.getColumnIndex("close_date")));
				_order.setClosed(cursor.getInt(cursor.getColumnIndex("is_closed")) != 0);
				orders.add(_order);
			}
			cursor.close();
		}
		return orders;
	}
	
	public static void purge(){
		// After purge, init must run again before the database methods can reach the database.
		mDb.close();
		mDb = null;
	}
}
