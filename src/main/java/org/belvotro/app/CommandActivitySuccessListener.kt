/*
 * Adapts a Kotlin function to a Play services OnSuccessListener by passing each success result
 * straight to it.
 */
package org.belvotro.app

import com.google.android.gms.tasks.OnSuccessListener

internal class CommandActivitySuccessListener<T>(
    private val function: (T) -> Unit
) : OnSuccessListener<T> {
    override fun onSuccess(obj: T) {
        function(obj)
    }
}
