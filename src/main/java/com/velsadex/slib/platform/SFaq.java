package com.velsadex.slib.platform;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SBrowserActivity;
import com.velsadex.slib.activity.STermsOfUseActivity;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SDateTime;

/**
 * The FAQ page from the server, in the in-app browser. Opening it clears its red dot.
 */
public class SFaq {
    public static void startActivity(SActivityBase activity) {
        SConfigsBase.setFaqCheckTimestamp(SDateTime.getEpochTime());
        String url = SAppInfo.getApiUrlPrefix(activity) + "groups/web?page=faq" + STermsOfUseActivity.urlParams(activity);
        SBrowserActivity.startActivity(activity, activity.getString(R.string.slib_faq), url, "", url);
    }
}
