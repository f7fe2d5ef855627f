package com.example.data.network

import java.util.Calendar
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/**
 * Günün sözü: one maxim a day, chosen by the day of the year so every pilgrim sees the same one.
 */
object MuhabbetChatService {
    private val MAXIMS = listOf(
        "Sabır, kurtuluşun anahtarıdır.",
        "Gönül yapmak, Kâbe yapmaktan evladır.",
        "Tatlı dil yılanı deliğinden çıkarır.",
        "Edep ya Hu: her ibadetin süsü edeptir.",
        "Kalbini temiz tut; Rabbin kalplere bakar.",
        "Az olsun, öz olsun; zikir kalbin gıdasıdır.",
        "Hac, insanın kendine dönüş yolculuğudur."
    )

    /**
     * DAY_OF_YEAR starts at 1, so day 1 gives index 1 and day 7 wraps to 0. The flow emits once,
     * so the maxim does not change at midnight while it is being collected.
     */
    fun getAkdahDailyMaxime(): Flow<String> =
        flowOf(MAXIMS[Calendar.getInstance().get(Calendar.DAY_OF_YEAR) % MAXIMS.size])
}
