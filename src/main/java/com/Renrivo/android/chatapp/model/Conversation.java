/*
 * A conversation model that can be sent through a Parcel. It writes and reads its name, ID, group
 * flag, multiple name, participants, more-available flag, owner, image key and query user ID in
 * one fixed order.
 */
package com.renrivo.android.chatapp.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Conversation extends com.renrivo.android.chat.db.model.Conversation implements Parcelable {

	/**
	 * Lets Android rebuild Conversation objects, and arrays of them, from a Parcel.
	 */
	public static final Creator<Conversation> CREATOR = new Creator<Conversation>() {
		@Override
		public Conversation createFromParcel(Parcel in) {
			return new Conversation(in);
		}

		@Override
		public Conversation[] newArray(int size) {
			return new Conversation[size];
		}
	};

	public Conversation() {
		super();
	}

	public Conversation(com.renrivo.android.chat.db.model.Conversation originalConversation) {
		super(originalConversation);
	}

	/**
	 * The fields must be read in exactly the order writeToParcel writes them. Any change to one
	 * method must be mirrored in the other, or later fields get shifted values.
	 */
	protected Conversation(Parcel in) {
		Name = in.readString();
		id = in.readString();
		IsGroup = in.readInt() == 1;

		setMultipleName(in.readString());

		// readStringList fills a list that already exists, so an empty one is made first.
		Participants = new ArrayList<String>();
		in.readStringList(Participants);

		setIsMoreAvailable(in.readInt() == 1);
		Owner = in.readString();
		setImageKey(in.readString());
		setQueryUserID(in.readString());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(Name);
		dest.writeString(id);
		// Booleans are written as 1 or 0 and read back by comparing with 1.
		dest.writeInt(IsGroup ? 1 : 0);

		dest.writeString(getMultipleName());

		dest.writeStringList(getParticipants());

		dest.writeInt(isMoreAvailable() ? 1 : 0);

		dest.writeString(Owner);
		dest.writeString(getImageKey());
		dest.writeString(getQueryUserID());
	}
}
