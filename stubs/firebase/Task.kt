// Stand-in for Play services' Task, as the Firebase stand-in beside it uses it: complete when it is made.
package com.google.android.gms.tasks

class Task<T>(val result: T?) {
    val isSuccessful get() = result != null

    /**
     * Calls the listener at once on this thread, while Play services posts it to the main thread.
     */
    fun addOnCompleteListener(listener: OnCompleteListener<T>) = apply { listener.onComplete(this) }
}

interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}
