/*
 * Hosts the portal's web panel in a single WebView and connects it to native Android features.
 * onCreate, onNewIntent and resumeStartupAfterConnection share one order of checks: no network
 * leads to an offline retry state, a missing session cookie hands off to AuthActivity, and
 * otherwise the WebView is configured once and loads a target from the intent or a notification.
 * The WebViewClient keeps shared flags (failedPageLoad, backNavigationPending, lastGoodUrl,
 * lastGoodScrollY), which the ConnectionGate callback and the loading overlay read to reload and
 * restore scroll after a failure. Camera, microphone and file-chooser requests wait on runtime
 * permission dialogs, whose answers return to onRequestPermissionsResult keyed by the companion's
 * request codes. A prompt-based bridge drives a native MediaRecorder, and shouldInterceptRequest
 * serves the finished recording back to the page.
 */
package ir.oblerel.app

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.MediaRecorder
import android.net.ConnectivityManager
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.JsPromptResult
import android.webkit.MimeTypeMap
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.util.Locale
import java.util.UUID

import org.json.JSONObject

class MainActivity : Activity() {
    private var webView: WebView? = null
    /**
     * The page's pending file-chooser answer. A new chooser first answers any older one with null.
     * finishFileSelection and onDestroy each deliver one value and clear it, so the page never
     * waits forever.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Content URI passed to the camera app as EXTRA_OUTPUT. onActivityResult returns it only when
     * cameraOutputFile has a length above zero, so an empty capture file counts as no result.
     */
    private var cameraOutputUri: Uri? = null
    private var cameraOutputFile: File? = null
    /**
     * Ensures the clients, listeners and settings are installed only once. onNewIntent uses it to
     * choose between loading in place and configuring first.
     */
    private var didConfigureWebView = false
    /**
     * True while startup found no network and returned early. The retry button, onResume and the
     * network watcher from onStart all call resumeStartupAfterConnection, which is the only place
     * that clears it.
     */
    private var startupAwaitingNetwork = false
    private var startupRetryButton: Button? = null
    private var startupRetryMessage: TextView? = null
    /**
     * Target to open once the connection returns. onNewIntent overwrites it while startup is still
     * waiting, so the newest target wins.
     */
    private var startupTarget: String? = null
    /**
     * Main-looper handler for the 60-second retry reveal and the back-navigation fallback.
     * resumeStartupAfterConnection and onDestroy remove all of its callbacks, both kinds.
     */
    private val startupHandler = Handler(Looper.getMainLooper())
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var connectionGate: ConnectionGate? = null
    private var loadingOverlay: View? = null
    /**
     * Set once launchNativeAuth starts AuthActivity, so a second trigger in the same instance does
     * nothing; the activity finishes right after.
     */
    private var authRedirectInProgress = false
    /**
     * Scroll offset of the last good authenticated page. openOfflineGate and onPageFinished write
     * it, and the reload after a failure scrolls back to it.
     */
    private var lastGoodScrollY = 0
    /**
     * Set by onBackPressed and cleared by page events or main-frame errors. While it is set, page
     * starts hide the loader instead of showing it.
     */
    private var backNavigationPending = false
    /**
     * Bumped on each back press, so a delayed fallback can tell that a newer press has replaced
     * it.
     */
    private var backNavigationSerial = 0
    private var lastGoodUrl: String? = null
    /**
     * Set by main-frame network, SSL and 5xx errors, and cleared when a page starts or the gate
     * reloads. While it is set, onPageFinished skips hiding the loader, saving scroll and
     * dismissing the gate.
     */
    private var failedPageLoad = false
    /**
     * The one web media request waiting on an OS permission dialog; any other request that arrives
     * while it is set is denied.
     */
    private var pendingWebMediaRequest: PermissionRequest? = null
    private var pendingWebMediaResources: Array<String> = emptyArray()
    /**
     * "image" or "video", kept while the camera permission dialog is open so the capture can
     * resume afterwards.
     */
    private var pendingCaptureKind: String? = null
    /**
     * Non-null only between a successful "start" and "stop". After "stop", the file moves to
     * nativeVoiceDownloadFile, paired with a random token and the page host, which
     * shouldInterceptRequest checks.
     */
    private var nativeVoiceRecorder: MediaRecorder? = null
    private var nativeVoiceRecordingFile: File? = null
    private var nativeVoiceDownloadFile: File? = null
    private var nativeVoiceToken: String? = null
    private var nativeVoiceHost: String? = null
    /**
     * Set when onStop drops a live recording, so onResume can send the page a cancel event.
     */
    private var nativeVoiceInterrupted = false
    private var restoreScrollAfterReload = false
    /**
     * Per-instance guard. The shared preference in requestNotificationPermissionOnce limits the
     * prompt across launches.
     */
    private var notificationPermissionAsked = false
    private var returningFromNotificationSettings = false
    /**
     * Chat room from a notification tap. openPendingChat clears it when it schedules the open, so
     * each room opens once.
     */
    private var pendingRoomId: Long? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        AppFonts.apply(findViewById(android.R.id.content))
        webView = findViewById(R.id.webView)
        loadingOverlay = findViewById(R.id.webLoadingOverlay)
        startupRetryMessage = findViewById(R.id.startupOfflineMessage)
        startupRetryButton = findViewById(R.id.startupRetryButton)
        // Startup resumes only if the device is online now; otherwise the retry message and button
        // are shown again.
        startupRetryButton?.setOnClickListener {
            if (NetworkState.isOnline(this)) {
                resumeStartupAfterConnection()
            } else {
                startupRetryMessage?.visibility = View.VISIBLE
                startupRetryButton?.visibility = View.VISIBLE
            }
        }
        // Runs when the gate calls back, but reloads only after a failed main-frame load. It
        // prefers lastGoodUrl, then the current URL, then the panel root, and sets
        // restoreScrollAfterReload so onPageFinished scrolls back to the saved offset.
        connectionGate = ConnectionGate(this) {
            if (failedPageLoad && webView != null) {
                failedPageLoad = false
                restoreScrollAfterReload = true
                val target = lastGoodUrl ?: webView?.url ?: OblerelConfig.absoluteUrl("/panel/")
                webView?.loadUrl(target)
            }
        }
        NotificationHelper.createChannels(this)
        val notificationUrl = notificationUrl(intent)
        pendingRoomId = notificationRoomId(intent)
        // Target precedence: an explicit EXTRA_TARGET_URL, then the notification's URL, then the
        // panel root.
        val target = intent.getStringExtra(EXTRA_TARGET_URL) ?: notificationUrl ?: "https://portal.example/panel/"
        // Offline at launch: the target is kept and the WebView stays unconfigured. The retry
        // controls appear only after 60 s, so a quick reconnection never shows them.
        if (!NetworkState.isOnline(this)) {
            startupAwaitingNetwork = true
            startupTarget = target
            startupHandler.postDelayed({
                if (startupAwaitingNetwork && !isFinishing) {
                    startupRetryMessage?.visibility = View.VISIBLE
                    startupRetryButton?.visibility = View.VISIBLE
                }
            }, 60_000)
            requestNotificationPermissionOnce()
            return
        }
        // Without a session cookie, only an explicit or notification target is forwarded to the
        // login flow. launchNativeAuth finishes this activity, so the method stops here.
        if (!NativeAuthApi.hasSessionCookie()) {
            launchNativeAuth(intent.getStringExtra(EXTRA_TARGET_URL) ?: notificationUrl)
            return
        }

