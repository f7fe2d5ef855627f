/*
 * Tests the two network services without a real backend: GeminiService's offline answers, and
 * PrayerTimesService against a local MockWebServer. The prayer test queues three responses in
 * order and reads them with three fetches, so the fetch order must match the queue.
 */
package com.example.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.data.network.GeminiService
import com.example.data.network.PrayerTimesService
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class NetworkServicesTest {
    @Test
    fun geminiOfflineAnswerPerKeyword() = runBlocking {
        // Each prompt maps to a heading its answer must contain. A bare mention of ihram, or of
        // Zemzem, must get the general heading rather than a topic one.
        val answers = mapOf(
            "İhram yasakları ve cezaları nelerdir?" to "İhram Yasakları",
            "ihram nedir" to "Mürşid AI Hac & Umre Rehberi",
            "Tavafta ne okunur?" to "Tavaf İbadeti",
            "Arafat vakfesi" to "Arafat Vakfesi",
            "Kayboldum, otelimi bulamıyorum" to "Kaybolma ve Yön Bulma",
            "Zemzem" to "Mürşid AI Hac & Umre Rehberi"
        )
        answers.forEach { (prompt, heading) ->
            val answer = GeminiService.askHacAdvisor(prompt)
            assertTrue("$prompt -> $answer", answer.contains(heading))
        }
    }

    @Test
    fun prayerTimesFromLocalServerAndNullOnFailure() = runBlocking {
        MockWebServer().use { server ->
            server.enqueue(
                MockResponse().setBody(
                    """{"code":200,"data":{"timings":{"Fajr":"04:12","Sunrise":"05:33","Dhuhr":"12:20",
                    "Asr":"15:41 (+03)","Maghrib":"18:07","Isha":"19:37"}}}"""
                )
            )
            // The second fetch gets a 500 and the third a body with no timings; both must give
            // null.
            server.enqueue(MockResponse().setResponseCode(500))
            server.enqueue(MockResponse().setBody("{\"data\":{}}"))
            // Points the service at the mock server for the rest of the test.
            PrayerTimesService.baseUrl = server.url("/v1").toString()

            // The first fetch reads the first queued response. Asr arrives as "15:41 (+03)" and
            // must come back as 15:41, without the zone suffix.
            val times = PrayerTimesService.fetchTodayTimings()!!
            assertEquals(
                listOf("04:12", "05:33", "12:20", "15:41", "18:07", "19:37"),
                listOf(times.imsak, times.gunes, times.ogle, times.ikindi, times.aksam, times.yatsi)
            )
            assertTrue(server.takeRequest().path!!.startsWith("/v1/timingsByCity?city=Makkah"))
            assertNull(PrayerTimesService.fetchTodayTimings())
            assertNull(PrayerTimesService.fetchTodayTimings())
        }
    }
}
