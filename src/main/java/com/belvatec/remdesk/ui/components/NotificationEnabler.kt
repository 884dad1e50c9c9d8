/*
 * Builds a stable click handler that either launches the POST_NOTIFICATIONS request or opens the
 * app's notification settings. The choice combines the API level, the current grant, a stored
 * "already asked" flag from the app settings and the activity's rationale answer. The flag is set
 * with each request, so later calls can tell a first request apart from a prompt the system no
 * longer shows.
 */
package com.belvatec.remdesk.ui.components

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.belvatec.remdesk.LocalAppGraph
import kotlinx.coroutines.launch

/**
 * Returns a callback that prompts the user to allow POST_NOTIFICATIONS.
 *
 * The system prompt is only shown while the grant is undetermined: if it
 * cannot actually appear (API below 33, already granted, or already asked
 * with no rationale to show), the app's notification settings page is opened
 * instead of a prompt that silently fails.
 * [onFinished] runs once the system prompt has been answered.
 */
@Composable
fun rememberNotificationEnabler(onFinished: () -> Unit): () -> Unit {
    val context = LocalContext.current
    val settings = LocalAppGraph.current.settings
    val scope = rememberCoroutineScope()

    // The launcher's result callback is registered once, so it reads onFinished through this state
    // to always call the latest lambda passed in.
    val onFinishedState = rememberUpdatedState(onFinished)
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { onFinishedState.value() }

    // Keyed on everything the handler captures, so callers get the same lambda across
    // recompositions until one of these changes.
    return remember(context, settings, scope, launcher) {
        {
            val undetermined = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS,
                ) != PackageManager.PERMISSION_GRANTED
            if (!undetermined) {
                // Below API 33 or once granted there is nothing to request.
                openAppNotificationSettings(context)
            } else {
                val activity = context.findActivity()
                // A missing activity counts as may-show. Example: with asked true and the
                // rationale check returning false, mayShow is false and the settings page opens.
                val mayShow = !settings.notificationPermissionAsked.value ||
                    activity == null ||
                    ActivityCompat.shouldShowRequestPermissionRationale(
                        activity,
                        Manifest.permission.POST_NOTIFICATIONS,
                    )
                if (mayShow) {
                    // The flag is written in a coroutine, so the request launches without waiting
                    // for the write.
                    scope.launch { settings.markNotificationPermissionAsked() }
                    launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
                } else {
                    // Already asked and no rationale to show: a prompt can no
                    // longer appear, so open the settings page instead.
                    openAppNotificationSettings(context)
                }
            }
        }
    }
}
