/*
 * Exercises the holy-site map, guide, tasbih, ID card and announcements screens through Compose UI
 * tests on Robolectric. Each test renders one screen with rule.show against a fresh view model. It
 * then pairs clicks with checks on vm.uiState.value, on visible text and on the last text handed
 * to text-to-speech. speakingViewModel reports a successful speech engine start so read buttons
 * can be checked. The announcements test adds data through FirebaseRepository while the screen is
 * showing.
 */
package com.example.ui

import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.data.models.Announcement
import com.example.data.repository.FirebaseRepository
import com.example.ui.screens.AnnouncementsScreen
import com.example.ui.screens.GuideScreen
import com.example.ui.screens.IdCardScreen
import com.example.ui.screens.MapScreen
import com.example.ui.screens.TasbihScreen
import com.example.ui.viewmodels.HacViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(AndroidJUnit4::class)
class ContentScreensTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * Gives a fresh view model that has been told its TextToSpeech engine started, for tests that
     * check spoken text.
     */
    private fun speakingViewModel(): HacViewModel = newViewModel().also { it.onInit(TextToSpeech.SUCCESS) }

    private fun lastSpoken(): String = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText

    @Test
    fun mapSelectsEditsAddsAndSpeaks() {
        val vm = speakingViewModel()
        rule.show(vm) {
            MapScreen(it, vm::selectHolySite, vm::toggleCezbeMode, vm::speakText, vm::addHolySite) { id, url, date, time ->
                vm.updateHolySiteImageAndSchedule(id, url, date, time)
            }
        }
        rule.onNodeWithText("الكعبة المشرفة").assertExists()
        // The first toggleable node is the cezbe switch, which starts enabled; one click turns it
        // off.
        rule.onAllNodes(isToggleable()).onFirst().performClick()
        assertFalse(vm.uiState.value.isCezbeModeEnabled)

        // The Hira entry is scrolled into view before it is clicked, and the selection is checked
        // by site id.
        rule.scrollToText("Cebel-i Nur & Hira Mağarası")
        rule.onNodeWithText("Cebel-i Nur & Hira Mağarası").performClick()
        assertEquals("hira_cave", vm.uiState.value.selectedHolySite?.id)
        rule.scrollToText("غار حراء - جبل النور")
        rule.onNodeWithContentDescription("Mekanı Oku").performScrollTo().performClick()
        // The read-out starts with the site name followed by a period.
        assertTrue(lastSpoken().startsWith("Cebel-i Nur & Hira Mağarası."))

        // Once Hira is selected the first edit button is used, and the dialog title must name that
        // site.
        rule.onAllNodesWithContentDescription("Fotoğrafı Düzenle").onFirst().performScrollTo().performClick()
        rule.onNodeWithText("DÜZENLE: Cebel-i Nur & Hira Mağarası").assertExists()
        // Replacing the visit time with 06:15 and saving updates only hira_cave and closes the
        // dialog.
        rule.onNodeWithText("Ziyaret Saati").performScrollTo().performTextReplacement("06:15")
        rule.onNodeWithText("Kaydet").performScrollTo().performClick()
        assertEquals("06:15", vm.uiState.value.holySites.single { it.id == "hira_cave" }.visitTime)
        rule.onNodeWithText("DÜZENLE: Cebel-i Nur & Hira Mağarası").assertDoesNotExist()

        // A newly added site goes to the front of holySites and becomes the selected site, as the
        // three checks below require.
        rule.scrollToText("+ Yeni Ziyaret Yeri Ekle")
        rule.onNodeWithText("+ Yeni Ziyaret Yeri Ekle").performClick()
        rule.onNodeWithText("Mekan Adı").performScrollTo().performTextInput("Cin Mescidi")
        rule.onNodeWithText("Ziyaret Tarihi").performScrollTo().performTextInput("3. Gün")
        rule.onNodeWithText("Mekanı Ekle").performScrollTo().performClick()
        val added = vm.uiState.value.holySites.first()
        assertEquals("Cin Mescidi", added.name)
        assertEquals("3. Gün", added.visitDate)
        assertEquals(added, vm.uiState.value.selectedHolySite)
    }

    @Test
    fun guideShowsSelectedStepAndSpeaks() {
        val vm = speakingViewModel()
        rule.show(vm) { GuideScreen(it, vm::selectGuideStep, vm::speakText) }
        // The step is checked by id. The Arabic title and the first numbered item are then
        // scrolled to, which fails if either is missing.
        rule.onNodeWithText("2. Tavaf İbadeti").performClick()
        assertEquals("step_2_tawaf", vm.uiState.value.selectedGuideStep?.id)
        rule.onNodeWithText("طواف البيت").performScrollTo()
        rule.onNodeWithText("1. Hacerü'l-Esved", substring = true).performScrollTo()
        rule.onNodeWithContentDescription("Adımı Oku").performScrollTo().performClick()
        // The read-out starts with the step title and a period.
        assertTrue(lastSpoken().startsWith("Kâbe-i Muazzama Tavafı (7 Şavt)."))
    }

    @Test
    fun tasbihSelectsCountsAndResets() {
        val vm = newViewModel()
        // Tapping a tasbih entry selects it by index; "Elhamdülillah" is index 1.
        rule.show(vm) { TasbihScreen(it, vm::incrementTasbih, vm::resetTasbih, vm::selectTasbihItem) }
        rule.onNodeWithText("Elhamdülillah").performClick()
        assertEquals(1, vm.uiState.value.activeTasbihIndex)
        rule.onNodeWithText("الْحَمْدُ لِلَّهِ").assertExists()
        // Three taps show 3 of a target of 33, and reset brings the count back to 0 while the
        // target stays.
        repeat(3) { rule.onNodeWithText("Dokun ve say").performClick() }
        rule.onNodeWithText("3 / 33").assertExists()
        rule.onNodeWithText("Sıfırla").performClick()
        rule.onNodeWithText("0 / 33").assertExists()
    }

    @Test
    fun idCardShowsProfileAndReadsWhatALostPilgrimNeeds() {
        val vm = speakingViewModel()
        rule.show(vm) { IdCardScreen(it, vm::speakText) }
        // This pilgrim number and blood group are expected from the default view model without any
        // sign-in.
        rule.onNodeWithText("HAC-2026-TR-882").assertExists()
        rule.onNodeWithText("A Rh+").assertExists()
        // The read-out chains name, agency, hotel, room and phone into sentences for a pilgrim who
        // is lost.
        rule.onNodeWithContentDescription("Kimliği Oku").performClick()
        assertEquals(
            "Kayboldum. Adım Osman Korkmaz. Bereket Turizm & Hac Organizasyonu kafilesindenim. " +
                "Otelim Swissôtel Makkah (Kabe Manzaralı), oda 1408. Telefon +966 50 000 0000.",
            lastSpoken()
        )
    }

    @Test
    fun announcementsListedUrgentMarkedAndSpoken() {
        val vm = speakingViewModel()
        rule.show(vm) { AnnouncementsScreen(it, vm::speakText) }
        // Before sign-in the list is empty and the placeholder shows.
        rule.onNodeWithText("Henüz duyuru yok.").assertExists()

        vm.signInDemo("pilgrim@demo.example")
        // The announcement is written straight to the repository for agency_bereket after sign-in.
        // The screen is expected to list it with no further action.
        runBlocking {
            FirebaseRepository.createAnnouncement("agency_bereket", Announcement("", "Zemzem Dağıtımı", "Lobide", "urgent", "Hoca", "Şimdi"))
        }
        rule.onNodeWithText("Henüz duyuru yok.").assertDoesNotExist()
        rule.onNodeWithText("Zemzem Dağıtımı").assertExists()
        rule.onNodeWithText("Hoca · Şimdi").assertExists()
        // Priority "urgent" is shown with the ACİL badge; onFirst tolerates other urgent items
        // from earlier data.
        rule.onAllNodesWithText("ACİL").onFirst().assertExists()
        rule.onAllNodesWithContentDescription("Duyuruyu Oku").onFirst().performClick()
        // The read-out is the title, a period and the body.
        assertEquals("Zemzem Dağıtımı. Lobide", lastSpoken())
    }
}
