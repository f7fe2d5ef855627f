/*
 * Robolectric end-to-end tests that start the real MainActivity from a signed-out state and drive
 * it through Compose test matchers. One test checks the first screen and the notification
 * permission request, and saves a screenshot. The other signs in a pilgrim, opens every tab
 * through the all-sections dialog, raises and ends an SOS, and logs out.
 */
package com.example

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.data.repository.FirebaseRepository
import com.example.ui.components.title
import com.example.ui.offline
import com.example.ui.viewmodels.AppNavTab
import com.example.ui.viewmodels.HacViewModel
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private fun launch(): ActivityScenario<MainActivity> {
        // Runs before launch so the activity starts with offline() already applied and no
        // signed-in user.
        offline()
        FirebaseRepository.signOut()
        return ActivityScenario.launch(MainActivity::class.java)
    }

    /** The README's start command: the app as a user first sees it, kept as target/screenshots/start.png. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun startShowsSignInScreen() {
        val scenario = launch()
        rule.onNodeWithText("Hac & Umre Rehberi").assertExists()
        rule.waitForIdle()
        scenario.onActivity { activity ->
            assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
            val view = activity.window.decorView
            // Sized to the decor view after waitForIdle, so the capture matches the laid-out
            // screen. NATIVE graphics mode is what makes Robolectric draw real pixels into it.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // The path is relative to the test's working directory; mkdirs creates the folder when
            // it does not exist yet.
            val file = File("target/screenshots/start.png")
            file.parentFile!!.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            assertTrue(file.length() > 0)
        }
    }

    @Test
    fun pilgrimSignsInVisitsEveryTabRaisesSosAndLogsOut() {
        val scenario = launch()
        lateinit var vm: HacViewModel
        // The activity-scoped HacViewModel, read so the test can compare activeTab with what the
        // UI shows.
        scenario.onActivity { vm = ViewModelProvider(it)[HacViewModel::class.java] }

        rule.onNodeWithText("Hacı").performClick()
        rule.onNodeWithText("Sıradaki: İkindi").assertExists()
        rule.onNodeWithText("05:08").assertExists()

        AppNavTab.entries.forEach { tab ->
            rule.onNodeWithContentDescription("Tüm Bölümler").performClick()
            // The tab title is matched only inside the dialog, since the same text can also appear
            // elsewhere on screen.
            rule.onNode(hasText(tab.title) and hasAnyAncestor(isDialog())).performClick()
            assertEquals(tab, vm.uiState.value.activeTab)
            rule.onNode(isDialog()).assertDoesNotExist()
        }

        rule.onNodeWithText("SOS").performClick()
        rule.onNodeWithText("ACİL DURUM ALARMI AKTİF").assertExists()
        rule.onNodeWithText("Güvendeyim · Alarmı Sonlandır").performClick()
        rule.onNodeWithText("ACİL DURUM ALARMI AKTİF").assertDoesNotExist()

        rule.onNodeWithContentDescription("Ayarlar").performClick()
        // Scrolls first because the logout button may lie outside the visible part of the settings
        // list.
        rule.onNodeWithText("Çıkış Yap").performScrollTo().performClick()
        rule.onNodeWithText("Hac & Umre Rehberi").assertExists()
    }
}
