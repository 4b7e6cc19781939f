/*
 * A chat message that can report whether the current user sent it and lazily turns its text
 * timestamp into a Date.
 */
package com.renrivo.android.chatapp.model;

import com.renrivo.android.chat.db.model.Message;
import com.renrivo.android.chatapp.model.enums.ChatMessageType;

import java.util.Date;

public class ChatMessage extends Message {
	/**
	 * Cached result of getDate, filled on its first call with a TimeStamp.
	 */
	private Date m_date;

	public ChatMessage(com.renrivo.android.davidlibs.chat.network.models.Message _message) {
		super(_message);
	}

	public ChatMessageType getType(String _myUserID) {
		// The sender is compared case-insensitively, and a null sender counts as PARTNER.
		if (null != Sender && Sender.equalsIgnoreCase(_myUserID))
			return ChatMessageType.OWN;
		else
			return ChatMessageType.PARTNER;
	}

	public Date getDate() {
		// TimeStamp is parsed as epoch milliseconds once. A null TimeStamp returns null and is
		// tried again on the next call. Non-numeric text makes Long.parseLong throw
		// NumberFormatException.
		if (m_date == null && null != TimeStamp)
			m_date = new Date(Long.parseLong(TimeStamp));
		return m_date;
	}
}
