/*
 * Keeps the fixed policy address, checks candidate addresses with isAcceptable, and opens the
 * policy. The open path validates URL, tries a Custom Tab, then a plain VIEW intent, and reports
 * the result as OpenResult. urlForBuild is a separate path: it picks between URL and a debug
 * override. open always launches URL itself and never consults urlForBuild.
 */
package com.belvatec.remdesk.ui.settings

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.browser.customtabs.CustomTabsIntent

import com.belvatec.remdesk.BuildConfig

/**
 * Settings->Privacy policy. This is the single source of truth for the policy's address.
 *
 * The launch prefers [CustomTabsIntent] but falls back to [Intent.ACTION_VIEW] when launching the Custom Tab throws
 * [android.content.ActivityNotFoundException]. If no browser is installed at all, both launches throw and [open]
 * returns [OpenResult.NoBrowser] instead of crashing.
 */
object PrivacyPolicy {

    /** The policy's address. */
    const val URL = "https://docs.example/app/privacy"

    /**
     * Is [url] an address worth launching? It must be https, contain no whitespace, and have a non-empty host that
     * contains a dot and no '@'.
     */
    fun isAcceptable(url: String): Boolean {
        if (!url.startsWith("https://")) return false
        if (url.any { it.isWhitespace() }) return false
        val host = url.removePrefix("https://").substringBefore('/').substringBefore('?').substringBefore('#')
        return host.isNotEmpty() && host.contains('.') && '@' !in host
    }

    /**
     * Open the policy in the best available browser, re-validating [URL] first so a non-https / malformed address
     * fails fast rather than launching something bogus. Returns what actually happened, so the caller can tell the
     * user when there is no browser.
     */
    fun open(context: Context): OpenResult {
        // A failing check throws IllegalStateException before any intent is built, so a bad
        // constant surfaces as a crash rather than as NoBrowser.
        check(isAcceptable(URL)) { "privacy policy address is not a safe https URL" }
        val uri = Uri.parse(URL)
        return try {
            // launchUrl starts an activity, so it throws ActivityNotFoundException when nothing
            // can handle the intent.
            CustomTabsIntent.Builder().build().launchUrl(context, uri)
            OpenResult.Opened
        } catch (e: ActivityNotFoundException) {
            // No Custom Tabs provider on this device: fall back to a plain VIEW intent.
            try {
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an Activity,
                // such as an application context.
                context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                OpenResult.Opened
            } catch (e: ActivityNotFoundException) {
                // No browser installed at all.
                OpenResult.NoBrowser
            }
        }
    }

    /** Outcome of [open]: on success, or on a device with no browser to hand the user to. */
    enum class OpenResult { Opened, NoBrowser }

    /**
     * Release builds always resolve to [URL]. A debug build may override it with another acceptable address.
     */
    fun urlForBuild(debugOverride: String? = null): String =
        if (BuildConfig.DEBUG && debugOverride != null && isAcceptable(debugOverride)) {
            debugOverride
        } else {
            URL
        }
}
