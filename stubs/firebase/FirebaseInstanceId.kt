// Stand-in for Firebase's instance id service, which needs Google Play services and Google's servers
// to give a token: it makes one random token per process and completes its task at once.
package com.google.firebase.iid

import com.google.android.gms.tasks.Task

import java.util.UUID

class FirebaseInstanceId private constructor() {
    val instanceId = Task(InstanceIdResult(UUID.randomUUID().toString()))

    companion object {
        private val instance = FirebaseInstanceId()

        fun getInstance() = instance
    }
}

class InstanceIdResult(val token: String)
