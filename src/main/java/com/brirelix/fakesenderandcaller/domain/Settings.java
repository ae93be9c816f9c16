/*
 * Serializable holder for one message's contact details, text, display time and sound, passed
 * between components as the "settings" intent extra.
 */
package com.brirelix.fakesenderandcaller.domain;

import java.io.Serializable;

public class Settings implements Serializable {
	private static final long serialVersionUID = 1L;

	public String contactNumber;
	public String contactName;
	public String contactPhotoUriPath;
	
	public String smsNotificationTime;
	public String smsMsg;
	
	public String ringtoneUriPath;
}
