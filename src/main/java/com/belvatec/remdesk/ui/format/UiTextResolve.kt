package com.belvatec.remdesk.ui.format

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/** Resolve a [UiText] inside a composable. */
@Composable
fun UiText.resolve(): String =
    if (args.isEmpty()) stringResource(res) else stringResource(res, *args.toTypedArray())
