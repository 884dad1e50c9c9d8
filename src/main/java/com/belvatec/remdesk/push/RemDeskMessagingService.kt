/*
 * Receives Firebase messaging callbacks and forwards them to the app graph: a new token queues
 * registration work, and an inbox push posts a notification and queues a one-off inbox refresh.
 */
package com.belvatec.remdesk.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.belvatec.remdesk.nav.NotificationRoute

class RemDeskMessagingService : FirebaseMessagingService() {
  override fun onNewToken(token: String) {
    applicationContext.appGraph.scheduler.enqueueTokenRegistration()
  }

  override fun onMessageReceived(message: RemoteMessage) {
    val data = message.data
    // Pushes of any other kind, or with a ref that fails validation, are dropped silently.
    if (data["kind"] != "inbox") return
    
    val ref = data["ref"]
    if (!NotificationRoute.isValidRef(ref)) return
    
    val graph = applicationContext.appGraph
    
    graph.notifier.notifyUpdate(ref!!)
    graph.scheduler.enqueueRefreshOnce()
  }
}
