/*
 * Offers one static setup method that takes an activity and does nothing.
 */
package com.renrivo.android.chatapp.helper;

import android.app.Activity;

public class AppCenterSDKHelper {

    public static void setUpAppCenterSdk(Activity activity) {
    }
}
