/*
 * Exposes the RemDeskApp dependency graph from any Context through its application context.
 */
package com.belvatec.remdesk.push

import android.content.Context
import com.belvatec.remdesk.AppGraph
import com.belvatec.remdesk.RemDeskApp

val Context.appGraph: AppGraph get() = (applicationContext as RemDeskApp).graph
