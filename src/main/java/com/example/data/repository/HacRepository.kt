/*
 * Builds the app's starting content as fresh in-memory lists, from sacred sites and ritual guides
 * to agency, pilgrim and messaging records. Every function is a factory with no side effects: each
 * call constructs new objects from literals with listOf and named constructor arguments, and
 * nothing is cached, so the functions may be called in any order and as often as needed. Records
 * connect only through matching strings: agencyId to Agency.id, invitationCodeUsed to
 * InvitationCode.code and pilgrimUid to PilgrimProfile.uid. No function checks that these keys
 * resolve. Display text is Turkish, with Arabic prayer text alongside, while ids and boolean flags
 * are the fields with a fixed format; names, times and labels are free text.
 */
package com.example.data.repository

import com.example.data.models.Agency
import com.example.data.models.Announcement
import com.example.data.models.ExpenseItem
import com.example.data.models.FamilyMessage
import com.example.data.models.GuideStep
import com.example.data.models.HolySite
import com.example.data.models.InvitationCode
import com.example.data.models.NoteItem
import com.example.data.models.PanicAlert
import com.example.data.models.PilgrimProfile
import com.example.data.models.PrayerTimesData
import com.example.data.models.TasbihItem
import com.example.data.models.WalkieMessage

/**
 * Holds no fields or mutable state, so the single object instance has nothing to initialise or
 * reset between calls. Because each function rebuilds its list from literals, changes a caller
 * makes to objects it already holds do not alter what the next call returns.
 */
object HacRepository {
    /**
     * Returns a PrayerTimesData built with no arguments, so every value it holds comes from that
     * class's default parameters and none is set here. The expression body creates a new instance
     * on each call, so any update to the times has to be made on the returned object or on a
     * replacement, not in this function.
     */
    fun getInitialPrayerTimes() = PrayerTimesData()

