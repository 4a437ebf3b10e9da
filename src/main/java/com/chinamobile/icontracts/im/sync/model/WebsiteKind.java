/*
 * Website entry that stores its URL in DataKind's inherited value field and adds a label.
 */
package com.chinamobile.icontracts.im.sync.model;

public class WebsiteKind extends DataKind{

	String label;
	
	public String getUrl(){
		return value;
	}
	
	public void setUrl(String url){
		value = url;
	}
	
	public String getLabel(){
		return label;
	}
	
	public void setLabel(String label){
		this.label = label;
	}
}
