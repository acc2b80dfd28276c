/*
 * Uploads a submission's APK, icon and screenshots through ApiClient, and writes the resulting
 * URLs and file id back into the caller's Ref holders and screenshots list. The APK is read whole
 * into memory and sent as a one-part multipart upload: init, then part 1, then complete. The icon
 * and screenshots go through uriToBase64 and uploadFile. Before each step, the status text is set
 * on the main dispatcher, so the caller's Compose state only changes on the main thread.
 */
package xyz.obdanix.applib.ui.screens

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import kotlin.jvm.internal.Ref

import xyz.obdanix.applib.data.ApiClient

// 依次上传 APK（分片）、图标和截图，结果写回 finalUrl / fileId / finalIconUrl / screenshots
internal suspend fun uploadSubmission(
    context: Context,
    api: ApiClient,
    finalUrl: Ref.ObjectRef<String>,
    fileId: Ref.ObjectRef<String>,
    finalIconUrl: Ref.ObjectRef<String>,
    apkUri: MutableState<Uri?>,
    statusText: MutableState<String>,
    name: MutableState<String>,
    version: MutableState<String>,
    iconUri: MutableState<Uri?>,
    screenshotUris: MutableState<List<Uri>>,
    screenshots: MutableList<String>,
) {
    // APK
    if (apkUri.value != null) {
        withContext(Dispatchers.Main) { statusText.value = "准备新链接..." }
        val stream = context.contentResolver.openInputStream(apkUri.value!!)
            ?: throw Exception("读取 APK 失败")
        val bytes = stream.use { it.readBytes() }
        val apkName = "${name.value}_v${version.value}.apk"
        withContext(Dispatchers.Main) { statusText.value = "APK $apkName 上传中..." }
        // The declared part count of 1 must match the single multipartPart call below, which sends
        // part number 1.
        val uploadId = api.multipartInit(
            apkName,
            bytes.size.toLong(),
            1,
            "application/vnd.android.package-archive"
        )
        api.multipartPart(uploadId, 1, bytes)
        withContext(Dispatchers.Main) { statusText.value = "正在合并 APK..." }
        val (dl, fid) = api.multipartComplete(uploadId)
        // 合并结果没有下载地址时保留原有地址
        finalUrl.element = dl.ifEmpty { finalUrl.element }
        // The fid value is stored even when dl was empty and the old download URL was kept.
        fileId.element = fid
    }

    // 图标
    if (iconUri.value != null) {
        withContext(Dispatchers.Main) { statusText.value = "正在上传图标..." }
        // An unreadable icon throws and aborts the rest of the upload, unlike an unreadable
        // screenshot.
        val icon = uriToBase64(context, iconUri.value!!) ?: throw Exception("读取图标失败")
        val iconName = "${name.value}_icon.png"
        val resp = api.uploadFile(iconName, icon.first, icon.second)
        // The URL may come nested under "data" or at the top level. If "downloadUrl" is missing,
        // optString yields an empty string.
        val data = resp.optJSONObject("data") ?: resp
        finalIconUrl.element = data.optString("downloadUrl")
    }

    // 上传图片
    screenshotUris.value.forEachIndexed { index, uri ->
        withContext(Dispatchers.Main) { statusText.value = "正在上传截图 ${index + 1}/${screenshotUris.value.size}..." }
        // An unreadable screenshot is skipped without adding an entry. Later names keep their
        // index, so screenshots can be shorter than screenshotUris: if shot2 fails, the list holds
        // the URLs of shot1 and shot3.
        val ss = uriToBase64(context, uri) ?: return@forEachIndexed
        val ssName = "${name.value}_shot${index + 1}.png"
        val resp = api.uploadFile(ssName, ss.first, ss.second)
        val data = resp.optJSONObject("data") ?: resp
        screenshots.add(data.optString("downloadUrl"))
    }
}

// 读取文件内容为 Base64，并给出其 MIME 类型；读不到时为 null
internal fun uriToBase64(context: Context, uri: Uri): Pair<String, String>? {
    return try {
        // A null stream returns null rather than throwing. Any exception, such as a failed read,
        // also ends in null.
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
        val type = context.contentResolver.getType(uri) ?: "application/octet-stream"
        // NO_WRAP keeps the Base64 text on one line, with no inserted line breaks.
        android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP) to type
    } catch (e: Exception) {
        null
    }
}
