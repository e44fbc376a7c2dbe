package com.vallenia.photomontage.utils;

/**
 * Preference keys, the asset read before a screen is ready, and request codes that keep clear of
 * the literal codes the screens use (108, 222, 292, 393, 444, 555, 666, 888, 9824, 0xBF, 0x124,
 * 0x189).
 */
public class AppConstants {
    public static final String TOKEN_KEY = "instance_token";
    public static final String ASSET_FILE = "texture.json";

    /**
     * Permission codes sit in 101 to 106 and activity request codes at 301 and 302, so none equals
     * a code the screens write literally.
     */
    public static final int CAMERA_PERMISSION_CODE = 101;
    public static final int GALLERY_PERMISSION_CODE = 102;
    public static final int MY_WORK_PERMISSION_CODE = 103;
    public static final int MY_IDEAS_PERMISSION_CODE = 104;
    public static final int MAIN_PERMISSION_CODE = 105;
    public static final int PERMISSION_REQUEST_CODE = 106;
    public static final int MY_WORK_REQUEST_CODE = 301;
    public static final int MY_IDEAS_REQUEST_CODE = 302;
}
