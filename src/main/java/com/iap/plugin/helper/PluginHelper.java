package com.iap.plugin.helper;

/**
 * Kept by IapPlugin for its lifetime; it holds nothing yet.
 */
public class PluginHelper {
}
