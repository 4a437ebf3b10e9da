/*
 * Holds one page of sms:getMContent results: the page numbers sit in plain public fields, and add
 * fills a private list of templates in arrival order.
 */
package cn.evledex.protocol;

import java.util.ArrayList;
import java.util.List;

/**
 * sms:getMContent 的返回结果：一个分类下某一页的短信范本。
 */
public class SmsMaterialResult {

	/** "S_OK" 表示解析成功，否则为 "ERROR" */
	public String code;

	public int pageIndex;

	/** 本页条数 */
	public int pageCount;

	public int totalPage;

	private final List<Material> materials = new ArrayList<Material>();

	/**
	 * 按返回顺序添加一条范本（只留内容）。
	 */
	public void add(String index, String type, String type2, String content) {
		Material material = new Material();
		material.content = content;
		materials.add(material);
	}

	public List<Material> getMaterials() {
		// Returns the list itself, not a copy, so callers see later additions.
		return materials;
	}

	/**
	 * 一条短信范本。
	 */
	public static class Material {
		public String content;
	}
}
