package cn.landenia.dingding.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import cn.landenia.core.OdinErrorCode;
import cn.landenia.core.OdinLog;
import cn.landenia.core.LandeNiaSDK;

import java.security.MessageDigest;

public class DingdingCore {

	/**
	 * Default for a reply intent with no command extra; handleIntent returns false for it.
	 */
	public static final int COMMAND_UNKNOWN = 0;

	/** 鉴权 */
	public static final int COMMAND_SENDAUTH = 1;

	/** 消息携带内容 */
	public static final int COMMAND_SENDMESSAGE_TO_DD = 2;

	/** 钉钉调用第三应用发送消息给第三应用 */
	public static final int COMMAND_GETMESSAGE_FROM_DD = 3;

	/** 钉钉调用第三应用显示消息 */
	public static final int COMMAND_SHOWMESSAGE_FROM_DD = 4;

	/** 新鉴权 */
	public static final int COMMAND_SENDAUTH_V2 = 100;

	/**
	 * Set by registerApp and sent with every sendReq; it stays null until registerApp runs.
	 */
	private String appId;

	public boolean registerApp(String appid) {

		// Stored before the signature check, so the id is kept even when registration then fails.
		this.appId = appid;

		if (!checkSumConsistent()) {
			OdinLog.getInstance().d("register app failed for dingding app signature check failed");
			return false;
		}

		String action = "com.dd.plugin.openapi.Intent.ACTION_HANDLE_APP_REGISTER";

		Intent intent = new Intent(action);

		String current_pkg_name = LandeNiaSDK.getContext().getPackageName();

		// The SDK version constant is also sent by sendReq, and the two must stay in step.
		intent.putExtra("android.intent.ding.EXTRA_MESSAGE_SDK_VERSION", 20151125);
		intent.putExtra("android.intent.ding.EXTRA_MESSAGE_APP_PACKAGE_NAME", current_pkg_name);

		intent.putExtra("android.intent.ding.EXTRA_CALLBACK_MESSAGE_CONTENT",
				"dd://registerapp?appid=" + appid);

		String md5_of_current_pkg_signature = getMD5Signature(current_pkg_name);
		intent.putExtra("android.intent.ding.EXTRA_MESSAGE_APP_SIGNATURE",
				md5_of_current_pkg_signature);

		// The second argument means only receivers holding that permission get the broadcast.
		LandeNiaSDK.getContext().sendBroadcast(intent,
				"com.alibaba.android.rimet.permission.MM_MESSAGE");

		return true;

	}

	// ==========================
	// 注册时，钉钉的本地校验
	// ==========================

	private boolean checkSumConsistent() {

		OdinLog.getInstance().d("checking signature of dingding client...");

		// The whole concatenated digest must equal one 32-char hex value, so a client signed with
		// more than one certificate (64+ chars) never matches. A missing client gives null, which
		// fails the comparison.
		String dd_gen_sig = getMD5Signature("com.alibaba.android.rimet");
		if (TextUtils.equals(dd_gen_sig, "d2cef93010963d9273440efe6a05dd8d")) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Builds a hex MD5 string for each signing certificate and joins them in order. For example,
	 * one certificate gives 32 chars and two give 64. Returns null if the package is missing, the
	 * name is empty or there are no signatures.
	 */
	public static String getMD5Signature(String targetPackageName) {

		Signature[] signatures = getRawSignature(targetPackageName);
		if ((signatures == null) || (signatures.length == 0)) {
			return null;
		}

		StringBuffer buffer = new StringBuffer();

		for (int i = 0; i < signatures.length; ++i) {

			String signatureSummary = getMessageDigest(signatures[i]
					.toByteArray());
			buffer.append(signatureSummary);

		}

		return buffer.toString();

	}

	/**
	 * Returns null for an empty name or an unknown package instead of throwing, so callers can
	 * treat "not installed" as a null result.
	 */
	private static Signature[] getRawSignature(String targetPackageName) {

		if ((targetPackageName == null) || (targetPackageName.length() == 0)) {
			return null;
		}

		PackageManager packageManager = LandeNiaSDK.getContext()
				.getPackageManager();

		PackageInfo packageInfo;
		try {

			packageInfo = packageManager.getPackageInfo(
					targetPackageName,
					PackageManager.GET_SIGNATURES);

			if (packageInfo == null) {

				return null;
			}

		}

		catch (PackageManager.NameNotFoundException e) {

			OdinLog.getInstance().d(e);
			return null;

		}

		return packageInfo.signatures;

	}

	/**
	 * Returns the MD5 of the bytes as lowercase hex, two chars per byte, or null if hashing
	 * throws.
	 */
	public static final String getMessageDigest(byte[] bytes) {

		char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a',
				'b', 'c', 'd', 'e', 'f' };

		try {

			MessageDigest messageDigest = MessageDigest.getInstance("MD5");

			messageDigest.update(bytes);

			bytes = messageDigest.digest();

			int length = bytes.length;

			char[] hexChars = new char[length * 2];
			int index = 0;

			for (int i = 0; i < length; ++i) {

				// The byte is sign-extended; masking with 0xF keeps only the nibble. For example,
				// 0xAB (-85) becomes 0xFFFFFFAB, then >>>4 &0xF gives 0xA for 'a' and &0xF gives
				// 0xB for 'b'.
				int value = bytes[i];
				hexChars[index++] = hexDigits[value >>> 4 & 0xF];
				hexChars[index++] = hexDigits[value & 0xF];
			}

			return new String(hexChars);

		}

		catch (Exception e) {

			OdinLog.getInstance().d(e);
			return null;
		}
	}

