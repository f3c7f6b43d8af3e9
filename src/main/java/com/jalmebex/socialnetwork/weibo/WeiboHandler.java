/*
 * Shares text with an image to Weibo from an Activity, signing the user in first when needed. The
 * constructor builds the auth and share APIs, registers the app and loads any saved access token.
 * shareImage and shareImageUrl check that token; when it is not valid they start sign-in and
 * return without sending, and a good token is reported through the CallBack. With a valid token
 * they pick a multi-message or single-message request by the client's support level, and
 * getImageObj loads the image from a file or a download according to the isUrlImage flag the share
 * method has just set. onResponse turns the client's reply code into a toast.
 */
package com.jalmebex.socialnetwork.weibo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.TextUtils;

import com.jalmebex.socialnetwork.util.GeneralUtils;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class WeiboHandler implements IWeiboHandler.Response
{
    /**
     * Receives OnLoginSuccess after an authorization started by a share method stores a valid
     * token; failed, cancelled or excepted sign-ins never call it.
     */
    public interface CallBack
    {
        public abstract void OnLoginSuccess();
    }

    private final Activity context;

    /** 微博认证接口 */
    private WeiboAuth mWeiboAuth;

    /** 微博Token */
    private Oauth2AccessToken mAccessToken;

    /** 微博分享SDK接口 */
    private IWeiboShareAPI mWeiboShareAPI;

    private CallBack listener;

    /**
     * Chooses how getImageObj loads the image: true downloads imagePath as a URL, false decodes it
     * as a local file. getImageObj reads this field rather than a parameter, so each share method
     * sets it before any request is built.
     */
    private boolean isUrlImage;

    /**
     * consumerKey goes to both the auth object and the share API, while redirectURL and scope go
     * only to the auth object.
     */
    public WeiboHandler(final Activity context, String consumerKey, String secretKey, String redirectURL, String scope, CallBack listener)
    {
        this.context = context;
        this.listener = listener;
        // 初始化微博认证接口
        mWeiboAuth = new WeiboAuth(context, consumerKey, redirectURL, scope);
        // 初始化微博分享SDK接口
        mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(context, consumerKey);
        // 注册到微博客户端
        mWeiboShareAPI.registerApp();
        // Loading the stored token lets a share skip sign-in when a token saved by an earlier
        // authorization is still valid.
        mAccessToken = AccessTokenKeeper.readAccessToken(context);
    }

    /**
     * Uses single sign-on through the installed Weibo client when there is one, otherwise
     * WeiboAuth's own flow; the same listener receives the result either way.
     */
    public void anthorize(WeiboAuthListener listener)
    {
        if (isWeiboAppInstalled())
        {
            SsoHandler mSsoHandler = new SsoHandler(context, mWeiboAuth);
            mSsoHandler.authorize(listener);
        }
        else
        {
            mWeiboAuth.anthorize(listener);
        }
    }

    private boolean isSessionValid()
    {
        return mAccessToken.isSessionValid();
    }

    private boolean isWeiboAppInstalled()
    {
        return mWeiboShareAPI.isWeiboAppInstalled();
    }

    /**
     * ####### 开始分享图片 #######
     */
    public void shareImage(final String msg, final String imagePath)
    {
        // Set before the session check so that any later getImageObj call takes the local file
        // branch.
        isUrlImage = false;
        if (!isSessionValid())
        {
            anthorize(new WeiboAuthListener()
            {

                @Override
                public void onComplete(Bundle values)
                {
                    // The parsed token replaces the field even when it is invalid, so the next
                    // isSessionValid check sees this latest result.
                    mAccessToken = Oauth2AccessToken.parseAccessToken(values);
                    if (mAccessToken.isSessionValid())
                    {
                        // Saving the token lets a WeiboHandler built later read it back in its
                        // constructor.
                        AccessTokenKeeper.writeAccessToken(context, mAccessToken);
                        GeneralUtils.showToast(context, "WEIBO AUTH SUCCESS : " + mAccessToken.getToken());
                        // This runs only when the completed authorization yields a valid token.
                        listener.OnLoginSuccess();
                    }
                    else
                    {
                        // For example, an invalid token with code "abc" gives the toast WEIBO AUTH
                        // FAIL, a line break, then Obtained the code: abc; with a missing or empty
                        // code only the first line shows.
                        String code = values.getString("code");
                        String message = "WEIBO AUTH FAIL";
                        if (!TextUtils.isEmpty(code))
                        {
                            message = message + "\nObtained the code: " + code;
                        }
                        GeneralUtils.showToast(context, message);
                    }
                }

                // Cancelling sign-in shows nothing, and the share is not sent.
                @Override
                public void onCancel()
                {
                }

                @Override
                public void onWeiboException(WeiboException e)
                {
                    GeneralUtils.showToast(context, "Auth exception : " + e.getMessage());
                }
            });
            // The share waits for the sign-in; OnLoginSuccess then sends it.
            return;
        }
        // Clients reporting a support level of 10351 or higher get text and image in one message;
        // lower levels get a single media object.
        if (mWeiboShareAPI.getWeiboAppSupportAPI() >= 10351)
        {
            sendMultiMessage(msg, imagePath);
        }
        else
        {
            sendSingleMessage(msg, imagePath);
        }
    }

    /**
     * imagePath here is a URL string that getImageObj opens with java.net.URL.
     */
    public void shareImageUrl(final String msg, final String imagePath)
    {
        isUrlImage = true;
        if (!isSessionValid())
        {
            anthorize(new WeiboAuthListener()
            {

                @Override
                public void onComplete(Bundle values)
                {
                    mAccessToken = Oauth2AccessToken.parseAccessToken(values);
                    if (mAccessToken.isSessionValid())
                    {
                        AccessTokenKeeper.writeAccessToken(context, mAccessToken);
                        GeneralUtils.showToast(context, "WEIBO AUTH SUCCESS : " + mAccessToken.getToken());
                        // As in shareImage, this runs only when the parsed token is valid.
                        listener.OnLoginSuccess();
                    }
                    else
                    {
                        String code = values.getString("code");
                        String message = "WEIBO AUTH FAIL";
                        if (!TextUtils.isEmpty(code))
                        {
                            message = message + "\nObtained the code: " + code;
                        }
                        GeneralUtils.showToast(context, message);
                    }
                }

                @Override
                public void onCancel()
                {
                }

                @Override
                public void onWeiboException(WeiboException e)
                {
                    GeneralUtils.showToast(context, "Auth exception : " + e.getMessage());
                }
            });
            // As in shareImage, the share waits for the sign-in.
            return;
        }
        // The support level picks between the multi-message and single-message request. Both
        // download the image in getImageObj, so they run off the calling thread.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if (mWeiboShareAPI.getWeiboAppSupportAPI() >= 10351)
                {
                    sendMultiMessage(msg, imagePath);
                }
                else
                {
                    sendSingleMessage(msg, imagePath);
                }
            }
        }).start();
    }

    // 客户端支持多消息：同时发送文字和图片
    private void sendMultiMessage(final String msg, final String imagePath)
    {
        // Text and image travel in one message; after a failed download the image object is null.
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        weiboMessage.textObject = getTextObj(msg);
        weiboMessage.imageObject = getImageObj(imagePath);

        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        // The transaction is the current time in milliseconds as decimal text, so two requests
        // built in the same millisecond get the same value.
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = weiboMessage;
        mWeiboShareAPI.sendRequest(request);
    }

    // 客户端不支持多消息：只有一个媒体对象，图片覆盖文字
    private void sendSingleMessage(final String msg, final String imagePath)
    {
        WeiboMessage weiboMessage = new WeiboMessage();
        // The text object is set first as a fallback; a non-null image replaces it, so this
        // message carries either the image or the text, never both.
        weiboMessage.mediaObject = getTextObj(msg);
        ImageObject imageObject = getImageObj(imagePath);
        // getImageObj returns null only when the download throws an IOException; the file branch
        // always returns an object.
        if (imageObject != null)
        {
            weiboMessage.mediaObject = imageObject;
        }

        SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();

        request.transaction = String.valueOf(System.currentTimeMillis());
        request.message = weiboMessage;
        mWeiboShareAPI.sendRequest(request);
    }

    private TextObject getTextObj(final String msg)
    {
        TextObject textObject = new TextObject();
        textObject.text = msg;
        return textObject;
    }

    private ImageObject getImageObj(final String imagePath)
    {
        ImageObject imageObject = new ImageObject();
        if (isUrlImage)
        {
            HttpURLConnection connection = null;
            InputStream input = null;
            try
            {
                // This lets the download below run without a StrictMode network violation.
                // shareImageUrl calls this on its own thread, so the relaxed policy ends with it.
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);

                URL url = new URL(imagePath);
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                input = connection.getInputStream();
                // decodeStream reads the response body into a Bitmap before the finally block
                // closes the stream and disconnects.
                Bitmap bitmap = BitmapFactory.decodeStream(input);
                imageObject.setImageObject(bitmap);
            }
            catch (IOException e)
            {
                // On an IOException no image object is attached. The multi message then carries
                // only text, and the single message carries the text object.
                imageObject = null;
            }
            finally
            {
                // Cleanup runs after both success and failure; an exception while closing is
                // ignored because decoding has already finished or the image is already dropped.
                if (input != null)
                {
                    try
                    {
                        input.close();
                    }
                    catch (IOException e)
                    {
                    }
                }
                if (connection != null)
                {
                    connection.disconnect();
                }
            }
        }
        else
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // ARGB_8888 stores four bytes per pixel with alpha, so a 100 by 100 image takes 40000
            // bytes.
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
            imageObject.setImageObject(bitmap);
        }
        return imageObject;
    }

    // 接收微客户端博请求的数据
    @Override
    public void onResponse(BaseResponse baseResp)
    {
        // Codes 0, 1 and 2 map to the success, cancel and fail toasts; any other code matches no
        // case, and no message is shown.
        switch (baseResp.errCode)
        {
        case 0:
            GeneralUtils.showToast(context, "Share Success");
            break;
        case 1:
            GeneralUtils.showToast(context, "Share Cancel");
            break;
        case 2:
            GeneralUtils.showToast(context, "Share Fail");
            break;
        }
    }
}
