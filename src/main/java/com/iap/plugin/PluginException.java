/*
 * Checked exception without a message, for invalid payment parameters or JSON failures.
 */
package com.iap.plugin;

class PluginException extends Exception {
}
