/*
 * Wraps Firebase Auth, Firestore and Storage in one singleton that the rest of the app calls for
 * sign-in, for reading and writing app records, and for storing audio files. Each record type
 * follows the same pattern. A private toMap turns a model into a field map for writing, and a
 * private DocumentSnapshot converter reads it back, filling in a default for each missing field.
 * Suspend writes wait on the Firebase Task with await and wrap any exception in a Result. listen
 * functions register snapshot listeners and hand back a ListenerRegistration, which the caller
 * must remove, directly or through listenAsFlow. Voice messages take two calls in order:
 * uploadWalkieAudio returns a download URL, which is then passed to createWalkieMessage.
 */
package com.example.data.repository

import com.example.data.models.Agency
import com.example.data.models.Announcement
import com.example.data.models.AppUser
import com.example.data.models.ExpenseItem
import com.example.data.models.FamilyMessage
import com.example.data.models.FamilyPortalData
import com.example.data.models.FlightInfo
import com.example.data.models.HotelInfo
import com.example.data.models.InvitationCode
import com.example.data.models.NoteItem
import com.example.data.models.PanicAlert
import com.example.data.models.PilgrimProfile
import com.example.data.models.TransferInfo
import com.example.data.models.VisaInfo
import com.example.data.models.WalkieMessage
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.storage.FirebaseStorage
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await
import java.util.UUID

/**
 * Firebase katmanı: Auth + Firestore (gerçek zamanlı dinleyiciler) + Storage.
 */
object FirebaseRepository {

    /**
     * All three clients are created lazily, on the first member that touches them, so loading this
     * object makes no Firebase call.
     */
    private val auth: FirebaseAuth by lazy { FirebaseAuth.getInstance() }
    private val db: FirebaseFirestore by lazy { FirebaseFirestore.getInstance() }
    private val storage: FirebaseStorage by lazy { FirebaseStorage.getInstance() }

    /**
     * Null whenever no user is signed in, including right after signOut.
     */
    val currentUid: String?
        get() = auth.currentUser?.uid

    // ---------------- AUTH ----------------

    suspend fun signIn(email: String, password: String): Result<String> = runCatching {
        // await suspends until the Auth task finishes. A thrown auth error and a null user both
        // end up as Result.failure through runCatching.
        val result = auth.signInWithEmailAndPassword(email, password).await()
        result.user?.uid ?: throw IllegalStateException("Giriş başarısız: kullanıcı bulunamadı")
    }

    suspend fun signUp(email: String, password: String): Result<String> = runCatching {
        // Same flow as signIn. On success the new account is also the signed-in user, so
        // currentUid returns the uid given here.
        val result = auth.createUserWithEmailAndPassword(email, password).await()
        result.user?.uid ?: throw IllegalStateException("Kayıt başarısız: kullanıcı oluşturulamadı")
    }

    /**
     * Not suspending. It clears the Auth session at once, and currentUid reads null afterwards.
     */
    fun signOut() = auth.signOut()

    /**
     * With no signed-in user the safe-call chain yields null and nothing is deleted, yet the
     * Result is still a success.
     */
    suspend fun deleteCurrentUser(): Result<Unit> = runCatching { auth.currentUser?.delete()?.await() }

    // ---------------- USERS (AppUser) ----------------

    suspend fun saveUserProfile(user: AppUser): Result<Unit> = runCatching {
        // set without merge replaces the whole users/{uid} document, so any stored field that
        // toMap does not write is removed.
        db.collection("users").document(user.uid).set(user.toMap()).await()
    }

    suspend fun fetchUserProfile(uid: String): Result<AppUser?> = runCatching {
        // A missing document gives success(null), while a read error gives failure, so callers can
        // tell "no profile" apart from "could not load".
        val snap = db.collection("users").document(uid).get().await()
        if (snap.exists()) snap.toAppUser() else null
    }

    /**
     * These keys must match the names toAppUser reads. Renaming one side alone makes that field
     * read back as its default.
     */
    private fun AppUser.toMap(): Map<String, Any?> = mapOf(
        "uid" to uid, "email" to email, "fullName" to fullName, "role" to role,
        "agencyId" to agencyId, "agencyName" to agencyName, "hajjiId" to hajjiId,
        "invitationCode" to invitationCode, "phone" to phone, "passportNo" to passportNo,
        "roomNo" to roomNo, "bloodType" to bloodType
    )

    /**
     * If the stored uid is absent, the document id is used, and an absent role becomes "pilgrim".
     */
    private fun com.google.firebase.firestore.DocumentSnapshot.toAppUser(): AppUser = AppUser(
        uid = getString("uid") ?: id,
        email = getString("email") ?: "",
        fullName = getString("fullName") ?: "",
        role = getString("role") ?: "pilgrim",
        agencyId = getString("agencyId") ?: "",
        agencyName = getString("agencyName") ?: "",
        hajjiId = getString("hajjiId") ?: "",
        invitationCode = getString("invitationCode") ?: "",
        phone = getString("phone") ?: "",
        passportNo = getString("passportNo") ?: "",
        roomNo = getString("roomNo") ?: "",
        bloodType = getString("bloodType") ?: ""
    )

