package cn.evledex.protocol;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * sms:getMaterial 的返回结果：短信范本的分类目录。可放入 Intent 传给精选短信界面。
 */
public class SmsMaterialCategoriesResult implements Serializable {

	private static final long serialVersionUID = 1L;

	/** "S_OK" 表示解析成功，否则为 "ERROR" */
	public String code;

	/** 一级目录：名称 -> id，保持返回的顺序 */
	public Map<String, String> categories = new LinkedHashMap<String, String>();

	/** 二级目录：一级目录名称 -> (名称 -> id) */
	public Map<String, Map<String, String>> childrenCategories = new LinkedHashMap<String, Map<String, String>>();
}
