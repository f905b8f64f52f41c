/*
 * Connects a native game engine to a channel-specific SDK layer on Android. Public request methods
 * such as beginLogon, paying or enteringGame read the current game state through native getters,
 * pack it into a HashMap on a Message, and send it to GameChannelHandler. That handler dispatches
 * by HandlerEvent ordinal to protected handle* hooks, most of which are empty here and are meant
 * to be overridden. Results travel back through runnables such as PostLogonRunnable and
 * PostPayRunnable, posted with mActivity.runOnGLThread so the native setters run on the GL thread.
 * onCreate must run before any request method, because it creates mHandler. Static helpers post
 * URL-encoded forms, and an AsyncTask downloads files and reports the outcome through native
 * callbacks.
 */
package com.norvera.kworld.gamechannel;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.norvera.kworld.androiddrv.ActivityKernel;
import com.norvera.kworld.androiddrv.LauncherWindow;
import com.norvera.kworld.androiddrv.MainWindow;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class GameChannel 
{	
	/**
	 * Immutable name/data pair. sendChannelEvent sends it as msg.obj, and an override of
	 * handleChannelEvent reads it back.
	 */
	protected class ChannelEvent
	{
		String _eventName = "";
		String _eventData = "";
		
		ChannelEvent(String eventName, String eventData)
		{
			_eventName = eventName; 
			_eventData = eventData;
		}
		
		public String getEventName()
		{
			return _eventName;
		}
		
		public String getEventData()
		{
			return _eventData;
		}
	}
	
	/**
	 * Pushes a logon result from the SDK into native state. It is meant to be run through
	 * postLogon, so every native call below happens on the GL thread.
	 */
	protected class PostLogonRunnable extends GameChannelRunnable
	{
		public PostLogonRunnable(HashMap<String, Object> info)
		{
			super(info);
		}

		@Override 
		public void run()
		{
			if (mInfo != null)
			{
				Boolean isLogonedObject = (Boolean)mInfo.get("IsLogon");
				// If the "IsLogon" key is missing, nothing reaches the native side, not even
				// nativePostLogon.
				if (isLogonedObject != null)
				{
					boolean isLogoned = isLogonedObject.booleanValue();
						
					if (isLogoned)
					{
						String sessionID = (String)mInfo.get("SessionID");
						String userID = (String)mInfo.get("UserID");
						String userName = (String)mInfo.get("UserName");
						String coppAge = (String)mInfo.get("CoppAge");
						String logonExtendData = (String)mInfo.get("LogonExtendData");
						Boolean isGuestObj = (Boolean)mInfo.get("IsGuest");
						String facebookID = (String)mInfo.get("FacebookID");
						
						// Missing strings become "", so the native setters never receive null.
						// CoppAge is not defaulted; it is checked separately below.
						if (sessionID == null)
							sessionID = "";
						if (userID == null)
							userID = "";
						if (userName == null)
							userName = "";
						if (logonExtendData == null)
							logonExtendData = "";
						
						// IsGuest becomes 1 or 0 for the native int flag. A missing value counts
						// as 0.
						int isGuest = 0;
						if (isGuestObj != null)
						{
							if (isGuestObj.booleanValue())
								isGuest = 1;
						}	
						
						if (facebookID == null)
							facebookID = "";
						
						// The account name is set to the user ID, and the password is the
						// four-letter string "null", not a null reference.
						nativeSetAccountName(userID);
						nativeSetAccountPassword("null");
						
						nativeSetSessionID(sessionID);
						nativeSetUserID(userID);
						nativeSetUserName(userName);
						nativeSetLogonExtendData(logonExtendData);
						nativeSetGuestLogon(isGuest);
						nativeSetFacebookID(facebookID);
						
						// The OpenCopp SDK event fires only when CoppAge is present and non-empty.
						if (coppAge!= null && coppAge.equals("") == false)
							nativeSendSDKEvent("OpenCopp", coppAge);
					}
					// The flag is set for both successful and failed results before
					// nativePostLogon, so a failed logon still notifies the native side.
					nativeSetLogoned(isLogoned);
					nativePostLogon();
				}
			}
		}
	}
	
	/**
	 * Clears the native logon flag before nativePostLogout, so the native code sees the logged-out
	 * state when it handles the callback.
	 */
	protected class PostLogoutRunnable extends GameChannelRunnable
	{
		protected PostLogoutRunnable()
		{
		
		}

		@Override
		public void run()
		{
			nativeSetLogoned(false);	
			nativePostLogout();
		}
	}
	protected class RequestPressBackBtnRunnable  implements Runnable
	{
		@Override
		public void run()
		{	
			nativeClickBackBtn();
		}
	}	
	/**
	 * Forwards an exit request to the activity's native layer. handleExiting schedules it on the
	 * GL thread.
	 */
	protected class RequestExitRunnable  implements Runnable
	{
		@Override
		public void run()
		{		
			mActivity.nativeRequestExit();			
		}
	}	
	/**
	 * Reports a payment result. A missing "IsPaied" counts as unpaid. A null mInfo skips both
	 * native calls.
	 */
	protected class PostPayRunnable extends GameChannelRunnable
	{
		public PostPayRunnable(HashMap<String, Object> info)
		{
			super(info);
		}

		@Override
		public void run()
		{
			if (mInfo != null)
			{
				boolean isPaied = false;
				Boolean isPaiedObject = (Boolean)mInfo.get("IsPaied");
				if (isPaiedObject != null)
				{
					isPaied = isPaiedObject.booleanValue();
				}
				nativeSetPaid(isPaied);
				nativePostPay();
			}
		}
	}
	
	/**
	 * Builds a signed form POST that reports a purchase to the pay-order server, and sends it
	 * synchronously on the thread that runs it. The base postBuyProductResult runs it on the GL
	 * thread.
	 */
	protected class PostBuyProductResultRunnable extends GameChannelRunnable
	{
		public PostBuyProductResultRunnable(HashMap<String, Object> info)
		{
			super(info);
		}

		@Override
		public void run()
		{
			// The system property kworld.payOrderUrl overrides the built-in endpoint.
			String url = System.getProperty("kworld.payOrderUrl", "http://203.0.113.10:8080/PayOrderServer/ServletGooglePay");
			String date = (String)mInfo.get("timeSp");
			HashMap<String, String> params = new HashMap<String, String>();
			String calcSign = "";
			
			String orderID = (String)mInfo.get("orderId");
			String money = (String)mInfo.get("money");
			String token = (String)mInfo.get("token");
			String productID = (String)mInfo.get("productId");
			
			// The layout is
			// "0-0-<productId>-0-<serverId>|<channelId>|<characterId>|<productId>|<deviceId>". For
			// example, product "p1", server "7", channel "3", character "42" and device "d" give
			// "0-0-p1-0-7|3|42|p1|d".
			String appOrderID = "0-0" + "-" + productID + "-0-" + GameChannel.this.nativeGetServerID() + "|" + GameChannel.this.getChannelID() + "|" + GameChannel.this.nativeGetCharacterID() + "|" + productID + "|" + mActivity.getDeviceID();
			
			params.put("orderid", orderID);
	        params.put("app_order", appOrderID);
	        params.put("amount", money);
	        params.put("purchase_date", date);
	        params.put("state", "1");
	        params.put("token", token);
	        
	        // The signature source lists the fields in a fixed order, independent of the HashMap's
	        // order, and leaves out the token. The literal state=1 must match the "state"
	        // parameter above.
	        String signSrc =  "APP_KEY_PLACEHOLDER&POST&orderid=" + orderID + "&app_order=" + appOrderID + "&amount=" + money + "&purchase_date=" + date + "&state=1";
	        try
	        {
	        	// The signature is a two-pass digest: the lowercase hex MD5 of signSrc, with a
	        	// fixed suffix appended, is hashed again and hex-encoded. If MessageDigest throws,
	        	// calcSign stays "" and the request still goes out with an empty signature.
	        	MessageDigest md5 = MessageDigest.getInstance("MD5");
	        	md5.update(signSrc.getBytes());
	        	signSrc = GameChannel.bytesToHex(md5.digest());
	        	signSrc += "SIGN_SECRET_PLACEHOLDER";
	        	md5.reset();
	        	md5.update(signSrc.getBytes());
	        	calcSign = GameChannel.bytesToHex(md5.digest());
	        }
	        catch (Exception e)
	        {
	        	
	        }
	        params.put("signature", calcSign);
	        
	        // The server's reply, or the "err:"/"-1" marker, is discarded.
	        submitPostData(url, params, "UTF-8");
	    }
	}
	
	/**
	 * Treats every entry of mInfo as a friend-ID-to-name pair. The begin/end calls bracket the
	 * additions so the native side receives the list as one batch. A non-String value would throw
	 * ClassCastException on the cast.
	 */
	protected class FBFriendListRunnable extends GameChannelRunnable
	{
		public FBFriendListRunnable(HashMap<String, Object> info)
		{
			super(info);
		}

		@Override
		public void run()
		{
			if (mInfo != null)
			{
				nativeBeginSetFBFriends();
				
				for (String key: mInfo.keySet())
				{
					nativeAddFBFriend(key, (String)mInfo.get(key));
				}
				
				nativeEndSetFBFriends();
			}
		}
	}
	
	/**
	 * Base for the result runnables. mInfo may be null, and every subclass above checks for that
	 * except the buy-product runnable. The base run does nothing.
	 */
	protected class GameChannelRunnable implements Runnable
	{
		protected HashMap<String, Object> mInfo = null;
		
		public GameChannelRunnable()
		{
			this(null);
		}
		
		public GameChannelRunnable(HashMap<String, Object> info)
		{
			mInfo = info;
		}
		
		@Override
		public void run()
		{
			
		}
	}
	
	/**
	 * Ordinals serve as Message.what codes. Senders and the handler both use ordinal(), so the
	 * codes stay consistent if constants are reordered. HE_COUNT has no branch and is ignored.
	 */
	enum HandlerEvent
	{
		HE_SHOW_CHANNEL_LOGO,
		HE_SHOW_CHANNEL_LOGO_DONE,
		HE_BEGIN_LOGON,
		HE_LOGONING,
		HE_LOGOUTING,
		HE_CONFIG_ACCOUNT,
		HE_ENTERING_GAME,
		HE_PAYING,
		HE_ROLELEVELUP,
		HE_OPENSDKPAYINGWINDOW,
		HE_EXITING,
		HE_CHANNEL_EVENT,
		HE_START_ASYNC_DOWNLOAD,
		HE_COUNT;
	}
	
	/**
	 * Created by createHandler in onCreate with the no-argument Handler constructor, so it runs on
	 * the Looper of the thread that called onCreate. Codes without a branch are dropped silently.
	 */
	protected class GameChannelHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == HandlerEvent.HE_SHOW_CHANNEL_LOGO.ordinal())
			{
				GameChannel.this.handleShowChannelLogo(msg);
			}
			else if (msg.what == HandlerEvent.HE_SHOW_CHANNEL_LOGO_DONE.ordinal())
			{
				GameChannel.this.handleShowChannelLogoDone(msg);
			}
			else if (msg.what == HandlerEvent.HE_BEGIN_LOGON.ordinal())
			{
				GameChannel.this.handleBeginLogon(msg);
			}
			else if (msg.what == HandlerEvent.HE_LOGONING.ordinal())
			{
				GameChannel.this.handleLogoning(msg);
			}			
			else if (msg.what == HandlerEvent.HE_LOGOUTING.ordinal())
			{
				GameChannel.this.handleLogouting(msg);					
			}
			else if (msg.what == HandlerEvent.HE_CONFIG_ACCOUNT.ordinal())
			{
				GameChannel.this.handleConfigAccount(msg);					
			}
			else if (msg.what == HandlerEvent.HE_ENTERING_GAME.ordinal())
			{
				GameChannel.this.handleEnteringGame(msg);					
			}
			else if (msg.what == HandlerEvent.HE_PAYING.ordinal())
			{
				GameChannel.this.handlePaying(msg);
			}
			else if (msg.what == HandlerEvent.HE_ROLELEVELUP.ordinal())
			{
				GameChannel.this.handleRoleLevelUp(msg);
			}
			else if (msg.what == HandlerEvent.HE_OPENSDKPAYINGWINDOW.ordinal())
			{
				GameChannel.this.handleOpenSDKPayingWindow(msg);
			}
			else if (msg.what == HandlerEvent.HE_EXITING.ordinal())
			{
				GameChannel.this.handleExiting(msg);
			}
			else if (msg.what == HandlerEvent.HE_CHANNEL_EVENT.ordinal())
			{
				GameChannel.this.handleChannelEvent(msg);
			}
			else if(msg.what == HandlerEvent.HE_START_ASYNC_DOWNLOAD.ordinal())
			{
				GameChannel.this.handleStartAsyncDownload(msg);
			}
		}			
	}
	
	/**
	 * Turns each byte into two lowercase hex digits. For example, byte -1 becomes 255 and then
	 * "ff", and byte 10 gets a leading zero to become "0a". Empty input returns "".
	 */
	public static String bytesToHex(byte[] bytes) 
	{
		StringBuffer md5str = new StringBuffer();
		//把数组每一字节换成16进制连成md5字符串
		int digital;
		for (int i = 0; i < bytes.length; i++) 
		{
			digital = bytes[i];
			if (digital < 0)
			{
				digital += 256;
			}
			if (digital < 16)
			{
				md5str.append("0");
			}
			md5str.append(Integer.toHexString(digital));
		}	
		return md5str.toString();
	}
	
	/**
	 * Returns the response body on HTTP 200, "err: " plus the message on IOException, and "-1" for
	 * any other status. Only a connect timeout of 3000 ms is set.
	 */
	public static String submitPostData(String strUrlPath, HashMap<String, String> params, String encode) 
	{
		// The body is URL-encoded and therefore ASCII, so its default-charset byte count matches
		// the Content-Length sent below.
		byte[] data = getRequestData(params, encode).toString().getBytes();//获得请求体
		try 
		{
			URL url = new URL(strUrlPath);
			HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
			httpURLConnection.setConnectTimeout(3000);     //设置连接超时时间
			httpURLConnection.setDoInput(true);                  //打开输入流，以便从服务器获取数据
			httpURLConnection.setDoOutput(true);                 //打开输出流，以便向服务器提交数据
			httpURLConnection.setRequestMethod("POST");     //设置以Post方式提交数据
			httpURLConnection.setUseCaches(false);               //使用Post方式不能使用缓存
			 //设置请求体的类型是文本类型
			httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			//设置请求体的长度
			httpURLConnection.setRequestProperty("Content-Length", String.valueOf(data.length));
			//获得输出流，向服务器写入数据
			OutputStream outputStream = httpURLConnection.getOutputStream();
			outputStream.write(data);
			outputStream.close();
			 
			if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
			{
				InputStream inptStream = httpURLConnection.getInputStream();
				String result = dealResponseResult(inptStream);     //处理服务器的响应结果
				inptStream.close();
				httpURLConnection.disconnect();
				return result;
			}
			httpURLConnection.disconnect();
		} 
		catch (IOException e) 
		{
			return "err: "+e.getMessage();
		}
		 
		return "-1";
	}
	
	/**
	 * Joins the entries as key=encodedValue separated by "&". Keys are not encoded, and the order
	 * follows HashMap iteration, not insertion. An empty map makes deleteCharAt(-1) throw, and the
	 * exception is caught, so the result is "". A null value throws inside encode and leaves the
	 * pairs built so far, including a trailing "&".
	 */
	public static StringBuffer getRequestData(Map<String, String> params, String encode) 
	{
		StringBuffer stringBuffer = new StringBuffer();        //存储封装好的请求体信息
		try 
		{
			for(Map.Entry<String, String> entry : params.entrySet()) 
			{
				stringBuffer.append(entry.getKey())
				.append("=")
				.append(URLEncoder.encode(entry.getValue(), encode))
				.append("&");
			}
			stringBuffer.deleteCharAt(stringBuffer.length() - 1);    //删除最后的一个"&"
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return stringBuffer;
	}
	
	/**
	 * Reads in 1024-byte chunks until the stream returns -1. On IOException it keeps the bytes
	 * already read. The bytes are decoded with the platform default charset.
	 */
	public static String dealResponseResult(InputStream inputStream) {
		String resultString = null;
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		byte[] data = new byte[1024];
		int len = 0;
		try {
		while((len = inputStream.read(data)) != -1) 
		{
		byteArrayOutputStream.write(data, 0, len);
		}
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		resultString = new String(byteArrayOutputStream.toByteArray()); //获取字节数组输出流的数据
		return resultString;
	}
	
	/**
	 * Only stores the activity. mHandler stays null until onCreate.
	 */
	public GameChannel(ActivityKernel activity)
	{
		mActivity = activity;
	}
	
	public void onCreate(Bundle savedInstanceState)
	{
		// The handler must exist before beginInit and onPostCreate run. Any request method called
		// before this point would dereference a null mHandler.
		mHandler = createHandler();	
		
		beginInit(savedInstanceState);
		
		onPostCreate();
	}
	
	
	public void onDestroy(){
	}
		
	public void onStart()
	{
	
	}
	
	public void onRestart()
	{
	
	}
	
	public void onBackPressed()
	{
	
	}
	
	public void onStop()
	{
	
	}
	
	public void onResume()
	{
		// Lifecycle changes are forwarded to native code on the GL thread, not on the calling UI
		// thread.
		mActivity.runOnGLThread(
			new Runnable(){
				@Override
				public void run()
				{
					nativeOnResume();	
				}	
			}
		);	
	}
	
	public void onPause()
	{
		mActivity.runOnGLThread(
			new Runnable(){
				@Override
				public void run()
				{
					nativeOnPause();	
				}		
			}
		);
	}

	 public void onActivityResult(int requestCode, int resultCode, Intent data)
	 {
	
	 }
	 
	 public void onNewIntent(Intent intent)
	 {
	
	 }
	
	 public void onWindowFocusChanged(boolean hasFocus)
	 {
	
	 }
	 
	 public void onConfigurationChanged(Configuration newConfig)
	 {
	
	 }
	
	
	/**
	 * Queued rather than called directly, so handleShowChannelLogo always runs on the handler's
	 * thread.
	 */
	public void showChannelLogo()
	{
		Message msg = new Message();
		msg.what = HandlerEvent.HE_SHOW_CHANNEL_LOGO.ordinal();
		
		mHandler.sendMessage(msg);
	}
	
	public void beginLogon()
	{
		Message msg = new Message();
		msg.what = HandlerEvent.HE_BEGIN_LOGON.ordinal();
		
		mHandler.sendMessage(msg);
	}

	public void logoning()
	{
		Message msg = new Message();
		msg.what = HandlerEvent.HE_LOGONING.ordinal();
		
		mHandler.sendMessage(msg);
	}
	
	public void logouting()
	{
		Message msg = new Message();
		msg.what = HandlerEvent.HE_LOGOUTING.ordinal();
		
		mHandler.sendMessage(msg);
	}
	
	public void configAccount()
	{
		Message msg = new Message();
		msg.what = HandlerEvent.HE_CONFIG_ACCOUNT.ordinal();
		
		mHandler.sendMessage(msg);
	}
	
	/**
	 * Takes a snapshot of the native character state on the caller's thread when the call is made.
	 * The handler later sees these values even if the native state has changed by then.
	 */
	public void enteringGame()
	{
		Message msg = new Message();
		msg.what = HandlerEvent.HE_ENTERING_GAME.ordinal();
		
		String characterID;
		String userID;
		String characterName;
		String characterLevel;
		String serverID;
		String serverName;
		Boolean isFirstEnter;
		
		isFirstEnter = nativeIsFirstEnterGame();
		characterID = nativeGetCharacterID();
		userID = nativeGetUserID();
		characterName = nativeGetCharacterName();
		characterLevel = nativeGetCharacterLevel();
		serverID = nativeGetServerID();
		serverName = nativeGetServerName();
		
		HashMap<String, Object> info = new HashMap<String, Object>();
		
		info.put("IsFirstEnter", isFirstEnter);
		info.put("UserID", userID);
		info.put("CharacterID", characterID);
		info.put("CharacterName", characterName);
		info.put("CharacterLevel", characterLevel);
		info.put("ServerID", serverID);
		info.put("ServerName", serverName);
		
		msg.obj = info;
		
		mHandler.sendMessage(msg);
	}
	
	/**
	 * Collects everything a channel payment needs and delivers it to paySDK through handlePaying.
	 * Overrides must read exactly these keys. The level key here is "characterLevel", unlike
	 * "CharacterLevel" in enteringGame and roleLevelUp.
	 */
	public void paying()
	{
		Message msg = new Message();
		msg.what = HandlerEvent.HE_PAYING.ordinal();
		
		String channelID;
		String userID;
		String characterID;
		String characterName;
		String characterLevel;
		String serverID;
		String logonIP;
		String orderID;
		String productID;
		String productName;
		String payDescription;
		int productPrice;
		int productCount;
		String callbackInfo;
		
		channelID = mChannelID;
		userID = nativeGetUserID();
		characterID = nativeGetCharacterID();
		characterName = nativeGetCharacterName();
		characterLevel = nativeGetCharacterLevel();
		serverID = nativeGetServerID();
		logonIP = nativeGetLogonIP();
		orderID = nativeGetOrderID();
		productID = nativeGetProductID();
		productName = nativeGetProductName();
		payDescription = nativeGetPayDescription();
		productPrice = nativeGetProductPrice();
		productCount = nativeGetProductCount();
		
		// The format is "serverID|channelID|characterID|productID|null". For example, server "7",
		// channel "3", character "42" and product "p1" give "7|3|42|p1|null".
		callbackInfo = serverID + "|" + channelID + "|" + characterID + "|" + productID + "|null";
		
		HashMap<String, Object> info = new HashMap<String, Object>();
		
		info.put("ChannelID", channelID);
		info.put("UserID", userID);
		info.put("CharacterID", characterID);
		info.put("CharacterName", characterName);
		info.put("characterLevel", characterLevel);
		info.put("ServerID", serverID);
		info.put("LogonIP", logonIP);
		info.put("OrderID", orderID);
		info.put("ProductID", productID);
		info.put("ProductName", productName);
		info.put("ProductPrice", productPrice);
		info.put("ProductCount", productCount);
		info.put("PayDescription", payDescription);
		info.put("CallbackInfo", callbackInfo);
		
		msg.obj = info;
		
		mHandler.sendMessage(msg);
	}
	
	public void roleLevelUp()
	{
		Message msg = new Message();
		msg.what = HandlerEvent.HE_ROLELEVELUP.ordinal();
		
		String characterID = nativeGetCharacterID();
		String characterName = nativeGetCharacterName();
		String characterLevel = nativeGetCharacterLevel();
		String serverID = nativeGetServerID();
		String serverName = nativeGetServerName();
		
		HashMap<String, Object> info = new HashMap<String, Object>();
		
		info.put("CharacterID", characterID);
		info.put("CharacterName", characterName);
		info.put("CharacterLevel", characterLevel);
		info.put("ServerID", serverID);
		info.put("ServerName", serverName);
		
		msg.obj = info;
		
		mHandler.sendMessage(msg);
	}
	
	/**
	 * Sends the account and character identity to handleOpenSDKPayingWindow, which is empty in
	 * this class.
	 */
	public void openSDKPayingWindow()
	{
		Message msg = new Message();
		msg.what = HandlerEvent.HE_OPENSDKPAYINGWINDOW.ordinal();
		
		String channelID;
		String userID;
		String characterID;
		String characterName;
		String serverID;
		String logonIP;
		
		channelID = mChannelID;
		userID = nativeGetUserID();
		characterID = nativeGetCharacterID();
		characterName = nativeGetCharacterName();
		serverID = nativeGetServerID();
		logonIP = nativeGetLogonIP();
		
		HashMap<String, Object> info = new HashMap<String, Object>();
		
		info.put("ChannelID", channelID);
		info.put("UserID", userID);
		info.put("CharacterID", characterID);
		info.put("CharacterName", characterName);
		info.put("ServerID", serverID);
		info.put("LogonIP", logonIP);
		
		msg.obj = info;
		
		mHandler.sendMessage(msg);
	}
	
	/**
	 * Opens the URL with a generic view intent, so the system chooses the app that handles it.
	 */
	public void jumpToUrl(String strURL)
	{
		Uri uri = Uri.parse(strURL);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		mActivity.startActivity(intent);
	}
	
	/**
	 * Computes an HMAC-SHA1 of data under key, both taken as default-charset bytes, and returns
	 * the 20-byte MAC. Any failure returns an empty array instead of throwing.
	 */
	public byte[] getSHA1(String data ,String key)//生成摘要
	{   byte[] bytes=null;
		SecretKey secretkey=new SecretKeySpec(key.getBytes(), "HmacSHA1");
		try{
	    Mac mac=Mac.getInstance("HmacSHA1");//生成一个指定 Mac 算法 的 Mac 对象
	    mac.init(secretkey);                 //用给定密钥初始化 Mac 对象
	    bytes = mac.doFinal(data.getBytes());//完成 Mac 操作 
		}
		catch(Exception e)
		{
		bytes=new byte[0];
		}
		return bytes;
		}
	
	public void beginExit()
	{
		Message msg = new Message();
		msg.what = HandlerEvent.HE_EXITING.ordinal();
		
		mHandler.sendMessage(msg);
	}
	
	public void sendChannelEvent(String eventName, String eventData)
	{
		ChannelEvent event = new ChannelEvent(eventName, eventData);
		
		Message msg = new Message();
		msg.what = HandlerEvent.HE_CHANNEL_EVENT.ordinal();
		msg.obj = event;
		
		mHandler.sendMessage(msg);
	}
	
	public String getChannelID()
	{
		return mChannelID;
	}
	
	public String getChannelName()
	{
		return mChannelName;
	}
	
	public String getChannelAliasName()
	{
		return mChannelAliasName;
	}
	
	public String getChildChannelID()
	{
		return mChildChannelID;
	}
	
	/**
	 * Reads the country from the activity's current configuration locale. The result can be ""
	 * when the locale has no country.
	 */
	public String getCountryCode()
	{
		Configuration config =  mActivity.getResources().getConfiguration();
		return config.locale.getCountry();
	}
	
	/**
	 * Queues the download so the connection is set up on the handler's thread. The transfer itself
	 * happens in DownloadAsynTask.
	 */
	public void startAsyncDownload(String fileUrl, String filePath)
	{
		Message msg = new Message();
		msg.what = HandlerEvent.HE_START_ASYNC_DOWNLOAD.ordinal();
		
		HashMap<String, Object> info = new HashMap<String, Object>();
		info.put("FileUrl", fileUrl);
		info.put("FilePath", filePath);
		
		msg.obj = info;
		
		mHandler.sendMessage(msg);
	}
	
	protected void handleStartAsyncDownload(Message message)
	{
		// openConnection does not contact the server yet. The actual connect happens in
		// getInputStream inside the AsyncTask's background work.
		HashMap<String, Object> info = (HashMap<String, Object>)message.obj;
		
		if(info != null)
		{
			String fileUrl = (String)info.get("FileUrl");
			String filePath = (String)info.get("FilePath");
			
			try {
				URL url = new URL(fileUrl);
				HttpURLConnection conn = (HttpURLConnection)url.openConnection();
				if (conn == null) {
					// This failure path calls native code directly on the handler's thread. The
					// catch below routes its failure through the GL thread instead.
					nativeAsyncDownloadFailed(fileUrl, "HttpURLConnection create failed!");
				} else {
					conn.setDefaultUseCaches(false); // 获取最新版本的资源
					conn.setUseCaches(false);
					conn.setConnectTimeout(5000);

					DownloadAsynTask asyncTask = new DownloadAsynTask(fileUrl,
							filePath);
					asyncTask.execute(conn);
				}

			} catch (Exception e) {
				// A malformed URL or a connection setup error ends up here and is reported as a
				// failed download on the GL thread.
				Log.e("startAsyncDownload", e.getMessage());
				mActivity.runOnGLThread(new postAsyncDownload(fileUrl,
						e.getMessage()));
			}
		}
	}
	
	/**
	 * Runs last in onCreate, after the handler exists and the init hooks have run.
	 */
	protected void onPostCreate()
	{
		nativePostCreate();
	}
	
	protected GameChannelHandler createHandler()
	{
		return new GameChannelHandler();
	}
	
	protected void initData(Bundle savedInstanceState)
	{
		
	}
	
	protected void initSDK(Bundle savedInstanceState)
	{

	}
	
	public void initGarviTiaSDK(Bundle savedInstanceState)
	{
		
	}
	
	protected void logonSDK()
	{
		
	}
	
	protected void paySDK(Message message)
	{
		
	}
	
	/**
	 * initData runs before initSDK, so SDK setup can rely on the channel fields set during data
	 * init.
	 */
	protected void beginInit(Bundle savedInstanceState)
	{
		initData(savedInstanceState);
		initSDK(savedInstanceState);
	}
	
	/**
	 * Posts HE_SHOW_CHANNEL_LOGO_DONE exactly once. It is posted right away when there is no main
	 * window, no launcher window, or the logo could not be shown; otherwise it is posted 3000 ms
	 * later.
	 */
	protected void handleShowChannelLogo(Message message)
	{		
		boolean isShowLogo = false;
		
		MainWindow mainWindow = mActivity.getMainWindow();
		
		if(mainWindow != null)
		{
			LauncherWindow launcherWindow = mainWindow.getLauncherWindow();
			
			if(launcherWindow != null)
			{
				isShowLogo = launcherWindow.showChannelLogo("ChannelLogo.png");
			}
		}
		
		if(!isShowLogo)
		{
			showChannelLogoDone();
		}
		else
		{
			// The task runs on the Timer's own thread. showChannelLogoDone hands control back
			// through mHandler, so handleShowChannelLogoDone still runs on the handler's thread.
			TimerTask task = new TimerTask() {
				@Override
				public void run()
				{
					GameChannel.this.showChannelLogoDone();
					// the timer's one task is done: its thread ends
					GameChannel.this.mTimer.cancel();
				}
			};
			
			mTimer = new Timer();
			
			final long delay = 3000;
			
			mTimer.schedule(task, delay);
			
		}
	}
		
	/**
	 * Can be called from any thread, because it only posts a message.
	 */
	protected void showChannelLogoDone()
	{
		Message msg = new Message();
		msg.what = HandlerEvent.HE_SHOW_CHANNEL_LOGO_DONE.ordinal();
		
		mHandler.sendMessage(msg);
	}
	
	protected void handleShowChannelLogoDone(Message message)
	{
		nativeSetShowChannelLogoDone(true);
	}
	
	protected void handleBeginLogon(Message message)
	{
		logonSDK();
	}
	
	protected void handleLogoning(Message message)
	{
		
	}
	
	/**
	 * Logout needs no SDK step in the base class. It goes straight to the native notification on
	 * the GL thread.
	 */
	protected void handleLogouting(Message message)
	{
		PostLogoutRunnable runnable = new PostLogoutRunnable();
		
		postLogout(runnable);	
	}
	
	protected void handleConfigAccount(Message message)
	{
		
	}
	
	protected void handleEnteringGame(Message message)
	{
		
	}
	
	/**
	 * Passes the whole message to paySDK, so overrides read the info map from message.obj.
	 */
	protected void handlePaying(Message message)
	{
		paySDK(message);
	}
	
	protected void handleRoleLevelUp(Message message)
	{
		
	}
	
	protected void handleOpenSDKPayingWindow(Message message)
	{
		
	}
	
	protected void handleChannelEvent(Message message)
	{
		
	}
	
	/**
	 * Public and overridable. A channel can replace the exit flow, for example by showing its own
	 * dialog before requesting the exit.
	 */
	public void handleExiting(Message message)
	{
		Runnable runnable = new RequestExitRunnable();
		
		mActivity.runOnGLThread(runnable);
	}
	
	/**
	 * No HandlerEvent routes here. GameChannelHandler never dispatches to this method, so callers
	 * invoke it directly.
	 */
	public void handlePressBackBtn(Message message)
	{
		Runnable runnable = new RequestPressBackBtnRunnable();
		mActivity.runOnGLThread(runnable);
	}
	
	/**
	 * Overridable points for delivering results. The base versions of postLogon, postLogout,
	 * postPay and postBuyProductResult only schedule the runnable on the GL thread.
	 */
	protected void postLogon(Runnable runnable)
	{
		mActivity.runOnGLThread(runnable);
	}
	
	protected void postLogout(Runnable runnable)
	{
		mActivity.runOnGLThread(runnable);
	}
	
	protected void postPay(Runnable runnable)
	{
		mActivity.runOnGLThread(runnable);
	}
	
	protected void postBuyProductResult(Runnable runnable)
	{
		mActivity.runOnGLThread(runnable);
	}
	
	public int getChannelLoginType()
	{
		return mChannelLoginType;
	}
	
	public void setChannelLoginType(int loginType)
	{
		if(loginType != mChannelLoginType)
		{
			mChannelLoginType = loginType;
		}
	}
	
	/**
	 * Streams the connection's body into mDownloadPath and creates missing parent folders first.
	 * It returns an error string that is empty on success. A path with no parent folder fails,
	 * because getParent returns null and new File(null) throws.
	 */
	private class DownloadAsynTask extends
			AsyncTask<HttpURLConnection, Integer, String> {
		DownloadAsynTask(String downloadUrl, String downloadPath) {
			mDownloadUrl = downloadUrl;
			mDownloadPath = downloadPath;
		}

		@Override
		protected String doInBackground(HttpURLConnection... params) {
			// 下载资源
			String errString = "";

			InputStream fileInputStream = null;
			OutputStream fileOutputStream = null;

			try {
				HttpURLConnection urlConn = params[0];
				fileInputStream = urlConn.getInputStream();
				int contentLength = urlConn.getContentLength();
				File downloadFile = new File(mDownloadPath);
				String downloadFolderPath = downloadFile.getParent();
				File downloadFolder = new File(downloadFolderPath);

				// create folder if not exists
				if (!downloadFolder.exists()) {
					downloadFolder.mkdirs();
				}

				fileOutputStream = new FileOutputStream(downloadFile);
				int len = -1;
				byte[] buf = new byte[1024];
				while ((len = fileInputStream.read(buf)) != -1) {
					fileOutputStream.write(buf, 0, len);
				}

			} catch (Exception e) {
				Log.e("download", e.getMessage());

				errString += e.getMessage();
			} finally {
				// On success both streams are non-null, so errString stays "". When the connection
				// fails, errString holds the exception message followed by both "create failed"
				// notes.
				if (fileInputStream == null) {
					errString += "fileInputStream create failed! \n";
				} else {
					try {
						fileInputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				if (fileOutputStream == null) {
					errString += "fileOutputStream create failed! \n";
				} else {
					try {
						fileOutputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			return errString;
		}

		/**
		 * AsyncTask calls this on the UI thread. The native callback is then moved to the GL
		 * thread.
		 */
		@Override
		protected void onPostExecute(String errMsg) {
			mActivity.runOnGLThread(new postAsyncDownload(mDownloadUrl, errMsg));
		}

		protected String mDownloadUrl;
		protected String mDownloadPath;
	}

	/**
	 * Delivers a download outcome to native code. A null or empty error message counts as success.
	 */
	protected class postAsyncDownload implements Runnable {
		public postAsyncDownload(String downloadUrl, String errMsg) {
			mFileUrl = downloadUrl;
			mErrorMsg = errMsg;
		}

		@Override
		public void run() {
			// 下载失败
			if (mErrorMsg != null && !mErrorMsg.isEmpty()) {
				nativeAsyncDownloadFailed(mFileUrl, mErrorMsg);
			} else {
				nativeAsyncDownloadSuccess(mFileUrl);
			}
		}

		protected String mFileUrl;

		protected String mErrorMsg;
	}

	
	/**
	 * Hosts the GL thread queue, the windows and the device ID that this class relies on.
	 */
	ActivityKernel mActivity;
	
	/**
	 * Stays "" unless a subclass sets it. It flows into callbackInfo, appOrderID and the info
	 * maps.
	 */
	protected String mChannelID = "";
	
	protected String mChannelName = "";
	
	protected String mChildChannelID = "";
	
	protected String mChannelAliasName = "";
	
	/**
	 * Null until onCreate. Every request method sends through it.
	 */
	protected GameChannelHandler mHandler;
	
	/**
	 * Assigned only when the logo is actually shown. The timer task cancels it after firing.
	 */
	protected Timer mTimer;
	
	protected int mChannelLoginType = 0;
	
	/**
	 * These methods are implemented in the native library through JNI. Binding depends on the
	 * package, class and method names, so renaming any of them breaks the link at call time.
	 */
	protected native void nativePostCreate();
	
	protected native void nativeOnPause();
	
	protected native void nativeOnResume();
	
	protected native void nativeSetGuestLogon(int isGuestLogon);
	
	protected native void nativeSetSessionID(String sessionID);
	
	protected native void nativeSetAccountName(String accountName);
	
	protected native void nativeSetAccountPassword(String accountPassword);
	protected native void nativeSetLogonExtendData(String logonExtendData);
	protected native void nativeSetUserID(String userID);
	protected native void nativeSetUserName(String userName);
	protected native void nativeSetFacebookID(String fbId);
	protected native void nativeSetLogoned(boolean isLogoned);
	protected native void nativePostLogon();
	protected native void nativePostLogout();
	protected native void nativePostPay();
	protected native void nativeSetPayKey(String payKey);
	protected native void nativeSetPaid(boolean isPaid);
	protected native void nativeSendSDKEvent(String eventName, String eventData);
	/**
	 * Getters the request methods use to take snapshots of the native game state.
	 */
	protected native String nativeGetUserID();
	protected native String nativeGetServerID();
	protected native String nativeGetServerName();
	protected native String nativeGetCharacterID();
	protected native String nativeGetCharacterLevel();
	protected native String nativeGetCharacterName();
	protected native String nativeGetOrderID();
	protected native String nativeGetProductID();
	protected native String nativeGetProductName();
	protected native String nativeGetPayDescription();
	protected native String nativeGetLogonIP();
	protected native int nativeGetProductPrice();
	protected native int nativeGetProductCount();
	protected native boolean nativeIsFirstEnterGame();
	
	protected native void nativeSetShowChannelLogoDone(boolean isDone);
	
	
	protected native String nativeGetSelectLoginServerID();
		
	protected native void nativeBeginSetFBFriends();
	protected native void nativeAddFBFriend(String fbAccount, String name);
	protected native void nativeEndSetFBFriends();
	protected native boolean nativeClickBackBtn();
	
	protected native void nativeConfigAccount();
	public native void nativeLogoning();
	protected native int nativeIsGuestLogon();

	protected native void nativePostBuyProductResult(boolean success, String orderId, String appOrderId, String productId, String money);
		
	protected native void nativeAsyncDownloadSuccess(String downloadUrl);
	protected native void nativeAsyncDownloadFailed(String filePath,
			String errMsg);
	
}
