/*
 * Holds app-wide constant strings for the privacy policy link and the StartApp ID.
 */
package com.valdalia.loveflowers;

public class Constants {
    public static String PRIVACY_POLICY_URL = "https://privacy.example/policy";
    // StartApp
    public static String startApp_AppId = "YOUR_STARTAPP_APP_ID";
}