    // ---------------- AGENCIES ----------------

    suspend fun createAgency(agency: Agency): Result<Unit> = runCatching {
        // The document id is agency.id, so creating with an id that already exists overwrites that
        // agency completely.
        db.collection("agencies").document(agency.id).set(agency.toMap()).await()
    }

    suspend fun updateAgency(agencyId: String, fields: Map<String, Any>): Result<Unit> = runCatching {
        // update changes only the given keys and fails if the document does not exist. The keys
        // must use the names toAgency reads.
        db.collection("agencies").document(agencyId).update(fields).await()
    }

    /**
     * Every change delivers the full collection. A listener error leaves snap null, so the
     * callback receives an empty list instead of an error.
     */
    fun listenAgencies(onChange: (List<Agency>) -> Unit): ListenerRegistration =
        db.collection("agencies").addSnapshotListener { snap, _ ->
            onChange(snap?.documents?.map { it.toAgency() } ?: emptyList())
        }

    /**
     * Field names here must line up with toAgency, which also supplies the defaults when a key is
     * absent.
     */
    private fun Agency.toMap(): Map<String, Any?> = mapOf(
        "id" to id, "name" to name, "licenseNo" to licenseNo, "managerName" to managerName,
        "contactPhone" to contactPhone, "saudiPhone" to saudiPhone, "makkahHotel" to makkahHotel,
        "madinahHotel" to madinahHotel, "quota" to quota, "registeredPilgrimsCount" to registeredPilgrimsCount,
        "isActive" to isActive, "isAiAssistantEnabled" to isAiAssistantEnabled,
        "isWalkieEnabled" to isWalkieEnabled, "isVideoCallEnabled" to isVideoCallEnabled,
        "videoCallStartHour" to videoCallStartHour, "videoCallEndHour" to videoCallEndHour,
        "subscriptionPlan" to subscriptionPlan, "createdAt" to createdAt
    )

    /**
     * Absent numbers default to quota 100, count 0 and a video-call window of 0 to 24. Absent
     * feature flags and isActive default to true.
     */
    private fun com.google.firebase.firestore.DocumentSnapshot.toAgency(): Agency = Agency(
        id = getString("id") ?: id,
        name = getString("name") ?: "",
        licenseNo = getString("licenseNo") ?: "",
        managerName = getString("managerName") ?: "",
        contactPhone = getString("contactPhone") ?: "",
        saudiPhone = getString("saudiPhone") ?: "",
        makkahHotel = getString("makkahHotel") ?: "",
        madinahHotel = getString("madinahHotel") ?: "",
        quota = (getLong("quota") ?: 100).toInt(),
        registeredPilgrimsCount = (getLong("registeredPilgrimsCount") ?: 0).toInt(),
        isActive = getBoolean("isActive") ?: true,
        isAiAssistantEnabled = getBoolean("isAiAssistantEnabled") ?: true,
        isWalkieEnabled = getBoolean("isWalkieEnabled") ?: true,
        isVideoCallEnabled = getBoolean("isVideoCallEnabled") ?: true,
        videoCallStartHour = (getLong("videoCallStartHour") ?: 0).toInt(),
        videoCallEndHour = (getLong("videoCallEndHour") ?: 24).toInt(),
        subscriptionPlan = getString("subscriptionPlan") ?: "Standart",
        createdAt = getString("createdAt") ?: ""
    )

    // ---------------- INVITATION CODES ----------------

    suspend fun createInvitationCode(code: InvitationCode): Result<Unit> = runCatching {
        // The code string itself is the document id, so each code exists once and creating it
        // again overwrites the old record, including usedCount.
        db.collection("invitationCodes").document(code.code).set(code.toMap()).await()
    }

    suspend fun deleteInvitationCode(code: String): Result<Unit> = runCatching {
        db.collection("invitationCodes").document(code).delete().await()
    }

    suspend fun setInvitationCodeActive(code: String, isActive: Boolean): Result<Unit> = runCatching {
        // Touches only isActive, so usedCount and maxUses keep their values.
        db.collection("invitationCodes").document(code).update("isActive", isActive).await()
    }

    fun listenInvitationCodes(agencyId: String?, onChange: (List<InvitationCode>) -> Unit): ListenerRegistration {
        // Passing null for agencyId listens to every code. Otherwise only codes whose agencyId
        // field equals it are delivered.
        var ref: Query = db.collection("invitationCodes")
        if (agencyId != null) {
            ref = ref.whereEqualTo("agencyId", agencyId)
        }
        return ref.addSnapshotListener { snap, _ ->
            onChange(snap?.documents?.map { it.toInvitationCode() } ?: emptyList())
        }
    }

