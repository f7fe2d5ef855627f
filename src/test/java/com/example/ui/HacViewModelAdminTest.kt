/*
 * Tests the administrative side of the view model without UI: agencies, invitation codes, pilgrim
 * import and export, announcements and logistics. Each test signs in a demo role, calls view model
 * methods and runs idle() before reading uiState, so asynchronous writes have reached the state.
 * Random UUID suffixes make agency names and codes unique, so single { } matches only this run's
 * record. Several tests use a second view model for another role to check that one user's change
 * reaches the other.
 */
package com.example.ui

import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.data.models.FlightInfo
import com.example.data.models.HotelInfo
import com.example.data.models.TransferInfo
import com.example.data.models.VisaInfo
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class HacViewModelAdminTest {

    @Test
    fun agencyCreatedAndToggledInvitationCodeLifecycle() {
        val vm = newViewModel().signInDemo("superadmin@demo.example")
        val name = "Safa Tur ${UUID.randomUUID().toString().take(4)}"
        // An empty hotel and a zero quota are filled with defaults (quota 100, Makkah hotel "Mekke
        // Oteli"), and the new agency becomes selected.
        vm.createAgency(name, "", "Yusuf", "+90 1", "+966 1", "", "", 0)
        idle()
        val agency = vm.uiState.value.agencies.single { it.name == name }
        assertEquals(100, agency.quota)
        assertEquals("Mekke Oteli", agency.makkahHotel)
        assertEquals(agency.id, vm.uiState.value.selectedAgencyId)

        // A new agency starts with all three flags on, so one toggle each turns every flag off.
        vm.toggleAgencyStatus(agency.id)
        vm.toggleAgencyAiAssistant(agency.id)
        vm.toggleAgencyWalkie(agency.id)
        idle()
        val toggled = vm.uiState.value.agencies.single { it.id == agency.id }
        assertFalse(toggled.isActive || toggled.isAiAssistantEnabled || toggled.isWalkieEnabled)

        val code = "SAFA-${UUID.randomUUID().toString().take(4).uppercase()}"
        // The code is entered lowercase with surrounding spaces but must be stored trimmed and
        // upper-cased. Its quota of 1 admits one redemption, and agency name and hotel are copied
        // from the agency.
        vm.generateInvitationCode(agency.id, " ${code.lowercase()} ", "", "", "", 1, "")
        idle()
        val made = vm.uiState.value.invitationCodes.single { it.code == code }
        assertEquals(name, made.agencyName)
        assertEquals("Mekke Oteli", made.hotelMakkah)

        vm.toggleInvitationCode(code)
        idle()
        assertFalse(vm.uiState.value.invitationCodes.single { it.code == code }.isActive)
        // An inactive code is refused. After reactivation a lowercase form is accepted, filling
        // the profile name and agency.
        assertFalse(vm.redeemInvitationCode(code, "Ali", "", "", "", "", "", ""))
        vm.toggleInvitationCode(code)
        idle()
        assertTrue(vm.redeemInvitationCode(code.lowercase(), "Ali Veli", "U1", "", "", "", "", ""))
        assertEquals("Ali Veli", vm.uiState.value.profile.fullName)
        assertEquals(agency.id, vm.uiState.value.profile.agencyId)
        // A second redemption exceeds the quota of 1 and sets the quota-full feedback message.
        assertFalse(vm.redeemInvitationCode(code, "Ayşe", "", "", "", "", "", ""))
        assertEquals("Bu davet kodunun kontenjanı dolmuştur!", vm.uiState.value.feedbackMessage)

        vm.deleteInvitationCode(code)
        idle()
        assertTrue(vm.uiState.value.invitationCodes.none { it.code == code })

        // With that second agency present, the agency admin's code is filed under the admin's own agency.
        val admin = newViewModel().signInDemo("agency@demo.example")
        val ownCode = "BRK-${UUID.randomUUID().toString().take(4).uppercase()}"
        // Passes the admin's selected agency id, and the code must be filed under agency_bereket.
        admin.generateInvitationCode(admin.uiState.value.selectedAgencyId, ownCode, "", "", "", 0, "")
        idle()
        assertEquals("agency_bereket", admin.uiState.value.invitationCodes.single { it.code == ownCode }.agencyId)
    }

    @Test
    fun pilgrimsAddedImportedExportedAndRemoved() {
        val vm = newViewModel().signInDemo("superadmin@demo.example")
        val name = "Merve Tur ${UUID.randomUUID().toString().take(4)}"
        // Hotels "Hilton" and "Pullman" are given so the direct pilgrim can be seen inheriting the
        // Makkah one.
        vm.createAgency(name, "L", "M", "1", "2", "Hilton", "Pullman", 10)
        idle()
        val agencyId = vm.uiState.value.agencies.single { it.name == name }.id

        // An empty passport number is replaced with a generated one starting with U, and the
        // agency's count rises to 1.
        vm.addPilgrimDirect(agencyId, "Direkt Hacı", "", "+90 5", "", "")
        idle()
        val direct = vm.uiState.value.pilgrimsList.single { it.fullName == "Direkt Hacı" }
        assertEquals("Hilton", direct.hotelMakkah)
        assertTrue(direct.passportNo.startsWith("U"))
        assertEquals(1, vm.uiState.value.agencies.single { it.id == agencyId }.registeredPilgrimsCount)

        // The header row is skipped, and each data row may be split by tab, semicolon, pipe or
        // comma. The last row has an empty name and is dropped, so 4 of 5 rows import.
        val rows = """
            Ad Soyad;Pasaport No;Telefon;Oda No;Kan Grubu
            Sekme Hacı${"\t"}U100${"\t"}+90 1${"\t"}101${"\t"}A Rh+
            Noktalı Hacı;;+90 2;;
            Çizgili Hacı|U300
            Virgüllü Hacı,U400,,404,B Rh-
            ;U500
        """.trimIndent()
        assertEquals(4, vm.bulkImportPilgrims(agencyId, rows))
        idle()
        val imported = vm.uiState.value.pilgrimsList.filter { it.invitationCodeUsed == "EXCEL_IMPORT" && it.agencyId == agencyId }
            .associateBy { it.fullName }
        assertEquals(setOf("Sekme Hacı", "Noktalı Hacı", "Çizgili Hacı", "Virgüllü Hacı"), imported.keys)
        assertEquals("101", imported["Sekme Hacı"]!!.roomMakkah)
        // An empty passport gets U plus eight digits, and a row with no blood group gets "0 Rh+".
        assertTrue(imported["Noktalı Hacı"]!!.passportNo.matches(Regex("U\\d{8}")))
        assertEquals("0 Rh+", imported["Çizgili Hacı"]!!.bloodType)
        assertEquals("B Rh-", imported["Virgüllü Hacı"]!!.bloodType)
        // 1 direct pilgrim plus 4 imported gives 5 registered.
        assertEquals(5, vm.uiState.value.agencies.single { it.id == agencyId }.registeredPilgrimsCount)
        // Header-only input imports nothing.
        assertEquals(0, vm.bulkImportPilgrims(agencyId, "Ad Soyad;Pasaport\n"))

        // The export uses ";" with eight columns ending in agency name and pilgrim number. The
        // comma-separated input row comes back with semicolons.
        val csv = vm.exportPilgrimsAsCsv(agencyId).lines()
        assertEquals("Ad Soyad;Pasaport No;Telefon;Mekke Oda;Medine Oda;Kan Grubu;Acente;Hacı No", csv[0])
        assertTrue(csv.any { it.startsWith("Virgüllü Hacı;U400;") && it.contains(";B Rh-;$name;") })

        vm.removePilgrim(direct.uid)
        idle()
        assertTrue(vm.uiState.value.pilgrimsList.none { it.uid == direct.uid })
    }

    @Test
    fun announcementReachesAgencyWithNotification() {
        val admin = newViewModel().signInDemo("agency@demo.example")
        // A separate pilgrim view model must receive what the admin posts.
        val pilgrim = newViewModel(signedOut = false).signInDemo("pilgrim@demo.example")
        val title = "Otobüs ${UUID.randomUUID().toString().take(4)}"
        admin.addAnnouncement(title, "Yarın 07:30 lobide", "urgent")
        idle()
        val heard = pilgrim.uiState.value.announcements.first()
        assertEquals(title, heard.title)
        // The author is shown as "Kafile Yönetimi", not the admin's own name.
        assertEquals("Kafile Yönetimi", heard.authorName)
        // Robolectric's NotificationManager shadow lists posted notifications, and one titled with
        // the announcement must exist.
        val notifications = shadowOf(
            ApplicationProvider.getApplicationContext<Context>().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        )
        assertTrue(notifications.allNotifications.any { shadowOf(it).contentTitle == title })

        admin.deleteAnnouncement(heard.id)
        idle()
        assertTrue(pilgrim.uiState.value.announcements.none { it.title == title })
    }

    @Test
    fun logisticsSavedAndHeard() {
        val vm = newViewModel()
        // Saving while signed out changes nothing, leaving feedbackMessage null.
        vm.saveLogistics(FlightInfo(flightNumber = "TK 1"), HotelInfo(), TransferInfo(), VisaInfo())
        assertEquals(null, vm.uiState.value.feedbackMessage)

        vm.signInDemo("agency@demo.example")
        vm.saveLogistics(FlightInfo(flightNumber = "TK 99"), HotelInfo(makkahRoomNo = "77"), TransferInfo(), VisaInfo())
        idle()
        assertEquals("Uçuş/otel/transfer/vize bilgisi güncellendi.", vm.uiState.value.feedbackMessage)
        // A pilgrim view model signed in afterwards reads the flight and room saved by the agency
        // admin.
        val pilgrim = newViewModel(signedOut = false).signInDemo("pilgrim@demo.example")
        assertEquals("TK 99", pilgrim.uiState.value.flightInfo.flightNumber)
        assertEquals("77", pilgrim.uiState.value.hotelInfo.makkahRoomNo)
    }
}
