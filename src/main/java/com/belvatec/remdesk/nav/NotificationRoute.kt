/*
 * Builds and parses the result-notification intent for MainActivity. openResultIntent packs a ref
 * and nonce with a custom action and a per-ref data URI. parse turns both extras back into an
 * OpenResultRequest, or null.
 */
package com.belvatec.remdesk.nav

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.belvatec.remdesk.MainActivity

// Encodes/decodes the deep link used by the result notification. Only the opaque
// result ref and a nonce travel in the intent. dataUri gives each ref its own data URI.
object NotificationRoute {
    const val ACTION_OPEN_RESULT = "com.belvatec.remdesk.action.OPEN_RESULT"
    const val EXTRA_REF = "ref"
    const val EXTRA_NONCE = "nonce"

    // Refs and nonces are opaque ASCII tokens; a malformed extra is rejected.
    private val REF_FORMAT = Regex("^[A-Za-z0-9_-]{8,128}$")
    /**
     * A nonce is capped at 64 characters, half the ref limit; a seven-character token such as
     * abc1234 fails the minimum of eight.
     */
    private val NONCE_FORMAT = Regex("^[A-Za-z0-9_-]{8,64}$")

    fun isValidRef(ref: String?): Boolean = ref != null && REF_FORMAT.matches(ref)

    // Returns a request only when BOTH extras are present and well-formed; anything else
    // is silently dropped so arbitrary/malformed intent input cannot drive navigation.
    fun parse(ref: String?, nonce: String?): OpenResultRequest? =
        if (isValidRef(ref) && nonce != null && NONCE_FORMAT.matches(nonce)) {
            // The !! cannot throw here because isValidRef has already rejected a null ref.
            OpenResultRequest(ref!!, nonce)
        } else {
            null
        }

    /**
     * The same ref always yields the same Int, so repeated calls for one ref give the same code.
     */
    fun requestCode(ref: String): Int = ref.hashCode()

    fun dataUri(ref: String): String = "remdesk-notification://result/$ref"

    /**
     * CLEAR_TOP with SINGLE_TOP delivers the intent to an existing MainActivity at the top instead
     * of creating a new instance.
     */
    fun openResultIntent(context: Context, ref: String, nonce: String): Intent =
        Intent(context, MainActivity::class.java)
            .setAction(ACTION_OPEN_RESULT)
            .setData(Uri.parse(dataUri(ref)))
            .putExtra(EXTRA_REF, ref)
            .putExtra(EXTRA_NONCE, nonce)
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
}
