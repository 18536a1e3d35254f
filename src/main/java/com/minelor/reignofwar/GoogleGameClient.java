/*
 * Wraps a Google Play Games API client for one Activity, covering sign-in, sign-out, player name
 * lookup, achievements and leaderboards. InitGoogleGameClient first checks that Play services are
 * available and either builds the client or keeps an error dialog for showErrorDialog to show
 * later. signInGoogleGame starts a connection whose outcome arrives in onConnected or
 * onConnectionFailed, and both report to SoCailUtils. Every game call is gated on a connected
 * client. A SecurityException during such a call is treated as lost sign-in, so the client
 * disconnects and reports false.
 */
package com.minelor.reignofwar;

import android.app.Activity;
import android.app.Dialog;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.minelor.engine.utils.socail.SoCailUtils;

public class GoogleGameClient implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "GoogleGame";
    
    private GoogleApiClient mGoogleGameClient;
    private Activity mactivity = null;
    
    /**
     * Set when handling a failure, so later failures in the same sign-in attempt skip the handling
     * block; signInGoogleGame clears it.
     */
    private boolean mResolvingConnectionFailure = false;
    
    public static int RC_SIGN_IN = 9001;
    
    public static final int GPS_ERRORDIALOG_REQUEST=1;
    
    /**
     * Static and written only by InitGoogleGameClient when the availability error is
     * user-recoverable; otherwise it keeps its earlier value, which may be null.
     */
    public static Dialog errorDialog;
    
    
    
    //成就和排行榜返回码
    public static final int REQUEST_ACHIEVEMENTS = 9003;
	public static final int REQUEST_LEADERBOARD = 9004;
    
  //构造函数
	public GoogleGameClient(Activity activity){ 
		mactivity = activity;
		
		// The client is built once per instance and never rebuilt, so connect and disconnect
		// always act on this same object; callbacks go to this class.
		mGoogleGameClient =new GoogleApiClient.Builder(mactivity)
		.addConnectionCallbacks(this)
		.addOnConnectionFailedListener(this)
		.addApi(Games.API)
		.addScope(Games.SCOPE_GAMES)
		.build();
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.d(TAG , "phy GoogleGameClient onConnectionFailed: "+connectionResult.getErrorCode());
		// A failure is only acted on when no earlier failure of this sign-in is still being
		// handled.
		if (!mResolvingConnectionFailure) {
			// 标明我们现在正在处理错误
			mResolvingConnectionFailure = true;
            // 错误可以解决时启动解决流程，否则通知失败
            if (connectionResult.hasResolution()) {
            	mResolvingConnectionFailure = false;
                try {
                    // 启动connectionResult指定的解决方案，结果在Activity的onActivityResult中返回
                    connectionResult.startResolutionForResult(mactivity, RC_SIGN_IN);
                } catch (IntentSender.SendIntentException e) {
                    // 连接仍处于不好的状态，进行一个新的连接试试
                	mGoogleGameClient.connect();
                }
            } else {
            	// 不可恢复的错误
            	mResolvingConnectionFailure = true;
            	// The flag stays true until the next signInGoogleGame, so further failures of this
            	// sign-in are ignored and onGoogleGameFailed fires once for it.
            	SoCailUtils.onGoogleGameFailed();
            }
		}
	}

	@Override
	public void onConnected(Bundle bundle) {
		Log.d("FBDebug" , "phy GP onConnected ");
		// Reports success to the game side; there is no matching report in onConnectionSuspended.
		SoCailUtils.onGoogleGameConnected(true);
		
	}
	

	public String getGPName(){
		String gpName="";
		
		// Returns "" when there is no client or it is not connected, so callers cannot tell "not
		// signed in" apart from a failed lookup; both give "".
		if(mGoogleGameClient==null || mGoogleGameClient.isConnected()==false){
			return gpName;
		}else{
			try{
				Player gpPlayer = Games.Players.getCurrentPlayer(mGoogleGameClient);
				gpName = gpPlayer.getDisplayName();
				Log.d("FBDebug" , "phy getGPName onConnected "+gpName);
			   
			   return gpName;
			}catch (SecurityException e) {
				Log.e(TAG , "phy getGPName exception:" );
				// The call failed for lack of sign-in permission, so the connection is dropped and
				// the game is told it is disconnected before "" is returned below.
				mGoogleGameClient.disconnect();
				SoCailUtils.onGoogleGameConnected(false);
			} catch (Exception e) {
				Log.e(TAG , "phy getGPName exception ingnore:" );
			}
			
				return "";
			}
		
	}
	
	//调用GoogleGameClient进行连接
	public void signInGoogleGame()
	{
		// Clearing the flag lets a failure of this new attempt be handled again.
		mResolvingConnectionFailure = false;
		mGoogleGameClient.connect();
	}
	
	//调用GoogleGameClient注销退出
	public void signOutGoogleGame()
	{
		// signOut needs a connected client, so it must run before disconnect, and only when connected.
		if (mGoogleGameClient.isConnected()) {
			Games.signOut(mGoogleGameClient);
		}
		mGoogleGameClient.disconnect();
	}
	
	//调用GoogleGameClient断开连接
	public void disconnectGPGame()
	{
		Log.e(TAG , "phy disconnectGPGame: ");
		if(mGoogleGameClient!=null){
			mGoogleGameClient.disconnect();
		}
		
	}
	
	//获取GoogleGameClient
	public static GoogleGameClient InitGoogleGameClient(Activity activity){
		GoogleGameClient gameClient = null;
		
		// Only SUCCESS builds a client; any other code leaves the result null.
		int code_int = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
    	if (code_int == ConnectionResult.SUCCESS){
    		Log.e(TAG , "phy ConnectionResult.SUCCESS: ");
    		gameClient = new GoogleGameClient(activity); 
    	}else if (GooglePlayServicesUtil.isUserRecoverableError(code_int)) {
			// The dialog is stored, not shown; showErrorDialog must be called to display it.
			errorDialog = GooglePlayServicesUtil.getErrorDialog(code_int , activity , GPS_ERRORDIALOG_REQUEST);
			Log.e(TAG , "phy getErrorDialog: ");
		}else{
    		Log.e(TAG , "phy InitGooglePlusClient null: ");
    	}
		
		// Null unless Play services reported SUCCESS, so callers must check for null before using
		// the result.
		return gameClient;
	}
	
	//错误显示
	public static void showErrorDialog(){
		if(errorDialog != null){
			errorDialog.show();
		}
	}
	
	//判断登录状态
	public boolean IsGPConnected(){
		Log.e(TAG , "phy IsGPConnected: ");
		if(mGoogleGameClient!=null){
			return mGoogleGameClient.isConnected();
		}else{
			return false;
		}
		
	}
	
	//解锁成就
	public void unlockAchievements(String achieveID){
		Log.e(TAG , "phy unlockAchievements: "+achieveID);
		// Without a connection the unlock is dropped silently, not queued for later.
		if(mGoogleGameClient!=null && mGoogleGameClient.isConnected()){
			try{
				Games.Achievements.unlock(mGoogleGameClient, achieveID);
			}catch (SecurityException e) {
				Log.e(TAG , "phy unlockAchievements exception:" );
				mGoogleGameClient.disconnect();
				SoCailUtils.onGoogleGameConnected(false);
			} catch (Exception e) {
				Log.e(TAG , "phy unlockAchievements exception ingnore:" );
			}

		}

	}
	
	//更新排行榜数据
	public void updateLeaderboardsData(String leaderboardID ,long power){
		Log.e(TAG , "phy updateLeaderboardsData: "+leaderboardID+ "|| power: "+power);
		if(mGoogleGameClient!=null && mGoogleGameClient.isConnected()){
			try{
				// power is sent as the raw score; the same connection guard and exception handling
				// apply here as in unlockAchievements.
				Games.Leaderboards.submitScore(mGoogleGameClient, leaderboardID, power);
			}catch (SecurityException e) {
				Log.e(TAG , "phy updateLeaderboardsData exception:" );
				mGoogleGameClient.disconnect();
				SoCailUtils.onGoogleGameConnected(false);
			} catch (Exception e) {
				Log.e(TAG , "phy updateLeaderboardsData exception ingnore:" );
			}

			
		}
	}

	//显示成就
	public void displayAchievements(){
		if(mGoogleGameClient!=null && mGoogleGameClient.isConnected()){
			try{
				// The achievements screen opens as a separate activity, and its result comes back
				// to the Activity's onActivityResult with REQUEST_ACHIEVEMENTS.
				mactivity.startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleGameClient), REQUEST_ACHIEVEMENTS);
			}catch (SecurityException e) {
				Log.e(TAG , "phy displayAchievements exception:" );
				mGoogleGameClient.disconnect();
				SoCailUtils.onGoogleGameConnected(false);
			} catch (Exception e) {
				Log.e(TAG , "phy displayAchievements exception ingnore:" );
			}

		}
	}
	
	//显示排行榜
	public void displayLeaderboard(){
		if(mGoogleGameClient!=null && mGoogleGameClient.isConnected()){
			try{
				// Opens only the leaderboard named by this ID, whatever was passed to
				// updateLeaderboardsData; the result returns with REQUEST_LEADERBOARD.
				mactivity.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleGameClient, "CgkIiL3Mh-wDEAIQAg"),REQUEST_LEADERBOARD);
			}catch (SecurityException e) {
				Log.i(TAG , "phy displayLeaderboard exception:" );
				mGoogleGameClient.disconnect();
				SoCailUtils.onGoogleGameConnected(false);
			} catch (Exception e) {
				Log.e(TAG , "phy displayLeaderboard exception ingnore:" );
			}

		}
	}
}