    /** Davet kodunu doğrular ve usedCount'u atomik olarak artırır. */
    suspend fun redeemInvitationCode(code: String): Result<InvitationCode> = runCatching {
        // The check and the increment run in one Firestore transaction, so two pilgrims redeeming
        // the last slot at the same moment cannot both get through.
        val ref = db.collection("invitationCodes").document(code)
        // Firestore may run this block more than once if the document changes underneath it. An
        // exception thrown here aborts the transaction, and await rethrows it into the Result.
        db.runTransaction { tx ->
            val snap = tx.get(ref)
            if (!snap.exists()) throw IllegalStateException("Geçersiz davet kodu")
            // These reads are stricter than toInvitationCode: an absent isActive counts as false
            // and an absent maxUses as 0, so such a code is always rejected here.
            val active = snap.getBoolean("isActive") ?: false
            val used = (snap.getLong("usedCount") ?: 0).toInt()
            val max = (snap.getLong("maxUses") ?: 0).toInt()
            if (!active) throw IllegalStateException("Bu davet kodu pasif")
            // For example, usedCount 49 and maxUses 50 passes and stores 50. The next call sees 50
            // >= 50 and fails with the quota message.
            if (used >= max) throw IllegalStateException("Bu davet kodunun kontenjanı dolmuş")
            tx.update(ref, "usedCount", used + 1)
            // The snapshot was read before the update, so the returned object is patched to show
            // the new count.
            snap.toInvitationCode().copy(usedCount = used + 1)
        }.await()
    }

    /**
     * Stored keys must stay in step with toInvitationCode. The document id comes from code, not
     * from this map.
     */
    private fun InvitationCode.toMap(): Map<String, Any?> = mapOf(
        "code" to code, "agencyId" to agencyId, "agencyName" to agencyName, "groupName" to groupName,
        "hotelMakkah" to hotelMakkah, "hotelMadinah" to hotelMadinah, "maxUses" to maxUses,
        "usedCount" to usedCount, "validUntil" to validUntil, "isActive" to isActive, "note" to note
    )

    /**
     * When read for display, an absent maxUses defaults to 50 and an absent isActive to true,
     * unlike the checks in redeemInvitationCode.
     */
    private fun com.google.firebase.firestore.DocumentSnapshot.toInvitationCode(): InvitationCode = InvitationCode(
        code = getString("code") ?: id,
        agencyId = getString("agencyId") ?: "",
        agencyName = getString("agencyName") ?: "",
        groupName = getString("groupName") ?: "",
        hotelMakkah = getString("hotelMakkah") ?: "",
        hotelMadinah = getString("hotelMadinah") ?: "",
        maxUses = (getLong("maxUses") ?: 50).toInt(),
        usedCount = (getLong("usedCount") ?: 0).toInt(),
        validUntil = getString("validUntil") ?: "",
        isActive = getBoolean("isActive") ?: true,
        note = getString("note") ?: ""
    )

    // ---------------- PILGRIMS ----------------

    suspend fun savePilgrim(pilgrim: PilgrimProfile): Result<Unit> = runCatching {
        // Keyed by the pilgrim uid and overwritten in full, including the location and battery
        // fields.
        db.collection("pilgrims").document(pilgrim.uid).set(pilgrim.toMap()).await()
    }

    suspend fun deletePilgrim(uid: String): Result<Unit> = runCatching {
        // Removes only the pilgrims document. The users/{uid} profile and the Auth account are
        // left unchanged.
        db.collection("pilgrims").document(uid).delete().await()
    }

    fun listenPilgrims(agencyId: String?, onChange: (List<PilgrimProfile>) -> Unit): ListenerRegistration {
        // Null agencyId gives every pilgrim. Otherwise the query filters on the agencyId field
        // written by toMap.
        var ref: Query = db.collection("pilgrims")
        if (agencyId != null) {
            ref = ref.whereEqualTo("agencyId", agencyId)
        }
        return ref.addSnapshotListener { snap, _ ->
            onChange(snap?.documents?.map { it.toPilgrim() } ?: emptyList())
        }
    }

    /**
     * Delivers null both when the document is absent and when the listener reports an error, since
     * both leave snap unusable.
     */
    fun listenMyPilgrimProfile(uid: String, onChange: (PilgrimProfile?) -> Unit): ListenerRegistration =
        db.collection("pilgrims").document(uid).addSnapshotListener { snap, _ ->
            onChange(if (snap != null && snap.exists()) snap.toPilgrim() else null)
        }

