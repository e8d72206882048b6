/*
 * Holds the Compose state for the whole app and handles account changes, per-account web sessions,
 * the startup popups and the activity lifecycle. Each account change builds a new list, assigns it
 * to `accounts` so the UI recomposes, and saves it through AccountRepository. Opening an account
 * first passes a VPN/proxy check and then starts an elapsed-time session clock. That clock is
 * added to the account's total when the user switches account, returns home, loses the VPN,
 * pauses, or the activity is destroyed. Account WebViews come from `webViewManager`: the open one
 * is shown, and the others sit in a hidden host while GroupRoom keeps its members in step with the
 * account list and the set of accounts that have cookies. The lateinit fields must be set in
 * onCreate before `setContent` or any callback reads them.
 */
package com.evvitec.container

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import com.evvitec.container.ui.AccountFilter
import com.evvitec.container.ui.AccountStatus
import com.evvitec.container.ui.CardSoundEffects
import com.evvitec.container.ui.DailyActivityPoint
import com.evvitec.container.ui.HomeTab
import com.evvitec.container.ui.HomeTelemetry
import com.evvitec.container.ui.MuseAccount
import com.evvitec.container.ui.MuseColors
import com.evvitec.container.ui.MuseUsageQuota
import com.evvitec.container.ui.MuseVaultTheme
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Suppress("UNUSED_PARAMETER")
class MainActivity : ComponentActivity() {

  /**
   * Created in onCreate; nearly every mutation below reads or writes through it, so it must not be
   * used before onCreate runs.
   */
  internal lateinit var accountRepository: AccountRepository
  internal lateinit var telemetryCollector: TelemetryCollector
  /** The one ProxyManager: onCreate applies the saved settings, the Settings tab and the gate read it. */
  internal lateinit var proxyManager: ProxyManager
  internal val webViewManager = MuseWebViewManager()
  /**
   * Replaced with a new list on every change, never mutated in place, so Compose sees the
   * assignment and recomposes.
   */
  internal var accounts by mutableStateOf<List<MuseAccount>>(emptyList())
    private set
  var selectedHomeTab by mutableStateOf(HomeTab.ACCOUNTS)
  var selectedFilter by mutableStateOf(AccountFilter.ALL)
  /**
   * Id of the account whose WebView is in the foreground; null means the home screen is showing.
   * Session timing, unread counting and WebView hiding all key off this value.
   */
  var activeAccountId by mutableStateOf<String?>(null)
    private set
  var showAddSheet by mutableStateOf(false)
  var telemetry by mutableStateOf(HomeTelemetry())
    private set
  var dailyActivity by mutableStateOf<List<DailyActivityPoint>>(emptyList())
    private set
  /**
   * Ids that had cookies at the last check; refreshTelemetry reuses this set when it skips the
   * cookie check.
   */
  var cookieAccountIds by mutableStateOf<Set<String>>(emptySet())
    private set
  var warmAccountIds by mutableStateOf<Set<String>>(emptySet())
  var webViewRenderEpoch by mutableIntStateOf(0)
  /**
   * Overwritten in onCreate with the name read from the package; this literal only holds until
   * then.
   */
  var installedVersion by mutableStateOf("1.3.3")
    private set
  var availableUpdate by mutableStateOf<AppUpdateInfo?>(null)
    private set
  var showUpdateDialog by mutableStateOf(false)
  var isCheckingUpdate by mutableStateOf(false)
    private set
  var updateStatusMessage by mutableStateOf<String?>(null)
    private set
  var isDownloadingUpdate by mutableStateOf(false)
    private set
  var downloadProgress by mutableIntStateOf(0)
    private set
  var downloadError by mutableStateOf<String?>(null)
    private set
  var downloadedApkFile by mutableStateOf<File?>(null)
    private set
  /**
   * Set before avatarPickerLauncher is launched, so the picker result knows which account to
   * update; it is cleared as soon as the result arrives.
   */
  var pendingAvatarAccountId: String? = null

  /**
   * Elapsed time of the last back press on the home screen; MainActivityContent reads and writes it
   * for the press-twice-to-leave window.
   */
  internal var lastHomeBackPressedMs: Long = 0L

  var cardSoundEnabled by mutableStateOf(true)

  // Tema (pilihan sekali di awal)
  var showThemeChooser by mutableStateOf(false)
    private set
  // Jenis popup pasca-startup (0 = tidak ada popup)
  var popupKind by mutableIntStateOf(0)
    private set