        configureWebView()
        if (savedInstanceState == null) {
            webView?.loadUrl(OblerelConfig.absoluteUrl(target))
        } else if (webView?.restoreState(savedInstanceState) == null) {
            webView?.loadUrl(OblerelConfig.absoluteUrl(target))
        } else {
            (intent.getStringExtra(EXTRA_TARGET_URL) ?: notificationUrl)?.let {
                webView?.loadUrl(OblerelConfig.absoluteUrl(it))
            }
        }
        // The target and the notification's room are opened once. The system hands this intent to
        // the activity it recreates, which keeps its restored page instead.
        intent.removeExtra(EXTRA_TARGET_URL)
        intent.removeExtra("from_notification")
        requestNotificationPermissionOnce()
    }

    override fun onStart() {
        super.onStart()
        // The first lambda, for going offline, does nothing. Reconnection either finishes a
        // deferred startup or tells the gate the network is back. The watcher exists only between
        // onStart and onStop.
        networkCallback = NetworkState.registerOfflineWatcher(this, {}, {
            if (startupAwaitingNetwork) resumeStartupAfterConnection()
            else connectionGate?.restored()
        })
    }

    override fun onStop() {
        // An active recording cannot survive the activity going to the background.
        if (nativeVoiceRecorder != null) {
            clearNativeVoice()
            nativeVoiceInterrupted = true
        }
        // Paired with the registration in onStart so no callback reaches a stopped activity.
        NetworkState.unregister(this, networkCallback)
        networkCallback = null
        super.onStop()
    }

    override fun onDestroy() {
        // Tear-down: the recorder and voice files go, a waiting media request is denied, the file
        // chooser is answered with null, the camera output is deleted and queued handler work is
        // dropped.
        clearNativeVoice()
        pendingWebMediaRequest?.deny()
        pendingWebMediaRequest = null
        pendingWebMediaResources = emptyArray()
        fileCallback?.onReceiveValue(null)
        fileCallback = null
        pendingCaptureKind = null
        releaseCameraOutput()
        startupHandler.removeCallbacksAndMessages(null)
        connectionGate?.destroy()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces getIntent() so later reads, such as the extra removal in
        // resumeStartupAfterConnection, see the new extras.
        setIntent(intent)
        val target = intent.getStringExtra(EXTRA_TARGET_URL) ?: notificationUrl(intent)
        pendingRoomId = notificationRoomId(intent)
        // Same order as onCreate: deferred startup first, then the session check, then loading. An
        // intent that only carries a room id without a URL just stores the id.
        if (target != null) {
            if (startupAwaitingNetwork) {
                startupTarget = target
                if (NetworkState.isOnline(this)) resumeStartupAfterConnection()
                return
            }
            if (!NativeAuthApi.hasSessionCookie()) {
                launchNativeAuth(target)
                return
            }
            if (webView != null && didConfigureWebView) {
                webView?.loadUrl(OblerelConfig.absoluteUrl(target))
                pendingRoomId?.let {
                    // The room opens about 2 s after the load: 1100 ms here plus 900 ms inside
                    // openPendingChat. The null check skips it when onPageFinished has already
                    // consumed the room.
                    webView?.postDelayed({ if (!isFinishing && pendingRoomId != null) openPendingChat(webView!!) }, 1100)
                }
            } else {
                configureWebView()
                webView?.loadUrl(OblerelConfig.absoluteUrl(target))
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Set when the notification settings screen was opened. On return, the native loader is
        // hidden and, on a portal host, the page's own loader objects are reset if they exist.
        if (returningFromNotificationSettings) {
            returningFromNotificationSettings = false
            hideLoader()
            val host = runCatching { Uri.parse(webView?.url.orEmpty()).host }.getOrNull()
            if (isOblerelHost(host)) {
                webView?.evaluateJavascript(
                    "window.PakaarPageLoading&&window.PakaarPageLoading.reset&&window.PakaarPageLoading.reset();" +
                        "window.OblerelPageLoader&&window.OblerelPageLoader.hide&&window.OblerelPageLoader.hide();",
                    null
                )
            }
        }
        if (nativeVoiceInterrupted && webView != null) {
            nativeVoiceInterrupted = false
            // Tells the page that the recording dropped in onStop will not finish.
            webView?.evaluateJavascript("window.dispatchEvent(new Event('oblerel:voice:cancel'))", null)
        }
        if (startupAwaitingNetwork && NetworkState.isOnline(this)) resumeStartupAfterConnection()
        // Push registration is re-synced on each resume, but only while an authenticated panel or
        // admin page is shown.
        webView?.takeIf { isAuthenticatedUrl(it.url) }?.let {
            PushRegistrationManager.syncThroughWebView(this, it)
            PushRegistrationManager.syncNative(this)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        webView?.saveState(outState)
        super.onSaveInstanceState(outState)
    }

    @Deprecated("Deprecated in Android API; retained for WebView file chooser handling")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results are picked in order: multiple items from clipData, then the camera file if it
        // has content, then a single data URI. A cancel, or an OK with none of these, gives null.
        if (requestCode == FILE_CHOOSER_REQUEST) {
            val results = if (resultCode == RESULT_OK) {
                when {
                    data?.clipData != null -> {
                        val clip = data.clipData!!
                        Array(clip.itemCount) { index -> clip.getItemAt(index).uri }
                    }
                    cameraOutputUri != null && (cameraOutputFile?.length() ?: 0L) > 0L ->
                        arrayOf(cameraOutputUri!!)
                    data?.data != null -> arrayOf(data.data!!)
                    else -> null
                }
            } else {
                null
            }
            finishFileSelection(results)
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // The push sync runs with the extra true argument whatever the user answered.
            NOTIFICATION_PERMISSION_REQUEST -> webView?.let {
                PushRegistrationManager.syncThroughWebView(this, it, true)
                PushRegistrationManager.syncNative(this, true)
            }

            WEB_MEDIA_PERMISSION_REQUEST -> {
                // The pending request is taken and cleared first, so a new request can be queued
                // even if this one is denied.
                val request = pendingWebMediaRequest
                val resources = pendingWebMediaResources
                pendingWebMediaRequest = null
                pendingWebMediaResources = emptyArray()
                val grantedResources = permissionsForMedia(resources)
                val allGranted = grantedResources.all { permissionGranted(it) }
                if (request != null) {
                    // The origin is checked again against the page shown now, since the page may
                    // have navigated while the dialog was open. Every mapped OS permission must be
                    // granted.
                    if (isTrustedMediaOrigin(request.origin) && allGranted) {
                        request.grant(resources)
                    } else {
                        request.deny()
                        Log.w(MEDIA_LOG_TAG, "Web media request denied: permission or origin check failed")
                        if (!allGranted) explainDeniedPermission(permissions)
                    }
                }
                // Any dialog that included the microphone ends with a toast about the result.
                if (permissions.any { it == Manifest.permission.RECORD_AUDIO }) {
                    val audioGranted = permissionGranted(Manifest.permission.RECORD_AUDIO)
                    Toast.makeText(
                        this,
                        if (audioGranted) "دسترسی میکروفون فعال شد؛ دوباره دکمه ویس را نگه دارید"
                        else "دسترسی میکروفون رد شد؛ آن را در تنظیمات پاکار فعال کنید",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

            CAMERA_PERMISSION_REQUEST -> {
                val kind = pendingCaptureKind
                pendingCaptureKind = null
                // Nothing is done unless the chooser is still waiting. If it is, the camera starts
                // only with the permission granted and the current page passing
                // isTrustedMediaOrigin; otherwise the chooser gets null.
                if (kind != null && fileCallback != null) {
                    val cameraGranted = permissionGranted(Manifest.permission.CAMERA)
                    val origin = Uri.parse(webView?.url.orEmpty())
                    if (cameraGranted && isTrustedMediaOrigin(origin)) {
                        launchCameraCapture(kind)
                    } else {
                        finishFileSelection(null)
                        Toast.makeText(this, "دسترسی دوربین داده نشد", Toast.LENGTH_SHORT).show()
                        explainDeniedPermission(arrayOf(Manifest.permission.CAMERA))
                    }
                }
            }

            // Recording is not started here; the page has to send "start" again, and the toast
            // says so.
            NATIVE_VOICE_PERMISSION_REQUEST -> {
                Toast.makeText(
                    this,
                    if (permissionGranted(Manifest.permission.RECORD_AUDIO)) {
                        "دسترسی میکروفون فعال شد؛ دوباره ضبط ویس را شروع کنید"
                    } else {
                        "برای ضبط ویس دسترسی میکروفون را فعال کنید"
                    },
                    Toast.LENGTH_LONG
                ).show()
                if (!permissionGranted(Manifest.permission.RECORD_AUDIO)) {
                    explainDeniedPermission(arrayOf(Manifest.permission.RECORD_AUDIO))
                }
            }
        }
    }

    @Deprecated("Android back callback compatibility")
    override fun onBackPressed() {
        if (webView?.canGoBack() == true) {
            // The serial lets the delayed fallback act only for the newest back press.
            val serial = ++backNavigationSerial
            backNavigationPending = true
            hideLoader()
            webView?.goBack()
            // Fallback in case the back navigation never reports a page event.
            startupHandler.postDelayed({
                // Runs only if no page event or error cleared the pending flag within 1200 ms. It
                // then hides the native loader and, on an authenticated portal page, the page's
                // own loaders.
                if (!isFinishing && !isDestroyed && backNavigationPending && serial == backNavigationSerial) {
                    backNavigationPending = false
                    hideLoader()
                    if (isAuthenticatedUrl(webView?.url)) {
                        val host = runCatching { Uri.parse(webView?.url.orEmpty()).host }.getOrNull()
                        if (isOblerelHost(host)) {
                            webView?.evaluateJavascript(
                                "window.PakaarPageLoading&&window.PakaarPageLoading.reset&&window.PakaarPageLoading.reset();" +
                                    "window.OblerelPageLoader&&window.OblerelPageLoader.hide&&window.OblerelPageLoader.hide();",
                                null
                            )
                        }
                    }
                }
            }, 1_200)
        } else {
            hideLoader()
            // With no history left, the task goes to the background and this activity is not
            // finished.
            moveTaskToBack(true)
        }
    }

    private fun resumeStartupAfterConnection() {
        // Does nothing unless startup is still waiting, the activity is alive and the device is
        // online, so repeated triggers from the watcher, onResume, onNewIntent and the retry
        // button are harmless.
        if (!startupAwaitingNetwork || isFinishing || !NetworkState.isOnline(this)) return
        startupAwaitingNetwork = false
        startupHandler.removeCallbacksAndMessages(null)
        startupRetryMessage?.visibility = View.GONE
        startupRetryButton?.visibility = View.GONE
        val target = startupTarget ?: OblerelConfig.absoluteUrl("/panel/")
        startupTarget = null
        if (!NativeAuthApi.hasSessionCookie()) {
            // The default panel URL is not forwarded, so only a specific target becomes the
            // after-login URL.
            launchNativeAuth(target.takeUnless { it == "https://portal.example/panel/" })
            return
        }
        // Needed here because onCreate returned before configuring.
        configureWebView()
        webView?.loadUrl(OblerelConfig.absoluteUrl(target))
        intent.removeExtra(EXTRA_TARGET_URL)
        intent.removeExtra("from_notification")
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView() {
        if (didConfigureWebView) return
        didConfigureWebView = true
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            // Third-party cookies are enabled for this WebView only; the cookie setting applies
            // app-wide.
            setAcceptThirdPartyCookies(webView, true)
        }
        // Tap detection measures |dx| + |dy| against 24 dp. At density 3 the slop is 72 px, so a
        // 30 px + 20 px = 50 px move still counts as a tap. The touch is consumed only when
        // offline; otherwise false lets the WebView handle it.
        var touchDownX = 0f
        var touchDownY = 0f
        // A tap while offline opens the connection gate instead of reaching the page.
        webView?.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    touchDownX = event.x
                    touchDownY = event.y
                }
                MotionEvent.ACTION_UP -> {
                    val slop = 24 * resources.displayMetrics.density
                    val fixedTap = kotlin.math.abs(event.x - touchDownX) + kotlin.math.abs(event.y - touchDownY) < slop
                    if (fixedTap && !NetworkState.isOnline(this)) {
                        openOfflineGate()
                        return@setOnTouchListener true
                    }
                }
            }
            false
        }
        webView?.settings?.apply {
            javaScriptEnabled = true
            // The marker is added once per settings object. The version token below is appended on
            // every configureWebView run, which didConfigureWebView limits to one.
            if (!userAgentString.contains("OblerelAndroidApp/")) {
                userAgentString = "$userAgentString OblerelAndroidApp/v86"
            }
            domStorageEnabled = true
            databaseEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            loadsImagesAutomatically = true
            // Plain-http subresources are always blocked on https pages.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            allowFileAccess = false
            allowContentAccess = true
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
            // Lets the page start audio or video without a tap first.
            mediaPlaybackRequiresUserGesture = false
            javaScriptCanOpenWindowsAutomatically = false
            setSupportMultipleWindows(false)
            userAgentString = "$userAgentString OblerelAndroid/1.5.10"
        }
        webView?.webChromeClient = object : WebChromeClient() {
            override fun onJsPrompt(
                view: WebView?,
                url: String?,
                message: String?,
                defaultValue: String?,
                result: JsPromptResult?
            ): Boolean {
                // Prompts carrying the bridge prefix are native voice recorder commands from the page.
                if (message?.startsWith(NATIVE_VOICE_BRIDGE) == true && result != null) {
                    // A bridge call is honoured only if the prompt came from this WebView, its URL
                    // passes isTrustedMediaOrigin, the shown page is authenticated and the
                    // activity is alive. For example, the prefix followed by "level" runs the
                    // "level" command. The JSON string given to confirm becomes the prompt's
                    // return value in the page.
                    val origin = runCatching { Uri.parse(url.orEmpty()) }.getOrNull()
                    val sourceIsPanel = view === webView && isTrustedMediaOrigin(origin) &&
                        isAuthenticatedUrl(webView?.url) && !isFinishing && !isDestroyed
                    result.confirm(
                        if (sourceIsPanel) {
                            processNativeVoiceCommand(message.removePrefix(NATIVE_VOICE_BRIDGE))
                        } else {
                            JSONObject().put("ok", false).put("error", "untrusted-origin").toString()
                        }
                    )
                    return true
                }
                // Prompts without the bridge prefix keep the default WebView behaviour.
                return super.onJsPrompt(view, url, message, defaultValue, result)
            }

            override fun onPermissionRequest(request: PermissionRequest?) {
                request ?: return
                // Moved to the UI thread because it touches activity fields and may call
                // requestPermissions.
                runOnUiThread { handleWebMediaPermission(request) }
            }

            override fun onPermissionRequestCanceled(request: PermissionRequest?) {
                runOnUiThread {
                    // Clears the pending request only if it is the same object; any OS dialog
                    // already open stays up, and its answer then finds no request.
                    if (pendingWebMediaRequest === request) {
                        pendingWebMediaRequest = null
                        pendingWebMediaResources = emptyArray()
                    }
                }
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Only one chooser can be pending, so the older one is answered with null before
                // the new one is stored.
                fileCallback?.onReceiveValue(null)
                fileCallback = filePathCallback
                pendingCaptureKind = null
                releaseCameraOutput()
                // With no callback, false hands the chooser back to the WebView.
                filePathCallback ?: return false

                val captureKind = captureKind(fileChooserParams)
                // Capture requests go to the camera. An origin mismatch answers null, a missing
                // camera permission resumes in CAMERA_PERMISSION_REQUEST, and otherwise the camera
                // starts. Returning true promises the callback will be answered.
                if (captureKind != null) {
                    val origin = Uri.parse(this@MainActivity.webView?.url.orEmpty())
                    if (!isTrustedMediaOrigin(origin)) {
                        finishFileSelection(null)
                    } else if (!permissionGranted(Manifest.permission.CAMERA)) {
                        pendingCaptureKind = captureKind
                        requestPermissions(arrayOf(Manifest.permission.CAMERA), CAMERA_PERMISSION_REQUEST)
                    } else {
                        launchCameraCapture(captureKind)
                    }
                    return true
                }

                launchDocumentPicker(fileChooserParams)
                return true
            }
        }

        webView?.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Any navigation drops a live recording and its served file, so a recording URL
                // only works on the page that made it.
                clearNativeVoice()
                failedPageLoad = false
                // Offline starts open the gate. During back navigation the loader is hidden, since
                // the page usually comes from history; all other starts show it.
                if (!NetworkState.isOnline(this@MainActivity)) openOfflineGate() else if (backNavigationPending) hideLoader() else showLoader()
            }

            override fun onPageCommitVisible(view: WebView?, url: String?) {
                super.onPageCommitVisible(view, url)
                // A back navigation can reach its first visible frame before onPageFinished, so
                // the loader is hidden here as well.
                if (backNavigationPending) hideLoader()
            }

            // Serves the finished voice recording to the page under a one-time token path.
            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                request ?: return null
                val uri = request.url ?: return null
                // Only paths under the voice prefix are handled here; null lets every other
                // request go to the network.
                if (!(uri.path ?: "").startsWith(NATIVE_VOICE_PREFIX)) return null
                // For example, a last segment of "abc123.m4a" gives the token "abc123".
                val token = (uri.lastPathSegment ?: "").removeSuffix(".m4a")
                val file = nativeVoiceDownloadFile
                // Served only when the request is a GET over https to a portal host equal to the
                // host stored at "stop", the token matches, and the file still exists.
                val valid = request.method.equals("GET", true) &&
                    uri.scheme.equals("https", true) &&
                    isOblerelHost(uri.host) && uri.host.equals(nativeVoiceHost, true) &&
                    token.isNotBlank() && token == nativeVoiceToken &&
                    file?.isFile == true
                if (valid) {
                    // If the file cannot be opened, this falls through to the 404.
                    runCatching { FileInputStream(file) }.getOrNull()?.let {
                        return WebResourceResponse(
                            "audio/mp4",
                            null,
                            200,
                            "OK",
                            mapOf("Cache-Control" to "no-store", "X-Content-Type-Options" to "nosniff"),
                            it
                        )
                    }
                }
                // Any failed prefix request gets a local 404, so these paths never reach the
                // server.
                return WebResourceResponse(
                    "text/plain",
                    "UTF-8",
                    404,
                    "Not Found",
                    mapOf("Cache-Control" to "no-store"),
                    ByteArrayInputStream("Not Found".toByteArray())
                )
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val uri = request?.url ?: return false
                val scheme = (uri.scheme ?: "").lowercase()
                if (scheme == "oblerel-app") {
                    // Every oblerel-app URL is consumed here, but only the main-frame
                    // notifications/settings link does anything.
                    if (request.isForMainFrame && uri.host == "notifications" && uri.path == "/settings") {
                        // The settings screen opens only from a portal page; the admin flag is
                        // true when the current page path begins with /admin.
                        val host = view?.url?.let { runCatching { Uri.parse(it).host }.getOrNull() }
                        if (isOblerelHost(host)) {
                            val adminScope = runCatching { (Uri.parse(view?.url.orEmpty()).path ?: "").startsWith("/admin") }.getOrDefault(false)
                            // Tells onResume to reset the loaders when the user comes back from
                            // settings.
                            returningFromNotificationSettings = true
                            val intent = Intent(this@MainActivity, NotificationSettingsActivity::class.java)
                                .putExtra("oblerel_admin_scope", adminScope)
                            startActivity(intent)
                        }
                    }
                    return true
                }
                if (scheme == "mailto" || scheme == "tel" || scheme == "sms" || scheme == "geo") {
                    // A missing handler app is ignored, and the link is still consumed.
                    runCatching { startActivity(Intent(Intent.ACTION_VIEW, uri)) }
                    return true
                }
                if ((scheme == "http" || scheme == "https") && isOblerelHost(uri.host)) {
                    val path = uri.path ?: ""
                    // Portal login links go to the native login screen instead of the web page.
                    if (path.startsWith("/auth/login")) {
                        launchNativeAuth()
                        return true
                    }
                    if (path.startsWith("/auth/logout")) {
                        // Push registration is removed before the logout call, and the login
                        // screen opens once logout completes.
                        PushRegistrationManager.unregisterNative(this@MainActivity)
                        showLoader()
                        NativeAuthApi.logout { launchNativeAuth() }
                        return true
                    }
                    // All other portal http(s) links load inside this WebView.
                    return false
                }
                if (scheme == "http" || scheme == "https") {
                    // Non-portal web links open in an external app, so the WebView stays on portal
                    // hosts.
                    runCatching { startActivity(Intent(Intent.ACTION_VIEW, uri)) }
                    return true
                }
                return false
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                // Subresource errors are ignored; only main-frame failures mark the page as failed
                // and cover it with the gate.
                if (request?.isForMainFrame == true) {
                    backNavigationPending = false
                    failedPageLoad = true
                    hideLoader()
                    view?.stopLoading()
                    openOfflineGate(concealPage = true)
                }
            }

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                // Every SSL error cancels the load; the gate opens without concealPage.
                handler?.cancel()
                backNavigationPending = false
                failedPageLoad = true
                hideLoader()
                view?.stopLoading()
                openOfflineGate()
            }

            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                super.onReceivedHttpError(view, request, errorResponse)
                request ?: return
                val response = errorResponse ?: return
                // Only main-frame responses from portal hosts are handled; other error codes fall
                // through and the page shows as loaded.
                if (!request.isForMainFrame || !isOblerelHost(request.url.host)) return
                when {
                    response.statusCode == 401 || response.statusCode == 403 -> {
                        view?.stopLoading()
                        // The failed URL becomes the after-login target, so the user returns to it
                        // after signing in.
                        launchNativeAuth(request.url.toString())
                    }

                    // Server errors are treated like a network failure: the page is stopped and
                    // covered by the gate.
                    response.statusCode >= 500 -> {
                        backNavigationPending = false
                        failedPageLoad = true
                        hideLoader()
                        view?.stopLoading()
                        openOfflineGate(concealPage = true)
                    }
                }
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                backNavigationPending = false
                // Writes cookies to storage so the session survives a process restart.
                CookieManager.getInstance().flush()
                // A load that ends on a login URL, for example after a server redirect, goes to
                // the native login instead.
                if (url.orEmpty().contains("/auth/login")) {
                    launchNativeAuth()
                    return
                }
                if (!failedPageLoad) {
                    hideLoaderAfterFirstPaint(view)
                    // Read before this page's own position replaces it below.
                    val scrollY = lastGoodScrollY
                    // Only panel and admin pages can become the reload target and scroll source.
                    if (isAuthenticatedUrl(url)) {
                        lastGoodUrl = url
                        lastGoodScrollY = view?.scrollY ?: lastGoodScrollY
                    }
                    if (restoreScrollAfterReload && view != null) {
                        restoreScrollAfterReload = false
                        // For example, if the gate saved 1200 before the failure, the reload ends
                        // with a scroll to y=1200 after 300 ms, once the new layout exists.
                        view.postDelayed({ if (!isFinishing) view.scrollTo(0, scrollY) }, 300)
                    }
                    connectionGate?.dismiss()
                }
                // Work for authenticated pages only: the pending chat opens, the switch script is
                // injected, the one-time notification prompt runs and push registration is synced.
                if (!failedPageLoad && isAuthenticatedUrl(url) && view != null) {
                    openPendingChat(view)
                    installPanelSwitchButtons(view)
                    requestNotificationPermissionOnce()
                    PushRegistrationManager.syncThroughWebView(this@MainActivity, view, true)
                }
            }
        }

        webView?.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            download(url, userAgent, contentDisposition, mimeType)
        }
    }

    private fun hideLoaderAfterFirstPaint(view: WebView?) {
        // With no view to wait for, the loader is hidden at once.
        if (view == null) {
            hideLoader()
            return
        }
        // The callback fires once the WebView has drawn the content current at this request, so
        // the loader stays up until the page is painted. It is not hidden if a failure happened in
        // the meantime.
        view.postVisualStateCallback(
            SystemClock.uptimeMillis(),
            object : WebView.VisualStateCallback() {
                override fun onComplete(requestId: Long) {
                    if (!isFinishing && !failedPageLoad) hideLoader()
                }
            }
        )
    }

    private fun installPanelSwitchButtons(view: WebView) {
        val currentUrl = view.url ?: return
        val uri = runCatching { Uri.parse(currentUrl) }.getOrNull() ?: return
        // Injected only on portal hosts under /panel or /admin. It runs on every such page finish,
        // so the script runs on each load.
        if (!isOblerelHost(uri.host) || (!(uri.path ?: "").startsWith("/panel") && !(uri.path ?: "").startsWith("/admin"))) return
        // A missing or unreadable asset makes this return quietly.
        val bundle = runCatching {
            assets.open("oblerel_panel_switch_v9.js").bufferedReader().use { it.readText() }
        }.getOrNull() ?: return
        view.evaluateJavascript(bundle, null)
    }

    private fun openOfflineGate(concealPage: Boolean = false) {
        // Does nothing while finishing or before the gate exists.
        if (isFinishing || connectionGate == null) return
        hideLoader()
        // After a failure the offset is left as it was, so a failed page's scroll does not replace
        // the saved one.
        if (!failedPageLoad) lastGoodScrollY = webView?.scrollY ?: lastGoodScrollY
        connectionGate?.start(concealPage)
    }

    internal fun launchNativeAuth(afterLogin: String? = null) {
        // Runs at most once per instance and ends it: AuthActivity starts and this activity
        // finishes, so callers return right after.
        if (authRedirectInProgress || isFinishing) return
        authRedirectInProgress = true
        val intent = Intent(this, AuthActivity::class.java)
        // Blank targets are dropped; only a non-blank URL becomes the after_login_url extra.
        afterLogin?.takeIf(String::isNotBlank)?.let { intent.putExtra("after_login_url", it) }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        startActivity(intent)
        @Suppress("DEPRECATION")
        overridePendingTransition(0, 0)
        finish()
    }

    private fun showLoader() {
        val overlay = loadingOverlay ?: return
        // Cancelling stops a fade from hideLoader, so its end action does not hide the overlay
        // that is being shown.
        overlay.animate().cancel()
        overlay.alpha = 1f
        overlay.visibility = View.VISIBLE
    }

    private fun hideLoader() {
        val overlay = loadingOverlay ?: return
        // Already hidden means nothing to do. Otherwise a 180 ms fade runs, then the overlay
        // becomes GONE and gets alpha 1 back, so the next showLoader starts fully opaque.
        if (overlay.visibility != View.VISIBLE) return
        overlay.animate()
            .alpha(0f)
            .setDuration(180)
            .withEndAction {
                loadingOverlay?.visibility = View.GONE
                loadingOverlay?.alpha = 1f
            }
            .start()
    }

    private fun isTrustedMediaOrigin(origin: Uri?): Boolean {
        origin ?: return false
        val current = runCatching { Uri.parse(webView?.url.orEmpty()) }.getOrNull() ?: return false
        return origin.scheme.equals("https", true) &&
            current.scheme.equals("https", true) &&
            isOblerelHost(origin.host) &&
            origin.host.equals(current.host, true) &&
            origin.port == current.port
    }

    private fun permissionGranted(permission: String): Boolean =
        checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    private fun permissionsForMedia(resources: Array<String>): Array<String> =
        resources.mapNotNull {
            when (it) {
                PermissionRequest.RESOURCE_AUDIO_CAPTURE -> Manifest.permission.RECORD_AUDIO
                PermissionRequest.RESOURCE_VIDEO_CAPTURE -> Manifest.permission.CAMERA
                else -> null
            }
        }.distinct().toTypedArray()

    private fun handleWebMediaPermission(request: PermissionRequest) {
        // Checks in order: a live activity and a matching origin, then only audio or video
        // resources, then no other request pending, then the OS permissions.
        if (isFinishing || isDestroyed || !isTrustedMediaOrigin(request.origin)) {
            Log.w(MEDIA_LOG_TAG, "Denied media request from non-matching/unsafe origin")
            request.deny()
            return
        }
        val requested = request.resources ?: emptyArray()
        val supported = setOf(
            PermissionRequest.RESOURCE_AUDIO_CAPTURE,
            PermissionRequest.RESOURCE_VIDEO_CAPTURE
        )
        // One unsupported resource denies the whole request, and so does an empty list.
        if (requested.isEmpty() || requested.any { it !in supported }) {
            Log.w(MEDIA_LOG_TAG, "Denied unsupported WebView media resource")
            request.deny()
            return
        }
        if (pendingWebMediaRequest != null) {
            request.deny()
            return
        }
        val missing = permissionsForMedia(requested).filterNot(::permissionGranted)
        // Already granted means it is granted at once, with no dialog.
        if (missing.isEmpty()) {
            request.grant(requested)
            return
        }
        // The answer arrives in the WEB_MEDIA_PERMISSION_REQUEST branch of
        // onRequestPermissionsResult.
        pendingWebMediaRequest = request
        pendingWebMediaResources = requested
        requestPermissions(missing.toTypedArray(), WEB_MEDIA_PERMISSION_REQUEST)
    }

    /**
     * For example, voiceResponse(false, "not-recording") gives
     * {"ok":false,"error":"not-recording"}. A path adds "url" and "mime": "audio/mp4".
     */
    private fun voiceResponse(ok: Boolean, error: String? = null, path: String? = null): String = JSONObject()
        .put("ok", ok)
        .apply {
            error?.let { put("error", it) }
            path?.let {
                put("url", it)
                put("mime", "audio/mp4")
            }
        }.toString()

    private fun clearNativeVoice() {
        // The field is cleared before releasing, so calling this twice is harmless. Each step is
        // wrapped in runCatching so one failure does not skip the others, and dropping the token
        // makes later requests for the served URL get 404.
        val recorder = nativeVoiceRecorder
        nativeVoiceRecorder = null
        recorder?.also {
            runCatching { it.reset() }
            runCatching { it.release() }
        }
        runCatching { nativeVoiceRecordingFile?.delete() }
        nativeVoiceRecordingFile = null
        runCatching { nativeVoiceDownloadFile?.delete() }
        nativeVoiceDownloadFile = null
        nativeVoiceToken = null
        nativeVoiceHost = null
    }

    private fun processNativeVoiceCommand(command: String): String {
        when (command) {
            "probe" -> return voiceResponse(true)
            "start" -> {
                // Only one recording at a time; a second start is refused rather than restarted.
                if (nativeVoiceRecorder != null) {
                    return voiceResponse(false, "already-recording")
                }
                // Without the microphone permission, the dialog opens and the page is told to
                // retry once it has been answered.
                if (!permissionGranted(Manifest.permission.RECORD_AUDIO)) {
                    requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), NATIVE_VOICE_PERMISSION_REQUEST)
                    return voiceResponse(false, "permission-requested")
                }
                // Removes a previous finished recording and its token before the new one starts.
                clearNativeVoice()
                return try {
                    val directory = File(cacheDir, "voice").apply { mkdirs() }
                    val file = File.createTempFile("voice_", ".m4a", directory)
                    nativeVoiceRecordingFile = file
                    @Suppress("DEPRECATION")
                    val recorder = MediaRecorder()
                    nativeVoiceRecorder = recorder
                    // MediaRecorder needs this order: source, format, encoder and file are set
                    // before prepare, and start comes last.
                    recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
                    recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                    recorder.setAudioEncodingBitRate(64_000)
                    recorder.setOutputFile(file.absolutePath)
                    recorder.prepare()
                    recorder.start()
                    voiceResponse(true)
                } catch (error: Exception) {
                    Log.e(MEDIA_LOG_TAG, "Native microphone start failed", error)
                    clearNativeVoice()
                    voiceResponse(false, "native-start-failed")
                }
            }

            "level" -> {
                val recorder = nativeVoiceRecorder ?: return voiceResponse(false, "not-recording")
                val peak = try {
                    // MediaRecorder reports the peak since the previous read, clamped here to
                    // 0..32767 so the page gets a stable range.
                    recorder.maxAmplitude.coerceIn(0, 32_767)
                } catch (error: RuntimeException) {
                    Log.w(MEDIA_LOG_TAG, "Native amplitude read failed", error)
                    0
                }
                return JSONObject().put("ok", true).put("peak", peak).toString()
            }

            "stop" -> {
                val recorder = nativeVoiceRecorder ?: return voiceResponse(false, "not-recording")
                // Cleared before stopping, so a failed stop leaves no recorder behind.
                nativeVoiceRecorder = null
                return try {
                    // stop throws when too little audio was captured, which ends in
                    // native-stop-failed.
                    recorder.stop()
                    recorder.release()
                    val file = nativeVoiceRecordingFile
                    nativeVoiceRecordingFile = null
                    // Files under 500 bytes count as too short and are deleted.
                    if (file?.isFile == true && file.length() >= 500L) {
                        nativeVoiceDownloadFile = file
                        // A UUID without dashes gives 32 hex characters. The page receives the
                        // prefix path plus token and ".m4a", which resolves against its own origin
                        // and is answered by shouldInterceptRequest.
                        val token = UUID.randomUUID().toString().replace("-", "")
                        nativeVoiceToken = token
                        nativeVoiceHost = Uri.parse(webView?.url.orEmpty()).host
                        voiceResponse(true, path = "$NATIVE_VOICE_PREFIX$token.m4a")
                    } else {
                        file?.delete()
                        voiceResponse(false, "recording-too-short")
                    }
                } catch (error: Exception) {
                    Log.e(MEDIA_LOG_TAG, "Native microphone stop failed", error)
                    runCatching { recorder.release() }
                    clearNativeVoice()
                    voiceResponse(false, "native-stop-failed")
                }
            }

            "cancel" -> {
                // Always reports success, whether or not a recording existed.
                clearNativeVoice()
                return voiceResponse(true)
            }

            else -> return voiceResponse(false, "unknown-command")
        }
    }

    private fun captureKind(params: WebChromeClient.FileChooserParams?): String? {
        if (params?.isCaptureEnabled != true) return null
        val normalized = (params.acceptTypes ?: emptyArray()).joinToString(",").lowercase()
        return when {
            normalized.contains("image") -> "image"
            normalized.contains("video") -> "video"
            else -> null
        }
    }

    private fun launchDocumentPicker(params: WebChromeClient.FileChooserParams?) {
        // Uses the intent built from the page's parameters. If that fails, an open-document picker
        // for any type is used.
        val intent = runCatching { params?.createIntent() }.getOrNull()
            ?: Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "*/*"
            }
        // Multiple selection is allowed only when the page asked for it.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params?.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)
        try {
            @Suppress("DEPRECATION")
            startActivityForResult(intent, FILE_CHOOSER_REQUEST)
        } catch (_: Exception) {
            Toast.makeText(this, "امکان بازکردن انتخابگر فایل نیست", Toast.LENGTH_SHORT).show()
            finishFileSelection(null)
        }
    }

    private fun launchCameraCapture(kind: String) {
        // Checks again here because this can run after a permission dialog, when the chooser or
        // the page may have changed.
        if (fileCallback == null) return
        if (!permissionGranted(Manifest.permission.CAMERA) ||
            !isTrustedMediaOrigin(Uri.parse(webView?.url.orEmpty()))
        ) {
            finishFileSelection(null)
            return
        }
        try {
            val directory = File(cacheDir, "camera").apply { mkdirs() }
            // Drop capture files older than a day.
            val threshold = System.currentTimeMillis() - 24 * 60 * 60 * 1000
            directory.listFiles()
                ?.filter { it.isFile && it.lastModified() < threshold }
                ?.forEach { runCatching { it.delete() } }
            val extension = if (kind == "video") ".mp4" else ".jpg"
            val prefix = if (kind == "video") "oblerel_video_" else "oblerel_photo_"
            val file = File.createTempFile(prefix, extension, directory)
            // The authority must match a FileProvider declared with packageName plus
            // ".fileprovider", or this throws and the catch answers null.
            val uri = FileProvider.getUriForFile(this, "${packageName}.fileprovider", file)
            cameraOutputFile = file
            cameraOutputUri = uri
            val intentAction = if (kind == "video") MediaStore.ACTION_VIDEO_CAPTURE else MediaStore.ACTION_IMAGE_CAPTURE
            val intent = Intent(intentAction).apply {
                putExtra(MediaStore.EXTRA_OUTPUT, uri)
                // The clip data together with the grant flags lets the camera app write to the
                // content URI.
                clipData = ClipData.newUri(contentResolver, "ObleRel camera", uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            }
            @Suppress("DEPRECATION")
            startActivityForResult(intent, FILE_CHOOSER_REQUEST)
        } catch (_: Exception) {
            Toast.makeText(this, "دوربین در دسترس نیست؛ دوربین دستگاه را بررسی کنید", Toast.LENGTH_LONG).show()
            finishFileSelection(null)
        }
    }

    private fun finishFileSelection(results: Array<Uri>?) {
        // The callback is taken and cleared first, so a second call does nothing.
        val callback = fileCallback
        fileCallback = null
        pendingCaptureKind = null
        val cameraUri = cameraOutputUri
        // The capture file is kept only when it is among the results the page will read; otherwise
        // it is deleted.
        val usedCameraOutput = cameraUri != null && results?.any { it == cameraUri } == true
        if (usedCameraOutput) {
            cameraOutputUri = null
            cameraOutputFile = null
        } else {
            releaseCameraOutput()
        }
        callback?.onReceiveValue(results)
    }

    private fun releaseCameraOutput() {
        runCatching { cameraOutputFile?.delete() }
        cameraOutputFile = null
        cameraOutputUri = null
    }

    private fun explainDeniedPermission(permissions: Array<out String>) {
        // The dialog appears only when none of the permissions should show a rationale, as after a
        // permanent denial. It links to this app's settings page.
        if (permissions.isEmpty() || permissions.any(::shouldShowRequestPermissionRationale)) return
        AlertDialog.Builder(this)
            .setTitle("دسترسی لازم است")
            .setMessage("اگر دسترسی دوربین یا میکروفون را قبلاً مسدود کرده\u200cاید، می\u200cتوانید آن را در تنظیمات برنامه فعال کنید.")
            .setNegativeButton("انصراف", null)
            .setPositiveButton("تنظیمات") { _, _ ->
                startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        .setData(Uri.fromParts("package", packageName, null))
                )
            }
            .show()
    }

    private fun download(url: String, userAgent: String?, contentDisposition: String?, mimeType: String?) {
        val result = runCatching {
            val request = DownloadManager.Request(Uri.parse(url))
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(false)
            // Forwards the WebView's cookies and user agent, so downloads that need the session
            // work.
            CookieManager.getInstance().getCookie(url)?.let { request.addRequestHeader("Cookie", it) }
            userAgent?.let { request.addRequestHeader("User-Agent", it) }
            if (!mimeType.isNullOrBlank()) request.setMimeType(mimeType)
            // Falls back to "bin" when the MIME type is missing or unknown.
            val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType) ?: "bin"
            // What follows "filename=" up to the next ';' is taken and trimmed of quotes and spaces.
            // For example, 'attachment; filename="a.pdf"; size=10' gives a.pdf.
            val fileName = contentDisposition?.substringAfter("filename=", "")
                ?.substringBefore(';')
                ?.trim('"', '\'', ' ')
                ?.takeIf { it.isNotBlank() }
                ?: "oblerel_${System.currentTimeMillis()}.$extension"
            // Saved in the public Downloads folder under the parsed or generated name.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            val manager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
            manager.enqueue(request)
            Toast.makeText(this, "دانلود شروع شد", Toast.LENGTH_SHORT).show()
        }
        // Fall back to an external handler when DownloadManager cannot take the file.
        if (result.isFailure) {
            // An error while building or queuing the download hands the URL to another app; if
            // that also fails, nothing happens.
            runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        }
    }

    private fun requestNotificationPermissionOnce() {
        if (notificationPermissionAsked) return
        notificationPermissionAsked = true
        // Only Android 13 and newer need the runtime notification permission; if it is already
        // granted, nothing is asked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return
        val preferences = getSharedPreferences("oblerel_app", MODE_PRIVATE)
        // Stored in preferences before the request, so the dialog appears once across launches,
        // whatever the answer.
        if (preferences.getBoolean("notification_permission_asked", false)) return
        preferences.edit().putBoolean("notification_permission_asked", true).apply()
        requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), NOTIFICATION_PERMISSION_REQUEST)
    }

    private fun isAuthenticatedUrl(url: String?): Boolean {
        val value = url.orEmpty()
        return value.contains("portal.example/panel") || value.contains("portal.example/admin")
    }

    private fun isOblerelHost(host: String?): Boolean {
        val value = host.orEmpty().lowercase()
        // Matches the bare host, www and any subdomain. The leading dot makes "xportal.example"
        // fail.
        return value == "portal.example" || value == "www.portal.example" || value.endsWith(".portal.example")
    }

    private fun notificationUrl(intent: Intent?): String? {
        // Only intents marked from_notification give a URL.
        if (intent?.getBooleanExtra("from_notification", false) != true) return null
        return NotificationHelper.normalizeUrl(intent.getStringExtra("push_url"))
    }

    private fun notificationRoomId(intent: Intent?): Long? {
        if (intent?.getBooleanExtra("from_notification", false) != true) return null
        // Must parse as a positive number; "0" or "abc" gives null.
        return intent.getStringExtra("push_room_id")?.toLongOrNull()?.takeIf { it > 0 }
    }

    private fun openPendingChat(view: WebView) {
        // The id is cleared before the delay, so the open is scheduled once.
        val roomId = pendingRoomId ?: return
        pendingRoomId = null
        view.postDelayed({
            // After 900 ms, the room opens only if a panel page is still shown. The script calls
            // whichever opener exists, and page errors are swallowed.
            if (!isFinishing && (view.url.orEmpty()).contains("portal.example/panel")) {
                view.evaluateJavascript(
                    "(function(){try{if(typeof window.openChatRoom==='function')window.openChatRoom($roomId);" +
                        "else if(typeof window.openChatRoomPatch110==='function')window.openChatRoomPatch110($roomId);}catch(e){}})();",
                    null
                )
            }
        }, 900)
    }

    companion object {
        const val EXTRA_TARGET_URL = "target_url"
        /**
         * These codes must stay distinct, because onActivityResult and onRequestPermissionsResult
         * route by them.
         */
        private const val FILE_CHOOSER_REQUEST = 7101
        internal const val NOTIFICATION_PERMISSION_REQUEST = 7102
        private const val WEB_MEDIA_PERMISSION_REQUEST = 7103
        private const val CAMERA_PERMISSION_REQUEST = 7104
        private const val NATIVE_VOICE_PERMISSION_REQUEST = 7105
        private const val MEDIA_LOG_TAG = "OblerelWebMedia"
        /**
         * The page must send this prompt prefix, and the voice URLs use the path prefix below;
         * both have to match the page's script.
         */
        private const val NATIVE_VOICE_BRIDGE = "__OBLEREL_NATIVE_VOICE_V84__:"
        private const val NATIVE_VOICE_PREFIX = "/__oblerel_native_voice_v84__/"
    }
}
