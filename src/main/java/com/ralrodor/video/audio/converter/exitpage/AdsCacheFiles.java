package com.ralrodor.video.audio.converter.exitpage;

/**
 * Where the exit page's "more apps" cache lives, set by ExitActivity.onCreate: the JSON file and
 * the prefix of the cached icon files; jsonSaved tells that writeAdsJson has written the JSON.
 */
public class AdsCacheFiles {

    public static String adsJsonPath;

    public static String closeFilePrefix;

    public static boolean jsonSaved;
}
