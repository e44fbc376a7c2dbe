/*
 * Builds server addresses by appending a path name to the server_url string resource. Also builds
 * the parameters posted with requests: package name, version code and stored token.
 */
package com.vallenia.photomontage.config;

import android.content.Context;

import com.loopj.android.http.RequestParams;
import com.vallenia.photomontage.utils.AppConstants;
import com.vallenia.photomontage.utils.AppUtils;

import photomontage.bikephotoeditor.bikephotoframe.R;

/**
 * Where the app's server is (the server_url setting) and what every request posts.
 */
public class NetworkConfig {

    public static String getBaseUrl(Context context) {
        return context.getString(R.string.server_url);
    }

    public static String getAppDataUrl(Context context) {
        // No separator is added here, so server_url must end with one for the result to form a
        // path.
        return getBaseUrl(context) + "app_data";
    }

    public static String getIdeasUrl(Context context) {
        return getBaseUrl(context) + "ideas";
    }

    public static RequestParams getRequestParams(Context context) {
        RequestParams params = new RequestParams();
        params.put("package_name", context.getPackageName());
        params.put("version_code", String.valueOf(AppUtils.getVersionCode(context)));
        // Falls back to the default given here when no token has been stored.
        params.put("token", AppUtils.getString(context, AppConstants.TOKEN_KEY, ""));
        return params;
    }
}
