/*
 * Drives the screen for one result: it loads the result into state on creation, and the reply,
 * copy and share actions act only once that state holds a Loaded value. Lasting status lives in
 * two StateFlows, state and reply, while one-shot outcomes go through a buffered channel read as
 * eventFlow. On expired authentication the result id is saved to pendingDestination on the IO
 * dispatcher.
 */
package com.belvatec.remdesk.ui.result

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belvatec.remdesk.AppGraph
import com.belvatec.remdesk.api.ApiError
import com.belvatec.remdesk.auth.Pkce
import com.belvatec.remdesk.data.ResultData
import com.belvatec.remdesk.share.ShareMode
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow

/** Maximum size of a reply, in bytes. */
const val REPLY_MAX_BYTES = 4000

/** View-model for a single result, loading it on creation. */
class ResultViewModel(
    private val graph: AppGraph,
    private val id: String
) : ViewModel() {

    // Reuse the client id when the same answer is sent again
    private var replyKey: Pair<String, String>? = null

    private val _state = MutableStateFlow<ResultLoad>(ResultLoad.Loading)
    val state: StateFlow<ResultLoad> = _state.asStateFlow()

    /**
     * receiveAsFlow hands each event to a single collector, so every event is consumed once.
     */
    private val events = Channel<ResultEvent>(Channel.BUFFERED)
    val eventFlow: Flow<ResultEvent> = events.receiveAsFlow()

    private val _reply = MutableStateFlow<ReplyState>(ReplyState.Idle)
    val reply: StateFlow<ReplyState> = _reply.asStateFlow()

    init {
        load()
    }

    fun sendReply(text: String) {
        val data = loaded() ?: return
        val message = text.trim()
        // The cap counts UTF-8 bytes, not characters: 2000 two-byte characters make exactly 4000
        // and pass, but one more is rejected.
        if (message.isEmpty() || message.toByteArray(Charsets.UTF_8).size > REPLY_MAX_BYTES) return
        if (_reply.value is ReplyState.Sending) return
        // Resending the same trimmed text reuses the stored id, so "hi" sent twice keeps one id,
        // while "hello" gets a new id that replaces the pair.
        val operationId = replyKey
            ?.takeIf { it.first == message }?.second
            ?: Pkce.newState().also { replyKey = message to it }

        viewModelScope.launch {
            _reply.value = ReplyState.Sending
            // ApiError.Client keeps its own code, and the last catch covers every other ApiError,
            // so the specific catches must stay above it.
            _reply.value =
                try {
                    val response = graph.api.reply(data.item.id, message, operationId)
                    ReplyState.Sent(response.created)
                } catch (e: ApiError.Client) {
                    ReplyState.Failed(e.code)
                } catch (_: ApiError.Network) {
                    ReplyState.Failed("network")
                } catch (_: ApiError.AuthExpired) {
                    withContext(Dispatchers.IO) { graph.pendingDestination.save(id) }
                    ReplyState.Failed("auth_expired")
                } catch (_: ApiError) {
                    ReplyState.Failed("server")
                }
            // Only a Sent reply triggers a refresh, and the refresh runs after Sent is already
            // visible.
            if (_reply.value is ReplyState.Sent) {
                refreshQuietly()
            }
        }
    }

    /**
     * Reloads with force set to true without showing Loading, keeps the current state on any
     * ApiError, and unlike load does not mark the item read.
     */
    private suspend fun refreshQuietly() {
        try {
            _state.value = ResultLoad.Loaded(graph.results.load(id, true))
        } catch (_: ApiError) {
            // Keep the current state when the background reload fails
        }
    }

    fun requestAnswerPermission() {
        val server =
            graph.auth.currentSession()?.server ?: return
        viewModelScope.launch {
            withContext(Dispatchers.IO) { graph.pendingDestination.save(id) }
            // The id is saved before sign-in begins, and a null from beginSignIn sends no event.
            val signIn = graph.auth.beginSignIn(server, true)
            if (signIn != null) events.send(ResultEvent.OpenBrowser(signIn))
        }
    }

    fun load(force: Boolean = false) {
        viewModelScope.launch {
            // The item is marked read only after a successful load.
            _state.value = ResultLoad.Loading
            _state.value =
                try {
                    val data = graph.results.load(id, force)
                    graph.inbox.markRead(id)
                    ResultLoad.Loaded(data)
                } catch (_: ApiError.NotFound) {
                    ResultLoad.NotFound
                } catch (e: ApiError.AuthExpired) {
                    withContext(Dispatchers.IO) { graph.pendingDestination.save(id) }
                    ResultLoad.Failure(e)
                } catch (e: ApiError) {
                    ResultLoad.Failure(e)
                }
        }
    }

    /**
     * Null in every state except Loaded, so the actions that use it do nothing while loading or
     * after a failure.
     */
    private fun loaded(): ResultData? = (_state.value as? ResultLoad.Loaded)?.data

    fun copy() {
        val data = loaded() ?: return
        if (data.item.report.available && data.report.isNotEmpty()) {
            viewModelScope.launch {
                val outcome = withContext(Dispatchers.Default) {
                    graph.clipboard.copy(data.report)
                }
                events.send(
                    ResultEvent.CopyFinished(outcome, data.item.report.isOutput, data.item.report.complete)
                )
            }
        }
    }

    fun share(forceFile: Boolean = false) {
        val data = loaded() ?: return
        if (!data.item.report.available || data.report.isEmpty()) return
        viewModelScope.launch {
            try {
                val intent = withContext(Dispatchers.IO) {
                    graph.sharer.prepare(data.item, data.report, forceFile)
                }
                // Cleanup is scheduled only when the same report and forceFile give
                // ShareMode.File.
                if (ShareMode.of(
                        data.report,
                        forceFile
                    ) == ShareMode.File
                ) {
                    graph.scheduler.scheduleShareCleanup()
                }
                events.send(ResultEvent.ShareReady(intent))
            } catch (_: IOException) {
                events.send(ResultEvent.ShareFailed)
            } catch (_: IllegalArgumentException) {
                events.send(ResultEvent.ShareFailed)
            }
        }
    }
}
