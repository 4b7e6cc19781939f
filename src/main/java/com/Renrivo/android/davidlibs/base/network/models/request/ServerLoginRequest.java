/*
 * Builds the WebBox login request from the app id, user name, device id, requested scopes and an
 * optional push config. The password is not stored; instead it is folded into AccessKey as the
 * lowercase hex MD5 of the challenge followed by the password. The two constructors differ only in
 * whether Push is set, and without it that field stays null.
 */
package com.renrivo.android.davidlibs.base.network.models.request;

import com.renrivo.android.davidlibs.base.network.models.Push;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

/**
 * Request class for WebBox API login
 *
 */
@SuppressWarnings("FieldCanBeLocal")
public class ServerLoginRequest extends BaseRequest
{
    private String            Appid, User;
    private String            AccessKey;
    private String            UniqueId;
    private ArrayList<String> Scopes;
    private Push              Push;

    public ServerLoginRequest(final String method, final String appId, final String user, final String challenge, final String password,
            final String uniqueId,
            final ArrayList<String> scopes)
    {
        super(method);
        this.Appid = appId;
        this.User = user;
        // The order matters: the challenge comes first, so challenge "ab" with password "cd"
        // hashes the string "abcd".
        this.AccessKey = md5(challenge + password);
        this.UniqueId = uniqueId;
        this.Scopes = scopes;
    }

    /**
     * Constructor
     *
     * @param method        (String)
     * @param appId         (String)
     * @param user          (String)
     * @param challenge     (String)
     * @param password      (String)
     * @param uniqueId      (String)
     * @param scopes        (ArrayList< String >)
     * @param push          (Push)
     */
    public ServerLoginRequest(final String method, final String appId, final String user, final String challenge, final String password,
            final String uniqueId,
            final ArrayList<String> scopes,
            final Push push)
    {
        super(method);
        this.Appid = appId;
        this.User = user;
        this.AccessKey = md5(challenge + password);
        this.UniqueId = uniqueId;
        this.Scopes = scopes;
        this.Push = push;
    }

    private static final String md5(final String s)
    {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance(MD5);
            // getBytes uses the platform default charset, so the hash of a non-ASCII password
            // depends on that encoding.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns a signed byte such as -1 into 255, giving "ff" rather
                // than "ffffffff".
                String h = Integer.toHexString(0xFF & aMessageDigest);
                // Pads single-digit values, so 10 becomes "a" and then "0a". Each byte yields two
                // characters, which makes the result 32 characters long.
                while (h.length() < 2) {
                    h = "0" + h;
                }
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // This line is reached only when MD5 is unavailable, and AccessKey is then the empty
        // string.
        return "";
    }
}
