/*
 * Only the latest nonce is remembered: the sequence A, A, B, A yields true, false, true, true.
 */
package com.belvatec.remdesk.nav

// One-shot nonce consumption: a repeat of the last nonce is rejected, while a
// different nonce (even for the same ref) is accepted.
class NonceGuard(private var last: String? = null) {
    @Synchronized
    fun tryConsume(nonce: String): Boolean {
        if (nonce == last) return false
        last = nonce
        return true
    }
}
