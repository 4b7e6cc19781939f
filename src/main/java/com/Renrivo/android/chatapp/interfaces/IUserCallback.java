/*
 * Callback that receives the changed User object when a user changes.
 */
package com.renrivo.android.chatapp.interfaces;

import com.renrivo.android.chat.db.model.User;

public interface IUserCallback {
    void onUserChanged(User user);
}
