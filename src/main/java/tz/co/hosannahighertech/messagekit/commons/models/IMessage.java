package tz.co.hosannahighertech.messagekit.commons.models;

import java.util.Date;

public interface IMessage {
	/**
	* @return message unique identifier.
	*/
	String getId();
	/**
	* @return message text
	*/
	String getText();

	/**
	 * Kept apart from getUser(). Nothing here ties the two together, so implementations keep them
	 * consistent.
	 */
	String getFromName();
	/**
	* @return info about message sender.
	*/
	IUser getUser();
	/**
	* @return time when message was created.
	*/
	Date getCreatedAt();

}
