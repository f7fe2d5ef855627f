/*
 * Groups the pilgrim details a family tracking view shows; each field has a default, so a
 * no-argument instance is complete.
 */
package com.example.data.models

/**
 * The default webLink repeats accessToken's default text in its query, but passing a new
 * accessToken leaves webLink unchanged, so set both together.
 */
data class FamilyPortalData(
    val webLink: String = "https://portal.example/aile/takip?uid=pilgrim_786&token=ACCESS_TOKEN_PLACEHOLDER",
    val accessToken: String = "ACCESS_TOKEN_PLACEHOLDER",
    val pilgrimName: String = "Mehmet Demir",
    val hajjiId: String = "HAC-2026-TR-882",
    val videoRoomUrl: String = "https://meet.jit.si/HacUmre2026_MehmetDemir_1408",
    val liveStatusMessage: String = "Kâbe-i Muazzama'da Tavaf Yapıyor (Durumu Çok İyi)",
    val lastLocationUpdate: String = "1 dk önce (Harem-i Şerif / 2. Kat)",
    val pilgrimGreetingNote: String = "Mekke'den tüm aileme ve memleketime selamlar, dualarımdasınız!",
    val isVideoCallActive: Boolean = false
)
