/*
 * Holds the outcome of one contact sync run: its time, its kind (action), whether it succeeded
 * (result), the local and server change counts and an error message. It also turns these into the
 * multi-line text a history row shows. Values arrive through the setters, and toString picks the
 * text from action and result.
 */
package com.chinamobile.icontacts.im.sync2.model;

import com.chinamobile.icontacts.im.app.prgdialog;

//同步记录数据实体
public class HistoryInfo {
	private String date;//同步时间
	/**
	 * Starts as a generic sync-error label, so a failed record whose message was never set still
	 * shows a reason.
	 */
	private String message = "同步异常";//异常信息
	private int add;//本地新增数
	private int replace;//替换数
	private int delete;//本地删除数
	private int serverAddIds;//服务器新增数
	private int serverUpdateIds;//服务器更新数
	private int serverDeleteIds;//服务器删除数
	private int serverskip;//跳过数
	private int action;//同步方式
	private int result;//同步结果
	private int serverequal=0;//服务器相等数
	private int serverfail=0;//服务器失败数
	private int serverseccess=0;
	private int serverafter;
	private int serverbefore;
	
	
	public void setDate(String date) {
		this.date = date;
	}
	public String getDate() {
		return date;
	}
	
	
	public void setAdd(int add) {
		this.add = add;
	}
	public void setReplace(int replace) {
		this.replace = replace;
	}
	public void setDelete(int delete) {
		this.delete = delete;
	}
	public void setServerAddIds(int serverAddIds) {
		this.serverAddIds = serverAddIds;
	}
	public void setServerUpdateIds(int serverUpdateIds) {
		this.serverUpdateIds = serverUpdateIds;
	}
	public void setServerDeleteIds(int serverDeleteIds) {
		this.serverDeleteIds = serverDeleteIds;
	}
	public void setServerskip(int serverskip) {
		this.serverskip = serverskip;
	}
	public void setAction(int action) {
		this.action = action;
	}
	public void setResult(int result) {
		this.result = result;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public int getAdd() {
		return add;
	}
	public int getReplace() {
		return replace;
	}
	public int getDelete() {
		return delete;
	}
	public int getServerAddIds() {
		return serverAddIds;
	}
	public int getServerUpdateIds() {
		return serverUpdateIds;
	}
	public int getServerDeleteIds() {
		return serverDeleteIds;
	}
	
	
	public int getAction() {
		return action;
	}
	public String getMessage() {
		return message;
	}
	public int getResult() {
		return result;
	}
	public int getServerSkip(){
		return serverskip;
	}
	
	/**
	 * Always opens with the sync-mode label. Action 2, 5 or 4 then adds a heading, followed by a
	 * count line from the matching prgdialog format string when result is 1, or by the error
	 * reason and message otherwise. Any other action yields only the label.
	 */
	public String toString(){
		StringBuffer buffer = new StringBuffer();
		buffer.append("同步方式:").append("   ");
		if (action == 2){
			buffer.append("同步联系人").append("\n");
			if (result == 1){
				// Fills seven values in this order: local add, replace and delete, then server
				// add, update, delete and skip.
				buffer.append(String.format(prgdialog.Sync_msg, add,replace,delete,serverAddIds,serverUpdateIds
						,serverDeleteIds,serverskip)).append("\n");
			}else{
				buffer.append("异常原因:\n").append(message).append("\n");
			}
		}
		if (action == 5){
			buffer.append("下载联系人").append("\n");
			if (result == 1){
				// The download text takes only the three local counts: add, replace and delete.
				buffer.append(String.format(prgdialog.Sync_download, add,replace,delete)).append("\n");
			}else{
				buffer.append("异常原因:\n").append(message).append("\n");
			}
		}
		if (action == 4){
			buffer.append("上传联系人").append("\n");
			if (result == 1){
				// The upload text takes only the four server-side counts: add, update, delete and
				// skip.
				buffer.append(String.format(prgdialog.Sync_upload,serverAddIds,serverUpdateIds
						,serverDeleteIds,serverskip)).append("\n");
			}else{
				buffer.append("异常原因:\n").append(message).append("\n");
			}
		}
		
		return buffer.toString();
	}
	
}
