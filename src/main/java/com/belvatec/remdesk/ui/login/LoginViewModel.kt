/*
 * Holds the server URL being edited, mirrors the repository's sign-in status, and starts sign-in
 * in viewModelScope. A URL returned by the repository goes through a buffered channel that the
 * activity collects as openBrowser. Editing the URL resets the repository status, and the activity
 * calls onBrowserMissing when it cannot open a URL.
 */
package com.belvatec.remdesk.ui.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belvatec.remdesk.BuildConfig
import com.belvatec.remdesk.auth.AuthRepository
import com.belvatec.remdesk.auth.SignInError
import com.belvatec.remdesk.auth.SignInStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * Drives the sign-in screen. Exposes the server URL being edited, the repository's
 * [AuthRepository.signInStatus], and one-shot URLs for the activity to open in a browser;
 * the activity reports back via [onBrowserMissing] when no browser can open one.
 */
class LoginViewModel(private val auth: AuthRepository) : ViewModel() {
    // The MCP server URL to sign in against; defaults to the hosted server.
    private val _server = MutableStateFlow(BuildConfig.DEFAULT_SERVER)
    val server: StateFlow<String> = _server.asStateFlow()

    val status: StateFlow<SignInStatus> = auth.signInStatus

    // One-shot URLs for the activity to open; buffered so a URL can be handed off
    // while no collector is attached.
    private val browserUrls = Channel<String>(Channel.BUFFERED)
    /**
     * receiveAsFlow hands each URL to one collector once; nothing is replayed to collectors that
     * attach later.
     */
    val openBrowser: Flow<String> = browserUrls.receiveAsFlow()

    fun onServerChanged(value: String) {
        _server.value = value
        // Resetting here drops whatever status the previous URL left behind.
        auth.resetSignInStatus()
    }

    fun signIn() {
        viewModelScope.launch {
            val url = auth.beginSignIn(_server.value)
            // A null result sends nothing, so the browser opens only when the repository hands
            // back a URL.
            if (url != null) {
                browserUrls.send(url)
            }
        }
    }

    // The activity couldn't resolve a browser for the pending URL; surface that as its own error.
    fun onBrowserMissing() {
        auth.reportSignInError(SignInError.NoBrowser)
    }
}
