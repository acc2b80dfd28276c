/*
 * Collects a software submission and sends it for review. The three file pickers only record Uris.
 * On submit the form is checked, busy disables the button, uploadSubmission runs on the IO
 * dispatcher with the Uris and result holders, and submitApp then receives one map built from the
 * fields and those results. Progress and errors appear through statusText, and success passes the
 * new id and status to onSubmitted.
 */
package xyz.obdanix.applib.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import xyz.obdanix.applib.data.ApiClient

/** 提交软件：填写信息，上传 APK、图标与截图后提交审核。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SubmitScreen(
    client: ApiClient,
    onBack: () -> Unit,
    onSubmitted: (Int, String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Held as MutableState rather than delegated so SubmitField and the helpers can write them;
    // description alone is a delegated property edited inline.
    val name = remember { mutableStateOf("") }
    val version = remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    val tags = remember { mutableStateOf("") }
    val link = remember { mutableStateOf("") }
    // Defaults to the first entry of appCategories.
    val category = remember { mutableStateOf(appCategories.first()) }
    val expandedCat = remember { mutableStateOf(false) }
    val apkUri = remember { mutableStateOf<Uri?>(null) }
    val iconUri = remember { mutableStateOf<Uri?>(null) }
    val screenshotUris = remember { mutableStateOf<List<Uri>>(emptyList()) }
    val statusText = remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }

    // A null result, from a cancelled picker, keeps the earlier choice.
    val pickApk = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { if (it != null) apkUri.value = it }
    val pickIcon = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { if (it != null) iconUri.value = it }
    // An empty selection keeps the earlier screenshots; a new selection replaces them rather than
    // adding to them.
    val pickShots = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) {
        if (it.isNotEmpty()) screenshotUris.value = it
    }

    val submit = submit@{
        // Validation returns before busy is set, so a refused form leaves the button enabled.
        if (name.value.isBlank()) {
            statusText.value = "请填写软件名称"
            return@submit
        }
        // A submission needs a download link, an APK, or both.
        if (link.value.isBlank() && apkUri.value == null) {
            statusText.value = "请填写下载链接或选择 APK 文件"
            return@submit
        }
        busy = true
        scope.launch {
            try {
                // Ref holders let uploadSubmission set the URL, file id and icon URL from inside
                // another context; they start as the trimmed link and empty strings, and
                // screenshots is a list it can fill.
                val finalUrl = Ref.ObjectRef<String>().apply { element = link.value.trim() }
                val fileId = Ref.ObjectRef<String>().apply { element = "" }
                val finalIconUrl = Ref.ObjectRef<String>().apply { element = "" }
                val screenshots = mutableListOf<String>()
                // Uploads run on the IO dispatcher; the rest of the block resumes on the scope's
                // dispatcher to update state.
                withContext(Dispatchers.IO) {
                    uploadSubmission(
                        context, client, finalUrl, fileId, finalIconUrl, apkUri, statusText,
                        name, version, iconUri, screenshotUris, screenshots,
                    )
                }
                statusText.value = "正在提交..."
                // Tags split on ASCII or full-width commas: "a, b，，c" gives [a, b, c].
                val tagList = tags.value.split(',', '，').map { it.trim() }.filter { it.isNotEmpty() }
                // submitApp returns the new id and status, destructured here.
                val (id, status) = client.submitApp(
                    mapOf(
                        "name" to name.value.trim(),
                        "version" to version.value.trim(),
                        "category" to category.value,
                        "description" to description.trim(),
                        "tags" to JSONArray(tagList),
                        "download_url" to finalUrl.element,
                        "file_id" to fileId.element,
                        "icon_url" to finalIconUrl.element,
                        "screenshots" to JSONArray(screenshots),
                    )
                )
                onSubmitted(id, status)
            } catch (e: Exception) {
                statusText.value = "提交失败：${e.message}"
            }
            // Reached after success or failure, so the button is re-enabled in both cases.
            busy = false
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(title = { Text("提交软件") }, navigationIcon = { BackButtonContent(onBack).Content() })
        }
    ) { padding ->
        Column(
            Modifier.padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            SubmitField(name, "软件名称")
            SubmitField(version, "版本号")
            // The dropdown's open state lives in expandedCat, which the menu content also
            // receives.
            ExposedDropdownMenuBox(expanded = expandedCat.value, onExpandedChange = { expandedCat.value = it }) {
                SubmitScreenCategoryMenu(category, expandedCat)
            }
            OutlinedTextField(
                value = description, onValueChange = { description = it }, label = { Text("软件简介") },
                minLines = 3, modifier = Modifier.fillMaxWidth()
            )
            SubmitField(tags, "标签（逗号分隔）")
            SubmitField(link, "下载链接（可选）")
            // The APK MIME type makes the picker offer package files.
            OutlinedButton(onClick = { pickApk.launch("application/vnd.android.package-archive") }, Modifier.fillMaxWidth()) {
                Text(if (apkUri.value == null) "选择 APK 文件" else "APK 已选，点击更换")
            }
            Card(onClick = { pickIcon.launch("image/*") }, modifier = Modifier.fillMaxWidth()) {
                SubmitScreenIconPicker(iconUri)
            }
            OutlinedButton(onClick = { pickShots.launch("image/*") }, Modifier.fillMaxWidth()) {
                Text("选择截图（已选 ${screenshotUris.value.size} 张）")
            }
            if (statusText.value.isNotEmpty()) Text(statusText.value)
            // submit is the lambda above; busy disables the button while a submission runs.
            Button(onClick = submit, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text("提交审核") }
        }
    }
}

/**
 * Single-line field bound to a MutableState held by the caller.
 */
@Composable
private fun SubmitField(state: MutableState<String>, label: String) {
    OutlinedTextField(
        value = state.value, onValueChange = { state.value = it }, label = { Text(label) },
        singleLine = true, modifier = Modifier.fillMaxWidth()
    )
}
