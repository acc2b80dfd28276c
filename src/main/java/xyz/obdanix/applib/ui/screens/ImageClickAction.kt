package xyz.obdanix.applib.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Opens a screenshot's URL in an external viewer. */
class ImageClickAction(
    private val context: Context,
    private val url: String
) : () -> Unit {
    override fun invoke() {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
