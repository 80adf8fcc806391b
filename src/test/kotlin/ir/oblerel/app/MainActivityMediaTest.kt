/*
 * Exercises MainActivity's links between the WebView and device media: the file chooser and
 * camera, page permission requests, voice recording driven through JS prompts, and downloads. Two
 * small test classes implement the WebView's FileChooserParams and PermissionRequest, so the tests
 * can feed in requests and read the answers. Runtime permission prompts are answered by hand
 * through onRequestPermissionsResult.
 */
package ir.oblerel.app

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.webkit.JsPromptResult
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityMediaTest {
    @Before
    fun setUp() = mainSetUp()

    /**
     * Open mode with one accept type; capture decides between the document picker and the camera.
     */
    private class Params(private val capture: Boolean, private val type: String) : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf(type)
        override fun isCaptureEnabled() = capture
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent(): Intent? = null
    }

    /**
     * Records whether the activity called grant or deny, and stays null while the request is
     * unanswered.
     */
    private class Media(origin: String, private val asked: String) : PermissionRequest() {
        var answer: String? = null
        private val uri = Uri.parse(origin)
        override fun getOrigin(): Uri = uri
        override fun getResources() = arrayOf(asked)
        override fun grant(resources: Array<String>?) { answer = "grant" }
        override fun deny() { answer = "deny" }
    }

    private fun MainActivity.choose(capture: Boolean, type: String): List<Array<Uri>?> {
        val answers = mutableListOf<Array<Uri>?>()
        // onShowFileChooser must return true, taking ownership of the callback. Every answer sent
        // later is collected, in order.
        assertTrue(chrome.onShowFileChooser(web, { answers.add(it) }, Params(capture, type)))
        return answers
    }

    /** Answers the app's last permission request as the user would. */
    private fun MainActivity.answerPermission(granted: Boolean) {
        // On acceptance, the permissions are first granted in the system so later checks see them.
        // The same result is then reported for each one asked.
        val asked = shadowOf(this).lastRequestedPermission
        if (granted) grantPermissions(*asked.requestedPermissions)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { result })
    }

    private fun MainActivity.voice(command: String, url: String = PANEL): JSONObject {
        val result = JsPromptResult {}
        // Voice commands travel as a prompt message with the voice prefix, and the JSON reply is
        // read from the prompt result.
        assertTrue(chrome.onJsPrompt(web, url, "__OBLEREL_NATIVE_VOICE_V84__:$command", "", result))
        return JSONObject(result.stringResult)
    }

    @Test
    fun fileChooserPickedDocumentReachesThePage() {
        val main = startMain()
        val answers = main.choose(false, "*/*")
        val picker = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        val doc = Uri.parse("content://docs/a.pdf")
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, Intent().setData(doc))
        assertEquals(listOf(doc), answers.single()?.toList())
    }

    @Test
    fun cameraCaptureAsksPermissionThenReturnsTheShot() {
        val main = startMain()
        val answers = main.choose(true, "image/*")
        // Capture asks for CAMERA before any camera intent is started.
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).lastRequestedPermission.requestedPermissions.single())
        main.answerPermission(true)
        val camera = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        @Suppress("DEPRECATION")
        val output = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The photo goes to a FileProvider content URI, backed by a file under cacheDir/camera.
        assertTrue(output.toString().startsWith("content://ir.oblerel.app.fileprovider/"))
        // The test writes the file that the camera app would fill.
        File(main.cacheDir, "camera/${output.lastPathSegment}").writeBytes(ByteArray(10))
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null)
        assertEquals(listOf(output), answers.single()?.toList())
    }

    @Test
    fun refusedCameraPermissionAnswersNull() {
        val main = startMain()
        val answers = main.choose(true, "image/*")
        main.answerPermission(false)
        // A refusal answers the page once, with null, so the chooser is not left waiting.
        assertEquals(listOf<Array<Uri>?>(null), answers)
    }

    @Test
    fun portalMicrophoneRequestIsGrantedOncePermissionIs() {
        val main = startMain()
        val mic = Media("https://portal.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        main.chrome.onPermissionRequest(mic)
        // The portal origin's microphone request waits until the runtime permission is answered.
        assertNull(mic.answer)
        main.answerPermission(true)
        assertEquals("grant", mic.answer)
    }

    @Test
    fun foreignOrUnsupportedMediaRequestIsDenied() {
        // RECORD_AUDIO is already granted, so any denial here comes from the origin or the
        // resource, not the permission.
        grantPermissions(Manifest.permission.RECORD_AUDIO)
        val main = startMain()
        val foreign = Media("https://other.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        val unsupported = Media("https://portal.example", PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID)
        for (request in listOf(foreign, unsupported)) {
            main.chrome.onPermissionRequest(request)
            assertEquals("deny", request.answer)
        }
    }

    @Test
    fun voiceRecordingIsServedUnderItsToken() {
        grantPermissions(Manifest.permission.RECORD_AUDIO)
        val main = startMain()
        assertTrue(main.voice("probe").getBoolean("ok"))
        assertTrue(main.voice("start").getBoolean("ok"))
        // While recording, level reports a peak.
        assertTrue(main.voice("level").has("peak"))
        // MediaRecorder is shadowed, so the test writes the recording the microphone would.
        File(main.cacheDir, "voice").listFiles()!!.single().writeBytes(ByteArray(600))
        val stopped = main.voice("stop")
        assertEquals("audio/mp4", stopped.getString("mime"))
        val client = main.page.webViewClient
        val served = client.shouldInterceptRequest(main.web, Req("https://portal.example" + stopped.getString("url")))
        // The returned path is served for the portal origin through shouldInterceptRequest, and an
        // unknown token gets 404.
        assertEquals(200 to "audio/mp4", served.statusCode to served.mimeType)
        val wrong = client.shouldInterceptRequest(main.web, Req("https://portal.example/__oblerel_native_voice_v84__/0bad.m4a"))
        assertEquals(404, wrong.statusCode)
    }

    @Test
    fun voiceRefusesShortRecordingsAndOtherOrigins() {
        grantPermissions(Manifest.permission.RECORD_AUDIO)
        val main = startMain()
        assertTrue(main.voice("start").getBoolean("ok"))
        // A 100-byte recording is refused as too short, while the 600 bytes in the test above
        // pass.
        File(main.cacheDir, "voice").listFiles()!!.single().writeBytes(ByteArray(100))
        assertEquals("recording-too-short", main.voice("stop").getString("error"))
        assertTrue(main.voice("start").getBoolean("ok"))
        assertTrue(main.voice("cancel").getBoolean("ok"))
        // Cancel ends the recording, so stop then finds nothing to stop.
        assertEquals("not-recording", main.voice("stop").getString("error"))
        // A command from another origin is refused even for a probe.
        assertEquals("untrusted-origin", main.voice("probe", "https://other.example/").getString("error"))
    }

    @Test
    fun downloadIsQueuedWithItsNameAndSessionCookie() {
        val main = startMain()
        // A download from the page queues exactly one DownloadManager request.
        main.page.downloadListener.onDownloadStart(PANEL + "files/1", "UA", "attachment; filename=\"a.pdf\"", "application/pdf", 10)
        val manager = shadowOf(app.getSystemService(DownloadManager::class.java))
        assertEquals(1, manager.requestCount)
        val request = shadowOf(manager.getRequest(0))
        // The file name comes from Content-Disposition, and the Cookie header carries the session
        // for the page's URL.
        assertEquals("a.pdf", request.destination.lastPathSegment)
        assertTrue(request.requestHeaders.any { it.first == "Cookie" && it.second == "session=x" })
        // A quoted name followed by more parameters keeps only the name.
        main.page.downloadListener.onDownloadStart(PANEL + "files/2", "UA", "attachment; filename=\"b.pdf\"; filename*=UTF-8''b.pdf", "application/pdf", 10)
        assertEquals("b.pdf", shadowOf(manager.getRequest(1)).destination.lastPathSegment)
    }
}