	/**
	 * True only when the client package exists and its signature passes checkSumConsistent.
	 */
	public boolean isAvailable() {
		try {
			PackageInfo pkg = LandeNiaSDK.getContext().getPackageManager()
					.getPackageInfo("com.alibaba.android.rimet", PackageManager.GET_ACTIVITIES);
			if (pkg != null && checkSumConsistent()) {
				return true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			OdinLog.getInstance().d(e);
			return false;
		}
		return false;
	}

	/**
	 * Throws rather than returning false on bad arguments or a launch failure, so the true result
	 * only means the activity was started.
	 */
	public boolean sendReq(DingdingReq req) throws Throwable {
		if (!req.checkArgs()) {
			throw new Throwable(OdinErrorCode.UnKnownFailed.getMessage() + "缺少参数，请检查");
		}

		Intent intent = initIntentByScene(req.scene);

		Bundle bundle = new Bundle();
		// The request writes its own command type, transaction and scene first. The identity
		// extras below are added after, so on a key clash they win.
		req.toBundle(bundle);

		intent.putExtras(bundle);

		String pkgName = LandeNiaSDK.getContext().getPackageName();

		String signature = getMD5Signature(pkgName);

		intent.putExtra("android.intent.ding.EXTRA_MESSAGE_SDK_VERSION", 20151125);
		intent.putExtra("android.intent.ding.EXTRA_MESSAGE_APP_PACKAGE_NAME", pkgName);
		intent.putExtra("android.intent.ding.EXTRA_ACTION_TYPE", "outShare");

		intent.putExtra("android.intent.ding.EXTRA_MESSAGE_APP_SIGNATURE", signature);
		intent.putExtra("android.intent.ding.EXTRA_MESSAGE_APP_ID", appId);

		// Required because the SDK context may not be an Activity, and starting an activity from
		// such a context needs a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try {

			LandeNiaSDK.getContext().startActivity(intent);

		}

		catch (Exception e) {

			OdinLog.getInstance().d(e);

			throw new Throwable(OdinErrorCode.UnKnownFailed.getMessage()
					+ "startActivity fail");
		}

		return true;
	}

	/**
	 * Unknown scenes fall back to the forward-to-friend URI, the same as DD_SCENE_SESSION.
	 */
	private Intent initIntentByScene(int scene) {
		if (scene == DingdingReq.DD_SCENE_SESSION) {
			return initSendFriendIntent();
		} else if (scene == DingdingReq.DD_SCENE_DING) {
			return initSendDingIntent();
		} else if (scene == DingdingReq.DD_SCENE_AUTH) {
			return initSendByAuthIntent();
		} else {
			return initSendFriendIntent();
		}
	}

	private Intent initSendFriendIntent() {
		return initIntentByScheme("dingtalk://qr.dingtalk.com/im/forward.html");
	}