    /**
     * Keys must match toPilgrim, because the same document is read back for the agency list and
     * for the pilgrim's own screen.
     */
    private fun PilgrimProfile.toMap(): Map<String, Any?> = mapOf(
        "uid" to uid, "fullName" to fullName, "nationality" to nationality,
        "passportNo" to passportNo, "saudiVisaNo" to saudiVisaNo, "agencyId" to agencyId,
        "agencyName" to agencyName, "groupName" to groupName,
        "invitationCodeUsed" to invitationCodeUsed, "hotelMakkah" to hotelMakkah,
        "roomMakkah" to roomMakkah, "hotelMadinah" to hotelMadinah, "roomMadinah" to roomMadinah,
        "emergencyPhone" to emergencyPhone, "saudiPhone" to saudiPhone, "bloodType" to bloodType,
        "hajjiId" to hajjiId, "isLeader" to isLeader, "isProfileComplete" to isProfileComplete,
        "currentStatus" to currentStatus, "isOnline" to isOnline,
        "currentLat" to currentLat, "currentLng" to currentLng, "batteryPercent" to batteryPercent
    )

    /**
     * Absent coordinates fall back to fixed default values rather than 0.0. Absent battery reads
     * as 100, and absent nationality as "T.C.".
     */
    private fun com.google.firebase.firestore.DocumentSnapshot.toPilgrim(): PilgrimProfile = PilgrimProfile(
        uid = getString("uid") ?: id,
        fullName = getString("fullName") ?: "",
        nationality = getString("nationality") ?: "T.C.",
        passportNo = getString("passportNo") ?: "",
        saudiVisaNo = getString("saudiVisaNo") ?: "",
        agencyId = getString("agencyId") ?: "",
        agencyName = getString("agencyName") ?: "",
        groupName = getString("groupName") ?: "",
        invitationCodeUsed = getString("invitationCodeUsed") ?: "",
        hotelMakkah = getString("hotelMakkah") ?: "",
        roomMakkah = getString("roomMakkah") ?: "",
        hotelMadinah = getString("hotelMadinah") ?: "",
        roomMadinah = getString("roomMadinah") ?: "",
        emergencyPhone = getString("emergencyPhone") ?: "",
        saudiPhone = getString("saudiPhone") ?: "",
        bloodType = getString("bloodType") ?: "",
        hajjiId = getString("hajjiId") ?: "",
        isLeader = getBoolean("isLeader") ?: false,
        isProfileComplete = getBoolean("isProfileComplete") ?: false,
        currentStatus = getString("currentStatus") ?: "",
        isOnline = getBoolean("isOnline") ?: false,
        currentLat = getDouble("currentLat") ?: 21.4225,
        currentLng = getDouble("currentLng") ?: 39.8262,
        batteryPercent = (getLong("batteryPercent") ?: 100).toInt()
    )

    // ---------------- ANNOUNCEMENTS (Duyurular) ----------------

    suspend fun createAnnouncement(agencyId: String, announcement: Announcement): Result<Unit> = runCatching {
        // document() with no argument makes a new auto id on the device before anything is
        // written, so that id can be stored in the record's own id field.
        val ref = db.collection("announcements").document()
        val withId = announcement.copy(id = ref.id)
        // With map plus, the right-hand pair wins, so agencyId and createdAtMillis are added after
        // toMap. The timestamp comes from the device clock and drives the listener's ordering.
        ref.set(withId.toMap() + ("agencyId" to agencyId) + ("createdAtMillis" to System.currentTimeMillis())).await()
    }

    suspend fun deleteAnnouncement(id: String): Result<Unit> = runCatching {
        db.collection("announcements").document(id).delete().await()
    }

    /**
     * Filters by agencyId and orders by createdAtMillis, newest first. Firestore needs a composite
     * index for this pair and drops documents that lack createdAtMillis, and an error arrives as
     * an empty list.
     */
    fun listenAnnouncements(agencyId: String, onChange: (List<Announcement>) -> Unit): ListenerRegistration =
        db.collection("announcements")
            .whereEqualTo("agencyId", agencyId)
            .orderBy("createdAtMillis", Query.Direction.DESCENDING)
            .addSnapshotListener { snap, _ ->
                onChange(snap?.documents?.map { it.toAnnouncement() } ?: emptyList())
            }

    /**
     * Leaves out agencyId and createdAtMillis, which createAnnouncement adds at write time.
     */
    private fun Announcement.toMap(): Map<String, Any?> = mapOf(
        "id" to id, "title" to title, "content" to content, "type" to type,
        "authorName" to authorName, "timeAgo" to timeAgo, "isRead" to isRead
    )

    /**
     * An absent type reads as "info". A stored id is preferred over the document id, though the
     * two match when written by createAnnouncement.
     */
    private fun com.google.firebase.firestore.DocumentSnapshot.toAnnouncement(): Announcement = Announcement(
        id = getString("id") ?: id,
        title = getString("title") ?: "",
        content = getString("content") ?: "",
        type = getString("type") ?: "info",
        authorName = getString("authorName") ?: "",
        timeAgo = getString("timeAgo") ?: "",
        isRead = getBoolean("isRead") ?: false
    )

    // ---------------- PANIC ALERTS (Acil Durum / SOS) ----------------

