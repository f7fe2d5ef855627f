/*
 * Builds the whole Compose UI from one HacViewModel. It collects the view model's uiState with
 * lifecycle awareness and passes that snapshot, along with view model callbacks, to every bar,
 * screen and dialog. What renders depends on isLoggedIn: signed-out users get the login screen,
 * and signed-in users get a Scaffold whose body is picked by activeTab inside AnimatedContent.
 * Every change goes back through view model methods such as selectTab or toggleHubMenu, so this
 * code keeps no navigation state of its own. Microphone access is checked before recording, and a
 * remembered permission launcher starts recording only after a grant.
 */
package com.example

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.ui.components.HacBottomBar
import com.example.ui.components.HacTopBar
import com.example.ui.components.JigsawHubDialog
import com.example.ui.components.PanicAlertOverlay
import com.example.ui.screens.AdminScreen
import com.example.ui.screens.AnnouncementsScreen
import com.example.ui.screens.AuthLoginScreen
import com.example.ui.screens.FamilyPortalScreen
import com.example.ui.screens.GeminiAiScreen
import com.example.ui.screens.GuideScreen
import com.example.ui.screens.HomeScreen
import com.example.ui.screens.HotelFlightScreen
import com.example.ui.screens.IdCardScreen
import com.example.ui.screens.MapScreen
import com.example.ui.screens.SettingsScreen
import com.example.ui.screens.TasbihScreen
import com.example.ui.screens.WalkieTalkieScreen
import com.example.ui.screens.WalletNotesScreen
import com.example.ui.theme.CustomAppColors
import com.example.ui.theme.HacUmreTheme
import com.example.ui.theme.LocalCustomColors
import com.example.ui.viewmodels.AppNavTab
import com.example.ui.viewmodels.HacUiState
import com.example.ui.viewmodels.HacViewModel

/**
 * The object holds only the content lambda and no fields of its own, so all state lives in the
 * view model that viewModel() returns for the hosting owner.
 */
