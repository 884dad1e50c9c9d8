/*
 * Turns a Play services Task into a suspending call: the completion listener resumes the caller
 * with the task's result or exception, or cancels the coroutine.
 */
package com.belvatec.remdesk.push

import com.google.android.gms.tasks.Task
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** Suspends until a Google-Play [Task] completes, propagating its failure. */
suspend fun <T> Task<T>.await(): T = suspendCancellableCoroutine { cont ->
    addOnCompleteListener { task ->
        val failure = task.exception
        // The exception is checked before isCanceled, so a failed task resumes with its exception.
        when {
            failure != null -> cont.resumeWithException(failure)
            task.isCanceled -> cont.cancel()
            else -> cont.resume(task.result)
        }
    }
}
