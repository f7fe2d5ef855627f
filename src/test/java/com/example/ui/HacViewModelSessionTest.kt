/*
 * Robolectric tests of HacViewModel's session flows: e-mail sign-in, registration with an
 * invitation code, resuming an existing session, logout and the prayer-alarm switch. Each test
 * builds view models through newViewModel, which first signs out of FirebaseRepository unless told
 * not to. After each action, idle() runs the main looper so that work the view model posts reaches
 * uiState before the asserts. Data written through FirebaseRepository is shared by every view
 * model in a test, so e-mails, codes and uids carry random UUIDs to keep tests from colliding.
 */
package com.example.ui

import android.app.AlarmManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.data.models.InvitationCode
import com.example.data.models.PilgrimProfile
import com.example.data.repository.FirebaseRepository
import java.util.Calendar
import java.util.TimeZone
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * AndroidJUnit4 runs these tests under Robolectric, which supplies the main Looper that idle()
 * drives and the AlarmManager shadow used below.
 */
@RunWith(AndroidJUnit4::class)
class HacViewModelSessionTest {

    /**
     * A false result means the input was refused at once, with the message already set; a true
     * result only means the attempt started, and its outcome shows in uiState after idle().
     */
    @Test
    fun emailSignIn() {
        val vm = newViewModel()
        // A whitespace-only e-mail counts as empty, so no idle() is needed before reading the
        // message.
        assertFalse(vm.loginWithEmail(" ", "123456"))
        assertEquals("Lütfen e-posta ve şifrenizi giriniz.", vm.uiState.value.feedbackMessage)

        // Returns true because the input is well formed; the wrong password surfaces only after
        // idle(): not logged in, loading cleared, error message set.
        assertTrue(vm.loginWithEmail("pilgrim@demo.example", "yanlis"))
        idle()
        assertFalse(vm.uiState.value.isLoggedIn)
        assertFalse(vm.uiState.value.isAuthLoading)
        assertEquals("Hatalı şifre veya e-posta!", vm.uiState.value.feedbackMessage)

        // Saved before the sign-ins below, so admins' pilgrim lists, loaded on sign-in, can
        // contain it.
        val listed = PilgrimProfile(uid = "p_${UUID.randomUUID()}", fullName = "Listeli Hacı")
        runBlocking { FirebaseRepository.savePilgrim(listed) }
        for ((email, role) in listOf(
            "superadmin@demo.example" to "super_admin",
            "AGENCY@demo.example " to "agency_admin",
            "pilgrim@demo.example" to "pilgrim"
        )) {
            // A fresh view model for each account, so no state from the previous sign-in carries
            // over.
            val state = newViewModel().signInDemo(email).uiState.value
            assertTrue(state.isLoggedIn)
            assertEquals(role, state.userRole)
            assertEquals("agency_bereket", state.selectedAgencyId)
            // admins list the agency's pilgrims; a pilgrim gets the day's maxim and a family link
            assertEquals(role != "pilgrim", state.pilgrimsList.any { it.uid == listed.uid })
            assertEquals(role == "pilgrim", state.akdahDailyMaxime.isNotBlank())
            if (role == "pilgrim") assertTrue(state.familyPortalData.accessToken.startsWith("sec_"))
        }
    }

    /**
     * Field checks run before the code lookup: each invalid call below also passes the unknown
     * code "X", yet reports its field error.
     */
    @Test
    fun registerWithInvitationCode() {
        val vm = newViewModel()
        // The four fixed trailing arguments include "1201", which the final asserts find in
        // profile.roomMakkah.
        fun register(email: String, pass: String, name: String, code: String) =
            vm.registerUserWithInvitation(email, pass, name, code, "+90 555", "U777", "1201", "AB Rh+")

        assertFalse(register("posta-yok", "gizli1", "Ali", "X"))
        assertEquals("Lütfen geçerli bir e-posta adresi giriniz.", vm.uiState.value.feedbackMessage)
        // " abc " is 5 characters long but only 3 once trimmed, so the 4-character rule must not
        // count the surrounding spaces.
        assertFalse(register("ali@example.com", " abc ", "Ali", "X"))
        assertEquals("Şifreniz en az 4 karakter olmalıdır.", vm.uiState.value.feedbackMessage)
        assertFalse(register("ali@example.com", "gizli1", " ", "X"))
        assertEquals("Lütfen Ad Soyad bilginizi giriniz.", vm.uiState.value.feedbackMessage)

        val email = "${UUID.randomUUID()}@example.com"
        assertTrue(register(email, "gizli1", "Ali", "YOK-${UUID.randomUUID()}"))
        idle()
        assertFalse(vm.uiState.value.isLoggedIn)
        assertEquals("Geçersiz davet kodu", vm.uiState.value.feedbackMessage)
        // After the refused code no user remains signed in.
        assertEquals(null, FirebaseRepository.currentUid)

        val code = "KAYIT-${UUID.randomUUID().toString().take(6)}"
        // The admin creates the code through the view model. Logging out afterwards ends the
        // admin's FirebaseRepository session before vm registers.
        val admin = newViewModel().signInDemo("agency@demo.example")
        admin.generateInvitationCode("agency_bereket", code, "2. Kafile", "Mekke Otel", "Medine Otel", 5, "")
        idle()
        admin.logout()

        // the refused attempt left no account behind, so the same e-mail registers now
        assertTrue(register(email, "gizli1", "Ayşe Kaya", code.lowercase()))
        idle()
        // The code was entered in lowercase and still accepted, so matching ignores case.
        val state = vm.uiState.value
        assertTrue(state.isLoggedIn)
        assertEquals("pilgrim", state.userRole)
        assertEquals("Ayşe Kaya", state.profile.fullName)
        assertEquals("2. Kafile", state.profile.groupName)
        assertEquals("1201", state.profile.roomMakkah)
        // This lookup goes through redeemInvitationCode, so it counts a use itself: the
        // registration's use plus this one make 2.
        val stored = runBlocking { FirebaseRepository.redeemInvitationCode(code.uppercase()).getOrThrow() }
        assertEquals(2, stored.usedCount)
    }