    suspend fun createPanicAlert(pilgrimUid: String, alert: PanicAlert): Result<String> = runCatching {
        // The auto id is generated here and returned to the caller, so the alert can later be
        // passed to resolvePanicAlert.
        val ref = db.collection("panicAlerts").document()
        // pilgrimUid from the argument overrides the one in toMap. agencyId comes only from the
        // alert itself, and listenPanicAlerts filters on it, so an alert with the wrong agencyId
        // is never shown to that agency.
        ref.set(alert.toMap() + ("pilgrimUid" to pilgrimUid) + ("createdAtMillis" to System.currentTimeMillis())).await()
        ref.id
    }

    suspend fun resolvePanicAlert(id: String): Result<Unit> = runCatching {
        // Sets only isResolved. The alert stays in the collection and keeps being delivered by
        // listenPanicAlerts.
        db.collection("panicAlerts").document(id).update("isResolved", true).await()
    }

    /** A failed query goes to [onError] and leaves the last delivered alerts in place. */
    fun listenPanicAlerts(agencyId: String, onError: (Exception) -> Unit, onChange: (List<PanicAlert>) -> Unit): ListenerRegistration =
        db.collection("panicAlerts")
            .whereEqualTo("agencyId", agencyId)
            .orderBy("createdAtMillis", Query.Direction.DESCENDING)
            .addSnapshotListener { snap, e ->
                if (e != null) onError(e) else onChange(snap?.documents?.map { it.toPanicAlert() } ?: emptyList())
            }

    /**
     * The stored id field is written but never read back, because toPanicAlert takes the document
     * id.
     */
    private fun PanicAlert.toMap(): Map<String, Any?> = mapOf(
        "id" to id, "pilgrimUid" to pilgrimUid, "pilgrimName" to pilgrimName,
        "pilgrimPhone" to pilgrimPhone, "saudiPhone" to saudiPhone, "passportNo" to passportNo,
        "agencyId" to agencyId, "agencyName" to agencyName, "groupName" to groupName,
        "roomInfo" to roomInfo, "bloodType" to bloodType, "locationName" to locationName,
        "lat" to lat, "lng" to lng, "batteryPercent" to batteryPercent,
        "timestampText" to timestampText, "isResolved" to isResolved
    )

    /**
     * id is the Firestore document id, which is the value createPanicAlert returned. Absent
     * coordinates read as 0.0, and absent battery as 0.
     */
    private fun com.google.firebase.firestore.DocumentSnapshot.toPanicAlert(): PanicAlert = PanicAlert(
        id = id,
        pilgrimUid = getString("pilgrimUid") ?: "",
        pilgrimName = getString("pilgrimName") ?: "",
        pilgrimPhone = getString("pilgrimPhone") ?: "",
        saudiPhone = getString("saudiPhone") ?: "",
        passportNo = getString("passportNo") ?: "",
        agencyId = getString("agencyId") ?: "",
        agencyName = getString("agencyName") ?: "",
        groupName = getString("groupName") ?: "",
        roomInfo = getString("roomInfo") ?: "",
        bloodType = getString("bloodType") ?: "",
        locationName = getString("locationName") ?: "",
        lat = getDouble("lat") ?: 0.0,
        lng = getDouble("lng") ?: 0.0,
        batteryPercent = (getLong("batteryPercent") ?: 0).toInt(),
        timestampText = getString("timestampText") ?: "",
        isResolved = getBoolean("isResolved") ?: false
    )

    // ---------------- WALKIE MESSAGES ----------------

    suspend fun uploadWalkieAudio(agencyId: String, localFileBytes: ByteArray): Result<String> = runCatching {
        // A random UUID per upload keeps files under walkie/{agencyId}/ from colliding. The .m4a
        // suffix is fixed whatever the bytes hold.
        val path = "walkie/$agencyId/${UUID.randomUUID()}.m4a"
        val ref = storage.reference.child(path)
        // The upload must finish before downloadUrl is asked for, because the URL exists only for
        // a stored object.
        ref.putBytes(localFileBytes).await()
        ref.downloadUrl.await().toString()
    }

    suspend fun createWalkieMessage(agencyId: String, message: WalkieMessage, audioUrl: String): Result<Unit> = runCatching {
        // Expects the URL returned by uploadWalkieAudio. The added agencyId, audioUrl and
        // createdAtMillis are the fields the listener filters, orders and plays by.
        val ref = db.collection("walkieMessages").document()
        ref.set(
            message.toMap() + mapOf(
                "agencyId" to agencyId,
                "audioUrl" to audioUrl,
                "createdAtMillis" to System.currentTimeMillis()
            )
        ).await()
    }

    /**
     * Newest first, capped at the 50 most recent messages of the agency. Older ones are not
     * delivered, and errors become an empty list.
     */
    fun listenWalkieMessages(agencyId: String, onChange: (List<WalkieMessage>) -> Unit): ListenerRegistration =
        db.collection("walkieMessages")
            .whereEqualTo("agencyId", agencyId)
            .orderBy("createdAtMillis", Query.Direction.DESCENDING)
            .limit(50)
            .addSnapshotListener { snap, _ ->
                onChange(snap?.documents?.map { it.toWalkieMessage() } ?: emptyList())
            }