  // Pesan peringatan VPN yang sedang ditampilkan (null = tidak ada)
  var vpnPeringatan by mutableStateOf<String?>(null)
  /**
   * These three flags are plain UI state and are not persisted here.
   */
  var joinKlikTelegram by mutableStateOf(false)
  var joinKlikGrup by mutableStateOf(false)
  var joinKlikWa by mutableStateOf(false)

  // === GRUP MUSE: virtual space yang mengumpulkan semua akun ===
  internal lateinit var groupRoom: GroupRoom
  private lateinit var spaceWebViewBridge: SpaceWebViewBridge
  // Host tersembunyi untuk WebView akun yang tidak sedang dibuka.
  internal lateinit var backgroundWebViewHost: FrameLayout

  /**
   * At most one WebView file request is pending; it must be answered exactly once, with files or
   * with null.
   */
  private var pendingFileCallback: ValueCallback<Array<Uri>>? = null

  var backgroundMonitorEnabled by mutableStateOf(true)

  /**
   * Zero means no session clock is running. flushActiveSessionDuration resets it to zero and
   * onResume restarts it only from zero.
   */
  private var sessionStartElapsedMs: Long = 0L


  /**
   * Registered as a property initializer because activity-result launchers must be registered
   * before the activity reaches STARTED.
   */
  private val fileChooserLauncher =
    registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
      val callback = pendingFileCallback
      // Cleared before the callback is invoked, so a second result or onDestroy cannot answer the
      // same callback again.
      pendingFileCallback = null
      if (callback == null) return@registerForActivityResult
      callback.onReceiveValue(parseFileChooserResult(result.resultCode, result.data))
    }

  val avatarPickerLauncher =
    registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
      val targetAccountId = pendingAvatarAccountId
      pendingAvatarAccountId = null

      // A cancelled picker (null uri) or a missing target leaves the account untouched.
      if (targetAccountId != null && uri != null) {
        lifecycleScope.launch { applyAvatarPick(targetAccountId, uri) }
      }
    }
  private val notificationPermissionLauncher =
    registerForActivityResult(ActivityResultContracts.RequestPermission()) {
      // Hasil izin tidak dipakai; aplikasi tetap berjalan walau izin ditolak.
    }

  /**
   * The order matters: the repositories and GroupRoom must exist before the accounts load, the
   * accounts must load before handleNotificationIntent can find one, and setContent comes last so
   * the first frame already sees the loaded state.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    enableHighRefreshRate()
    configureSystemBars(isHome = true)
    proxyManager = ProxyManager(this).also { it.apply { _, _ -> } }

    accountRepository = AccountRepository(this)
    telemetryCollector = TelemetryCollector(this)
    // This invisible container holds background account WebViews; it refuses clicks and focus so
    // hidden pages cannot take input.
    backgroundWebViewHost = TouchBlockingFrameLayout(this).apply {
      isClickable = false
      isFocusable = false
      isFocusableInTouchMode = false
      descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
    }
    // The bridge gets a method reference, so GroupRoom can build account WebViews through
    // prepareAccountWebViewForSpace without holding the activity.
    spaceWebViewBridge = SpaceWebViewBridge(::prepareAccountWebViewForSpace)
    groupRoom = GroupRoom(lifecycleScope, CloudflareSpaceClient(this), spaceWebViewBridge)

    accounts = accountRepository.loadAccounts()
    dailyActivity = accountRepository.loadRecentDailyActivity()
    installedVersion = GitHubUpdateManager.getInstalledVersionName(this)

    val appPrefs = getSharedPreferences("muse_app_prefs", MODE_PRIVATE)
    cardSoundEnabled = appPrefs.getBoolean("card_sound_enabled", true)
    backgroundMonitorEnabled = appPrefs.getBoolean("bg_monitor_enabled", true)
    // The sound flag is mirrored into CardSoundEffects, which is read outside Compose state.
    CardSoundEffects.enabled = cardSoundEnabled

    // Alur startup: pilih tema dulu, setelah itu popup sesuai jadwal/status join
    val themeMode = appPrefs.getString("theme_mode", null)
    // With no saved theme, only the chooser is shown and popupKind stays 0; pilihTema later sets
    // popupKind to 2.
    if (themeMode == null) {
      showThemeChooser = true
      MuseColors.darkMode = appPrefs.getBoolean("dark_mode", false)
    } else {
      applyThemeMode(themeMode)
      val nowM = System.currentTimeMillis()
      // The first matching branch wins. Example: popup_next_ms is 0 by default, so any later time
      // gives popupKind 2. If the pause has not run out and the join is unconfirmed it gives 1,
      // and if neither holds it stays 0.
      when {
        // jeda popup sudah lewat
        nowM >= appPrefs.getLong("popup_next_ms", 0L) ->
          popupKind = 2
        // belum konfirmasi join
        !appPrefs.getBoolean("join_confirmed", false) ->
          popupKind = 1
      }
    }
    // Cek ulang kalau VPN mati mendadak
    startVpnMonitor()

    MuseNotificationHelper.ensureChannels(this)

    requestNotificationPermissionIfNeeded()
    handleNotificationIntent(intent)

    // With manual = false this call shows nothing.
    checkForAppUpdate(manual = false)
    if (!webViewManager.isMultiProfileSupported()) {
      Toast.makeText(this, "WebView perangkat tidak mendukung Multi-Profile terisolasi.", Toast.LENGTH_LONG).show()
    }

    setContent {
      MuseVaultTheme {
        MainActivityContent(activity = this)()
      }
    }
  }

  /** Pilih mode layar dengan refresh rate tertinggi pada resolusi yang sama. */
  private fun enableHighRefreshRate() {
    // Any failure while reading display modes is swallowed. The bare `return`s leave
    // enableHighRefreshRate itself, because runCatching takes an inline lambda.
    runCatching {
      @Suppress("DEPRECATION")
      val currentDisplay = if (Build.VERSION.SDK_INT >= 30) {
        display ?: windowManager.defaultDisplay
      } else {
        windowManager.defaultDisplay
      } ?: return
      val current = currentDisplay.mode ?: return
      // Only modes with the current physical resolution qualify. Example: 1080x2400 at 60 Hz
      // current, plus 1080x2400 at 120 Hz and 720x1600 at 90 Hz available, picks the 120 Hz mode.
      val best = currentDisplay.supportedModes
        .filter { it.physicalWidth == current.physicalWidth && it.physicalHeight == current.physicalHeight }
        .maxByOrNull { it.refreshRate } ?: return
      // The window attributes are reassigned only when a better mode exists, which avoids a
      // needless window update.
      if (best.modeId != current.modeId) {
        val params = window.attributes
        params.preferredDisplayModeId = best.modeId
        window.attributes = params
      }
    }
  }

  /** Terapkan mode gelap sesuai pilihan tema ("gelap", "ikuti" = ikuti sistem, lainnya terang). */
  private fun applyThemeMode(mode: String) {
    // The system night bit is read only when the mode is "ikuti".
    val systemDark =
      (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    val dark = when (mode) {
      "gelap" -> true
      "ikuti" -> systemDark
      else -> false
    }
    MuseColors.darkMode = dark
  }

  internal fun pilihTema(mode: String) {
    val prefs = getSharedPreferences("muse_app_prefs", MODE_PRIVATE)
    // dark_mode is true only for "gelap", even when "ikuti" follows a dark system; that key is
    // read in onCreate only while no theme_mode is stored.
    prefs.edit()
      .putString("theme_mode", mode)
      .putBoolean("dark_mode", mode == "gelap")
      .apply()
    applyThemeMode(mode)
    showThemeChooser = false
    // Choosing a theme always leads straight to popup kind 2.
    popupKind = 2
  }

  internal fun tutupPopup(jedaHari: Int) {
    val prefs = getSharedPreferences("muse_app_prefs", MODE_PRIVATE)
    // The day count becomes milliseconds in Long arithmetic (24L), so large counts cannot overflow
    // Int. Example: jedaHari = 3 gives now + 259,200,000 ms.
    prefs.edit()
      .putLong("popup_next_ms", System.currentTimeMillis() + jedaHari * 24L * 60L * 60L * 1000L)
      .remove("popup_never")
      .putBoolean("popup_join_done", true)
      .apply()
    // After closing, the join popup (1) still shows until join_confirmed is true; otherwise no
    // popup remains.
    popupKind = if (!prefs.getBoolean("join_confirmed", false)) 1 else 0
  }

  internal fun bukaLink(url: String) {
    // An ACTION_VIEW with no handling app throws, which is reported with a toast instead of
    // crashing.
    try {
      startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (e: Exception) {
      Toast.makeText(this, "Tidak bisa membuka link", Toast.LENGTH_SHORT).show()
    }
  }

  /** true kalau akun boleh dibuka; false kalau VPN/proxy harus dinyalakan dulu */
  private fun vpnGateLolos(): Boolean {
    // When the gate fails, setting vpnPeringatan is the only effect; callers return without
    // opening anything. A proxy that is on but not ready shows its own status.
    proxyManager.gateError()?.let { vpnPeringatan = it; return false }
    if (VpnGate.bolehBuka(this, proxyManager)) return true
    vpnPeringatan =
      "VPN belum nyala bro. Nyalakan Ninja VPN atau Proxy Wilayah dulu ya, akun tidak dibuka lewat IP asli."
    return false
  }

  private var vpnMonitor: ConnectivityManager.NetworkCallback? = null

  /** Pantau koneksi default secara real-time; kalau VPN mati/putus, akun yang sedang dibuka ditutup. */
  private fun startVpnMonitor() {
    val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
    try {
      // The callback fires for every capability change and for loss of the default network.
      // ConnectivityManager delivers it off the main thread, so the work is posted to the UI
      // thread before it touches Compose state. If registration throws, monitoring silently stays
      // off. The callback is kept so onDestroy can unregister it.
      cm.registerDefaultNetworkCallback(
        object : ConnectivityManager.NetworkCallback() {
          override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
            runOnUiThread { cekVpnPutus() }
          }
          override fun onLost(network: Network) {
            runOnUiThread { cekVpnPutus() }
          }
        }.also { vpnMonitor = it }
      )
    } catch (e: Exception) {
      vpnMonitor = null
    }
  }

  private fun cekVpnPutus() {
    // Nothing needs closing on the home screen or when VPN is not required.
    if (activeAccountId == null) return
    if (!VpnGate.wajibVpn(this)) return
    // masih ada VPN/proxy? aman, lanjut. kalau gak ada sama sekali => tutup akun.
    if (VpnGate.vpnAktif(this) || VpnGate.proxyAktif(proxyManager)) return
    // The flush must run before activeAccountId is cleared, because it reads that id to know which
    // account gets the elapsed time.
    flushActiveSessionDuration()
    activeAccountId = null
    vpnPeringatan =
      "VPN terputus bro, jendela Muse ditutup otomatis biar IP asli tidak bocor."
  }

  internal fun openAccount(account: MuseAccount) {
    if (!vpnGateLolos()) return
    // The running session is credited to the previous account only when a different account is
    // being opened.
    activeAccountId?.takeIf { it != account.id }?.let { flushActiveSessionDuration() }
    val now = System.currentTimeMillis()
    val updatedAccounts =
      accounts.map { item ->
        if (item.id == account.id) {
          // Opening also clears the unread badge and stamps both a display string and a
          // millisecond timestamp.
          item.copy(
            status = AccountStatus.ACTIVE,
            lastOpenedText = accountRepository.formatOpenedTimestamp(),
            openCount = item.openCount + 1,
            lastOpenedEpochMs = now,
            unreadCount = 0
          )
        } else {
          item
        }
      }

    accounts = updatedAccounts
    accountRepository.saveAccounts(updatedAccounts)
    // The daily open is recorded after the account save, and dailyActivity is then reloaded so the
    // chart includes this open.
    accountRepository.recordDailyOpen()
    dailyActivity = accountRepository.loadRecentDailyActivity()
    sessionStartElapsedMs = SystemClock.elapsedRealtime()
    activeAccountId = account.id
    // The account's WebView is marked as foreground, not background.
    webViewManager.setAccountBackgroundState(account.id, false)
  }

  internal fun createAndOpenAccount(label: String, accentId: String, avatarIconId: String) {
    if (!vpnGateLolos()) return
    val now = System.currentTimeMillis()
    // A new account starts with openCount 1 because creating it also opens it.
    val newAccount = MuseAccount(
      id = accountRepository.newProfileId(),
      label = label,
      status = AccountStatus.ACTIVE,
      accentId = accentId,
      avatarIconId = avatarIconId,
      lastOpenedText = accountRepository.formatOpenedTimestamp(),
      openCount = 1,
      lastOpenedEpochMs = now
    )
    // The new account is appended, so it appears last in the list.
    val updatedAccounts = accounts + newAccount
    accounts = updatedAccounts
    accountRepository.saveAccounts(updatedAccounts)
    accountRepository.recordDailyOpen()
    dailyActivity = accountRepository.loadRecentDailyActivity()
    sessionStartElapsedMs = SystemClock.elapsedRealtime()
    activeAccountId = newAccount.id
  }

  /** Ganti nama profil. Profil tetap di dalam grup (tidak di-reset), hanya labelnya yang berubah. */
  internal fun renameAccount(account: MuseAccount, newLabel: String) {
    val updatedAccounts =
      accounts.map { item -> if (item.id == account.id) item.copy(label = newLabel) else item }
    accounts = updatedAccounts
    accountRepository.saveAccounts(updatedAccounts)
  }

  /** Reset SELURUH profil/jendela akun: status, kuota, session, cookie, tab aktif/warm. */
  internal fun resetAccountSession(account: MuseAccount) {
    // The profile is removed from the group first, so the group stops using it before its WebView
    // profile is reset.
    groupRoom.invalidate(account.id) // cabut profil ini dari grup
    // The session is credited and closed only when the reset account is the open one.
    activeAccountId?.takeIf { it == account.id }?.let {
      flushActiveSessionDuration()
      activeAccountId = null
    }
    webViewManager.clearSavedUrl(this, account.id)
    webViewManager.resetOrDeleteProfile(account.id)
    warmAccountIds = webViewManager.getWarmAccountIds()

    val updatedAccounts =
      accounts.map { item ->
        if (item.id == account.id) {
          // The status returns to NEW and the stored quota is dropped; the other fields, such as
          // counts, labels and totals, are kept.
          item.copy(status = AccountStatus.NEW, lastOpenedText = "Sesi direset", usageQuota = null)
        } else {
          item
        }
      }

    accounts = updatedAccounts
    accountRepository.saveAccounts(updatedAccounts)
    // probeNetwork is false, so only a local snapshot is taken after the reset.
    refreshTelemetry(probeNetwork = false)
  }

  internal fun handleUsageCaptured(accountId: String, captured: MuseUsageQuota, showToast: Boolean) {
    val targetAccount = accounts.firstOrNull { it.id == accountId } ?: return
    // syncedAt is always replaced with local time, whatever the captured value held.
    val normalized = captured.copy(syncedAtText = accountRepository.formatSyncTimestamp())
    val previous = targetAccount.usageQuota
    val changed =
      previous == null ||
        previous.planName != normalized.planName ||
        previous.weeklyUsedPercent != normalized.weeklyUsedPercent ||
        previous.weeklyResetText != normalized.weeklyResetText ||
        previous.additionalUsedPercent != normalized.additionalUsedPercent ||
        previous.additionalLeftText != normalized.additionalLeftText ||
        previous.additionalPermanent != normalized.additionalPermanent

    // The quota is stored and saved even when it equals the previous one.
    val updatedAccounts =
      accounts.map { item ->
        if (item.id == accountId) item.copy(usageQuota = normalized) else item
      }

    accounts = updatedAccounts
    accountRepository.saveAccounts(updatedAccounts)

    if (showToast) {
      // Only the non-null percentages are listed. Example: weekly 40 and extra null gives ":
      // Weekly 40%"; both null gives an empty suffix, so the toast ends at "tersimpan".
      val suffix =
        buildList {
          normalized.weeklyUsedPercent?.let { add("Weekly $it%") }
          normalized.additionalUsedPercent?.let { add("Extra $it%") }
        }.joinToString(" • ").takeIf { it.isNotEmpty() }?.let { ": $it" }.orEmpty()
      Toast.makeText(this, "Kuota ${targetAccount.label} tersimpan$suffix", Toast.LENGTH_SHORT).show()
    }
  }

  internal fun deleteAccount(account: MuseAccount) {
    groupRoom.invalidate(account.id) // cabut dari grup
    if (activeAccountId == account.id) {
      // The open session's elapsed time is dropped rather than flushed, since the account is being
      // removed.
      sessionStartElapsedMs = 0L
      activeAccountId = null
    }
    // The avatar file is deleted before the account record, using the path the account still
    // holds.
    accountRepository.deleteAvatarImage(account.avatarPath)
    webViewManager.clearSavedUrl(this, account.id)
    webViewManager.resetOrDeleteProfile(account.id)
    warmAccountIds = webViewManager.getWarmAccountIds()

    val updatedAccounts = accounts.filterNot { it.id == account.id }
    accounts = updatedAccounts
    accountRepository.saveAccounts(updatedAccounts)
    refreshTelemetry(probeNetwork = false)
  }

  /** Tutup WebView warm milik satu akun. */
  internal fun closeWarmTab(account: MuseAccount) {
    webViewManager.destroyWebView(account.id, false)
    warmAccountIds = webViewManager.getWarmAccountIds()
    // The cookie check is skipped, and the last known cookie set is reused for the telemetry
    // refresh.
    refreshTelemetry(probeNetwork = false, checkCookies = false)
  }

  /** Tutup semua WebView warm. */
  internal fun closeAllWarmTabs() {
    webViewManager.destroyAll()
    warmAccountIds = webViewManager.getWarmAccountIds()
    refreshTelemetry(probeNetwork = false, checkCookies = false)
  }


  /** Buka pemilih file untuk <input type="file"> di WebView. */
  internal fun launchFileChooser(
    filePathCallback: ValueCallback<Array<Uri>>,
    fileChooserParams: WebChromeClient.FileChooserParams
  ): Boolean {
    // A request that is still pending is answered with null before being replaced, so each WebView
    // callback gets exactly one answer.
    pendingFileCallback?.onReceiveValue(null)
    pendingFileCallback = filePathCallback
    // createIntent may throw; a failure becomes a null intent and the request is cancelled below.
    val intent =
      runCatching {
        fileChooserParams.createIntent().apply {
          if (fileChooserParams.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
          }
        }
      }.getOrNull()
    if (intent != null) {
      val launched =
        runCatching {
          fileChooserLauncher.launch(intent)
          true
        }.getOrDefault(false)
      // If the launch throws, the callback is cleared and answered with null so the page is not
      // left waiting.
      if (!launched) {
        pendingFileCallback = null
        filePathCallback.onReceiveValue(null)
        return false
      }
      return true
    } else {
      pendingFileCallback = null
      filePathCallback.onReceiveValue(null)
      return false
    }
  }

  private fun parseFileChooserResult(resultCode: Int, data: Intent?): Array<Uri>? {
    if (resultCode == RESULT_OK && data != null) {
      // Multiple selection returns its files in clipData; when clipData is absent, parseResult
      // reads the single result URI.
      val clip = data.clipData
      if (clip != null && clip.itemCount > 0) {
        return Array(clip.itemCount) { index -> clip.getItemAt(index).uri }
      }
      return WebChromeClient.FileChooserParams.parseResult(resultCode, data)
    }
    // A cancelled chooser or one that returned no data yields null, which the WebView treats as no
    // file chosen.
    return null
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // setIntent keeps getIntent in step with the newest notification intent.
    setIntent(intent)
    handleNotificationIntent(intent)
  }

  private fun handleNotificationIntent(intent: Intent?) {
    // An intent without the account extra, or with an id that is no longer in the list, is
    // ignored. A valid one goes through openAccount, so the VPN gate still applies.
    val accountId = intent?.getStringExtra(MuseNotificationHelper.EXTRA_ACCOUNT_ID) ?: return
    val account = accounts.firstOrNull { it.id == accountId } ?: return
    openAccount(account)
  }

  private fun requestNotificationPermissionIfNeeded() {
    // Below Android 13, POST_NOTIFICATIONS is not a runtime permission, so nothing is requested.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
      PackageManager.PERMISSION_GRANTED
    ) {
      notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
  }

  internal fun checkForAppUpdate(manual: Boolean) {
    if (manual) {
      Toast.makeText(this, "Update otomatis dimatikan di Multix.", Toast.LENGTH_SHORT).show()
    }
  }

  internal fun startOrInstallUpdate() {
    // Nothing happens unless availableUpdate has been set.
    val update = availableUpdate ?: return

    val existingFile = downloadedApkFile
    // An APK that was already downloaded is installed directly instead of being downloaded again.
    if (existingFile != null && existingFile.exists()) {
      GitHubUpdateManager.installApk(this, existingFile)
      return
    }

    // This guard stops a second tap from starting a parallel download.
    if (isDownloadingUpdate) return

    isDownloadingUpdate = true
    downloadProgress = 0
    downloadError = null

    lifecycleScope.launch {
      // The progress lambda writes downloadProgress on each update. isDownloadingUpdate is cleared
      // before the result is handled, so a failure allows a retry.
      val result = GitHubUpdateManager.downloadApk(this@MainActivity, update) { progress ->
        downloadProgress = progress
      }

      isDownloadingUpdate = false

      result.onSuccess { file ->
        downloadedApkFile = file
        GitHubUpdateManager.installApk(this@MainActivity, file)
      }.onFailure { error ->
        downloadError = error.localizedMessage ?: "Gagal mengunduh file APK"
      }
    }
  }

  /**
   * This helper carries most single-account edits, including every WebView event callback. It maps
   * over the whole list and saves it, so each event causes one full save.
   */
  internal fun updateAccountField(accountId: String, transform: (MuseAccount) -> MuseAccount) {
    val updatedAccounts =
      accounts.map { item ->
        if (item.id == accountId) transform(item) else item
      }

    accounts = updatedAccounts
    accountRepository.saveAccounts(updatedAccounts)
  }

  internal fun refreshGroupRoom() {
    // The cookie set is recomputed for every current account and then passed to the group, so the
    // group's membership follows both lists.
    val cookieIds = webViewManager.accountsWithCookies(accounts.map { it.id })
    cookieAccountIds = cookieIds
    groupRoom.syncAccounts(accounts, cookieIds)
  }

  /** Hangatkan WebView semua anggota grup lewat bridge. */
  internal fun warmGroupRoomAgents() {
    lifecycleScope.launch {
      // This suspends inside lifecycleScope, so warmAccountIds is refreshed only after the warm-up
      // returns.
      spaceWebViewBridge.warmSavedCookieMembers(groupRoom.members)
      warmAccountIds = webViewManager.getWarmAccountIds()
    }
  }

  internal fun warmGroupRoomAgent(account: MuseAccount) {
    val member = groupRoom.members.firstOrNull { it.account.id == account.id } ?: return
    // Members without a saved cookie are skipped, so only accounts that have a cookie are warmed.
    if (!member.hasSavedCookie) return
    lifecycleScope.launch {
      spaceWebViewBridge.warmSavedCookieMembers(listOf(member))
      warmAccountIds = webViewManager.getWarmAccountIds()
    }
  }

  internal fun prepareAccountWebViewForSpace(account: MuseAccount): WebView {
    // The event callbacks are registered before the WebView is obtained, so events from a newly
    // created page already reach the account.
    webViewManager.setAccountEventCallbacks(
      accountId = account.id,
      onIdentityDetected = { title ->
        updateAccountField(account.id) { current -> current.copy(detectedName = title) }
      },
      onSessionStatus = { vmState, vmName, expired ->
        updateAccountField(account.id) { current ->
          current.copy(
            vmState = vmState ?: current.vmState,
            vmName = vmName ?: current.vmName,
            sessionExpired = expired
          )
        }
      },
      onIncomingMessage = { preview ->
        if (activeAccountId != account.id && !groupRoom.isDispatchingAccount(account.id)) {
          updateAccountField(account.id) { current ->
            current.copy(unreadCount = current.unreadCount + 1)
          }
          MuseNotificationHelper.showIncomingMessage(this, account.id, account.label, preview)
        }
      },
      onApprovalsUpdated = { taskCount ->
        updateAccountField(account.id) { current -> current.copy(pendingApprovalsCount = taskCount) }
        if (taskCount > 0 && activeAccountId != account.id) MuseNotificationHelper.showApprovalAlert(this, account.id, account.label, taskCount)
      },
      onScheduledTasksUpdated = { tasks ->
        updateAccountField(account.id) { current -> current.copy(scheduledTasks = tasks) }
      }
    )

    // hidden is true for every account except the open one, and matches the background-host attach
    // below.
    val webView = webViewManager.getOrCreateWebView(
      context = this,
      account = account,
      onProgressChanged = { warmAccountIds = webViewManager.getWarmAccountIds() },
      onUsageCaptured = { captured, showToast -> handleUsageCaptured(account.id, captured, showToast) },
      onUsageSyncFailed = { },
      // Keeps the handler that the account's workspace registered, if any.
      onRendererGone = webViewManager.rendererGoneCallbacks[account.id] ?: { },
      onShowFileChooser = launchFileChooserRef(),
      forBackground = activeAccountId != account.id
    )
    warmAccountIds = webViewManager.getWarmAccountIds()

    // WebView akun yang tidak sedang dibuka dipasang di host latar belakang.
    if (activeAccountId != account.id) {
      webViewManager.attachToBackgroundHost(account.id, backgroundWebViewHost)
    }

    webView.resumeTimers()
    webView.onResume()
    // A page is loaded only into an empty WebView; a warm one keeps its current page.
    if (webView.url.isNullOrBlank() || webView.url == "about:blank") {
      webView.loadUrl(webViewManager.getSavedOrDefaultUrl(this@MainActivity, account))
    }
    return webView
  }

  internal fun refreshTelemetry(probeNetwork: Boolean, checkCookies: Boolean = true) {
    lifecycleScope.launch {
      warmAccountIds = webViewManager.getWarmAccountIds()
      val cookieIds =
        if (checkCookies) {
          webViewManager.accountsWithCookies(accounts.map { it.id }).also { cookieAccountIds = it }
        } else {
          cookieAccountIds // pakai hasil cek terakhir
        }
      groupRoom.syncAccounts(accounts, cookieIds)
      if (checkCookies) dailyActivity = accountRepository.loadRecentDailyActivity()

      // The snapshot is collected on the IO dispatcher; the state writes around it run on the main
      // dispatcher of lifecycleScope.
      var snapshot =
        withContext(Dispatchers.IO) {
          collectTelemetrySnapshot(this@MainActivity, cookieIds)
        }

      if (probeNetwork) {
        // isProbing is set on the first published snapshot, before the probe finishes; the
        // probe result then replaces telemetry.
        snapshot = snapshot.copy(isProbing = true)
      }

      telemetry = snapshot

      if (!probeNetwork) return@launch

      telemetry = telemetryCollector.probeMuseEndpoint(telemetry)
    }
  }

  /** Warna dan kontras bar status/navigasi untuk Home (terang) atau layar akun (gelap) */
  fun configureSystemBars(isHome: Boolean, homeTab: HomeTab = HomeTab.ACCOUNTS) {
    // The homeTab argument does not affect the result; only isHome picks between the two color
    // schemes.
    if (isHome) {
      window.statusBarColor = 0xFFF4F6FA.toInt()
      window.navigationBarColor = 0xFFFFFFFF.toInt()
      val controller = WindowCompat.getInsetsController(window, window.decorView)
      controller.isAppearanceLightStatusBars = true
      controller.isAppearanceLightNavigationBars = true
    } else {
      val obsidian = 0xFF0B0D0F.toInt()
      window.statusBarColor = obsidian
      window.navigationBarColor = obsidian
      val controller = WindowCompat.getInsetsController(window, window.decorView)
      controller.isAppearanceLightStatusBars = false
      controller.isAppearanceLightNavigationBars = false
    }
  }

  internal fun returnToHome() {
    // The id is copied before activeAccountId is cleared below, so the unread reset can still find
    // the account.
    val previousAccountId = activeAccountId

    flushActiveSessionDuration()
    // Cookies are flushed when leaving an account so that the cookie check in the refresh below
    // sees them.
    webViewManager.flushAllCookies()

    if (previousAccountId != null) {
      // Only a non-zero badge is reset; the list is saved either way.
      updateAccountField(previousAccountId) { current ->
        if (current.unreadCount > 0) current.copy(unreadCount = 0) else current
      }
    }

    activeAccountId = null
    refreshTelemetry(probeNetwork = true, checkCookies = true)
  }

  private fun flushActiveSessionDuration() {
    val sessionAccountId = activeAccountId ?: return
    // With no running clock (zero) there is nothing to add, so repeated calls do nothing.
    if (sessionStartElapsedMs <= 0L) return

    // The result is in whole seconds and never negative. Example: started at 10,000 ms and now
    // 75,500 ms gives 65 s. A session under one second adds nothing, but the clock is still
    // stopped.
    val elapsedSeconds =
      ((SystemClock.elapsedRealtime() - sessionStartElapsedMs) / 1000L).coerceAtLeast(0L)
    sessionStartElapsedMs = 0L
    if (elapsedSeconds == 0L) return

    val updatedAccounts =
      accounts.map { item ->
        if (item.id == sessionAccountId) {
          item.copy(totalSessionSeconds = item.totalSessionSeconds + elapsedSeconds)
        } else {
          item
        }
      }

    accounts = updatedAccounts
    accountRepository.saveAccounts(updatedAccounts)
  }

  override fun onDestroy() {
    // The session is credited and any pending file request is answered before the WebViews are
    // destroyed.
    flushActiveSessionDuration()
    pendingFileCallback?.onReceiveValue(null)
    pendingFileCallback = null
    webViewManager.destroyAll()
    vpnMonitor?.let { (getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(it) }
    super.onDestroy()
  }

  override fun onPause() {
    // Simpan durasi sesi & cookie, lalu pause WebView kecuali akun yang sedang dikerjakan grup.
    flushActiveSessionDuration()
    webViewManager.flushAllCookies()
    // WebViews that the group is dispatching to stay running while the app is in the background.
    webViewManager.pauseAllWebViews(groupRoom.activeDispatchAccountIds)
    super.onPause()
  }

  override fun onResume() {
    super.onResume()
    val currentAccountId = activeAccountId
    webViewManager.resumeAllWarmWebViews()
    // If the group is dispatching, those WebViews are nudged and the group refreshes right away
    // after returning.
    if (groupRoom.activeDispatchAccountIds.isNotEmpty()) {
      webViewManager.nudgeWarmWebViews(groupRoom.activeDispatchAccountIds)
      groupRoom.refreshNow()
    }
    if (currentAccountId != null) {
      // This restarts the clock that onPause stopped, so time spent away from the app is not
      // counted.
      if (sessionStartElapsedMs == 0L) sessionStartElapsedMs = SystemClock.elapsedRealtime()
      webViewManager.resumeActiveWebView(currentAccountId)
    } else {
      // On the home screen, resuming refreshes telemetry and the cookie state without a network
      // probe.
      refreshTelemetry(probeNetwork = false, checkCookies = true)
    }
  }
}