object HacUmreApp {
  /**
   * The permission launcher is remembered at the top of this lambda, outside the login branch, so
   * it stays registered whichever branch renders. Its result callback starts recording only when
   * the permission is granted; a denial leaves the view model untouched.
   */
  internal val content: @Composable () -> Unit = {
      val viewModel: HacViewModel = viewModel()
      val uiState: HacUiState by viewModel.uiState.collectAsStateWithLifecycle()
      val context: Context = LocalContext.current
      val recordAudioLauncher: ManagedActivityResultLauncher<String, Boolean> =
          rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission(), onResult = { granted ->
          if (granted) { viewModel.startWalkieRecording() }
          })
      // Starts recording right away if the microphone permission is held, otherwise requests it first
      val startWalkieRecording: () -> Unit = {
          val granted: Boolean = ContextCompat.checkSelfPermission(context,
              Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
          if (granted) viewModel.startWalkieRecording() else
              recordAudioLauncher.launch(Manifest.permission.RECORD_AUDIO) }
      HacUmreTheme(uiState.themeMode) {
              // This is read inside the HacUmreTheme content, so any value the theme provides for
              // LocalCustomColors applies here; its bg paints both the Scaffold and the inner Box.
              val customColors: CustomAppColors = LocalCustomColors.current
              // Everything after sign-in sits in the else branch, so when the view model flips
              // isLoggedIn, the next emission of uiState swaps the whole screen.
              if (!uiState.isLoggedIn) {
                // The third callback signs in to the demo account picked by role string, with the
                // password from the demo_password setting; any role other than the two admin
                // strings falls through to the pilgrim account.
                AuthLoginScreen(uiState, { email: String, pass: String ->
                    viewModel.loginWithEmail(email, pass)
                    }, { email: String, pass: String, name: String, code: String, phone: String,
                         passNo: String, room: String, blood: String ->
                    viewModel.registerUserWithInvitation(email, pass, name, code, phone, passNo, room, blood)
                    }, { role: String ->
                    // Demo sign-in for the selected role
                    val demoPassword: String = context.getString(R.string.demo_password)
                    // The match is exact and case-sensitive. "super_admin" picks the super admin
                    // account, but "Super_Admin", "pilgrim" or an empty string all reach the else
                    // arm and sign in as the pilgrim account.
                    when (role) {
                        "super_admin" -> viewModel.loginWithEmail("superadmin@demo.example", demoPassword)
                        "agency_admin" -> viewModel.loginWithEmail("agency@demo.example", demoPassword)
                        else -> viewModel.loginWithEmail("pilgrim@demo.example", demoPassword)
                    }
                    })
              } else {
                // The bottom bar gets the startWalkieRecording wrapper, not the view model method,
                // so push-to-talk from the bar passes the same microphone permission check as the
                // walkie screen. The Box applies innerPadding so tab content is laid out inside
                // the area left by the top and bottom bars.
                Scaffold(modifier = Modifier.fillMaxSize().background(customColors.bg),
                    topBar = {
                    HacTopBar(uiState, { viewModel.selectTab(it) }, { viewModel.toggleMute() },
                        { viewModel.setTheme(it) }, { viewModel.toggleHubMenu(true) }) }, bottomBar = {
                    HacBottomBar(uiState.activeTab, { viewModel.selectTab(it) },
                        { viewModel.toggleHubMenu(true) }, startWalkieRecording,
                        { viewModel.stopWalkieRecordingAndSend() }, { viewModel.triggerPanic() }) },
                    content = { innerPadding: PaddingValues ->
                    Box(
                        modifier = Modifier.fillMaxSize().padding(innerPadding).background(customColors.bg),
                        contentAlignment = Alignment.TopStart,
                        propagateMinConstraints = false,
                        content = {
                        AnimatedContent(targetState = uiState.activeTab, label = "tabTransition", content = { targetTab: AppNavTab ->
            when (targetTab) {
                // HOME receives selectTab, so shortcuts on the home screen switch tabs through the
                // same view model call the bars and the hub use. It also shares toggleAlarm with
                // SETTINGS.
                AppNavTab.HOME -> {
                    HomeScreen(
                        uiState,
                        viewModel::selectTab,
                        viewModel::toggleAlarm,
                        viewModel::speakText
                    )
                }
                // The AI tab only sends and clears messages through the view model; the
                // conversation it shows is read back from uiState on the next emission.
                AppNavTab.AI_ASSISTANT -> {
                    GeminiAiScreen(
                        uiState,
                        viewModel::sendAiMessage,
                        viewModel::clearAiChat,
                        viewModel::speakText
                    )
                }
                // Most MAP callbacks are method references. The last is a lambda that forwards its
                // four strings to updateHolySiteImageAndSchedule in id, url, date, time order, so
                // swapping the parameter order on either side would mix the values up.
                AppNavTab.MAP -> {
                    MapScreen(
                        uiState,
                        viewModel::selectHolySite,
                        viewModel::toggleCezbeMode,
                        viewModel::speakText,
                        viewModel::addHolySite,
                        { id: String, url: String, date: String, time: String ->
                            viewModel.updateHolySiteImageAndSchedule(id, url, date, time)
                        }
                    )
                }
                // Starting uses the permission-gated wrapper, while stopping calls the view model
                // directly with no check. Channel selection and playback also go straight to the
                // view model.
                AppNavTab.WALKIE_TALKIE -> {
                    WalkieTalkieScreen(
                        uiState,
                        startWalkieRecording,
                        viewModel::stopWalkieRecordingAndSend,
                        viewModel::selectWalkieChannel,
                        viewModel::speakText,
                        viewModel::playWalkieAudio
                    )
                }
                // Step selection is kept in the view model, so the chosen guide step survives
                // AnimatedContent moving between tabs.
                AppNavTab.GUIDE -> {
                    GuideScreen(
                        uiState,
                        viewModel::selectGuideStep,
                        viewModel::speakText
                    )
                }
                // The tasbih count is held in the view model; this screen only sends increment,
                // reset and item-selection events.
                AppNavTab.TASBIH -> {
                    TasbihScreen(
                        uiState,
                        viewModel::incrementTasbih,
                        viewModel::resetTasbih,
                        viewModel::selectTasbihItem
                    )
                }
                // ID_CARD, LOGISTICS and ANNOUNCEMENTS are display screens. They get only uiState
                // and speakText, so they cannot change state from here.
                AppNavTab.ID_CARD -> {
                    IdCardScreen(
                        uiState,
                        viewModel::speakText
                    )
                }
                AppNavTab.LOGISTICS -> {
                    HotelFlightScreen(
                        uiState,
                        viewModel::speakText
                    )
                }
                // Expenses and notes are added and deleted only through these four callbacks, and
                // the lists shown come back through uiState.
                AppNavTab.WALLET_NOTES -> {
                    WalletNotesScreen(
                        uiState,
                        viewModel::addExpense,
                        viewModel::deleteExpense,
                        viewModel::addNote,
                        viewModel::deleteNote
                    )
                }
                AppNavTab.ANNOUNCEMENTS -> {
                    AnnouncementsScreen(
                        uiState,
                        viewModel::speakText
                    )
                }
                // The twenty callbacks are bound by position. If this list and AdminScreen's
                // parameters fall out of order, a callback could reach the wrong action without a
                // compile error whenever the two swapped entries have the same function type.
                AppNavTab.ADMIN -> {
                    AdminScreen(
                        uiState,
                        viewModel::addAnnouncement,
                        viewModel::setUserRole,
                        viewModel::resolvePanic,
                        viewModel::resolveSpecificPanic,
                        viewModel::createAgency,
                        viewModel::toggleAgencyStatus,
                        viewModel::toggleAgencyAiAssistant,
                        viewModel::toggleAgencyWalkie,
                        viewModel::selectAgency,
                        viewModel::generateInvitationCode,
                        viewModel::toggleInvitationCode,
                        viewModel::deleteInvitationCode,
                        viewModel::redeemInvitationCode,
                        viewModel::addPilgrimDirect,
                        viewModel::bulkImportPilgrims,
                        viewModel::exportPilgrimsAsCsv,
                        viewModel::removePilgrim,
                        viewModel::clearFeedback,
                        viewModel::speakText
                    )
                }
                // Starting and ending the video call are separate callbacks. Whether a call is in
                // progress is read from uiState, not kept by the screen.
                AppNavTab.FAMILY_PORTAL -> {
                    FamilyPortalScreen(
                        uiState,
                        viewModel::sendFamilyMessage,
                        viewModel::updateFamilyLiveStatus,
                        viewModel::startFamilyVideoCall,
                        viewModel::endFamilyVideoCall,
                        viewModel::generateNewFamilyToken,
                        viewModel::speakText
                    )
                }
                // Settings shares setTheme and toggleMute with the top bar, toggleAlarm with HOME
                // and toggleCezbeMode with MAP, so each pair of entry points changes the same view
                // model state.
                AppNavTab.SETTINGS -> {
                    SettingsScreen(
                        uiState,
                        viewModel::setTheme,
                        viewModel::toggleMute,
                        viewModel::toggleAlarm,
                        viewModel::toggleFallDetection,
                        viewModel::toggleCezbeMode,
                        viewModel::logout
                    )
                }
            }
            })
                        },
                        )
                    })
                }
              // The hub dialog and panic overlay are emitted after the login branch, so they
              // render whether or not the user is logged in; each shows or hides itself from the
              // flag it is passed.
              // Opening the hub comes from the top and bottom bars with toggleHubMenu(true); this
              // dismiss callback always passes false, and picking a tab routes through selectTab
              // like the bars do.
              JigsawHubDialog(uiState.isHubMenuOpen, uiState.activeTab, {
                  // The tab-pick callback only forwards to selectTab and does not call
                  // toggleHubMenu(false) itself.
                  viewModel.toggleHubMenu(false) }, { viewModel.selectTab(it) })
              // The overlay is driven by isPanicActive, which the bottom bar's triggerPanic
              // callback starts. Its dismiss calls the no-argument resolvePanic, while the admin
              // screen also gets resolveSpecificPanic for resolving an individual alert.
              PanicAlertOverlay(uiState.isPanicActive, { viewModel.resolvePanic() })
          }
      }
}
