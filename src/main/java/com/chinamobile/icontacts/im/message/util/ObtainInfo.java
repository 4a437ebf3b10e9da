/*
 * Waits for an incoming SMS to carry a registration code and hands it to a single listener, or
 * tells the listener it timed out. One process-wide instance holds the listener and a Handler.
 * Setting a listener starts a 60-second timeout, and obtainRegisterInfo extracts the code and
 * posts it. Either outcome clears the listener.
 */
package com.chinamobile.icontacts.im.message.util;

import android.os.Handler;
import android.os.Message;

import com.chinamobile.icontacts.im.model.RegisterInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ObtainInfo {

	private static ObtainInfo mObtainInfo;

	private static final String TAG = ObtainInfo.class.getSimpleName();

	private static final int OBTAIN_TIME_OUT = 0;
	private static final int OBTAIN = 1;
	private static final long TIME_OUT = 60 * 1000;
	private final boolean mIsDebug = false;
	private OnObtainInfoListener mListener;

	public interface OnObtainInfoListener {
		/**
		 * 获取注册信息
		 */
		public void onObtain(RegisterInfo info);

		/**
		 * 获取注册信息超时
		 */
		public void onObtainTimeOut();
	}

	/**
	 * The Handler binds to the looper of the thread that first calls getInstance, so both
	 * callbacks run on that thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case OBTAIN_TIME_OUT:
				if (mListener != null) {
					mListener.onObtainTimeOut();
					mListener = null;
				}
				break;

			case OBTAIN:
				if (mListener != null) {
					mListener.onObtain((RegisterInfo) msg.obj);
					unregisterListener();
				}
				break;
			default:
				break;
			}
		}

	};

	private ObtainInfo() {

	}

	public synchronized static ObtainInfo getInstance() {
		if (mObtainInfo == null) {
			mObtainInfo = new ObtainInfo();
		}
		return mObtainInfo;
	}

	/**
	 * 设置获取信息监听
	 */
	public void setOnObtainInfoListener(OnObtainInfoListener listener) {
		// A null listener is ignored. A new one replaces any earlier listener and restarts the
		// 60-second timer.
		if (listener != null) {
			mListener = listener;

			mHandler.removeMessages(OBTAIN_TIME_OUT);
			mHandler.sendEmptyMessageDelayed(OBTAIN_TIME_OUT, TIME_OUT);
		}
	}

	/**
	 * 获取短消息中的注册信息
	 */
	public void obtainRegisterInfo(String content) {
		// Content is ignored when no listener waits. The verification-code keyword is checked
		// before the password keyword, so a message containing both is treated as a verification
		// code.
		if (mListener != null) {
			RegisterInfo rido = null;
			boolean isObtain = false;
			if (content.contains("验证码")) {
				rido = new RegisterInfo();
				rido.setCode(getCode(content, "TYPE_IDENTIFYING"));
				rido.setType("TYPE_IDENTIFYING");
				isObtain = true;
			} else if (content.contains("密码")) {
				rido = new RegisterInfo();
				rido.setCode(getCode(content, "TYPE_PASSWORD"));
				rido.setType("TYPE_PASSWORD");
				isObtain = true;
			}
			if (isObtain) {
				Message message = mHandler.obtainMessage(OBTAIN);
				message.obj = rido;
				message.sendToTarget();
				mHandler.removeMessages(OBTAIN_TIME_OUT);
			}
		}
	}

	/**
	 * 从短消息中获取code码
	 */
	private String getCode(String content, String type) {
		// Takes the first run of digits at or after the first occurrence of the keyword. For
		// example, the keyword followed by " is 123456, valid 5 minutes" yields "123456". With no
		// digits, the code is null.
		String m = null;
		String code = null;
		if (type.equals("TYPE_IDENTIFYING")) {
			m = "验证码";
		} else if (type.equals("TYPE_PASSWORD")) {
			m = "密码";
		}
		if (m != null) {
			Pattern p = Pattern.compile("\\d+");
			String sub = content.substring(content.indexOf(m), content.length());
			Matcher m1 = p.matcher(sub);
			if (m1.find()) {
				code = m1.group(0);
			}
		}
		return code;
	}

	/**
	 * 取消监听
	 */
	public void unregisterListener() {
		// Clearing the listener also cancels the pending timeout, so it cannot fire later.
		mListener = null;
		mHandler.removeMessages(OBTAIN_TIME_OUT);
	}

}
