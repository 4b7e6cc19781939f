/*
 * Single-method callback that reports success or failure as one boolean.
 */
package com.renrivo.android.chatapp.interfaces;

public interface IGeneralCallback {
    void onCallback(boolean success);
}
