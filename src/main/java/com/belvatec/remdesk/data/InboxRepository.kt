/*
 * Keeps an observable inbox state for the signed-in account, backed by a cached snapshot and
 * stored read marks for each account. Both loadCached and refresh resolve the account key, take
 * the mutex and call ensureLoaded, which rebinds the state to that account's cache whenever the
 * account differs from the loaded one. refresh then fetches a window of items, normalizes them,
 * writes the snapshot and publishes it, reporting which items are newly arrived compared with the
 * previous state. markRead and reset act on loadedKey and the state directly.
 */
package com.belvatec.remdesk.data

import com.belvatec.remdesk.api.ApiClient
import com.belvatec.remdesk.api.ApiError
import com.belvatec.remdesk.auth.AuthRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The inbox read model: the normalized server snapshot, with per-item read state and an
 * atomically written cache per account.
 *
 * IO lives behind every suspend function; the mutex serializes cache loads and refreshes.
 */
class InboxRepository(
    private val api: ApiClient,
    private val auth: AuthRepository,
    private val storage: AccountStorage,
    private val json: Json,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    private val _state = MutableStateFlow(InboxState())
    val state: StateFlow<InboxState> = _state.asStateFlow()

    /**
     * Held for ensureLoaded and for the whole of refresh, so a load and a refresh never
     * interleave.
     */
    private val mutex = Mutex()

    /** The account the in-memory state was loaded for. */
    @Volatile
    private var loadedKey: String? = null

    /**
     * Restores the cached snapshot of the signed-in account. A missing or unreadable cache
     * leaves an empty, not-loaded state.
     */
    suspend fun loadCached() = withContext(Dispatchers.IO) {
        // With no signed-in account this returns without touching the state.
        val key = auth.peekAccountKey() ?: return@withContext
        mutex.withLock { ensureLoaded(key) }
    }

    /**
     * Pulls the current window from the server, normalizes it, persists it, and caches it.
     *
     * An [ApiError] never clears the list that is already showing: it lands in
     * [InboxState.failure] instead.
     */
    suspend fun refresh(): RefreshOutcome = withContext(Dispatchers.IO) {
        val key = auth.peekAccountKey() ?: return@withContext RefreshOutcome.NotSignedIn
        mutex.withLock {
            ensureLoaded(key)
            // Captured before the fetch, so newlyArrived compares against the items and sync time
            // that were showing before this refresh.
            val previous = _state.value
            _state.update { it.copy(refreshing = true) }
            try {
                val response = api.inbox(WINDOW)
                val merged = InboxMerge.normalize(response.items)
                val refreshedAt = clock()

                // If the account changed during the network call, the result is dropped and
                // nothing is written; finally still clears refreshing.
                if (auth.peekAccountKey() != key) return@withContext RefreshOutcome.NotSignedIn
                storage.inboxFile(key).writeAtomic(
                    json.encodeToString(InboxSnapshot(refreshedAt, merged)).encodeToByteArray(),
                )
                // On success a previous error is cleared and blank source names are dropped.
                _state.update {
                    it.copy(
                        items = merged,
                        syncedAtMillis = refreshedAt,
                        everLoaded = true,
                        hasMore = response.hasMore,
                        sourcesUnavailable = response.sourcesUnavailable.filter { s -> s.isNotBlank() },
                        failure = null,
                    )
                }
                RefreshOutcome.Refreshed(
                    items = merged,
                    newlyArrived = InboxMerge.newlyArrived(previous.items, previous.syncedAtMillis, merged),
                )
            } catch (error: ApiError) {
                // Only ApiError is caught here, and the existing items stay; any other exception
                // propagates after finally runs.
                _state.update { it.copy(failure = error) }
                RefreshOutcome.Failed(error)
            } finally {
                _state.update { it.copy(refreshing = false) }
            }
        }
    }

    /** Marks one item read for the loaded account. */
    suspend fun markRead(id: String) = withContext(Dispatchers.IO) {
        // Without a loaded account, for example after reset, the mark is not recorded anywhere.
        val key = loadedKey ?: return@withContext
        storage.readMarks(key).add(id)
        _state.update { it.copy(readIds = it.readIds + id) }
    }

    /** Clears the in-memory state. Stored read marks are left untouched. */
    fun reset() {
        // Clearing the key makes the next ensureLoaded reload from storage, even for the same
        // account.
        loadedKey = null
        _state.value = InboxState()
    }

    /**
     * Rebinds the in-memory state to [key]'s cached snapshot unless it is already loaded.
     * Callers hold the mutex; the check-then-write below is not safe unprotected.
     */
    private fun ensureLoaded(key: String) {
        // With the same key no disk read happens, so repeated refreshes keep working from the
        // in-memory items.
        if (loadedKey == key) return
        val snapshot = storage.inboxFile(key).let { file ->
            file.readBytesOrNull()?.let { bytes ->
                try {
                    json.decodeFromString<InboxSnapshot>(bytes.decodeToString())
                } catch (_: IllegalArgumentException) {
                    // Decode failures are thrown as IllegalArgumentException, and are then treated
                    // the same as a missing cache.
                    null
                }
            }
        }
        // With no readable file the state gets empty items, a null sync time and everLoaded false,
        // but still the stored read marks.
        _state.value = InboxState(
            items = InboxMerge.normalize(snapshot?.items.orEmpty()),
            syncedAtMillis = snapshot?.syncedAt,
            readIds = storage.readMarks(key).snapshot(),
            everLoaded = snapshot != null,
        )
        // Set only after the state has been replaced.
        loadedKey = key
    }

    private companion object {
        /** Number of items requested per refresh. */
        const val WINDOW = 100
    }
}
