package com.torrora.android.sdk.model;

/**
 * Where OfficialRechargeActivity finds the web recharge page.
 */
public class RechargeConfig {
    /**
     * Static and public, so every reader sees whatever was last assigned to it.
     */
    public static String rechargeUrl = "";
}
