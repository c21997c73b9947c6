/*
 * Token set with a refresh expiry in epoch seconds; the field names are the JSON keys.
 */
package com.meltaza.app.auth;

public class UserData {
    public int refreshTokenExpireTimestamp;
    public String accessToken;
    public String refreshToken;
}