    /**
     * The session is started directly in the repository, and signedOut = false keeps newViewModel
     * from ending it, so the view model must pick it up without a login call.
     */
    @Test
    fun sessionResumedWhenAlreadySignedIn() {
        runBlocking { FirebaseRepository.signIn("agency@demo.example", "123456").getOrThrow() }
        val vm = newViewModel(signedOut = false)
        idle()
        assertTrue(vm.uiState.value.isLoggedIn)
        assertEquals("agency_admin", vm.uiState.value.userRole)
        assertFalse(vm.uiState.value.isAuthLoading)
    }

    /**
     * The super admin's lists are filled by live updates: the new code and the admin's own panic
     * alert. Logout must empty them, reset the role to "pilgrim" and sign out of the repository.
     */
    @Test
    fun logoutClearsTheLists() {
        val vm = newViewModel().signInDemo("superadmin@demo.example")
        runBlocking {
            FirebaseRepository.createInvitationCode(InvitationCode("LISTE-${UUID.randomUUID()}", "agency_bereket", "B", "G", "M", "D"))
        }
        vm.triggerPanic()
        idle()
        assertTrue(vm.uiState.value.invitationCodes.isNotEmpty())
        assertTrue(vm.uiState.value.panicAlerts.isNotEmpty())

        vm.logout()
        val state = vm.uiState.value
        assertFalse(state.isLoggedIn)
        assertEquals(null, state.currentUser)
        assertEquals("pilgrim", state.userRole)
        assertTrue(state.invitationCodes.isEmpty() && state.panicAlerts.isEmpty() && state.agencies.isEmpty())
        assertTrue(state.pilgrimsList.isEmpty() && state.announcements.isEmpty() && state.aiChatMessages.isEmpty())
        assertEquals(null, FirebaseRepository.currentUid)
        // the listeners are gone: a later write does not refill the state
        runBlocking {
            FirebaseRepository.createInvitationCode(InvitationCode("SONRA-${UUID.randomUUID()}", "agency_bereket", "B", "G", "M", "D"))
        }
        assertTrue(vm.uiState.value.invitationCodes.isEmpty())
    }

    @Test
    fun prayerAlarmToggledOffAndOn() {
        // The default zone is JVM-wide, so it is restored in finally to keep the change from
        // leaking into other tests.
        val zone = TimeZone.getDefault()
        // a zone where it is now about 03:00, before every default prayer time
        val utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)
        // Example: at 10:00 UTC the offset is (3 - 10 + 24) % 24 = 17. That exceeds 14, so GMT-7
        // is used, where the local time is 03:00. "%+d" always prints the sign, as in GMT+5.
        val offset = (3 - utcHour + 24) % 24
        TimeZone.setDefault(TimeZone.getTimeZone("GMT%+d".format(if (offset > 14) offset - 24 else offset)))
        try {
            val alarms = shadowOf(
                ApplicationProvider.getApplicationContext<Context>().getSystemService(Context.ALARM_SERVICE) as AlarmManager
            )
            val vm = newViewModel()
            // A fresh view model starts with the alarm on.
            assertTrue(vm.uiState.value.prayerTimes.isAlarmActive)
            vm.toggleAlarm()
            assertFalse(vm.uiState.value.prayerTimes.isAlarmActive)
            assertEquals(0, alarms.scheduledAlarms.size)
            vm.toggleAlarm()
            assertTrue(vm.uiState.value.prayerTimes.isAlarmActive)
            // Expecting 5 alarms relies on the local clock being set before every default prayer
            // time, as arranged above.
            assertEquals(5, alarms.scheduledAlarms.size)
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}
