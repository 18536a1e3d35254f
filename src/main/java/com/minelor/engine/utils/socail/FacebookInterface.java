/*
 * Connects game code to the Facebook Android SDK for login, logout and account switching, profile
 * and friend queries, any Graph API call, app invites, game requests, link shares, story posts and
 * permission requests. Each public entry point either answers at once (no login, bad arguments,
 * permission already held) or posts its work to the main activity's UI thread, where a private
 * Inner method builds the SDK request or dialog. Every outcome goes through handleFacebookResult
 * as an action tag, one of the FB_ERROR_* codes and an optional payload, which is usually the raw
 * Graph response text. Login and dialog callbacks are all registered on one shared
 * CallbackManager, so those callbacks fire only after the host activity passes its activity
 * results to handleActivityResult.
 */
package com.minelor.engine.utils.socail;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.minelor.facebook.GameAppInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookInterface {
    /**
     * Action tags passed first to handleFacebookResult so the receiver can tell which operation a
     * result belongs to; FB_SHARE_LINKS is not a tag but the content_type value that share
     * accepts.
     */
    public final static String FB_LOGIN = "FACEBOOK_LOGIN";
    public final static String FB_SWITCHUSER = "FACEBOOK_SWITCHUSER";
    public final static String FB_LOGOUT = "FACEBOOK_LOGOUT";
    public final static String FB_GET_USER_INFO = "FACEBOOK_GET_USER_INFO";
    public final static String FB_EXECUTE_GRAPH_REQUEST = "FACEBOOK_EXECUTE_GRAPH_REQUEST";
    public final static String FB_INVITE_FRIENDS = "FACEBOOK_INVITE_FRIENDS";
    public final static String FB_GET_FRIENDS_IN_GAME = "FACEBOOK_GET_FRIENDS_IN_GAME";
    public final static String FB_SEND_GAME_REQUEST = "FACEBOOK_SEND_GAME_REQUEST";
    public final static String FB_SHARE = "FACEBOOK_SHARE";
    public final static String FB_SHARE_LINKS = "links";
    public final static String FB_SHARE_STORY = "FACEBOOK_SHARE_STORY";
    public final static String FB_GRANT_PERMISSION = "FACEBOOK_GRANT_PERMISSION";

    /**
     * Result codes sent with every result: 0 success, 1 the user cancelled a login or dialog, 2
     * there is no access token, 3 an argument was missing or unsupported, 4 any SDK, network or
     * dialog failure.
     */
    public static int FB_ERROR_NO_ERROR = 0;
    public static int FB_ERROR_USER_CANCELLED = 1;
    public static int FB_ERROR_NEED_LOGIN = 2;
    public static int FB_ERROR_PARAMS_ERROR = 3;
    public static int FB_ERROR_OTHER_ERROR = 4;

    private static final String TAG = "FBInterface";
    /**
     * One manager is shared by every login and dialog callback in this class; handleActivityResult
     * feeds it activity results, and that is how those callbacks get invoked.
     */
    private static final CallbackManager callback_manager = CallbackManager.Factory.create();


    /**
     * Permission scope names in the exact spelling that checkPermission compares against the
     * token's granted set.
     */
    public final static String PERMISSION_EMAIL = "email";
    public final static String PERMISSION_PUBLISH_ACTIONS = "publish_actions";


    /**
     * Bundle keys that share reads for a link share; each fills one ShareLinkContent field, with
     * CAPTION used as the quote.
     */
    public static String FB_STR_TITLE = "TITLE";
    public static String FB_STR_DESCRIPTION = "DESCRIPTION";
    public static String FB_STR_URL = "URL";
    public static String FB_STR_IMAGE = "IMAGE";
    public static String FB_STR_CAPTION = "CAPTION";

    /**
     * Initializes the SDK with the application context taken from GameAppInfo.
     */
    public static void initFacebookSdk() {
        FacebookSdk.sdkInitialize(GameAppInfo.getAppContext());
    }

    /**
     * The login UI is started from the main activity on its UI thread; the outcome arrives later
     * through handleActivityResult and the FB_LOGIN callback.
     */
    public static void login(final boolean withPublish) {
        GameAppInfo.getMainActivity().runOnUiThread(new Runnable() {
            public void run() {
                loginInner(GameAppInfo.getMainActivity(), withPublish);
            }
        });
    }

    private static void loginInner(Activity activity, final boolean withPublish) {
        // NATIVE_WITH_FALLBACK tries the installed Facebook app first and falls back to a web
        // login when that is not possible.
        LoginManager.getInstance().setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
        // Each login flow in this class registers its own callback on the shared manager just
        // before starting, so the result is reported under that flow's action tag.
        LoginManager.getInstance().registerCallback(callback_manager, new FacebookCallback<LoginResult>() {
            public void onSuccess(LoginResult result) {
                Log.d(TAG, "login facebook ok!");
                handleFacebookResult(FB_LOGIN, FB_ERROR_NO_ERROR, null);
            }

            public void onCancel() {
                Log.d(TAG, "login facebook cancelled!");
                handleFacebookResult(FB_LOGIN, FB_ERROR_USER_CANCELLED, null);
            }

            public void onError(FacebookException error) {
                Log.d(TAG, "login face book error:" + error.toString());
                handleFacebookResult(FB_LOGIN, FB_ERROR_OTHER_ERROR, null);
            }
        });
        // Asks for email and user_friends, so getUserInfoInner can include the email field and
        // getFriendsInGameInner can skip its extra login once both are granted.
        List<String> permissions = new ArrayList<>();
        permissions.add("email");
        permissions.add("user_friends");
        LoginManager.getInstance().logInWithReadPermissions(activity, permissions);
    }

    /**
     * Runs on the caller's thread and reports nothing through handleFacebookResult; with no access
     * token it only logs.
     */
    public static void logout() {
        boolean isLogined = checkLogin();
        if (!isLogined) {
            Log.d(TAG, "already logout!");
        } else {
            LoginManager.getInstance().logOut();
        }
    }

    // Logs out first, then starts a fresh login so another account can be chosen
    public static void switchuser(final boolean withPublish) {
        GameAppInfo.getMainActivity().runOnUiThread(new Runnable() {
            public void run() {
                switchuserInner(GameAppInfo.getMainActivity(), withPublish);
            }
        });
    }

    private static void switchuserInner(Activity activity, final boolean withPublish) {
        LoginManager.getInstance().logOut();
        // NATIVE_ONLY means this login uses the installed Facebook app only, with no web fallback,
        // unlike login.
        LoginManager.getInstance().setLoginBehavior(LoginBehavior.NATIVE_ONLY);

        LoginManager.getInstance().registerCallback(callback_manager, new FacebookCallback<LoginResult>() {
            public void onSuccess(LoginResult result) {
                Log.d(TAG, "login facebook ok!");
                handleFacebookResult(FB_SWITCHUSER, FB_ERROR_NO_ERROR, null);
                // After success the new account's profile is fetched, so the receiver gets an
                // FB_SWITCHUSER result followed by an FB_GET_USER_INFO result.
                getUserInfo();
            }

            public void onCancel() {
                Log.d(TAG, "login facebook cancelled!");
                handleFacebookResult(FB_SWITCHUSER, FB_ERROR_USER_CANCELLED, null);
            }

            public void onError(FacebookException error) {
                Log.d(TAG, "login face book error:" + error.toString());
                handleFacebookResult(FB_SWITCHUSER, FB_ERROR_OTHER_ERROR, null);
            }
        });
        List<String> permissions = new ArrayList<String>();
        // withPublish picks the set: publish_actions through the publish login, otherwise email
        // through the read login.
        if (withPublish) {
            permissions.add("publish_actions");
            LoginManager.getInstance().logInWithPublishPermissions(activity, permissions);
        } else {
            permissions.add("email");
            LoginManager.getInstance().logInWithReadPermissions(activity, permissions);
        }
    }

    /**
     * Fails at once with FB_ERROR_NEED_LOGIN when there is no token; otherwise the profile request
     * is built and run from the UI thread.
     */
    public static void getUserInfo() {
        boolean isLogined = checkLogin();
        if (!isLogined) {
            Log.d(TAG, "get uesr info need login!");
            handleFacebookResult(FB_GET_USER_INFO, FB_ERROR_NEED_LOGIN, null);
        } else {
            GameAppInfo.getMainActivity().runOnUiThread(new Runnable() {
                public void run() {
                    getUserInfoInner();
                }
            });
        }
    }

    private static void getUserInfoInner() {
        // The callback ignores the parsed object and returns the raw response text as the payload
        // on success.
        GraphRequest request = GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {

                    @Override
                    public void onCompleted(
                            JSONObject object,
                            GraphResponse response) {
                        // A response error yields FB_ERROR_OTHER_ERROR with no payload; the error
                        // detail goes only to the log.
                        FacebookRequestError error = response.getError();
                        if (error != null) {
                            Log.d(TAG, "get user info error: " + error.toString());
                            handleFacebookResult(FB_GET_USER_INFO, FB_ERROR_OTHER_ERROR, null);
                        } else {
                            Log.d(TAG, "get user info success: " + response.getRawResponse());
                            handleFacebookResult(FB_GET_USER_INFO, FB_ERROR_NO_ERROR, response.getRawResponse());
                        }
                    }
                });

        Bundle parameters = new Bundle();
        // The email field is requested only when that permission is granted; for example a token
        // holding just public_profile gets id,name,gender,picture.
        if (checkPermission(FacebookInterface.PERMISSION_EMAIL)) {
            parameters.putString("fields", "id,name,gender,email,picture");
        } else {
            parameters.putString("fields", "id,name,gender,picture");
        }

        request.setParameters(parameters);
        request.executeAsync();
    }


    /**
     * Returns the current token string, or null when nobody is logged in; runs on the caller's
     * thread.
     */
    public static String getAccessToken() {
        boolean isLogined = checkLogin();
        if (!isLogined)
            return null;
        else
            return AccessToken.getCurrentAccessToken().getToken();
    }

    /**
     * Runs any Graph path with caller-supplied parameters and returns the raw response text under
     * FB_EXECUTE_GRAPH_REQUEST; no login check is made here.
     */
    public static void executeGraphRequest(final String graphAPI, final Bundle parameters, final String HTTPMethod) {
        GameAppInfo.getMainActivity().runOnUiThread(new Runnable() {
            public void run() {
                executeGraphRequestInner(graphAPI, parameters, HTTPMethod);
            }
        });
    }

    private static void executeGraphRequestInner(final String graphAPI, final Bundle parameters, final String HTTPMethod) {

        // Only the exact string "POST" selects POST; anything else, including null, "post" or
        // "DELETE", is sent as GET.
        GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(),
                graphAPI, parameters,
                "POST".equals(HTTPMethod) ? HttpMethod.POST : HttpMethod.GET,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        if (response.getError() == null) {
                            handleFacebookResult(FB_EXECUTE_GRAPH_REQUEST, FB_ERROR_NO_ERROR, response.getRawResponse());
                        } else {
                            handleFacebookResult(FB_EXECUTE_GRAPH_REQUEST, FB_ERROR_OTHER_ERROR, null);
                        }
                    }

                });
        request.executeAsync();

    }

    /**
     * appLinkUrl is the one checked argument: null is reported as FB_ERROR_PARAMS_ERROR without
     * going to the UI thread, while previewImageUrl is passed through unchecked.
     */
    public static void inviteFriends(final String appLinkUrl, final String previewImageUrl) {
        if (appLinkUrl == null) {
            handleFacebookResult(FacebookInterface.FB_INVITE_FRIENDS, FacebookInterface.FB_ERROR_PARAMS_ERROR, null);
        } else {
            GameAppInfo.getMainActivity().runOnUiThread(new Runnable() {
                public void run() {
                    inviteFriendsInner(appLinkUrl, previewImageUrl);
                }
            });
        }
    }

    private static void inviteFriendsInner(final String appLinkUrl, final String previewImageUrl) {


        // When the invite dialog cannot be shown, the call ends with FB_ERROR_OTHER_ERROR and no
        // callback is registered.
        if (AppInviteDialog.canShow()) {
            AppInviteContent content = new AppInviteContent.Builder()
                    .setApplinkUrl(appLinkUrl)
                    .setPreviewImageUrl(previewImageUrl)
                    .build();
            AppInviteDialog invite_dialog = new AppInviteDialog(GameAppInfo.getMainActivity());
            invite_dialog.registerCallback(callback_manager, new FacebookCallback<AppInviteDialog.Result>() {
                @Override
                public void onSuccess(AppInviteDialog.Result result) {
                    Log.d(TAG, "invite success: " + result.getData().toString());
                    // The payload here is the dialog's result Bundle, not a JSON string as for
                    // most other actions.
                    handleFacebookResult(FB_INVITE_FRIENDS, FB_ERROR_NO_ERROR, result.getData());
                }

                @Override
                public void onError(FacebookException error) {
                    Log.d(TAG, "invite failed: " + error.toString());
                    handleFacebookResult(FB_INVITE_FRIENDS, FB_ERROR_OTHER_ERROR, null);
                }

                @Override
                public void onCancel() {
                    Log.d(TAG, "invite cancelled!");
                    handleFacebookResult(FB_INVITE_FRIENDS, FB_ERROR_USER_CANCELLED, null);
                }
            });
            invite_dialog.show(content);
        } else {
            handleFacebookResult(FB_INVITE_FRIENDS, FB_ERROR_OTHER_ERROR, null);
        }
    }

    public static void getFriendsInGame() {
        GameAppInfo.getMainActivity().runOnUiThread(new Runnable() {
            public void run() {
                getFriendsInGameInner();
            }
        });
    }


    /**
     * Without user_friends, a read login asking for just that scope runs first and the friend
     * query starts from its success callback; cancel or error ends the action without querying.
     */
    private static void getFriendsInGameInner() {
        if (checkPermission("user_friends")) {
            getFriendsInGameInnerWithoutPermissionCheck();
        } else {
            LoginManager.getInstance().registerCallback(callback_manager, new FacebookCallback<LoginResult>() {
                public void onSuccess(LoginResult result) {
                    Log.d(TAG, "login facebook ok!");
                    getFriendsInGameInnerWithoutPermissionCheck();
                }

                public void onCancel() {
                    Log.d(TAG, "login facebook cancelled!");
                    handleFacebookResult(FB_GET_FRIENDS_IN_GAME, FB_ERROR_USER_CANCELLED, null);
                }

                public void onError(FacebookException error) {
                    Log.d(TAG, "login face book error:" + error.toString());
                    handleFacebookResult(FB_GET_FRIENDS_IN_GAME, FB_ERROR_OTHER_ERROR, null);
                }
            });
            List<String> permissions = new ArrayList<String>();
            permissions.add("user_friends");
            LoginManager.getInstance().logInWithReadPermissions(GameAppInfo.getMainActivity(), permissions);
        }
    }

    private static void getFriendsInGameInnerWithoutPermissionCheck() {
        // The callback ignores the parsed array and works only with the raw response text.
        GraphRequest request = GraphRequest.newMyFriendsRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONArrayCallback() {
                    @Override
                    public void onCompleted(
                            JSONArray objects,
                            GraphResponse response) {

                        Log.d(TAG, "get friends respons: " + response.getRawResponse());
                        // Success is judged only by whether raw response text came back; the
                        // response's error object is not looked at here.
                        if (response.getRawResponse() == null) {
                            Log.d(TAG, "get friends respons NULL, make it as failed. ");
                            handleFacebookResult(FB_GET_FRIENDS_IN_GAME, FB_ERROR_OTHER_ERROR, null);
                        } else {
                            handleFacebookResult(FB_GET_FRIENDS_IN_GAME, FB_ERROR_NO_ERROR, response.getRawResponse());
                        }
                    }
                });

        Bundle parameters = new Bundle();
        // Asks for up to 1000 friends in one page, each with id, name, gender and a 108 by 108
        // picture URL nested under picture.
        parameters.putInt("limit", 1000);
        parameters.putString("fields", "id,name,gender,picture.width(108).height(108){url}");
        request.setParameters(parameters);
        request.executeAsync();
    }


    /**
     * Login is checked on the caller's thread before the dialog is queued; user_id goes to setTo
     * exactly as given.
     */
    public static void sendGameRequest(final String user_id, final String action, final String object_id, final String message, final String title) {
        if (!checkLogin()) {
            Log.d(TAG, "need login");
            handleFacebookResult(FB_SEND_GAME_REQUEST, FB_ERROR_NEED_LOGIN, null);
            return;
        }

        GameAppInfo.getMainActivity().runOnUiThread(new Runnable() {
            public void run() {
                sendGameRequestInner(user_id, action, object_id, message, title);
            }
        });

    }

    private static void sendGameRequestInner(String user_id, String action, String object_id, String message, String title) {

        // Maps the action string to a request type: "send", "askfor" and "turn" match exactly and
        // case-sensitively, and any other value leaves action_type null; action must not be null
        // because equals is called on it.
        GameRequestContent.ActionType action_type = null;
        if (action.equals("send")) {
            action_type = GameRequestContent.ActionType.SEND;
        } else if (action.equals("askfor")) {
            action_type = GameRequestContent.ActionType.ASKFOR;
        } else if (action.equals("turn")) {
            action_type = GameRequestContent.ActionType.TURN;
        }

        GameRequestContent content;
        // Without an action type, object_id is dropped and a plain request with only title and
        // message is built; for example action "gift" ignores object_id.
        if (action_type == null) {
            content = new GameRequestContent.Builder()
                    .setTo(user_id)
                    .setTitle(title)
                    .setMessage(message)
                    .build();
        } else {
            content = new GameRequestContent.Builder()
                    .setTo(user_id)
                    .setActionType(action_type)
                    .setObjectId(object_id)
                    .setTitle(title)
                    .setMessage(message)
                    .build();
        }


        // A new dialog is made per call and its callback is registered before show, so the result
        // can reach it through handleActivityResult.
        GameRequestDialog request_dialog = new GameRequestDialog(GameAppInfo.getMainActivity());
        request_dialog.registerCallback(callback_manager, new FacebookCallback<GameRequestDialog.Result>() {
            @Override
            public void onSuccess(GameRequestDialog.Result result) {
                Log.d(FacebookInterface.TAG, "send request success: " + result.getRequestId());
                if (result.getRequestId() != null) {
                    JSONObject graph_result = new JSONObject();
                    try {
                        // Success payload is a JSON object with ID set to the request id and TO
                        // set to the recipients joined by commas; recipients a, b, c give "a,b,c".
                        graph_result.put("ID", result.getRequestId());

                        List<String> to_list = result.getRequestRecipients();
                        StringBuffer sb_to_list = new StringBuffer();
                        // The comma goes after every element but the last, so a single recipient
                        // gives just its id and an empty list gives an empty string.
                        for (int i = 0; i < to_list.size(); i++) {
                            if (i == to_list.size() - 1) {
                                sb_to_list.append(to_list.get(i));
                            } else {
                                sb_to_list.append(to_list.get(i) + ",");
                            }
                        }
                        graph_result.put("TO", sb_to_list.toString());
                    } catch (JSONException e) {
                        // If building the JSON fails, the exception is handed to SoCailUtils and
                        // the partly filled object is still sent below as success.
                        SoCailUtils.FB_Exception("got ex when process game request result", e);
                    }
                    handleFacebookResult(FacebookInterface.FB_SEND_GAME_REQUEST,
                            FacebookInterface.FB_ERROR_NO_ERROR,
                            graph_result.toString());
                } else {
                    // A success callback without a request id is reported as a failure.
                    handleFacebookResult(FB_SEND_GAME_REQUEST, FB_ERROR_OTHER_ERROR, null);
                }
            }

            @Override
            public void onError(FacebookException error) {
                Log.d(TAG, "send request error: " + error.toString());
                handleFacebookResult(FB_SEND_GAME_REQUEST, FB_ERROR_OTHER_ERROR, null);
            }

            @Override
            public void onCancel() {
                Log.d(TAG, "send request cancelled!");
                handleFacebookResult(FB_SEND_GAME_REQUEST, FB_ERROR_USER_CANCELLED, null);
            }
        });

        // If canShow refuses this content, FB_ERROR_OTHER_ERROR is reported and nothing is shown.
        if (request_dialog.canShow(content)) {
            request_dialog.show(content);
        } else {
            handleFacebookResult(FB_SEND_GAME_REQUEST, FB_ERROR_OTHER_ERROR, null);
        }
    }

    /**
     * content_type must equal FB_SHARE_LINKS and params should hold the FB_STR_* keys; other
     * content types are rejected later on the UI thread with FB_ERROR_PARAMS_ERROR.
     */
    public static void share(final String content_type, final Bundle params) {
        GameAppInfo.getMainActivity().runOnUiThread(new Runnable() {
            public void run() {
                shareInner(content_type, params);
            }
        });
    }

    private static void shareInner(String content_type, Bundle params) {
        ShareDialog share_dialog = new ShareDialog(GameAppInfo.getMainActivity());
        share_dialog.registerCallback(callback_manager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                Log.d(TAG, "share success\ufffd\ufffd " + result.getPostId());
                // A completed share that carries no post id is reported as a cancellation, not as
                // success.
                if (result.getPostId() != null) {
                    handleFacebookResult(FacebookInterface.FB_SHARE, FacebookInterface.FB_ERROR_NO_ERROR, result.getPostId());
                } else {
                    handleFacebookResult(FB_SHARE, FB_ERROR_USER_CANCELLED, null);
                }
            }

            @Override
            public void onError(FacebookException error) {
                Log.d(TAG, "share failed: " + error.toString());
                handleFacebookResult(FB_SHARE, FB_ERROR_OTHER_ERROR, null);
            }

            @Override
            public void onCancel() {
                Log.d(TAG, "share cancelled!");
                handleFacebookResult(FB_SHARE, FB_ERROR_USER_CANCELLED, null);
            }
        });

        // The comparison calls equals on content_type, so it must not be null.
        if (content_type.equals(FacebookInterface.FB_SHARE_LINKS)) {
            String title = params.getString(FacebookInterface.FB_STR_TITLE);
            String description = params.getString(FacebookInterface.FB_STR_DESCRIPTION);
            String url = params.getString(FacebookInterface.FB_STR_URL);
            String image = params.getString(FacebookInterface.FB_STR_IMAGE);
            String caption = params.getString(FacebookInterface.FB_STR_CAPTION);

            // Failures while building or showing the content, such as Uri.parse on a missing URL
            // or IMAGE entry, are caught here and reported as FB_ERROR_OTHER_ERROR.
            try {
                ShareLinkContent share_content = new ShareLinkContent.Builder()
                        .setContentTitle(title)
                        .setContentDescription(description)
                        .setContentUrl(Uri.parse(url))
                        .setQuote(caption)
                        .setImageUrl(Uri.parse(image))
                        .build();
                share_dialog.show(share_content);
            } catch (Exception e) {
                Log.e(TAG, "share link failed:" + e.getMessage());
                handleFacebookResult(FB_SHARE, FB_ERROR_OTHER_ERROR, null);
            }

        } else {
            Log.d(TAG, "param error!");
            handleFacebookResult(FB_SHARE, FB_ERROR_PARAMS_ERROR, null);
        }
    }


    /**
     * Posts an explicitly shared object to graphAPI; appParams is never sent to Facebook but is
     * returned with a successful result so the caller can match the reply to its request.
     */
    public static void shareStory(final String graphAPI, final String graphObjectName,
                                  final String content, final String httpMethod, final JSONObject appParams) {
        GameAppInfo.getMainActivity().runOnUiThread(new Runnable() {
            public void run() {
                shareStoryInner(graphAPI, graphObjectName, content, httpMethod, appParams);
            }
        });
    }


    private static void shareStoryInner(final String graphAPI, final String graphObjectName,
                                         final String content, final String httpMethod, final JSONObject appParams) {

        GraphRequest request = null;
        // JSONObject.quote escapes content so quotes or newlines in it cannot break the body,
        // while graphObjectName is inserted raw; name level and content Forest give
        // {"level":"Forest","fb:explicitly_shared":"true"}.
        String newContent = "{\"" + graphObjectName + "\":" + JSONObject.quote(content) + ",\"fb:explicitly_shared\":\"true\"}";
        try {
            request = GraphRequest.newPostRequest(AccessToken.getCurrentAccessToken(),
                    graphAPI, new JSONObject(newContent), new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
                            if (response.getError() == null) {
                                // Only this path uses the four-argument handleFacebookResult,
                                // passing appParams back with the raw response text.
                                handleFacebookResult(FB_SHARE_STORY, FB_ERROR_NO_ERROR, response.getRawResponse(), appParams);
                            } else {
                                handleFacebookResult(FB_SHARE_STORY, FB_ERROR_OTHER_ERROR, null);
                            }
                        }

                    });
        } catch (JSONException e) {
            // If the text is not valid JSON, for example a quote inside graphObjectName, request
            // stays null, the trace is printed, nothing is sent and handleFacebookResult is not
            // called.
            e.printStackTrace();
        }
        if (request != null) {
            request.executeAsync();
        }


    }

    /**
     * Builds, without running, a request with no parameters whose callback gets the data array of
     * the response object, or null when the response has no object or no data array; a null
     * callback turns completion into a no-op.
     */
    public static GraphRequest newShareRequest(
            AccessToken accessToken,
            String graphPath,
            HttpMethod httpMethod,
            final GraphRequest.GraphJSONArrayCallback callback) {
        GraphRequest.Callback wrapper = new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (callback != null) {
                    JSONObject result = response.getJSONObject();
                    JSONArray array = result != null ? result.optJSONArray("data") : null;
                    callback.onCompleted(array, response);
                }
            }
        };

        return new GraphRequest(
                accessToken,
                graphPath,
                null,
                httpMethod,
                wrapper
        );
    }

    /**
     * Returns what the shared CallbackManager reports, true when it knew the request code and
     * dispatched it to a registered callback.
     */
    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return callback_manager.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Logged in here means only that a current access token object exists; its expiry is not
     * examined.
     */
    public static boolean checkLogin() {
        AccessToken access_token = AccessToken.getCurrentAccessToken();
        return (access_token != null);
    }


    /**
     * Scans the token's granted permissions for an exact, case-sensitive match; with no token the
     * result is false.
     */
    public static boolean checkPermission(String scope_name) {
        boolean result = false;
        if (checkLogin()) {
            Set<String> permisions = AccessToken.getCurrentAccessToken().getPermissions();
            for (String permission : permisions) {
                if (scope_name.equals(permission)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * A scope that is already granted is reported as success at once with the scope name as
     * payload; otherwise a login asking for that one scope is started on the UI thread.
     */
    public static void grantPermission(final String scope_name)
    {
        if(checkPermission(scope_name))
        {
            handleFacebookResult(FB_GRANT_PERMISSION, FB_ERROR_NO_ERROR, scope_name);
        }
        else
        {
            GameAppInfo.getMainActivity().runOnUiThread(new Runnable() {
                public void run() {
                    grantPermissionInner(scope_name);
                }
            });
        }
    }

    private static void grantPermissionInner(final String scope_name)
    {
        LoginManager.getInstance().registerCallback(callback_manager, new FacebookCallback<LoginResult>() {
            public void onSuccess(LoginResult result) {
                Log.d(TAG, "login facebook ok!");
                // Every outcome carries the requested scope name as payload, so the receiver knows
                // which request it answers.
                handleFacebookResult(FB_GRANT_PERMISSION, FB_ERROR_NO_ERROR, scope_name);
                // The profile is refetched after a grant because a newly granted scope such as
                // email changes the fields getUserInfoInner asks for.
                getUserInfo();
            }

            public void onCancel() {
                Log.d(TAG, "login facebook cancelled!");
                handleFacebookResult(FB_GRANT_PERMISSION, FB_ERROR_USER_CANCELLED, scope_name);
            }

            public void onError(FacebookException error) {
                Log.d(TAG, "login face book error:" + error.toString());
                handleFacebookResult(FB_GRANT_PERMISSION, FB_ERROR_OTHER_ERROR, scope_name);
            }
        });
        List<String> permissions = new ArrayList<String>();
        permissions.add(scope_name);

        // Read permissions go through the read login, anything else is requested as publish
        if(scope_name.equals("public_profile") || scope_name.equals("user_friends") || scope_name.equals(FacebookInterface.PERMISSION_EMAIL))
        {
            LoginManager.getInstance().logInWithReadPermissions(GameAppInfo.getMainActivity(), permissions);
        }
        else {
            LoginManager.getInstance().logInWithPublishPermissions(GameAppInfo.getMainActivity(), permissions);
        }
    }

    /**
     * Shorthand for results that carry no appParams, which covers every action except a successful
     * story post.
     */
    private static void handleFacebookResult(String action, int error, Object result) {
        handleFacebookResult(action, error, result, null);
    }

    /**
     * Single exit point for all results; the four values are forwarded unchanged to
     * SoCailUtils.FB_HandleFacebookResult.
     */
    private static void handleFacebookResult(String action, int error, Object result, JSONObject appParams) {
        SoCailUtils.FB_HandleFacebookResult(action, error, result, appParams);
    }
}
