/*
 * Argument-free callback for user list changes; UserOverviewFragment implements it to refresh.
 */
package com.renrivo.android.chatapp.interfaces;

public interface IUsersCallback {
    void onUsersChanged();
}
