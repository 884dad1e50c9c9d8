/*
 * Keeps the task screen's back-arrow icon as one shared composable lambda; its content description
 * is read from string resources each time it is composed.
 */
package com.belvatec.remdesk.ui.task

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.belvatec.remdesk.R

internal object TaskComposables {

  /** Back arrow icon for the task screen. */
  internal val backIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowBack,
      contentDescription = stringResource(R.string.action_back),
    )
  }
}