    /**
     * audioUrl and agencyId are not in this map, because createWalkieMessage supplies them.
     */
    private fun WalkieMessage.toMap(): Map<String, Any?> = mapOf(
        "id" to id, "senderName" to senderName, "senderRole" to senderRole,
        "senderId" to senderId, "durationSec" to durationSec, "timeText" to timeText,
        "channel" to channel
    )

    /**
     * id is the document id rather than the stored id field. An absent channel reads as "KAFİLE".
     */
    private fun com.google.firebase.firestore.DocumentSnapshot.toWalkieMessage(): WalkieMessage = WalkieMessage(
        id = id,
        senderName = getString("senderName") ?: "",
        senderRole = getString("senderRole") ?: "",
        durationSec = (getLong("durationSec") ?: 0).toInt(),
        timeText = getString("timeText") ?: "",
        channel = getString("channel") ?: "KAFİLE",
        agencyId = getString("agencyId") ?: "",
        audioUrl = getString("audioUrl") ?: "",
        senderId = getString("senderId") ?: ""
    )

    // ---------------- NOTES (Manevi Defter) ----------------

    suspend fun createNote(userId: String, note: NoteItem): Result<Unit> = runCatching {
        // The auto id is copied into the note before writing, so the stored id field and the
        // document id match.
        val ref = db.collection("notes").document()
        val withId = note.copy(id = ref.id)
        // userId is written only here, and listenNotes filters on it to keep each user's notes
        // apart.
        ref.set(withId.toMap() + ("userId" to userId)).await()
    }

    suspend fun deleteNote(id: String): Result<Unit> = runCatching {
        db.collection("notes").document(id).delete().await()
    }

    /**
     * There is no orderBy, so notes arrive in Firestore's default order by document id, not by
     * date.
     */
    fun listenNotes(userId: String, onChange: (List<NoteItem>) -> Unit): ListenerRegistration =
        db.collection("notes")
            .whereEqualTo("userId", userId)
            .addSnapshotListener { snap, _ ->
                onChange(snap?.documents?.map { it.toNote() } ?: emptyList())
            }

    /**
     * userId is not part of this map, because createNote adds it.
     */
    private fun NoteItem.toMap(): Map<String, Any?> = mapOf(
        "id" to id, "title" to title, "content" to content,
        "isDuaRequest" to isDuaRequest, "dateText" to dateText
    )

    /**
     * Reads the document id. dateText stays an opaque string and is never parsed.
     */
    private fun com.google.firebase.firestore.DocumentSnapshot.toNote(): NoteItem = NoteItem(
        id = id,
        title = getString("title") ?: "",
        content = getString("content") ?: "",
        isDuaRequest = getBoolean("isDuaRequest") ?: false,
        dateText = getString("dateText") ?: ""
    )

    // ---------------- WALLET (Cep Cüzdanı) ----------------

    suspend fun createExpense(userId: String, expense: ExpenseItem): Result<Unit> = runCatching {
        // Same auto-id pattern as notes, in the walletTransactions collection.
        val ref = db.collection("walletTransactions").document()
        val withId = expense.copy(id = ref.id)
        ref.set(withId.toMap() + ("userId" to userId)).await()
    }

    suspend fun deleteExpense(id: String): Result<Unit> = runCatching {
        db.collection("walletTransactions").document(id).delete().await()
    }

    /**
     * Delivers every transaction of the user with no sorting. Any totals have to be summed by the
     * caller from amountSar.
     */
    fun listenExpenses(userId: String, onChange: (List<ExpenseItem>) -> Unit): ListenerRegistration =
        db.collection("walletTransactions")
            .whereEqualTo("userId", userId)
            .addSnapshotListener { snap, _ ->
                onChange(snap?.documents?.map { it.toExpense() } ?: emptyList())
            }

    /**
     * amountSar is stored as a number, and toExpense reads it back with getDouble.
     */
    private fun ExpenseItem.toMap(): Map<String, Any?> = mapOf(
        "id" to id, "title" to title, "amountSar" to amountSar, "category" to category,
        "dateText" to dateText, "note" to note
    )

    /**
     * An absent category reads as "Diğer", and an absent amount as 0.0.
     */
    private fun com.google.firebase.firestore.DocumentSnapshot.toExpense(): ExpenseItem = ExpenseItem(
        id = id,
        title = getString("title") ?: "",
        amountSar = getDouble("amountSar") ?: 0.0,
        category = getString("category") ?: "Diğer",
        dateText = getString("dateText") ?: "",
        note = getString("note") ?: ""
    )

    // ---------------- LOGISTICS (Uçuş, Otel, Vize, Otobüs) ----------------

