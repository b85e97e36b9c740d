// Stand-in for Firebase's instance id, which needs Play services and Google's servers: one random token a process.
package com.google.firebase.iid

import com.google.android.gms.tasks.Task
import java.util.UUID

object FirebaseInstanceId {
    val instanceId = Task(InstanceIdResult(UUID.randomUUID().toString()))

    fun getInstance() = this
}

class InstanceIdResult(val token: String)
