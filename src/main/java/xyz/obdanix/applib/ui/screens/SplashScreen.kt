/*
 * Shows the app name centred for a fixed time, then calls onFinished.
 */
package xyz.obdanix.applib.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import xyz.obdanix.applib.R

/** 启动页：显示应用名片刻后调用一次 onFinished。 */
@Composable
fun SplashScreen(onFinished: () -> Unit) {
    // Keyed on Unit, the timer starts once when the screen enters composition; leaving earlier
    // cancels it, and onFinished is then not called.
    LaunchedEffect(Unit) {
        // 1200 ms pass before handing over.
        delay(1200)
        onFinished()
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(
            stringResource(R.string.app_name),
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.primary
        )
    }
}
