/*
 * Checked exception that carries only a message; Util.loadXml throws it when parsing fails.
 */
package cn.evledex.exception;

/**
 * 短信服务请求失败：无网络、HTTP状态不是200，或者返回内容无法解析。
 */
public class XmailException extends Exception {

	private static final long serialVersionUID = 1L;

	public XmailException(String message) {
		super(message);
	}
}
