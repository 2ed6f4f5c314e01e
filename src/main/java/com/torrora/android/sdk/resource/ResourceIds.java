/*
 * Re-exports resource ids from the app's generated R class under the names the SDK code uses, so
 * that code can refer to this class instead of the app package's R. The nested layout, id and
 * string classes mirror R's own groups, so a lookup reads like ResourceIds.id.web_view.
 */
package com.torrora.android.sdk.resource;

import com.daltavik.tw.gp.R;

/**
 * The SDK's resources, under the names that its screens and binders use.
 */
public final class ResourceIds {
    /**
     * Kept at top level rather than inside string. The string resources it and the string class
     * point at carry a qg_ prefix in R that the names here drop.
     */
    public static final int defaultErrorMessage = R.string.qg_default_error;

    public static final class layout {
        public static final int activity_official_recharge = R.layout.activity_official_recharge;
        public static final int simple_agreement = R.layout.simple_agreement;
        public static final int user_center = R.layout.user_center;
    }

    public static final class id {
        public static final int web_view = R.id.web_view;
        public static final int close_button = R.id.close_button;
        public static final int back_button = R.id.back_button;
        public static final int agreement_text = R.id.agreement_text;
        public static final int user_info = R.id.user_info;
        public static final int old_password = R.id.old_password;
        public static final int new_password = R.id.new_password;
        public static final int modify_password = R.id.modify_password;
        public static final int get_cdkey = R.id.get_cdkey;
        public static final int user_center_message = R.id.user_center_message;
    }

    public static final class string {
        public static final int float_button = R.string.qg_float_button;
        public static final int password_changed = R.string.qg_password_changed;
    }
}
