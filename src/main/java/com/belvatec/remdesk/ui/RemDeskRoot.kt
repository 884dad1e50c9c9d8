/*
 * Compose navigation root that shows a blank background until the auth state has loaded, then
 * hosts a NavHost with login, inbox, result, task and settings destinations. Auth changes observed
 * from authState drive redirects between login and inbox. A result ref saved while signed out is
 * taken and opened after sign-in. Notification events from viewModel.events go through openResult,
 * which stacks the result above inbox or defers the ref and routes to login.
 */
package com.belvatec.remdesk.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.belvatec.remdesk.auth.AuthState
import com.belvatec.remdesk.nav.AppViewModel
import com.belvatec.remdesk.nav.NavEvent
import com.belvatec.remdesk.nav.NotificationRoute
import com.belvatec.remdesk.nav.Routes
import com.belvatec.remdesk.ui.inbox.InboxScreen
import com.belvatec.remdesk.ui.login.LoginScreen
import com.belvatec.remdesk.ui.result.ResultScreen
import com.belvatec.remdesk.ui.settings.SettingsScreen
import com.belvatec.remdesk.ui.task.TaskScreen

/** Host mobilní navigace.
 *
 *  Cíle grafu: login / inbox / result/{id} / task/{root} / settings.
 *  Notifikační cíle přicházejí z AppViewModelu jako `NavEvent.OpenResult`. */
@Composable
fun RemDeskRoot(viewModel: AppViewModel) {
    val auth by viewModel.authState.collectAsStateWithLifecycle()

    if (auth is AuthState.Loading) {
        // Prázdná obrazovka, dokud se načítá stav přihlášení.
        Box(Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
        )
        // Returning early means AppNavigation, and the start destination it remembers, is only
        // created once the auth state is no longer Loading.
        return
    }
    AppNavigation(viewModel)
}

@Composable
private fun AppNavigation(viewModel: AppViewModel) {
    val navController = rememberNavController()
    val auth by viewModel.authState.collectAsStateWithLifecycle()
    val signedIn = auth is AuthState.SignedIn
    // The events collector below is keyed on viewModel and is not restarted on auth changes, so it
    // reads the latest signed-in flag through this state instead of a captured value.
    val currentSignedIn by rememberUpdatedState(signedIn)

    // Startovací cíl podle stavu při prvním složení: přihlášen → inbox, jinak login.
    val start = remember { if (signedIn) Routes.INBOX else Routes.LOGIN }

    // The start destination is fixed at first composition; later sign-in or sign-out is handled by
    // the LaunchedEffect keyed on signedIn, not by changing startDestination.
    NavHost(navController, startDestination = start) {
        composable(Routes.LOGIN) {
            LoginScreen()
        }
        composable(Routes.INBOX) {
            InboxScreen(
                onOpen = { runId ->
                    navController.navigate(Routes.result(runId)) {
                        // Reopening the result already on top reuses that entry instead of
                        // stacking a duplicate.
                        launchSingleTop = true
                    }
                },
                onOpenSettings = {
                    navController.navigate(Routes.SETTINGS) { launchSingleTop = true }
                },
            )
        }
        composable(
            Routes.RESULT,
            arguments = listOf(navArgument(Routes.RESULT_ARG) { type = NavType.StringType }),
        ) { backStack ->
            val id = backStack.arguments?.getString(Routes.RESULT_ARG)
            // Detail výsledku. Nevalidní ref → zpět.
            if (NotificationRoute.isValidRef(id)) {
                ResultScreen(
                    runId = id!!,
                    onBack = { navController.popBackStack() },
                    onOpenTask = { root ->
                        navController.navigate(Routes.task(root)) { launchSingleTop = true }
                    },
                )
            } else {
                // The pop runs from an effect, once for this entry, so navigation never happens
                // during composition itself.
                LaunchedEffect(Unit) { navController.popBackStack() }
            }
        }
        composable(
            Routes.TASK,
            arguments = listOf(navArgument(Routes.TASK_ARG) { type = NavType.StringType }),
        ) { backStack ->
            val root = backStack.arguments?.getString(Routes.TASK_ARG).orEmpty()
            // A missing argument becomes "" through orEmpty and is popped, as is any root longer
            // than 512 characters.
            if (root.isNotBlank() && root.length <= 512) {
                TaskScreen(
                    root = root,
                    onBack = { navController.popBackStack() },
                    onOpenResult = { run -> navController.navigate(Routes.result(run)) },
                )
            } else {
                LaunchedEffect(Unit) { navController.popBackStack() }
            }
        }
        composable(Routes.SETTINGS) {
            SettingsScreen(onBack = { navController.popBackStack() })
        }
    }

    // Změna přihlášení: přepni mezi loginem a inboxem.
    // Po přihlášení otevři případný odložený výsledek.
    LaunchedEffect(signedIn) {
        // With no current destination the effect ends, and it runs again only when signedIn
        // changes.
        val current = navController.currentDestination?.route ?: return@LaunchedEffect
        when {
            signedIn && current == Routes.LOGIN -> {
                navController.navigate(Routes.INBOX) {
                    // Removing login from the back stack means back from inbox leaves the app
                    // instead of returning to login.
                    popUpTo(Routes.LOGIN) { inclusive = true }
                }
                val pendingRef = viewModel.takePendingDestination()
                // The pending result is opened after inbox, so back from it leads to inbox.
                pendingRef?.let { navController.navigate(Routes.result(it)) }
            }
            !signedIn && current != Routes.LOGIN -> {
                navController.navigate(Routes.LOGIN) {
                    // Popping the whole graph inclusively leaves login as the only back-stack
                    // entry.
                    popUpTo(navController.graph.id) { inclusive = true }
                }
            }
        }
    }

    // Notifikační cíle — výsledek se otevře nad Inboxem, zpět tedy vede na Inbox.
    LaunchedEffect(viewModel) {
        // Collection lasts as long as this composition and only stops when viewModel changes or
        // the composable leaves.
        viewModel.events.collect { event ->
            when (event) {
                is NavEvent.OpenResult -> {
                    openResult(navController, viewModel, event.ref, currentSignedIn)
                }
            }
        }
    }
}

private fun openResult(
    navController: NavHostController,
    viewModel: AppViewModel,
    ref: String,
    signedIn: Boolean,
) {
    if (signedIn) {
        navController.navigate(Routes.INBOX) {
            // If inbox is already on the stack, everything above it is popped and it is reused.
            // For example, inbox → result A → task X becomes inbox → result B for a notification
            // about B.
            popUpTo(Routes.INBOX) { inclusive = false }
            launchSingleTop = true
        }
        navController.navigate(Routes.result(ref))
    } else {
        // Nepřihlášen: cíl se odloží až do přihlášení.
        viewModel.savePendingDestination(ref)
        // If the user is already on login, only the ref is saved, so login is not rebuilt.
        if (
            navController.currentDestination?.route != Routes.LOGIN
        ) {
            navController.navigate(Routes.LOGIN) {
                popUpTo(navController.graph.id) { inclusive = true }
            }
        }
    }
}