    suspend fun saveLogistics(
        agencyId: String,
        flight: FlightInfo,
        hotel: HotelInfo,
        transfer: TransferInfo,
        visa: VisaInfo
    ): Result<Unit> = runCatching {
        // One document per agency holds flight, hotel, transfer and visa data as flat fields. The
        // transfer's currentRoute and departureTime are stored as transferRoute and
        // transferDepartureTime so they do not clash with the flight keys.
        db.collection("logistics").document(agencyId).set(
            mapOf(
                "airline" to flight.airline, "flightNumber" to flight.flightNumber,
                "route" to flight.route, "departureTime" to flight.departureTime,
                "arrivalTime" to flight.arrivalTime, "pnr" to flight.pnr,
                "baggageAllowance" to flight.baggageAllowance, "terminal" to flight.terminal,
                "returnFlightNumber" to flight.returnFlightNumber,
                "returnRoute" to flight.returnRoute, "returnTime" to flight.returnTime,
                "makkahHotelName" to hotel.makkahHotelName, "makkahRoomNo" to hotel.makkahRoomNo,
                "makkahDistance" to hotel.makkahDistance,
                "makkahShuttleInfo" to hotel.makkahShuttleInfo,
                "makkahAddress" to hotel.makkahAddress,
                "madinahHotelName" to hotel.madinahHotelName, "madinahRoomNo" to hotel.madinahRoomNo,
                "madinahDistance" to hotel.madinahDistance, "madinahAddress" to hotel.madinahAddress,
                "busNumber" to transfer.busNumber, "busPlate" to transfer.busPlate,
                "driverName" to transfer.driverName, "driverPhone" to transfer.driverPhone,
                "transferRoute" to transfer.currentRoute,
                "transferDepartureTime" to transfer.departureTime,
                "meetingPoint" to transfer.meetingPoint,
                "visaNumber" to visa.visaNumber, "entryType" to visa.entryType,
                "issueDate" to visa.issueDate, "validUntil" to visa.validUntil,
                "saudiBorderNo" to visa.saudiBorderNo, "visaStatus" to visa.status
            )
        ).await()
    }

    /**
     * Returns one listener that rebuilds all four objects on every change to logistics/{agencyId}.
     */
    fun listenLogistics(
        agencyId: String,
        onChange: (FlightInfo, HotelInfo, TransferInfo, VisaInfo) -> Unit
    ): ListenerRegistration =
        db.collection("logistics").document(agencyId).addSnapshotListener { snap, _ ->
            if (snap != null && snap.exists()) {
                // Called only when the document exists. A missing document or a listener error
                // produces no callback at all, so callers keep whatever they showed before.
                onChange(
                    FlightInfo(
                        airline = snap.getString("airline") ?: "",
                        flightNumber = snap.getString("flightNumber") ?: "",
                        route = snap.getString("route") ?: "",
                        departureTime = snap.getString("departureTime") ?: "",
                        arrivalTime = snap.getString("arrivalTime") ?: "",
                        pnr = snap.getString("pnr") ?: "",
                        baggageAllowance = snap.getString("baggageAllowance") ?: "",
                        terminal = snap.getString("terminal") ?: "",
                        returnFlightNumber = snap.getString("returnFlightNumber") ?: "",
                        returnRoute = snap.getString("returnRoute") ?: "",
                        returnTime = snap.getString("returnTime") ?: ""
                    ),
                    HotelInfo(
                        makkahHotelName = snap.getString("makkahHotelName") ?: "",
                        makkahRoomNo = snap.getString("makkahRoomNo") ?: "",
                        makkahDistance = snap.getString("makkahDistance") ?: "",
                        makkahShuttleInfo = snap.getString("makkahShuttleInfo") ?: "",
                        makkahAddress = snap.getString("makkahAddress") ?: "",
                        madinahHotelName = snap.getString("madinahHotelName") ?: "",
                        madinahRoomNo = snap.getString("madinahRoomNo") ?: "",
                        madinahDistance = snap.getString("madinahDistance") ?: "",
                        madinahAddress = snap.getString("madinahAddress") ?: ""
                    ),
                    TransferInfo(
                        busNumber = snap.getString("busNumber") ?: "",
                        busPlate = snap.getString("busPlate") ?: "",
                        driverName = snap.getString("driverName") ?: "",
                        driverPhone = snap.getString("driverPhone") ?: "",
                        currentRoute = snap.getString("transferRoute") ?: "",
                        departureTime = snap.getString("transferDepartureTime") ?: "",
                        meetingPoint = snap.getString("meetingPoint") ?: ""
                    ),
                    VisaInfo(
                        snap.getString("visaNumber") ?: "",
                        "",
                        "",
                        snap.getString("entryType") ?: "",
                        snap.getString("issueDate") ?: "",
                        snap.getString("validUntil") ?: "",
                        snap.getString("saudiBorderNo") ?: "",
                        snap.getString("visaStatus") ?: ""
                    )
                )
            }
        }

    // ---------------- FAMILY MESSAGES ----------------

    suspend fun createFamilyMessage(pilgrimUid: String, message: FamilyMessage): Result<Unit> = runCatching {
        val ref = db.collection("familyMessages").document()
        ref.set(message.copy(id = ref.id).toMap() + ("pilgrimUid" to pilgrimUid)).await()
    }