    /**
     * Site ids are the stable keys. Titles, texts and image addresses are display content only.
     * Coordinates are decimal degrees with north latitude and east longitude, and all fall near
     * 21.x°N or 24.x°N and 39.x°E, matching the category field of each entry.
     */
    fun getHolySites(): List<HolySite> {
        // The list order is the order returned to callers. Nothing here sorts by distanceMeters or
        // by category, so any ranking or grouping must be done by the caller. Two entries reuse
        // the same image address, so imageUrl is not unique and cannot serve as a key.
        return listOf(
            HolySite(
                id = "kaaba",
                name = "Kâbe-i Muazzama & Mescid-i Haram",
                arabicName = "الكعبة المشرفة",
                category = "Mekke-i Mükerreme",
                lat = 21.4225,
                lng = 39.8262,
                distanceMeters = 85,
                summary = "Müslümanların kıblesi, yeryüzünde Allah'a ibadet için inşa edilen ilk mabet.",
                spiritualStory = "Hz. İbrahim ve oğlu Hz. İsmail tarafından temelleri yükseltilen Kâbe, tevhidin merkezidir. Tavaf esnasında meleklerin Arş etrafında dönüşü gibi kalbinizi Allah'a bağlayınız.",
                duaTextArabic = "اللَّهُمَّ زِدْ هَذَا الْبَيْتَ تَشْرِيفاً وَتَعْظِيماً وَتَكْرِيماً وَمَهَابَةً",
                duaTurkishTranslit = "Allahümme zid hâze'l-beyte teşrîfen ve ta'zîmen ve tekrîmen ve mehâbeh.",
                duaMeaning = "Allah'ım! Bu Beyt'in şerefini, azametini, keremini ve heybetini artır.",
                imageUrl = "https://images.unsplash.com/photo-1591604129939-f1efa4d9f7fa?auto=format&fit=crop&w=800&q=80",
                visitDate = "Sürekli İbadet",
                visitTime = "24 Saat Açık"
            ),
            HolySite(
                id = "prophet_mosque",
                name = "Mescid-i Nebevi & Ravza-i Mutahhara",
                arabicName = "المسجد النبوي الشريف",
                category = "Medine-i Münevvere",
                lat = 24.4672,
                lng = 39.6111,
                distanceMeters = 420000,
                summary = "Peygamber Efendimiz (s.a.v.) ve ashabının kabr-i şeriflerinin bulunduğu nurlu mescit.",
                spiritualStory = "'Evim ile minberim arası, cennet bahçelerinden bir bahçedir.' Ravza-i Mutahhara'da kılınan namaz ve yapılan dua doğrudan Efendimiz'e arz edilir.",
                duaTextArabic = "السَّلَامُ عَلَيْكَ يَا رَسُولَ اللَّهِ، السَّلَامُ عَلَيْكَ يَا خِيَرَةَ اللَّهِ مِنْ خَلْقِهِ",
                duaTurkishTranslit = "Es-selâmü aleyke yâ Resûlallâh, es-selâmü aleyke yâ hıyaratallâhi min halkıhî.",
                duaMeaning = "Selam sana ey Allah'ın Resulü! Selam sana ey Allah'ın mahlukatı arasından seçtiği en hayırlı elçisi!",
                imageUrl = "https://images.unsplash.com/photo-1588668214407-6ea9a6d8c272?auto=format&fit=crop&w=800&q=80",
                visitDate = "Medine Programı",
                visitTime = "24 Saat Açık"
            ),
            HolySite(
                id = "arafat",
                name = "Arafat & Cebel-i Rahme (Rahmet Tepesi)",
                arabicName = "جبل الرحمة - عرفات",
                category = "Arafat Bölgesi",
                lat = 21.3549,
                lng = 39.9841,
                distanceMeters = 18500,
                summary = "Haccın en büyük rüknü olan Arafat Vakfesinin yapıldığı mahşer provası mekanı.",
                spiritualStory = "Hz. Adem ile Hz. Havva'nın yeryüzünde buluşup tövbelerinin kabul edildiği, Peygamberimiz'in Veda Hutbesi'ni irat buyurduğu yerdir. 'Hac Arafat'tır.'",
                duaTextArabic = "لَا إِلَهَ إِلَّا اللَّهُ وَحْدَهُ لَا شَرِيكَ لَهُ، لَهُ الْمُلْكُ وَلَهُ الْحَمْدُ، وَهُوَ عَلَى كُلِّ شَيْءٍ قَدِيرٌ",
                duaTurkishTranslit = "Lâ ilâhe illallâhü vahdehû lâ şerîke leh, lehü'l-mülkü ve lehü'l-hamdü ve hüve alâ külli şey'in kadîr.",
                duaMeaning = "Allah'tan başka hiçbir ilah yoktur, O tektir, ortağı yoktur. Mülk O'nundur, hamd O'na mahsustur ve O her şeye kadirdir.",
                imageUrl = "https://images.unsplash.com/photo-1564769625905-50e93615e769?auto=format&fit=crop&w=800&q=80",
                visitDate = "9 Zilhicce Arefe",
                visitTime = "Öğle - Akşam Arası"
            ),
            HolySite(
                id = "hira_cave",
                name = "Cebel-i Nur & Hira Mağarası",
                arabicName = "غار حراء - جبل النور",
                category = "Mekke-i Mükerreme",
                lat = 21.4580,
                lng = 39.8590,
                distanceMeters = 6200,
                summary = "İlk vahiy 'İkra!' (Oku) ayetlerinin Cebrail (a.s.) vasıtasıyla nazil olduğu nurlu dağ.",
                spiritualStory = "Efendimiz'in (s.a.v.) tefekkür ve ibadet için çekildiği, vahiy meleğiyle ilk kez muhatap olduğu zirvedir.",
                duaTextArabic = "اقْرَأْ بِاسْمِ رَبِّكَ الَّذِي خَلَقَ",
                duaTurkishTranslit = "Ikra' bismi Rabbikellezî halak.",
                duaMeaning = "Yaratan Rabbinin adıyla oku!",
                imageUrl = "https://images.unsplash.com/photo-1542838132-92c53300491e?auto=format&fit=crop&w=800&q=80",
                visitDate = "Mekke Ziyaret Günü 2",
                visitTime = "Sabah 07:00"
            ),
            HolySite(
                id = "safa_marwa",
                name = "Safa & Merve Tepeleri (Sa'y Alanı)",
                arabicName = "الصفا والمروة",
                category = "Mekke-i Mükerreme",
                lat = 21.4241,
                lng = 39.8286,
                distanceMeters = 240,
                summary = "Hz. Hacer validemizin oğlu İsmail için su ararken koştuğu mübarek mekan.",
                spiritualStory = "Safa ile Merve arasındaki koşu, bir kulun çaresizlik içinde Rabbine sığınışının ve tevekkülünün sembolüdür. Yeşil ışıklar arasında (Hervele) adımlar sıklaştırılır.",
                duaTextArabic = "إِنَّ الصَّفَا وَالْمَرْوَةَ مِن شَعَائِرِ اللَّهِ ۖ فَمَنْ حَجَّ الْبَيْتَ أَوِ اعْتَمَرَ فَلَا جُنَاحَ عَلَيْهِ أَن يَطَّوَّفَ بِهِمَا",
                duaTurkishTranslit = "İnne's-Safâ ve'l-Mervete min şe'âirillâh...",
                duaMeaning = "Şüphesiz Safa ile Merve, Allah'ın (dininin) nişanelerindendir.",
                imageUrl = "https://images.unsplash.com/photo-1579783900882-c0d3dad7b119?auto=format&fit=crop&w=800&q=80",
                visitDate = "Umre / Hac Sa'yı",
                visitTime = "Tavaftan Sonra"
            ),
            HolySite(
                id = "quba_mosque",
                name = "Kuba Mescidi (İlk Mescit)",
                arabicName = "مسجد قباء",
                category = "Medine-i Münevvere",
                lat = 24.4392,
                lng = 39.6172,
                distanceMeters = 423000,
                summary = "İslam tarihinde inşa edilen ilk mescit. Burada kılınan 2 rekat namaz bir umre sevabına denktir.",
                spiritualStory = "Peygamberimiz hicret esnasında Medine'ye girmeden önce Kuba'da konaklamış ve bizzat taş taşıyarak bu mübarek mescidi inşa etmiştir.",
                duaTextArabic = "لَّمَسْجِدٌ أُسِّسَ عَلَى التَّقْوَىٰ مِنْ أَوَّلِ يَوْمٍ أَحَقُّ أَن تَقُومَ فِيهِ",
                duaTurkishTranslit = "Le-mescidun ussise ale't-takvâ min evveli yevmin ehakku en tekûme fîh.",
                duaMeaning = "İlk günden takva üzerine kurulan mescit, içinde namaz kılmana elbette daha layıktır.",
                imageUrl = "https://images.unsplash.com/photo-1584551246679-0daf3d275d0f?auto=format&fit=crop&w=800&q=80",
                visitDate = "Medine Ziyaret Günü 1",
                visitTime = "Sabah 08:30"
            ),
            HolySite(
                id = "uhud_martyrs",
                name = "Uhud Dağı ve Şehitliği (Hz. Hamza)",
                arabicName = "جبل أحد ومقبرة الشهداء",
                category = "Medine-i Münevvere",
                lat = 24.5034,
                lng = 39.6120,
                distanceMeters = 425000,
                summary = "Uhud Savaşı'nın cereyan ettiği, Seyyidü'ş-Şüheda Hz. Hamza ve 70 sahabi şehidinin yattığı mukaddes mevki.",
                spiritualStory = "'Uhud öyle bir dağdır ki o bizi sever, biz de onu severiz.' Okçular Tepesi ve şehitlerin kabirleri ziyaret edilerek ibret alınır.",
                duaTextArabic = "السَّلَامُ عَلَيْكُمْ يَا شُهَدَاءَ أُحُدٍ، السَّلَامُ عَلَيْكَ يَا سَيِّدَ الشُّهَدَاءِ يَا حَمْزَةُ",
                duaTurkishTranslit = "Es-selâmü aleyküm yâ şühedâe Uhud, es-selâmü aleyke yâ seyyide'ş-şühedâi yâ Hamza.",
                duaMeaning = "Selam sizlere ey Uhud şehitleri! Selam sana ey şehitlerin efendisi Hz. Hamza!",
                imageUrl = "https://images.unsplash.com/photo-1542838132-92c53300491e?auto=format&fit=crop&w=800&q=80",
                visitDate = "Medine Ziyaret Günü 2",
                visitTime = "Sabah 09:00"
            )
        )
    }

