package cn.evledex.protocol;

/**
 * sms:send 的返回结果。
 */
public class SmssendResult {

	/** 返回码，"S_OK" 表示发送成功 */
	public String code;

	/** 失败时的错误描述 */
	public String summary;

	/** 失败时的无效接收人号码 */
	public String invalidReceivers;
}
