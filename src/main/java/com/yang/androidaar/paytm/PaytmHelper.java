/*
 * Entry point for a Paytm payment request. It stores the caller's callback, parses pay_type from
 * the payment JSON, then reports the result as an error code and message. While config stays null
 * the checks against it do not throw, so every pay call ends by sending code 38 with the text
 * RESPMSG=payHandler is null, provided a callback was given.
 */
package com.yang.androidaar.paytm;

import android.app.Activity;
import android.util.Log;

import com.yang.androidaar.AppConstants;
import com.yang.androidaar.LogUtil;

import org.json.JSONObject;

public class PaytmHelper {
	// 从未被赋值，始终为 null
	private PaytmConfig config;
	static PaytmHelper instance;
	private AppConstants.IntStringCallback callback = null;

	private PaytmHelper() {
	}

	private void verifyConfig() {
		if (config != null) {
			throw new NullPointerException();
		}
	}

	public static PaytmHelper getInstance() {
		if (instance == null) {
			instance = new PaytmHelper();
		}
		return instance;
	}

	/**
	 * A null callback silently drops the result.
	 */
	private void notifyCallback(int errno, String msg) {
		if (null != callback) {
			callback.onIntString(errno, msg);
		}
	}

	/**
	 * 发起支付<br>
	 * 支付结果通过 notifyCallback() 回到pay函数传入的callback
	 *
	 * @param activity
	 * @param payInfo
	 */
	private void startPayment(Activity activity, String payInfo) {
		refreshPayHandler(payInfo);
		if (config != null) {
			throw new NullPointerException();
		}
		LogUtil.logDebug("---- PaytmHelper ", " payHandler is null ");
		// Reached on every call, since nothing before it returns; both the code and the message
		// are fixed.
		notifyCallback(38, "RESPMSG=payHandler is null");
	}

	private void refreshPayHandler(String s) {
		try {
			// Malformed JSON or a missing "pay_type" is caught and logged, and startPayment still
			// goes on to the fixed error report.
			JSONObject payInfoJson = new JSONObject(s);
			String payType =  payInfoJson.getString("pay_type");
			if (config != null) {
				throw new NullPointerException();
			}
			verifyConfig();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("---- PaytmHelper ", " refreshPayHandler JSONException: " + e.getMessage());
		}
	}

	public void pay(Activity activity, String payInfo, AppConstants.IntStringCallback callback) {
		// Replaces any earlier callback stored in the shared instance.
		this.callback = callback;
		startPayment(activity, payInfo);
	}

}