    /**
     * Returns the four ritual steps in the order they are performed, and stepNumber repeats that
     * order explicitly: the element at index 0 carries stepNumber 1, and the last, at index 3,
     * carries 4. Because the number is stored rather than derived from position, inserting or
     * reordering a step means renumbering the later entries by hand. Otherwise a view that shows
     * stepNumber will disagree with the list order. Each id also embeds the same number after
     * "step_", so ids stay unique only as long as the numbers do.
     */
    fun getGuideSteps(): List<GuideStep> {
        // stepsList is an ordered list, and its order is the order in which the lines are
        // meant to be shown. The number of lines varies per step, from 3 to 5.
        return listOf(
            GuideStep(
                id = "step_1_ihram",
                stepNumber = 1,
                category = "İhram & Niyet",
                title = "İhrama Giriş ve Telbiye",
                subtitle = "Mikât sınırından önce niyet ve ihram yasakları",
                arabicTitle = "الإحرام والتلبية",
                description = "Umre ve Haccın ilk şartıdır. Erkekler iki parça dikişsiz örtü (rida ve izar) giyer. Kadınlar normal tesettür kıyafetleriyle ihrama girerler.",
                stepsList = listOf(
                    "Gusül veya abdest alınız, tırnak ve beden temizliği yapınız.",
                    "Erkekler dikişsiz ihram örtülerini giyer, ayakkabı yerine terlik tercih eder.",
                    "İki rekat İhram Namazı kılınız (1. rekat Kafirun, 2. rekat İhlas).",
                    "Niyet ediniz ve gür sesle Telbiye getiriniz."
                ),
                arabicDua = "لَبَّيْكَ اللَّهُمَّ لَبَّيْكَ، لَبَّيْكَ لَا شَرِيكَ لَكَ لَبَّيْكَ، إِنَّ الْحَمْدَ وَالنِّعْمَةَ لَكَ وَالْمُلْكَ، لَا شَرِيكَ لَكَ",
                turkishTranslit = "Lebbeyk Allâhümme lebbeyk, lebbeyke lâ şerîke leke lebbeyk, inne'l-hamde ve'n-ni'mete leke ve'l-mülk, lâ şerîke lek.",
                turkishMeaning = "Buyur Allah'ım buyur! Davetine icabet ettim, emrine amadeyim. Senin hiçbir ortağın yoktur. Şüphesiz hamd, nimet ve mülk Sana aittir. Senin hiçbir ortağın yoktur.",
                tips = "İhramlıyken koku sürünmek, dikişli elbise giymek (erkekler için), tırnak/kıl kesmek, yeşil yaprak koparmak ve münakaşa etmek yasaktır."
            ),
            GuideStep(
                id = "step_2_tawaf",
                stepNumber = 2,
                category = "Tavaf İbadeti",
                title = "Kâbe-i Muazzama Tavafı (7 Şavt)",
                subtitle = "Hacerü'l-Esved hizasından başlayarak 7 dönüş",
                arabicTitle = "طواف البيت",
                description = "Tavaf, Kâbe'nin etrafında Hacerü'l-Esved'den başlayıp yine orada biten 7 şavttan (dönüşten) oluşur. Kâbe sol tarafa alınarak yürünür.",
                stepsList = listOf(
                    "Hacerü'l-Esved çizgisine gelin, ellerinizi Kâbe'ye doğru kaldırıp 'Bismillahi Allahu Ekber' diyerek istilam ediniz.",
                    "Erkekler ilk 3 şavtta adımlarını sıklaştırıp omuzlarını silkerek canlı yürür (Remel).",
                    "Erkekler tavaf boyunca sağ omuzlarını açık bırakır (Iztıba).",
                    "Rükn-i Yemani köşesine gelince selamlayınız.",
                    "7 şavt bitince Makam-ı İbrahim arkasında veya uygun bir yerde 2 rekat Tavaf Namazı kılınız ve doya doya Zemzem içiniz."
                ),
                arabicDua = "رَبَّنَا آتِنَا فِي الدُّنْيَا حَسَنَةً وَفِي الآخِرَةِ حَسَنَةً وَقِنَا عَذَابَ النَّارِ",
                turkishTranslit = "Rabbenâ âtinâ fi'd-dünyâ haseneten ve fi'l-âhirati haseneten ve kınâ azâbe'n-nâr.",
                turkishMeaning = "Rabbimiz! Bize dünyada da iyilik ver, ahirette de iyilik ver ve bizi cehennem azabından koru.",
                tips = "Tavaf esnasında abdestli olmak şarttır. Kalabalıkta sakin kalınız ve acele etmeyiniz."
            ),
            GuideStep(
                id = "step_3_say",
                stepNumber = 3,
                category = "Sa'y İbadeti",
                title = "Safa ile Merve Arasında Sa'y",
                subtitle = "4 gidiş 3 geliş toplam 7 şavt",
                arabicTitle = "السعي بين الصفا والمروة",
                description = "Safa tepesinden başlanarak Merve'ye 4 gidiş, Merve'den Safa'ya 3 dönüş olmak üzere toplam 7 şavttır.",
                stepsList = listOf(
                    "Safa tepesine çıkıp Kâbe'ye dönerek tekbir, tehlil ve dua ediniz.",
                    "Merve'ye doğru yürüyüşe geçiniz.",
                    "Yeşil ışıklı sütunlar arasında erkekler hızlı yürür (Hervele).",
                    "Merve tepesine varınca Kâbe'ye dönüp dua ediniz.",
                    "7. şavt Merve'de biter. Sa'y duanızı yapınız."
                ),
                arabicDua = "إِنَّ الصَّفَا وَالْمَرْوَةَ مِن شَعَائِرِ اللَّهِ",
                turkishTranslit = "İnne's-Safâ ve'l-Mervete min şe'âirillâh.",
                turkishMeaning = "Şüphesiz Safa ile Merve, Allah'ın nişanelerindendir.",
                tips = "Sa'y abdestli yapılmalıdır fakat abdestsiz yapılsa da geçerlidir."
            ),
            GuideStep(
                id = "step_4_ihramdan_cikis",
                stepNumber = 4,
                category = "İhramdan Çıkış",
                title = "Tıraş Olma ve İhramdan Çıkış (Tahallül)",
                subtitle = "Saç kesilerek Umre ibadetinin tamamlanması",
                arabicTitle = "الحلق والتقصير",
                description = "Sa'y tamamlandıktan sonra erkekler saçlarını tamamen kazıtır (Halk) veya kısaltır (Taksir). Kadınlar ise saçlarının ucundan parmak boğumu kadar keserler.",
                stepsList = listOf(
                    "Erkekler berbere gidip saçlarını kestirir veya kısaltır.",
                    "Kadınlar saç ucundan 1-2 cm keser.",
                    "Tıraş ile birlikte ihram yasakları kalkar ve normal elbiseler giyilir."
                ),
                arabicDua = "الْحَمْدُ لِلَّهِ الَّذِي قَضَى عَنَّا نُسُكَنَا",
                turkishTranslit = "Elhamdülillâhillezî kadâ annâ nusukenâ.",
                turkishMeaning = "Bizden ibadetlerimizi tamamlamayı nasip eden Allah'a hamdolsun.",
                tips = "Tıraş olmadan önce ihram örtüsünü çıkarmayınız ve koku sürünmeyiniz."
            )
        )
    }

