package com.example.ui

import android.os.Looper
import coil.Coil
import coil.ImageLoader
import java.io.IOException
import okhttp3.OkHttpClient
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.test.core.app.ApplicationProvider
import com.example.data.network.PrayerTimesService
import com.example.data.repository.FirebaseRepository
import com.example.ui.theme.HacUmreTheme
import com.example.ui.viewmodels.HacUiState
import com.example.ui.viewmodels.HacViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** A HacViewModel made as the app makes it, with no outside prayer-times server and no one signed in. */
fun newViewModel(signedOut: Boolean = true): HacViewModel {
    offline()
    // Leaves the session in place when a test wants it resumed.
    if (signedOut) FirebaseRepository.signOut()
    return HacViewModel(ApplicationProvider.getApplicationContext())
}

/** Keeps tests on this machine: prayer times from a closed local port, images never fetched. */
fun offline() {
    // Port 1 on localhost is closed, so requests fail at once.
    PrayerTimesService.baseUrl = "http://localhost:1/v1"
    // Every request fails in the interceptor, before any connection is made.
    val noNetwork = OkHttpClient.Builder().addInterceptor { throw IOException("no network in tests") }.build()
    Coil.setImageLoader(ImageLoader.Builder(ApplicationProvider.getApplicationContext()).okHttpClient(noNetwork).build())
}

/**
 * Runs every task queued on Robolectric's paused main looper.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until [done] holds, for work that hops to Dispatchers.IO and back. */
fun waitFor(done: () -> Boolean) {
    // Gives up after 10 seconds and then fails the assertion.
    val until = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < until) {
        idle()
        Thread.sleep(10)
    }
    // One last run flushes work posted when the condition became true.
    idle()
    assertTrue("condition not reached in time", done())
}

/** Sets the switches that tests vary on the demo accounts' agency, which the Firestore stand-in holds. */
fun demoAgency(ai: Boolean = true, walkie: Boolean = true, videoStart: Int = 0, videoEnd: Int = 24) = runBlocking {
    FirebaseRepository.updateAgency(
        "agency_bereket",
        mapOf("isAiAssistantEnabled" to ai, "isWalkieEnabled" to walkie, "videoCallStartHour" to videoStart, "videoCallEndHour" to videoEnd)
    ).getOrThrow()
}

fun HacViewModel.signInDemo(email: String): HacViewModel {
    // All demo accounts share one password.
    loginWithEmail(email, "123456")
    idle()
    return this
}

/** Sets [screen] as the content, fed by [vm]'s state the way the app's root composable feeds it. */
fun ComposeContentTestRule.show(vm: HacViewModel, screen: @Composable (HacUiState) -> Unit) = setContent {
    val uiState by vm.uiState.collectAsStateWithLifecycle()
    HacUmreTheme(uiState.themeMode) { screen(uiState) }
}

/** Scrolls the screen's (first) scrolling list until a node with [text] is composed and shown. */
fun ComposeContentTestRule.scrollToText(text: String) =
    onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText(text))
