package com.example.data.network

import com.example.data.models.PrayerTimesData
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Today's prayer times for Makkah from the public Aladhan API (Umm al-Qura method).
 */
object PrayerTimesService {
    /** A setting, so that tests point it at a local server. */
    var baseUrl = "https://api.aladhan.com/v1"

    /**
     * One shared client reuses connections. The 10-second limits make a stalled server end in null
     * instead of hanging.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * Returns the six times as "HH:mm" inside an otherwise default PrayerTimesData, or null on any
     * failure (network, status, malformed JSON), so the caller keeps the times it has.
     */
    suspend fun fetchTodayTimings(): PrayerTimesData? = withContext(Dispatchers.IO) {
        // execute() blocks the calling thread, which is why the whole call runs on Dispatchers.IO.
        try {
            val request = Request.Builder()
                .url("$baseUrl/timingsByCity?city=Makkah&country=Saudi%20Arabia&method=4")
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext null
                // A missing body, or a missing data or timings key, throws here and is caught
                // below as null.
                val timings = JSONObject(response.body?.string() ?: "")
                    .getJSONObject("data").getJSONObject("timings")
                // Times may carry a zone suffix such as "04:10 (+03)"; only "HH:mm" is kept.
                fun time(key: String) = timings.getString(key).trim().take(5)
                // Fajr fills the imsak field.
                PrayerTimesData(
                    imsak = time("Fajr"),
                    gunes = time("Sunrise"),
                    ogle = time("Dhuhr"),
                    ikindi = time("Asr"),
                    aksam = time("Maghrib"),
                    yatsi = time("Isha")
                )
            }
        } catch (e: Exception) {
            // Any exception ends here, so a failure reaches callers as null rather than as a
            // throw.
            null
        }
    }
}