    /**
     * Every item starts with currentCount = 0, so progress begins empty on each call. A target of 33 or
     * 100 is the completion threshold; for example, 33 of 33 counts as done. Persisting counts
     * across calls is the caller's responsibility, because this function always resets them.
     */
    fun getInitialTasbihItems(): List<TasbihItem> {
        // Six counters are built, with ids "t1" to "t6". The first three use targetCount 33 and
        // the last three use 100, so finishing every item takes 3 × 33 + 3 × 100 = 399 counts in
        // total. The counts still needed for an item are targetCount minus currentCount, for
        // example 100 − 0 = 100 for "t4" on a fresh list. The ids follow list order as short
        // strings, so a new item needs an id that does not collide with these six.
        return listOf(
            TasbihItem(
                id = "t1",
                name = "Sübhanallah",
                arabicName = "سُبْحَانَ اللَّهِ",
                meaning = "Allah noksan sıfatlardan münezzehtir",
                targetCount = 33,
                currentCount = 0
            ),
            TasbihItem(
                id = "t2",
                name = "Elhamdülillah",
                arabicName = "الْحَمْدُ لِلَّهِ",
                meaning = "Hamd ve övgü yalnız Allah'adır",
                targetCount = 33,
                currentCount = 0
            ),
            TasbihItem(
                id = "t3",
                name = "Allahu Ekber",
                arabicName = "اللَّهُ أَكْبَرُ",
                meaning = "Allah en büyüktür",
                targetCount = 33,
                currentCount = 0
            ),
            TasbihItem(
                id = "t4",
                name = "Kelime-i Tevhid",
                arabicName = "لَا إِلٰهَ إِلَّا اللّٰهُ",
                meaning = "Allah'tan başka ilah yoktur",
                targetCount = 100,
                currentCount = 0
            ),
            TasbihItem(
                id = "t5",
                name = "Salavat-ı Şerife",
                arabicName = "اللَّهُمَّ صَلِّ عَلَى مُحَمَّدٍ",
                meaning = "Allah'ım Efendimiz Muhammed'e salat eyle",
                targetCount = 100,
                currentCount = 0
            ),
            TasbihItem(
                id = "t6",
                name = "İstiğfar (Estağfirullah)",
                arabicName = "أَسْتَغْفِرُ اللَّهَ الْعَظِيمَ",
                meaning = "Büyük olan Allah'tan bağışlanma dilerim",
                targetCount = 100,
                currentCount = 0
            )
        )
    }

