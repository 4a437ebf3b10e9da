/*
 * Unchecked, so it can be thrown without being declared in method signatures.
 */
package com.chinamobile.icontacts.im.message.exception;

/**
 * 彩信内容（大小、类型或分辨率）不符合限制时抛出。
 */
public class ContentRestrictionException extends RuntimeException {

	private static final long serialVersionUID = 1L;
}
