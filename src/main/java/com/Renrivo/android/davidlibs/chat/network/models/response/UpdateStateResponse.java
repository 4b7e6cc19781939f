/*
 * Declares no members, so it carries only what BaseResponse provides.
 */
package com.renrivo.android.davidlibs.chat.network.models.response;

import com.renrivo.android.davidlibs.base.network.models.response.BaseResponse;

public class UpdateStateResponse extends BaseResponse {
}