    /**
     * Free seats per agency follow as quota minus registeredPilgrimsCount: 120 − 84 = 36 for
     * "agency_bereket", 100 − 65 = 35 for "agency_hilal" and 150 − 110 = 40 for "agency_ravza",
     * 111 in all. All three entries are active and have isWalkieEnabled set, and only
     * "agency_ravza" has isAiAssistantEnabled false. createdAt is plain text in day.month.year
     * order, so comparing these strings lexically does not in general sort them by time.
     */
    fun getInitialAgencies(): List<Agency> {
        // registeredPilgrimsCount is a stored number, not a count of matching profiles in
        // getInitialPilgrims(). For example, "agency_bereket" reports 84 active of 120, while only
        // three seeded profiles carry that id. Across the three agencies, quota sums to
        // 120 + 100 + 150 = 370.
        return listOf(
            Agency(
                id = "agency_bereket",
                name = "Bereket Turizm & Hac Organizasyonu",
                licenseNo = "TÜRSAB-A-4892",
                managerName = "Ahmet Zeki Karaca",
                contactPhone = "+90 532 555 12 34",
                saudiPhone = "+966 50 123 4567",
                makkahHotel = "Swissôtel Makkah (Kâbe Manzaralı)",
                madinahHotel = "Dar Al Taqwa Hotel Madinah",
                quota = 120,
                registeredPilgrimsCount = 84,
                isActive = true,
                isAiAssistantEnabled = true,
                isWalkieEnabled = true,
                subscriptionPlan = "Enterprise SaaS Pro",
                createdAt = "01.01.2026"
            ),
            Agency(
                id = "agency_hilal",
                name = "Hilal Hac & Umre Seyahat",
                licenseNo = "TÜRSAB-A-7104",
                managerName = "Mustafa Kemal Demir",
                contactPhone = "+90 544 888 99 00",
                saudiPhone = "+966 55 111 2233",
                makkahHotel = "Fairmont Makkah Clock Royal Tower",
                madinahHotel = "Pullman Zamzam Madina",
                quota = 100,
                registeredPilgrimsCount = 65,
                isActive = true,
                isAiAssistantEnabled = true,
                isWalkieEnabled = true,
                subscriptionPlan = "Enterprise SaaS Pro",
                createdAt = "15.01.2026"
            ),
            Agency(
                id = "agency_ravza",
                name = "Ravza Uluslararası Turizm",
                licenseNo = "TÜRSAB-A-9321",
                managerName = "Halil İbrahim Özcan",
                contactPhone = "+90 533 777 44 11",
                saudiPhone = "+966 54 999 8877",
                makkahHotel = "Raffles Makkah Palace",
                madinahHotel = "The Oberoi Hotel Madinah",
                quota = 150,
                registeredPilgrimsCount = 110,
                isActive = true,
                isAiAssistantEnabled = false,
                isWalkieEnabled = true,
                subscriptionPlan = "Standart SaaS",
                createdAt = "20.01.2026"
            )
        )
    }

