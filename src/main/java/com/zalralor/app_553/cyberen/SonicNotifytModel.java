/*
 * Serializable bean for one content item: numeric content id, activation id, title, description,
 * URL, expiry and deleted flag. Each has a getter and a setter that stores the value as given,
 * with no checks.
 */
package com.zalralor.app_553.cyberen;

import java.io.Serializable;

/**
 * Serializable holder for one CybeRen content item; the string constants are key names, not
 * field values.
 */
public class SonicNotifytModel implements Serializable {
	
	/**
	 * Fixed at 1, so Java serialization treats streams from any form of this class with the same
	 * value as compatible.
	 */
	private static final long serialVersionUID = 1L;

	public static final String TAG = SonicNotifytModel.class.getName();
	
	public static final String ID = "id";
	public static final String TITLE = "title";
	public static final String DESCRIPTION = "description";
	public static final String LINK = "link";
	
	private long contentId;
	private String activationId;
	private String title;
	private String description;
	private String contentUrl;
	private long expiresOn;
	private boolean deleted;
	
	/**
	 * Leaves contentId and expiresOn at 0, the strings null and deleted false until the setters
	 * are called.
	 */
	public SonicNotifytModel () {
		
	}
	
	public void setContentId(long id) {
		this.contentId = id;
	}
	
	public long getContentId() {
		return this.contentId;
	}
	
	public void setActivationId(String id) {
		this.activationId = id;
	}
	
	public String getActivationId() {
		return this.activationId;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getTitle() {
		return this.title;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getDescription() {
		return this.description;
	}
	
	public void setContentUrl(String id) {
		this.contentUrl = id;
	}
	
	public String getContentUrl() {
		return this.contentUrl;
	}
	
	public void setExpiresOn(long id) {
		this.expiresOn = id;
	}
	
	public long getExpiresOn() {
		return this.expiresOn;
	}
	
	public void setDeleted(boolean id) {
		this.deleted = id;
	}
	
	public boolean getDeleted() {
		return this.deleted;
	}
}
