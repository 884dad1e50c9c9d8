/*
 * The notification-open rules: PendingDestinationStore (one slot, one-shot take, 24-hour TTL,
 * invalid and damaged input), NotificationRoute.parse (both extras well-formed) and NonceGuard
 * (a repeated delivery navigates once).
 */
package com.belvatec.remdesk.nav

import com.belvatec.remdesk.api.remDeskJson
import com.belvatec.remdesk.data.AppPaths
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class NavRulesTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun pendingDestinationIsTakenOnceWithinADay() {
        val paths = AppPaths(tmp.newFolder(), tmp.newFolder())
        var now = 1_000_000L
        val store = PendingDestinationStore(paths, remDeskJson) { now }
        val hour = 60L * 60L * 1000L

        store.save("result-one")
        store.save("not a ref") // ignored: the earlier ref stays
        store.save("result-two") // one slot: the latest wins
        now += 23 * hour
        assertEquals("result-two", store.take())
        assertNull(store.take())

        store.save("result-old")
        now += 25 * hour
        assertNull(store.take())
        assertFalse(paths.pendingDestinationFile.exists())

        // Saved "in the future" (the clock went back) counts as invalid too.
        store.save("result-future")
        now -= hour
        assertNull(store.take())

        paths.pendingDestinationFile.writeText("{broken")
        assertNull(store.take())
        assertFalse(paths.pendingDestinationFile.exists())
    }

    @Test
    fun notificationRouteNeedsBothExtrasWellFormed() {
        val ref = "r".repeat(128)
        val nonce = "n".repeat(64)
        assertEquals(OpenResultRequest(ref, nonce), NotificationRoute.parse(ref, nonce))
        assertEquals(OpenResultRequest("Ab_-0123", "Zz_-9876"), NotificationRoute.parse("Ab_-0123", "Zz_-9876"))
        val bad = listOf(
            null to nonce, ref to null, "abc1234" to nonce, ref + "r" to nonce, "res/../x1" to nonce,
            "result.one" to nonce, ref to "abc1234", ref to nonce + "n", ref to "nonce with space",
        )
        for ((r, n) in bad) assertNull("$r / $n", NotificationRoute.parse(r, n))
    }

    @Test
    fun nonceGuardRejectsOnlyARepeatOfTheLastNonce() {
        val guard = NonceGuard()
        assertEquals(
            listOf(true, false, true, true),
            listOf("nonce-aa", "nonce-aa", "nonce-bb", "nonce-aa").map(guard::tryConsume),
        )
    }
}
