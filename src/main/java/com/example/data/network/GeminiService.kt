/*
 * Answers a pilgrim's question as text. It first tries posting the question, with a fixed
 * Turkish-language instruction, to a remote generateContent endpoint over OkHttp. When that path
 * is skipped or yields nothing usable, it matches keywords against a few canned Turkish answers
 * instead. The public suspend function moves onto the IO dispatcher, builds the JSON body, runs
 * the call synchronously on the shared client and takes the first text part of the first
 * candidate. Every failure branch, whether a non-success status, missing fields, blank text or a
 * thrown exception, ends in the same offline lookup, so network and parsing errors reach callers
 * as an answer string.
 */
package com.example.data.network

import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object GeminiService {
    private const val MODEL_NAME = "gemini-3.5-flash"
    /**
     * Composed at compile time from MODEL_NAME; the key is appended as a query parameter when the
     * request is built, so this string carries no query part of its own.
     */
    private const val BASE_URL = "https://generativelanguage.googleapis.com/v1beta/models/$MODEL_NAME:generateContent"

    /**
     * Sent as part of every prompt rather than as a separate field; the raw string keeps its
     * leading and trailing newlines, which end up inside the request text.
     */
    private const val SYSTEM_INSTRUCTION = """
Sen "Mürşid AI" adında, Hac ve Umre ibadetini ifa eden hacılara rehberlik eden yüksek ilmi yetkinliğe sahip fıkhi ve pratik bir yapay zeka asistanısın.
Diyanet İşleri Başkanlığı ve 4 hak mezhep (Hanefi, Şafii, Maliki, Hanbeli) ölçülerinde güvenilir, net, anlaşılır, şefkatli ve pratik bilgiler verirsin.
Kullanıcıya her zaman hürmetkar ("Muhterem Hacım", "Aziz Kardeşim") hitap edersin.
Sorular şunlar olabilir: İhram yasakları, ceza/dem gerektiren durumlar, tavaf ve sa'y duaları ve adımları, Arafat vakfesi, Müzdelife ve Mina fıkhı, şeytan taşlama, Mekke ve Medine'deki tarihi ve mukaddes mekanlar, kaybolma anında sakin kalma ve acil yön bulma.
Cevaplarını maddeler halinde, okunması çok kolay ve net tut. Gerekli yerlerde kısa Arapça dua ve Türkçe anlamını ekle.
"""

    // OKHttp configurations
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Switches to Dispatchers.IO because the OkHttp call below is a blocking execute(), not an
     * enqueue, and would otherwise block the caller's thread for up to the 30-second timeouts.
     */
    suspend fun askHacAdvisor(prompt: String): String = withContext(Dispatchers.IO) {
        val apiKey = "MY_GEMINI_API_KEY"
        
        // Without a configured key, answer from the offline knowledge base
        if (apiKey.isBlank() || apiKey == "MY_GEMINI_API_KEY") {
            return@withContext getOfflineKnowledgeResponse(prompt)
        }

        try {
            // Build JSON payload for Gemini 3.5 Flash API
            val payload = JSONObject().apply {
                // The request shape is contents → one entry → parts → one part holding a single
                // text field; no role or generation settings are sent.
                put("contents", JSONArray().apply {
                    put(JSONObject().apply {
                        put("parts", JSONArray().apply {
                            put(JSONObject().apply {
                                // Example: for the prompt "tavaf nasıl", the part's text is the
                                // instruction, a blank line, then "Hacı Sorusu: tavaf nasıl".
                                put("text", "$SYSTEM_INSTRUCTION\n\nHacı Sorusu: $prompt")
                            })
                        })
                    })
                })
            }

            // toRequestBody encodes the String as UTF-8, matching the declared charset, so Turkish
            // characters such as ş and ı are sent intact.
            val requestBody = payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
            val request = Request.Builder()
                .url("$BASE_URL?key=$apiKey")
                .post(requestBody)
                .build()

            // Connection failures and timeouts surface here as IOException and are handled by the
            // catch at the end, which returns an offline answer.
            val response = client.newCall(request).execute()
            if (response.isSuccessful) {
                // A missing body becomes the empty string, which JSONObject cannot parse; the
                // resulting JSONException also lands in the catch block.
                val bodyText = response.body?.string() ?: ""
                val jsonResponse = JSONObject(bodyText)
                // The opt* lookups return null instead of throwing when a key is absent, so an
                // unexpected response shape falls through to the offline answer rather than
                // raising an error.
                val candidates = jsonResponse.optJSONArray("candidates")
                if (candidates != null && candidates.length() > 0) {
                    // getJSONObject(0) is reached only after the length check, so index 0 exists
                    // here.
                    val firstCandidate = candidates.getJSONObject(0)
                    val content = firstCandidate.optJSONObject("content")
                    val parts = content?.optJSONArray("parts")
                    if (parts != null && parts.length() > 0) {
                        // optString defaults to "" when the part has no text, and the blank check
                        // treats empty or whitespace-only text the same as no answer.
                        val text = parts.getJSONObject(0).optString("text", "")
                        if (text.isNotBlank()) {
                            return@withContext text
                        }
                    }
                }
            }
            // A non-success response's body is never read, so it is closed here to free the connection
            response.close()
            // Fall back to the offline knowledge base if the request fails or the answer is empty
            return@withContext getOfflineKnowledgeResponse(prompt)
        } catch (e: Exception) {
            // Catching Exception also covers JSONException from a malformed body and
            // IllegalArgumentException from building the URL or media type.
            return@withContext getOfflineKnowledgeResponse(prompt)
        }
    }

    // Keyword-matched offline answers used when the API is not available
    private fun getOfflineKnowledgeResponse(prompt: String): String {
        // The Turkish locale maps "İ" to "i" and "I" to "ı". For example, "İHRAM" lowercases to
        // "ihram" and matches the first branch, while the root locale would produce "i" plus a
        // combining dot and miss it.
        val lowerPrompt = prompt.lowercase(Locale.forLanguageTag("tr"))
        
        // Branches are tried top to bottom and the first match wins. For example, "ihram cezası ve
        // tavaf" gets the ihram answer, and "tavaf duası" gets the tavaf one.
        return when {
            // This branch requires "ihram" together with one of the three penalty words. "ihram
            // nedir" matches none of the branches and reaches the general answer.
            lowerPrompt.contains("ihram") && (lowerPrompt.contains("yasak") || lowerPrompt.contains("ceza") || lowerPrompt.contains("bozar")) -> {
                "🕋 **İhram Yasakları ve Fıkhi Hükümler:**\n\n" +
                "Muhterem Hacım, ihramlıyken şu hususlara dikkat edilmelidir:\n\n" +
                "1. **Giyim Kuşam (Erkekler İçin):**\n" +
                "   • Dikişli elbise, gömlek, pantolon, iç çamaşırı giyilmez.\n" +
                "   • Başı ve yüzü örtmek, takke/sarık takmak yasaktır.\n" +
                "   • Ayak üstünü ve topukları örten kapalı ayakkabı giyilmez (terlik giyilir).\n" +
                "   *(Kadınlar normal tesettür elbiselerini giyer, sadece yüzlerini örtmezler).*\n\n" +
                "2. **Beden Bakımı:**\n" +
                "   • Saç, sakal, bıyık veya vücuttan kıl koparmak/kesmek yasaktır.\n" +
                "   • Tırnak kesmek yasaktır.\n" +
                "   • Kokulu sabun, parfüm, kolonya veya kokulu krem kullanmak yasaktır (Kokusuz hac sabunu kullanılmalıdır).\n\n" +
                "3. **Çevre ve Av Yasakları:**\n" +
                "   • Harem bölgesinde yeşil bitki/dal koparmak yasaktır.\n" +
                "   • Kara avı hayvanlarını avlamak veya eziyet etmek yasaktır.\n\n" +
                "4. **Davranış:**\n" +
                "   • Eşle cinsi münasebet veya buna götüren sözler, kavga, cedelleşme ve kötü söz kesinlikle haramdır.\n\n" +
                "💡 **Ceza (Dem/Fidye):** İstemeden yapılan hafif kusurlarda sadaka (sadaka-i fıtır miktarı), kasten yapılan ihlallerde ise koyun/keçi kurbanı (dem) gerekir."
            }
            // Matching is by substring, so inflected forms such as "tavafı" or "şavtlar" still hit
            // this branch.
            lowerPrompt.contains("tavaf") || lowerPrompt.contains("şavt") || lowerPrompt.contains("hacer") -> {
                "🕋 **Tavaf İbadeti ve Şavt Rehberi:**\n\n" +
                "Aziz Hacım, Kâbe-i Muazzama tavafı 7 şavttan (dönüşten) oluşur:\n\n" +
                "• **Başlangıç:** Hacerü'l-Esved hizasındaki kahverengi mermer çizgisinden niyet edilerek başlanır.\n" +
                "• **İstilam:** Kâbe'ye dönülüp eller omuz hizasına kaldırılır: *\"Bismillâhi Allâhü Ekber\"* denilerek selamlanır.\n" +
                "• **Yön:** Kâbe sol omuz tarafına alınarak saat yönünün tersine dönülür.\n" +
                "• **Rükn-i Yemani:** Rükn-i Yemani ile Hacerü'l-Esved arasında şu dua çokça okunur:\n" +
                "  *«Rabbenâ âtinâ fi'd-dünyâ haseneten ve fi'l-âhirati haseneten ve kınâ azâbe'n-nâr.»*\n" +
                "  *(Rabbimiz! Bize dünyada da iyilik ver, ahirette de iyilik ver ve bizi cehennem azabından koru.)*\n\n" +
                "• **Tavaf Namazı:** 7 şavt tamamlandıktan sonra Makam-ı İbrahim arkasında (veya Harem'in müsait bir yerinde) 2 rekat Tavaf Namazı kılınır ve doya doya Zemzem içilir."
            }
            // "rahmet" is matched anywhere in the prompt, so any question containing that word
            // gets the Arafat answer, even without "arafat" in it.
            lowerPrompt.contains("arafat") || lowerPrompt.contains("vakfe") || lowerPrompt.contains("rahmet") -> {
                "⛰️ **Arafat Vakfesi ve Mahşer Provası:**\n\n" +
                "Peygamber Efendimiz (s.a.v.) buyurmuştur: **\"Hac Arafat't\u0131r.\"**\n\n" +
                "1. **Vakfe Vakti:** Arefe günü zeval vaktinden (öğle ezanı) Kurban Bayramı sabahı tan yeri ağarıncaya kadardır.\n" +
                "2. **Cem-i Takdim:** Öğle vaktinde Öğle ile İkindi namazları birleştirilerek kılınır.\n" +
                "3. **Dua ve Zikir:** Arefe günü Arafat'ta yapılan dualar asla geri çevrilmez. En faziletli zikir:\n" +
                "   *«Lâ ilâhe illallâhü vahdehû lâ şerîke leh, leh\u00fc'l-mülk\u00fc ve leh\u00fc'l-hamd\u00fc ve hüve alâ külli şey'in kadîr.»*\n" +
                "4. **Müzdelife'ye Hareket:** Güneş batınca akşam namazı kılınmadan sükunetle Müzdelife'ye intikal edilir."
            }
            // "kayb" covers forms like "kayboldum" and "kaybettim", and "yol" matches any word
            // containing those letters, such as "yolculuk".
            lowerPrompt.contains("kayb") || lowerPrompt.contains("otel") || lowerPrompt.contains("yol") || lowerPrompt.contains("harita") -> {
                "📍 **Kaybolma ve Yön Bulma Acil Rehberi:**\n\n" +
                "Muhterem Hacım, lütfen sakin olunuz:\n\n" +
                "1. **Olduğunuz Yerde Durun:** En yakın belirgin kapı numarasını (Örn: Kral Abdulaziz Kapısı No:1, Fetih Kapısı No:79 vb.) tespit ediniz.\n" +
                "2. **Uygulamadaki Acil Butonu:** Uygulamanın altındaki kırmızı **SOS Butonuna** basınız; canlı GPS konumunuz ve otel oda bilgileriniz anında Kafile Başkanınıza ve Süper Admine iletilir.\n" +
                "3. **Telsiz:** Telsiz sekmesinden \"Kafile Kanalı\" üzerinden sesli çağrı yapınız.\n" +
                "4. **Otel Bilgisi:** Kartvizitiniz ve Hacı Kimlik Kartınız telefonunuzdaki \"Kimlik\" sekmesinde yer almaktadır."
            }
            else -> {
                "✨ **Mürşid AI Hac & Umre Rehberi:**\n\n" +
                "Sorunuzu aldım aziz Hacım. Hac ve Umre fıkhında şu temel esaslara dikkat etmeniz tavsiye olunur:\n\n" +
                "• **Niyet ve İhlas:** Her adımda ibadetin sadece Allah rızası için yapıldığını tefekkür ediniz.\n" +
                "• **Sabır ve Güzel Ahlak:** Kalabalıkta kimseye eziyet etmemek, sabırlı olmak ve kardeşlerimize tebessüm etmek hacc\u0131n kabul olmas\u0131n\u0131n en büyük alametidir.\n" +
                "• **Sürekli Zikir:** Boş vakitlerde bol bol Telbiye, istiğfar ve salavat-\u0131 şerife getiriniz.\n\n" +
                "❓ *Bana ihram yasakları, tavaf duaları, sa'y şavtları, kurban fıkhı veya Mekke-Medine ziyaret yerleri hakkında dilediğiniz soruyu sorabilirsiniz.*"
            }
        }
    }
}
