/*
 * Fetches a result through the API client, wraps it in ResultData and caches it by id; load serves
 * the cached copy unless forceRefresh is set.
 */
package com.belvatec.remdesk.data

import com.belvatec.remdesk.api.ApiClient

/**
 * Loads results from the API and caches them.
 * Keeps only the most recently used entries to avoid unbounded memory growth.
 */
class ResultRepository(private val api: ApiClient) {
    /**
     * Access order is true, so reads move an entry last; inserting a fifth id evicts the least
     * recently read one.
     */
    private val cache = object : LinkedHashMap<String, ResultData>(8, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ResultData>?): Boolean = size > MAX_ENTRIES
    }

    suspend fun load(id: String, forceRefresh: Boolean = false): ResultData {
        // The lock covers only map access, never the suspending API call.
        if (!forceRefresh) synchronized(cache) { cache[id] }?.let { return it }
        val res = api.result(id)
        val data = ResultData(res.item, res.report, res.reportUrl)
        synchronized(cache) { cache[id] = data }
        return data
    }

    fun clear() = synchronized(cache) { cache.clear() }

    private companion object { const val MAX_ENTRIES = 4 }
}
