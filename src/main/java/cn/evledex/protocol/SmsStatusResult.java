package cn.evledex.protocol;

/**
 * sms:getStatus 的返回结果：免费条数、已发条数等。
 */
public class SmsStatusResult {

	/** 返回码，"S_OK" 表示成功 */
	public String code;

	public int zj;

	/** 总共免费条数 */
	public int allFreeCount;

	/** 已发条数 */
	public int sentCount;

	/** 当日发送量 */
	public int dateCount;

	/** 当月发送量 */
	public int monthCount;

	/** 每日可发条数 */
	public int dateSentCount;

	/** 权限金额 */
	public String money;

	/** 失败时的错误描述 */
	public String summary;
}
