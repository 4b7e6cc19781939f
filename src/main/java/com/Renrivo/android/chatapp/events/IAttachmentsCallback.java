/*
 * A single no-argument callback, which the attachments fragment implements to refresh its list.
 */
package com.renrivo.android.chatapp.events;

public interface IAttachmentsCallback {

    void onAttachmentsChanged();
}