    /**
     * Codes map to agencies many-to-one. "agency_bereket" owns two codes, so a lookup by agencyId
     * must expect a list, while "agency_hilal" and "agency_ravza" own one each. The seats left on
     * the two codes not worked out above are 25 − 18 = 7 for "BEREKET-VIP" and 50 − 35 = 15 for
     * "HILAL-2026". Agency and hotel names are copied text rather than looked up, and several
     * hotel strings differ from the Agency entries, so they must not be assumed equal. validUntil
     * is text, so any expiry check has to parse it first.
     */
    fun getInitialInvitationCodes(): List<InvitationCode> {
        // Remaining seats are maxUses minus usedCount. For example, "BEREKET2026" has 60 -
        // 42 = 18 seats left and "RAVZA-2026" has 80 - 55 = 25. Every seeded code starts with
        // usedCount below maxUses and isActive = true, so all four codes begin usable. The
        // code strings are the keys that PilgrimProfile.invitationCodeUsed points at.
        return listOf(
            InvitationCode(
                code = "BEREKET2026",
                agencyId = "agency_bereket",
                agencyName = "Bereket Turizm & Hac Organizasyonu",
                groupName = "1. Kafile - Mekke Grubu",
                hotelMakkah = "Swissôtel Makkah (Kabe Manzaralı)",
                hotelMadinah = "Dar Al Taqwa Hotel",
                maxUses = 60,
                usedCount = 42,
                validUntil = "30.06.2026",
                isActive = true,
                note = "Bereket 1. Kafile Hacıları Giriş Kodu"
            ),
            InvitationCode(
                code = "BEREKET-VIP",
                agencyId = "agency_bereket",
                agencyName = "Bereket Turizm & Hac Organizasyonu",
                groupName = "VIP Özel Kafile",
                hotelMakkah = "Swissôtel Makkah Clock Tower",
                hotelMadinah = "Dar Al Taqwa Hotel",
                maxUses = 25,
                usedCount = 18,
                validUntil = "30.06.2026",
                isActive = true,
                note = "Bereket VIP Kafile Kodu"
            ),
            InvitationCode(
                code = "HILAL-2026",
                agencyId = "agency_hilal",
                agencyName = "Hilal Hac & Umre Seyahat",
                groupName = "Hilal 1. İstanbul Kafilesi",
                hotelMakkah = "Fairmont Makkah Clock Royal",
                hotelMadinah = "Pullman Zamzam Madina",
                maxUses = 50,
                usedCount = 35,
                validUntil = "30.06.2026",
                isActive = true,
                note = "Hilal İstanbul Kafilesi Kayıt Kodu"
            ),
            InvitationCode(
                code = "RAVZA-2026",
                agencyId = "agency_ravza",
                agencyName = "Ravza Uluslararası Turizm",
                groupName = "Ravza Ankara & İzmir Kafilesi",
                hotelMakkah = "Raffles Makkah Palace",
                hotelMadinah = "The Oberoi Hotel Madinah",
                maxUses = 80,
                usedCount = 55,
                validUntil = "30.06.2026",
                isActive = true,
                note = "Ravza Genel Kafile Kodu"
            )
        )
    }

    /**
     * Profiles reference agencies and codes only by string. agencyId must match an Agency.id and
     * invitationCodeUsed must match an InvitationCode.code for joins to work. Hotel names are free
     * text, and they differ slightly from the agency and code entries in spelling and suffix, so
     * they are not usable as join keys.
     */
    fun getInitialPilgrims(): List<PilgrimProfile> {
        // Three profiles belong to "agency_bereket" under "BEREKET2026" and one to "agency_hilal",
        // so filtering by agency returns 3 and 1 entries here. "agency_ravza" has no seeded
        // pilgrim, so a filter on it yields an empty list. The last profile has isOnline =
        // false, which gives location-dependent views a case to handle without coordinates.
        return listOf(
            PilgrimProfile(
                uid = "pilgrim_786",
                fullName = "Hacı Ahmet Yılmaz",
                nationality = "T.C.",
                passportNo = "U12345678",
                saudiVisaNo = "9876543210",
                agencyId = "agency_bereket",
                agencyName = "Bereket Turizm & Hac Organizasyonu",
                groupName = "1. Kafile - Mekke Grubu",
                invitationCodeUsed = "BEREKET2026",
                hotelMakkah = "Swissôtel Makkah (Kabe Manzaralı)",
                roomMakkah = "1408",
                hotelMadinah = "Dar Al Taqwa Hotel",
                roomMadinah = "602",
                emergencyPhone = "+90 532 555 12 34",
                saudiPhone = "+966 50 123 4567",
                bloodType = "A Rh+",
                hajjiId = "HAC-2026-TR-882",
                isLeader = false,
                isProfileComplete = true,
                currentStatus = "Kâbe Tavafında",
                isOnline = true,
                batteryPercent = 84
            ),
            PilgrimProfile(
                uid = "pilgrim_102",
                fullName = "Mehmet Salih Öztürk",
                nationality = "T.C.",
                passportNo = "U88776655",
                saudiVisaNo = "9876543211",
                agencyId = "agency_bereket",
                agencyName = "Bereket Turizm & Hac Organizasyonu",
                groupName = "1. Kafile - Mekke Grubu",
                invitationCodeUsed = "BEREKET2026",
                hotelMakkah = "Swissôtel Makkah Clock Tower",
                roomMakkah = "1409",
                hotelMadinah = "Dar Al Taqwa Hotel Madinah",
                roomMadinah = "603",
                emergencyPhone = "+90 533 111 22 33",
                saudiPhone = "+966 50 222 3344",
                bloodType = "0 Rh+",
                hajjiId = "HAC-2026-TR-883",
                isLeader = false,
                isProfileComplete = true,
                currentStatus = "Otelde Dinleniyor",
                isOnline = true,
                batteryPercent = 92
            ),
            PilgrimProfile(
                uid = "pilgrim_103",
                fullName = "Fatma Zehra Kaya",
                nationality = "T.C.",
                passportNo = "U44332211",
                saudiVisaNo = "9876543212",
                agencyId = "agency_bereket",
                agencyName = "Bereket Turizm & Hac Organizasyonu",
                groupName = "1. Kafile - Mekke Grubu",
                invitationCodeUsed = "BEREKET2026",
                hotelMakkah = "Swissôtel Makkah Clock Tower",
                roomMakkah = "1410",
                hotelMadinah = "Dar Al Taqwa Hotel Madinah",
                roomMadinah = "604",
                emergencyPhone = "+90 535 444 55 66",
                saudiPhone = "+966 50 333 4455",
                bloodType = "B Rh+",
                hajjiId = "HAC-2026-TR-884",
                isLeader = false,
                isProfileComplete = true,
                currentStatus = "Mescid-i Haram (Harem)",
                isOnline = true,
                batteryPercent = 67
            ),
            PilgrimProfile(
                uid = "pilgrim_201",
                fullName = "Hasan Basri Yıldız",
                nationality = "T.C.",
                passportNo = "U66554433",
                saudiVisaNo = "9876543214",
                agencyId = "agency_hilal",
                agencyName = "Hilal Hac & Umre Seyahat",
                groupName = "Hilal 1. İstanbul Kafilesi",
                invitationCodeUsed = "HILAL-2026",
                hotelMakkah = "Fairmont Makkah Clock Royal",
                roomMakkah = "2204",
                hotelMadinah = "Pullman Zamzam Madina",
                roomMadinah = "410",
                emergencyPhone = "+90 544 888 99 00",
                saudiPhone = "+966 55 111 2233",
                bloodType = "0 Rh-",
                hajjiId = "HAC-2026-TR-910",
                isLeader = false,
                isProfileComplete = true,
                currentStatus = "Otel Lobi",
                isOnline = false,
                batteryPercent = 45
            )
        )
    }

