/*
 * Unregisters a receiver from its context when the owning DisposableEffect is disposed.
 */
package xyz.obdanix.applib.ui.screens

import android.content.BroadcastReceiver
import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

class UnregisterReceiverEffect(
    private val context: Context,
    private val receiver: BroadcastReceiver
) : DisposableEffectResult {
    override fun dispose() {
        // The receiver must be registered on this context, or Android throws
        // IllegalArgumentException.
        context.unregisterReceiver(receiver)
    }
}
