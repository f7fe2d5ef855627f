/*
 * Exercises FirebaseRepository end to end: accounts, invitation-code rules, and the listeners for
 * announcements, walkie messages and logistics. Each test builds fresh ids with unique(), so data
 * left by earlier tests or runs in the same store does not collide. Every listener assertion
 * follows the write directly, with no waiting, so these tests depend on callbacks being delivered
 * before the write call returns.
 */
package com.example.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.data.models.Announcement
import com.example.data.models.FlightInfo
import com.example.data.models.HotelInfo
import com.example.data.models.InvitationCode
import com.example.data.models.TransferInfo
import com.example.data.models.VisaInfo
import com.example.data.models.WalkieMessage
import com.example.data.repository.FirebaseRepository
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class FirebaseRepositoryTest {
    /**
     * Appends the first 8 characters of a random UUID, giving something like "haci_1a2b3c4d".
     */
    private fun unique(prefix: String) = "${prefix}_${UUID.randomUUID().toString().take(8)}"

    @Test
    fun signUpThenSignInAndWrongPassword() = runBlocking {
        val email = "${unique("haci")}@example.com"
        val uid = FirebaseRepository.signUp(email, "gizli123").getOrThrow()
        // A second sign-up with the same email fails, even with a different password.
        assertTrue(FirebaseRepository.signUp(email, "baska123").isFailure)
        FirebaseRepository.signOut()
        assertEquals(null, FirebaseRepository.currentUid)

        assertTrue(FirebaseRepository.signIn(email, "yanlis").isFailure)
        assertEquals(uid, FirebaseRepository.signIn(email, "gizli123").getOrThrow())
        assertEquals(uid, FirebaseRepository.currentUid)

        // The demo account is expected to exist already, with the pilgrim role in its profile.
        val demo = FirebaseRepository.signIn("pilgrim@demo.example", "123456").getOrThrow()
        assertEquals("pilgrim", FirebaseRepository.fetchUserProfile(demo).getOrThrow()!!.role)
        FirebaseRepository.signOut()
    }

    @Test
    fun redeemInvitationCodeRules() = runBlocking {
        assertEquals(
            "Geçersiz davet kodu",
            FirebaseRepository.redeemInvitationCode(unique("YOK")).exceptionOrNull()?.message
        )
        // Starts one use short of the limit, so the first redeem succeeds and brings usedCount up
        // to maxUses.
        val open = InvitationCode(unique("KOD"), "agency_x", "X", "Grup", "M", "D", maxUses = 2, usedCount = 1)
        FirebaseRepository.createInvitationCode(open)
        assertEquals(2, FirebaseRepository.redeemInvitationCode(open.code).getOrThrow().usedCount)
        // the count was written: the next redeem finds the code full
        assertEquals(
            "Bu davet kodunun kontenjanı dolmuş",
            FirebaseRepository.redeemInvitationCode(open.code).exceptionOrNull()?.message
        )

        // A copy with usedCount 0, so the inactive flag is the only reason left for a refusal.
        val passive = open.copy(code = unique("PASIF"), usedCount = 0)
        FirebaseRepository.createInvitationCode(passive)
        FirebaseRepository.setInvitationCodeActive(passive.code, false).getOrThrow()
        assertEquals(
            "Bu davet kodu pasif",
            FirebaseRepository.redeemInvitationCode(passive.code).exceptionOrNull()?.message
        )
        assertTrue(FirebaseRepository.setInvitationCodeActive(unique("YOK"), true).isFailure)
    }

    @Test
    fun announcementsListenNewestFirstForOneAgency() = runBlocking {
        val agency = unique("agency")
        var heard = emptyList<Announcement>()
        // Registered before any write, so heard holds the whole list after each change.
        val reg = FirebaseRepository.listenAnnouncements(agency) { heard = it }
        listOf("Birinci", "İkinci").forEach {
            FirebaseRepository.createAnnouncement(agency, Announcement("", it, "içerik", "info", "Hoca", "şimdi"))
            // The pause keeps the two creation times apart, so the newest-first order has a single
            // answer.
            Thread.sleep(3)
        }
        // Written for another agency; it must not reach this listener.
        FirebaseRepository.createAnnouncement(unique("other"), Announcement("", "Başka", "x", "info", "Y", "şimdi"))
        assertEquals(listOf("İkinci", "Birinci"), heard.map { it.title })
        assertTrue(heard.all { it.id.isNotBlank() })

        FirebaseRepository.deleteAnnouncement(heard.first().id)
        assertEquals(listOf("Birinci"), heard.map { it.title })
        reg.remove()
        // Written after remove(), so heard still holds the earlier list.
        FirebaseRepository.createAnnouncement(agency, Announcement("", "Sonra", "x", "info", "Y", "şimdi"))
        assertEquals(listOf("Birinci"), heard.map { it.title })
    }

    @Test
    fun walkieMessagesOfOneAgencyAtMostFifty() = runBlocking {
        val agency = unique("agency")
        repeat(51) { i ->
            FirebaseRepository.createWalkieMessage(agency, WalkieMessage("w$i", "Hacı $i", "Hacı", 3, "şimdi"), "file:/ses$i")
            // One pause after the first message makes it strictly the oldest, which is the one the
            // 50-message limit must drop.
            if (i == 0) Thread.sleep(3)
        }
        FirebaseRepository.createWalkieMessage(unique("other"), WalkieMessage("o", "Başka", "Hacı", 3, "şimdi"), "")
        var heard = emptyList<WalkieMessage>()
        // Registered and removed at once, so this relies on the listener delivering the current
        // list during registration.
        FirebaseRepository.listenWalkieMessages(agency) { heard = it }.remove()
        assertEquals(50, heard.size)
        assertTrue(heard.all { it.agencyId == agency })
        // the oldest message is the one left out
        assertTrue(heard.none { it.senderName == "Hacı 0" })
    }

    @Test
    fun logisticsSavedThenHeard() = runBlocking {
        val agency = unique("agency")
        var flight: FlightInfo? = null
        var visa: VisaInfo? = null
        // The hotel and transfer arguments are ignored; only flight and visa are checked.
        val reg = FirebaseRepository.listenLogistics(agency) { f, _, _, v -> flight = f; visa = v }
        assertEquals(null, flight)
        FirebaseRepository.saveLogistics(
            agency, FlightInfo(flightNumber = "TK 1"), HotelInfo(), TransferInfo(), VisaInfo(visaNumber = "V-1")
        ).getOrThrow()
        assertEquals("TK 1", flight?.flightNumber)
        assertEquals("V-1", visa?.visaNumber)
        reg.remove()
    }
}