    /**
     * timeAgo is a ready-made relative label, not a parseable time, so announcements cannot be
     * sorted chronologically from this field. The list order is the display order.
     */
    fun getInitialAnnouncements(): List<Announcement> {
        // type is a free string; the values used here are "urgent" and "info". The first
        // announcement starts unread and the second read, so an unread count over this list is 1.
        return listOf(
            Announcement(
                id = "ann_1",
                title = "Mekke Ziyaret Yerleri Otobüs Kalkış Saati",
                content = "Muhterem Hacılarımız, yarın sabah saat 07:30'da Sevr Dağı, Arafat, Müzdelife ve Mina ziyaretleri için otel lobisinde toplanılacaktır.",
                timeAgo = "15 dk önce",
                type = "urgent",
                isRead = false,
                authorName = "Kafile Başkanı Ahmet Zeki Hoca"
            ),
            Announcement(
                id = "ann_2",
                title = "Tavaf ve Sa'y Toplu İbadet Saati",
                content = "İkindi namazından sonra saat 16:30'da otel lobisinde buluşup toplu nafile tavafı ifa edilecektir.",
                timeAgo = "1 saat önce",
                type = "info",
                isRead = true,
                authorName = "Din Görevlisi Mustafa Hoca"
            )
        )
    }

    /**
     * Messages are scoped by agencyId and channel. "super_admin" is not an id from
     * getInitialAgencies(), so a filter on a real agency id excludes wm_3. Only the
     * isUrgent flag distinguishes that message, and it is set on wm_3 alone.
     */
    fun getInitialWalkieMessages(): List<WalkieMessage> {
        // durationSec is a plain number carried on each message, not derived from any list here. The
        // three values 6, 4 and 8 are independent of one another.
        return listOf(
            WalkieMessage(
                id = "wm_1",
                senderName = "Ahmet Zeki Hoca",
                senderRole = "Kafile Başkanı",
                durationSec = 6,
                timeText = "5 dk önce",
                isMine = false,
                isUrgent = false,
                channel = "KAFİLE",
                agencyId = "agency_bereket"
            ),
            WalkieMessage(
                id = "wm_2",
                senderName = "Hacı İbrahim",
                senderRole = "Grup Rehberi",
                durationSec = 4,
                timeText = "12 dk önce",
                isMine = false,
                isUrgent = false,
                channel = "REHBER_OZEL",
                agencyId = "agency_bereket"
            ),
            WalkieMessage(
                id = "wm_3",
                senderName = "Hac Genel Koordinasyon",
                senderRole = "Süper Admin",
                durationSec = 8,
                timeText = "20 dk önce",
                isMine = false,
                isUrgent = true,
                channel = "SUPER_ADMIN",
                agencyId = "super_admin"
            )
        )
    }

    /**
     * amountSar is a Double with no currency field on the item. The seeded total is 180.0 + 35.0 +
     * 60.0 = 275.0. dateText is a relative label, so grouping by day has to rely on these strings.
     */
    fun getInitialExpenses(): List<ExpenseItem> {
        // Grouping by the dateText labels gives 180.0 + 35.0 = 215.0 for "Bugün" and 60.0 for
        // "Dün". The category strings are not a fixed set, and "Hurma/Hediyelik" and "Hediyelik"
        // are different values. An exact-match grouping by category therefore yields three groups
        // of one item each rather than merging the two gift entries. The amounts are whole numbers
        // held in Double, so sums here are exact, but fractional amounts could show binary
        // rounding when totalled.
        return listOf(
            ExpenseItem(
                id = "e1",
                title = "Mekke Acve Hurması (5 Kg)",
                amountSar = 180.0,
                category = "Hurma/Hediyelik",
                dateText = "Bugün"
            ),
            ExpenseItem(
                id = "e2",
                title = "Zemzem Bidonu & Paketleme",
                amountSar = 35.0,
                category = "Hediyelik",
                dateText = "Bugün"
            ),
            ExpenseItem(
                id = "e3",
                title = "Taksi (Cebel-i Nur Gidiş-Dönüş)",
                amountSar = 60.0,
                category = "Ulaşım",
                dateText = "Dün"
            )
        )
    }

