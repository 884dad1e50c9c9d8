/*
 * Renders the sign-in screen. LoginScreen gets a LoginViewModel from the app graph and shows the
 * logo, the explanation, the expired-session note, the server field, the sign-in button, a status
 * line for the sign-in stage or its error, and the Mission Start card with its two links. It is
 * the one collector of openBrowser: each URL opens in a Custom Tab, else in a plain VIEW intent,
 * and onBrowserMissing is reported when neither can start.
 */
package com.belvatec.remdesk.ui.login

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.annotation.StringRes
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.belvatec.remdesk.LocalAppGraph
import com.belvatec.remdesk.R
import com.belvatec.remdesk.auth.AuthState
import com.belvatec.remdesk.auth.SignInError
import com.belvatec.remdesk.auth.SignInStatus

/** The sign-in screen: a server URL, the sign-in button and the sign-in progress. */
@Composable
fun LoginScreen() {
    val graph = LocalAppGraph.current
    val viewModel: LoginViewModel =
        viewModel(factory = viewModelFactory { initializer { LoginViewModel(graph.auth) } })
    val server by viewModel.server.collectAsStateWithLifecycle()
    val status by viewModel.status.collectAsStateWithLifecycle()
    val auth by graph.auth.state.collectAsStateWithLifecycle()
    val context = LocalContext.current

    // The only collector of openBrowser, so each URL is opened once.
    LaunchedEffect(viewModel) {
        viewModel.openBrowser.collect { url -> openInBrowser(context, url, viewModel::onBrowserMissing) }
    }

    val busy = status == SignInStatus.Registering ||
        status == SignInStatus.WaitingForBrowser ||
        status == SignInStatus.Exchanging

    Scaffold(containerColor = MaterialTheme.colorScheme.background) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Image(painterResource(R.drawable.ic_logo_mark), contentDescription = null, Modifier.size(64.dp))
            Text(
                stringResource(R.string.app_name),
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
            )
            Text(stringResource(R.string.login_explanation), style = MaterialTheme.typography.bodyLarge)
            if ((auth as? AuthState.SignedOut)?.expired == true) {
                Text(stringResource(R.string.login_expired), color = MaterialTheme.colorScheme.error)
            }
            OutlinedTextField(
                value = server,
                onValueChange = viewModel::onServerChanged,
                label = { Text(stringResource(R.string.login_server_label)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Button(onClick = viewModel::signIn, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.login_sign_in))
            }
            statusRes(status)?.let {
                Text(
                    stringResource(it),
                    style = MaterialTheme.typography.bodyMedium,
                    color = if (status is SignInStatus.Failed) {
                        MaterialTheme.colorScheme.error
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                )
            }
            MissionStartCard { url -> openInBrowser(context, url, viewModel::onBrowserMissing) }
        }
    }
}

/** The Mission Start card: a title, a description and its two page links. */
@Composable
private fun MissionStartCard(onOpen: (String) -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                stringResource(R.string.mission_start_title),
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                stringResource(R.string.mission_start_description),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            TextButton(onClick = { onOpen(MissionStartLinks.CONNECT) }) {
                Text(stringResource(R.string.mission_start_connect))
            }
            TextButton(onClick = { onOpen(MissionStartLinks.OVERVIEW) }) {
                Text(stringResource(R.string.mission_start_overview))
            }
        }
    }
}

// The status line: the stage while signing in, the error's text on failure, nothing when idle.
@StringRes
private fun statusRes(status: SignInStatus): Int? =
    when (status) {
        SignInStatus.Idle -> null
        SignInStatus.Registering -> R.string.login_status_registering
        SignInStatus.WaitingForBrowser -> R.string.login_status_waiting
        SignInStatus.Exchanging -> R.string.login_status_exchanging
        is SignInStatus.Failed -> when (status.error) {
            SignInError.InvalidServer -> R.string.signin_error_invalid_server
            SignInError.RedirectNotAllowed -> R.string.signin_error_redirect
            SignInError.RegistrationFailed -> R.string.signin_error_registration
            SignInError.Network -> R.string.signin_error_network
            SignInError.Denied -> R.string.signin_error_denied
            SignInError.InvalidRedirect -> R.string.signin_error_invalid_redirect
            SignInError.NoPending -> R.string.signin_error_no_pending
            SignInError.TokenFailed -> R.string.signin_error_token
            SignInError.ClientRejected -> R.string.signin_error_client
            SignInError.NoBrowser -> R.string.signin_error_no_browser
        }
    }

// Opens url in a Custom Tab, else in a plain VIEW intent; onMissing runs when neither can start.
private fun openInBrowser(context: Context, url: String, onMissing: () -> Unit) {
    val uri = Uri.parse(url)
    try {
        CustomTabsIntent.Builder().build().launchUrl(context, uri)
    } catch (_: ActivityNotFoundException) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (_: ActivityNotFoundException) {
            onMissing()
        }
    }
}
