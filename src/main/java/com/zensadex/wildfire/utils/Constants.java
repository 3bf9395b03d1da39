package com.zensadex.wildfire.utils;

public class Constants {

    /**
     * Key for the YouTube player. No working key is held here.
     */
    public static final String YOUTUBE_API_KEY = "";
}
