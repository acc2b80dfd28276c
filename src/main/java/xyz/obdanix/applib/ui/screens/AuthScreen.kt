/*
 * A login or register form: one flag switches between the two modes, and the fields, message and
 * busy flag live in remembered state. The submit button checks that QQ and password are filled,
 * then runs the matching ApiClient call in a coroutine. It calls onLoggedIn only if that call
 * returns; otherwise the failure becomes the red message. The mode link flips the flag and clears
 * the message but keeps everything typed.
 */
package xyz.obdanix.applib.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import xyz.obdanix.applib.R
import xyz.obdanix.applib.data.ApiClient
import xyz.obdanix.applib.data.ApiException

/** 登录 / 注册页：QQ 号与密码，注册时另填昵称。 */
@Composable
fun AuthScreen(client: ApiClient, onLoggedIn: () -> Unit) {
    var registering by remember { mutableStateOf(false) }
    var qq by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var nickname by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    // True while a request is in flight. The submit button is disabled meanwhile, so a second tap
    // cannot send a duplicate request.
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(stringResource(R.string.app_name), fontSize = 26.sp, fontWeight = FontWeight.Bold)
        OutlinedTextField(
            value = qq,
            onValueChange = { qq = it.trim() },
            label = { Text("QQ号") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("密码") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth()
        )
        // The nickname field exists only in register mode, and its text is kept when switching
        // modes back and forth.
        if (registering) {
            OutlinedTextField(
                value = nickname,
                onValueChange = { nickname = it },
                label = { Text("昵称") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
        }
        if (message.isNotEmpty()) {
            Text(message, color = MaterialTheme.colorScheme.error)
        }
        Button(
            onClick = {
                if (qq.isEmpty() || password.isEmpty()) {
                    message = "请输入QQ号和密码"
                    return@Button
                }
                busy = true
                message = ""
                scope.launch {
                    try {
                        // The nickname is trimmed before sending, but the password is sent exactly
                        // as typed. onLoggedIn sits inside the try, so it runs only on success,
                        // and anything it throws is also caught below.
                        if (registering) client.register(qq, password, nickname.trim()) else client.login(qq, password)
                        onLoggedIn()
                    } catch (e: ApiException) {
                        // An ApiException shows its own message, and a null message falls back to
                        // the generic text.
                        message = e.message ?: "请求失败"
                    } catch (e: Exception) {
                        message = "网络错误：${e.message}"
                    }
                    // Reached after success or after a caught failure, and re-enables the button.
                    busy = false
                }
            },
            enabled = !busy,
            modifier = Modifier.fillMaxWidth()
        ) { Text(if (registering) "注册" else "登录") }
        TextButton(onClick = { registering = !registering; message = "" }) {
            Text(if (registering) "已有账号？去登录" else "没有账号？去注册")
        }
    }
}