    /**
     * The query only filters. Sorting happens on the device, by createdAtMillis with newest first,
     * and a message without that field counts as 0 and sorts last.
     */
    fun listenFamilyMessages(pilgrimUid: String, onChange: (List<FamilyMessage>) -> Unit): ListenerRegistration =
        db.collection("familyMessages")
            .whereEqualTo("pilgrimUid", pilgrimUid)
            .addSnapshotListener { snap, _ ->
                onChange(snap?.documents?.sortedByDescending { it.getLong("createdAtMillis") ?: 0L }
                    ?.map { it.toFamilyMessage() } ?: emptyList())
            }

    /**
     * Each call stamps the current device time into createdAtMillis, so this map is meant to be
     * built once per write.
     */
    private fun FamilyMessage.toMap(): Map<String, Any?> = mapOf(
        "id" to id, "senderName" to senderName, "relation" to relation,
        "messageText" to messageText, "timestampText" to timestampText,
        "isFromPilgrim" to isFromPilgrim, "isDuaRequest" to isDuaRequest,
        "isVideoCallNotice" to isVideoCallNotice, "createdAtMillis" to System.currentTimeMillis()
    )

    /**
     * Reads the document id. createdAtMillis is used only for sorting and is not kept in the
     * model.
     */
    private fun com.google.firebase.firestore.DocumentSnapshot.toFamilyMessage(): FamilyMessage = FamilyMessage(
        id = id,
        senderName = getString("senderName") ?: "",
        relation = getString("relation") ?: "",
        messageText = getString("messageText") ?: "",
        timestampText = getString("timestampText") ?: "",
        isFromPilgrim = getBoolean("isFromPilgrim") ?: false,
        isDuaRequest = getBoolean("isDuaRequest") ?: false,
        isVideoCallNotice = getBoolean("isVideoCallNotice") ?: false
    )

    // ---------------- FAMILY PORTAL ----------------

    suspend fun saveFamilyPortalData(uid: String, data: FamilyPortalData): Result<Unit> = runCatching {
        // Keyed by uid and overwritten in full on each save.
        db.collection("familyPortal").document(uid).set(data.toMap()).await()
    }

    /**
     * Any failure, such as a network or permission error, is reported as false, the same as a
     * document that does not exist.
     */
    suspend fun familyPortalExists(uid: String): Boolean = runCatching {
        db.collection("familyPortal").document(uid).get().await().exists()
    }.getOrDefault(false)

    /**
     * Like listenLogistics, this calls onChange only while the document exists, and errors are
     * silent.
     */
    fun listenFamilyPortalData(uid: String, onChange: (FamilyPortalData) -> Unit): ListenerRegistration =
        db.collection("familyPortal").document(uid).addSnapshotListener { snap, _ ->
            if (snap != null && snap.exists()) {
                onChange(
                    FamilyPortalData(
                        webLink = snap.getString("webLink") ?: "",
                        accessToken = snap.getString("accessToken") ?: "",
                        pilgrimName = snap.getString("pilgrimName") ?: "",
                        hajjiId = snap.getString("hajjiId") ?: "",
                        videoRoomUrl = snap.getString("videoRoomUrl") ?: "",
                        liveStatusMessage = snap.getString("liveStatusMessage") ?: "",
                        lastLocationUpdate = snap.getString("lastLocationUpdate") ?: "",
                        pilgrimGreetingNote = snap.getString("pilgrimGreetingNote") ?: "",
                        isVideoCallActive = snap.getBoolean("isVideoCallActive") ?: false
                    )
                )
            }
        }

    /**
     * Keys must match those read in listenFamilyPortalData. The document id is the uid passed to
     * saveFamilyPortalData.
     */
    private fun FamilyPortalData.toMap(): Map<String, Any?> = mapOf(
        "webLink" to webLink, "accessToken" to accessToken, "pilgrimName" to pilgrimName,
        "hajjiId" to hajjiId, "videoRoomUrl" to videoRoomUrl,
        "liveStatusMessage" to liveStatusMessage, "lastLocationUpdate" to lastLocationUpdate,
        "pilgrimGreetingNote" to pilgrimGreetingNote, "isVideoCallActive" to isVideoCallActive
    )

    /** Firestore dinleyicisini Flow olarak sunar. */
    fun <T> listenAsFlow(listen: ((T) -> Unit) -> ListenerRegistration): Flow<T> = callbackFlow {
        // trySend never suspends inside the Firebase callback, and its result is ignored, so a
        // value that does not fit the flow's buffer is dropped. Example:
        // listenAsFlow<List<NoteItem>> { cb -> listenNotes(uid, cb) }.
        val reg = listen { value -> trySend(value) }
        // awaitClose keeps the flow open until the collector cancels, then removes the
        // registration so the Firestore listener does not stay active.
        awaitClose { reg.remove() }
    }
}
