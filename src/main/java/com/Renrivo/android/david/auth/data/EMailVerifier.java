/*
 * Accepts an address only if it is non-empty and fully matches Android's built-in email pattern.
 */
package com.renrivo.android.david.auth.data;

import android.text.TextUtils;
import android.util.Patterns;

public class EMailVerifier {

    public static boolean validateAddress(String address) {

        if (TextUtils.isEmpty(address)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(address).matches();
        }

    }
}