	private Intent initSendByAuthIntent() {
		return initIntentByScheme("dingtalk://qr.dingtalk.com/im/send_auth.html");
	}

	private Intent initSendDingIntent() {
		return initIntentByScheme("dingtalk://qr.dingtalk.com/ding/create");
	}

	private Intent initIntentByScheme(String scheme) {
		return new Intent(
				"android.intent.action.VIEW",
				Uri.parse(scheme));
	}

	/**
	 * Returns true only when the intent names a package, a handler is present and the command type
	 * is one of the five known ones. Replies go to handler.onResp, and incoming messages go to the
	 * activity's hooks.
	 */
	public boolean handleIntent(final DingdingHandlerActivity activity,
								final DingdingHandler handler) {

		Intent intent = activity.getIntent();

		if (intent == null) {
			return false;
		}

		String pkgName = intent
				.getStringExtra("android.intent.ding.EXTRA_MESSAGE_APP_PACKAGE_NAME");

		// A null handler means no authorize or share call has set one on the helper, so the reply
		// is dropped.
		if (pkgName == null || pkgName.length() == 0 || handler == null) {
			return false;
		}

		int cmd = intent.getIntExtra("android.intent.ding.EXTRA_COMMAND_TYPE",
				COMMAND_UNKNOWN);

		switch (cmd) {

		case COMMAND_SENDAUTH: {

			SendMessageResp sendMessageResp = new SendMessageResp(
					intent.getExtras());

			handler.onResp(sendMessageResp);

			return true;
		}

		case COMMAND_SENDMESSAGE_TO_DD: {

			SendMessageResp sendMessageResp = new SendMessageResp(
					intent.getExtras());

			handler.onResp(sendMessageResp);

			return true;
		}

		// Commands 3 and 4 carry a request from the client, not a response. They reach the
		// activity callbacks, which do nothing unless a subclass overrides them.
		case COMMAND_GETMESSAGE_FROM_DD: {

			SendMessageReq sendMessageReq = new SendMessageReq(
					intent.getExtras());

			activity.onGetMessageFromDingdingReq(sendMessageReq.mediaMessage);

			return true;
		}

		case COMMAND_SHOWMESSAGE_FROM_DD: {

			SendMessageReq sendMessageReq = new SendMessageReq(
					intent.getExtras());

			activity.onShowMessageFromDingdingReq(sendMessageReq.mediaMessage);

			return true;
		}

		case COMMAND_SENDAUTH_V2: {

			SendAuth.Resp resp = new SendAuth.Resp(intent.getExtras());

			handler.onResp(resp);

			return true;
		}

		default:
			break;
		}

		return false;

	}

	/**
	 * Same check as isAvailable but with a caller-given context. A null context ends up in the
	 * NullPointerException branch and returns false.
	 */
	public boolean isDDAppInstalled(Context context) {
		try {
			// 得到PackageManager对象
			PackageManager pm = context.getPackageManager();
			// 得到packageinfo
			PackageInfo packageInfo = pm.getPackageInfo("com.alibaba.android.rimet",
					PackageManager.GET_SIGNATURES);
			if ((packageInfo != null) && checkSumConsistent()) {

				return true;
			} else {
				return false;
			}
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		} catch (NullPointerException e) {
			return false;
		}

	}

	/**
	 * Returns 0 when the client is missing or fails the signature check, so any request that needs
	 * a version above 0 is refused.
	 */
	public int getDDSupportAPI(Context context) {

		if (!isDDAppInstalled(context)) {
			Log.e("DDShareApiV2", "open dd app failed, not installed or signature check failed");
			return 0;
		}
		return getSdkVersionFromMetaData(context, 0);
	}

	/**
	 * Returns the given default when the client is missing or has no metadata bundle. If the
	 * bundle exists but lacks the key, getInt returns 0.
	 */
	public static int getSdkVersionFromMetaData(Context context, int sdk_version)
	{
		try
		{
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo("com.alibaba.android.rimet",
					PackageManager.GET_META_DATA);
			if (ai.metaData != null)
			{
				sdk_version = ai.metaData.getInt("android.intent.ding.SHARE_SDK_KEY");
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (NullPointerException e)
		{
			e.printStackTrace();
		}
		return sdk_version;
	}
}
