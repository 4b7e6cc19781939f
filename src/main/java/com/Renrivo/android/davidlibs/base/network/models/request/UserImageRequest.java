/*
 * Asks for a user's image by id, limited to a maximum height, using the USER_IMAGE method and the
 * given access token.
 */
package com.renrivo.android.davidlibs.base.network.models.request;

import com.renrivo.android.davidlibs.base.network.BaseMethods;

/**
 * UserImageRequest class for the WebBox API.
 *
 */
public class UserImageRequest extends BaseRequest
{
    private String id;
    private int    MaxHeight;

    public UserImageRequest(String accessToken, String id, int maxHeight)
    {
        super(BaseMethods.USER_IMAGE, accessToken);
        this.id = id;
        MaxHeight = maxHeight;
    }
}