    /**
     * isDuaRequest separates prayer wish-list entries from plain notes. In this seed, one note of
     * each kind is present.
     */
    fun getInitialNotes(): List<NoteItem> {
        // Note ids "n1" and "n2" are the keys for editing or deleting a note. dateText is a relative
        // label rather than a stored time.
        return listOf(
            NoteItem(
                id = "n1",
                title = "Babam ve Annem İçin Kabe'de Dua",
                content = "Annemin sağlığı, babamın ahireti için Hacerü'l-Esved karşısında dua edilecek.",
                isDuaRequest = true,
                dateText = "Bugün"
            ),
            NoteItem(
                id = "n2",
                title = "Mescid-i Haram Kral Abdulaziz Kapı No",
                content = "Kayıp durumunda buluşma noktası: Kapı No 1 (King Abdulaziz Gate)",
                isDuaRequest = false,
                dateText = "Dün"
            )
        )
    }

    /**
     * Each alert copies the pilgrim's name, phone, passport number, blood type and agency fields
     * from the profile rather than resolving pilgrimUid at display time. "pilgrim_103" matches a
     * profile in getInitialPilgrims(), and these values repeat that profile's values. Editing the
     * profile in one list does not update the alert, so both must be edited together to keep the
     * demo consistent.
     */
    fun getInitialPanicAlerts(): List<PanicAlert> {
        // The alert's coordinates, 21.4230 and 39.8250, differ from the Kaaba entry in
        // getHolySites (21.4225 and 39.8262) by 0.0005° of latitude, about 55 m, and 0.0012° of
        // longitude, about 125 m at this latitude. roomInfo joins a shortened hotel name and the
        // room number "1410" into one display string, so it does not split back reliably into the
        // profile's hotelMakkah and roomMakkah fields. The single entry has isResolved = false, so
        // a count of open alerts over this list starts at 1.
        return listOf(
            PanicAlert(
                id = "panic_demo_1",
                pilgrimUid = "pilgrim_103",
                pilgrimName = "Fatma Zehra Kaya",
                pilgrimPhone = "+90 535 444 55 66",
                saudiPhone = "+966 50 333 4455",
                passportNo = "U44332211",
                agencyId = "agency_bereket",
                agencyName = "Bereket Turizm & Hac Organizasyonu",
                groupName = "1. Kafile - Mekke Grubu",
                roomInfo = "Swissôtel Makkah Oda: 1410",
                bloodType = "B Rh+",
                locationName = "Mescid-i Haram Kral Fehd Kapısı Yakını",
                lat = 21.4230,
                lng = 39.8250,
                batteryPercent = 67,
                timestampText = "10 dk önce",
                isResolved = false
            )
        )
    }

    /**
     * Only fm_3, the pilgrim's own reply, has isFromPilgrim = true; the messages from the family
     * have it false, and a chat layout decides the bubble side by that flag.
     */
    fun getInitialFamilyMessages(): List<FamilyMessage> {
        // The list is not ordered newest-first by timestampText: fm_3 carries "5 dk önce" yet
        // comes last, after "10 dk önce" and "25 dk önce". The labels are text, so a chronological
        // sort needs them parsed, or the list order kept as given. isDuaRequest is true only on
        // fm_1 and isVideoCallNotice only on fm_2, so no message sets both, and neither flag is
        // tied to isFromPilgrim. relation is free display text and so is not a key for grouping
        // senders.
        return listOf(
            FamilyMessage(
                id = "fm_1",
                senderName = "Zeynep Yılmaz",
                relation = "Kızı (İstanbul)",
                messageText = "Babacığım çok şükür sağ salim Mekke'ye varmışsınız! Annemle canlı haritadan tavafta olduğunuzu gördük, gözlerimiz doldu. Bizim için ve çocukların sınavları için bol bol dua et lütfen ❤️",
                timestampText = "10 dk önce",
                isFromPilgrim = false,
                isDuaRequest = true,
                isVideoCallNotice = false
            ),
            FamilyMessage(
                id = "fm_2",
                senderName = "Mehmet Yılmaz",
                relation = "Oğlu (Ankara)",
                messageText = "Selamün Aleyküm Baba, otelinin Kabe'ye yakınlığı harika. Müsait olunca bu linkten görüntülü arayalım, torunların seni görmek istiyor!",
                timestampText = "25 dk önce",
                isFromPilgrim = false,
                isDuaRequest = false,
                isVideoCallNotice = true
            ),
            FamilyMessage(
                id = "fm_3",
                senderName = "Ahmet Yılmaz (Siz)",
                relation = "Hacı",
                messageText = "Aleyküm Selam evlatlarım, elhamdülillah Kâbe-i Muazzama'nın karşısındayım. Hepinizin ismini tek tek zikredip tavaf dualarıma kattım. Akşam yatsıdan sonra otelden görüntülü arayacağım inşallah.",
                timestampText = "5 dk önce",
                isFromPilgrim = true,
                isDuaRequest = false,
                isVideoCallNotice = false
            )
        )
    }
}
