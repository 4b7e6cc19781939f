/*
 * Preference whose row is replaced by the layout_preference_logout layout; its three constructors
 * pass straight to Preference, so it can be created from XML or in code.
 */
package com.renrivo.android.chatapp.fragment;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrivo.android.chatapp.R;

public class LogOutPreference extends Preference
{

	public LogOutPreference(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	public LogOutPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);

	}

	public LogOutPreference(Context context)
	{
		super(context);
	}

	@Override
	public View onCreateView(ViewGroup parent)
	{
		// The superclass view is built but not used; the custom layout is inflated without
		// attaching, because the preference list adds the row itself.
		super.onCreateView(parent);
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return inflater.inflate(R.layout.layout_preference_logout, parent, false);
	}
}
