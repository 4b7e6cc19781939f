/*
 * Base cursor adapter whose subclasses supply their rows through getDataCursor; swapCursor reruns
 * that query and installs the result, and the construction context is kept for subclasses.
 */
package com.renrivo.android.chatapp.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

public abstract class ChatBaseCursorAdapter extends CursorAdapter {
    private Context m_context;

    public ChatBaseCursorAdapter(Context context) {
        super(context, null, true);
        m_context = context;
    }

    public void swapCursor() {
        // changeCursor closes the replaced cursor.
        changeCursor(getDataCursor());
    }

    protected Context getContext() {
        return m_context;
    }

    /**
     * Returns the rows to show, or null for an empty list.
     */
    protected abstract Cursor getDataCursor();

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return null;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
    }
}
