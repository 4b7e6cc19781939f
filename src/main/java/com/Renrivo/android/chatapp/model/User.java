/*
 * A user model with static helpers that turn a state number into a color or a label and a location
 * key into localized text. Only its name is written to a Parcel.
 */
package com.renrivo.android.chatapp.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.renrivo.android.chatapp.R;

public class User extends com.renrivo.android.chat.db.model.User implements Parcelable {

	public static final Creator<User> CREATOR = new Creator<User>() {
		@Override
		public User createFromParcel(Parcel in) {
			return new User(in);
		}

		@Override
		public User[] newArray(int size) {
			return new User[size];
		}
	};

	public User(com.renrivo.android.davidlibs.base.network.models.User originalUser) {
		super(originalUser);
	}

	/**
	 * Values 1 and 2 get their own colors, and every other value gets the available color. For
	 * example, with three status entries, both 3 and 7 end up as available.
	 */
	public static int getStateColor(Context _context, int _state) {
		if (_state > _context.getResources().getStringArray(R.array.user_status).length) {
			_state = 0;
		}

		switch (_state) {
			case 0:
				return _context.getResources().getColor(R.color.user_state_available);
			case 1:
				return _context.getResources().getColor(R.color.user_state_not_available);
			case 2:
				return _context.getResources().getColor(R.color.user_state_do_not_disturb);
		}

		return _context.getResources().getColor(R.color.user_state_available);
	}

	public static String getStateString(Context _context, int _state) {
		String[] states = _context.getResources().getStringArray(R.array.user_status);
		// Values at or past the end of the user_status array fall back to entry 0. _state must not
		// be negative.
		if (_state >= states.length)
			_state = 0;
		return states[_state];
	}

	public static String getChatLocation(Context _context, String _location) {
		return getChatLocation(_context, _location, false);
	}

	/**
	 * Looks the key up case-insensitively in user_location and returns the entry at the same index
	 * in user_location_localized, so the two arrays must line up. An unmatched key is returned
	 * unchanged, and an empty one becomes the default text when _returnDefault is true.
	 */
	public static String getChatLocation(Context _context, String _location, boolean _returnDefault) {
		if (!TextUtils.isEmpty(_location)) {
			String[] ci_values = _context.getResources().getStringArray(R.array.user_location);
			String[] values = _context.getResources().getStringArray(R.array.user_location_localized);

			for (int i = 0; i < ci_values.length; i++) {
				if (_location.equalsIgnoreCase(ci_values[i])) {
					_location = values[i];
					break;
				}
			}
		}

		if (_returnDefault && TextUtils.isEmpty(_location)) {
			return _context.getString(R.string.IDS_CHAT_DEF_LOCATION);
		}

		return _location;
	}

	/**
	 * Only the name survives writing to and reading from a Parcel, and the other fields are not
	 * restored.
	 */
	protected User(Parcel in) {
		Name = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(Name);
	}
}
