/*
 * Orders Firestore snapshots by createdAtMillis, largest first; a missing field counts as 0 and
 * sorts after positive values.
 */
package com.example.data.repository

import com.google.firebase.firestore.DocumentSnapshot

internal class CreatedAtMillisDescending : java.util.Comparator<DocumentSnapshot> {
    public override fun compare(a: DocumentSnapshot, b: DocumentSnapshot): Int {
        val tB = b.getLong("createdAtMillis") ?: 0L
        val tA = a.getLong("createdAtMillis") ?: 0L
        return tB.compareTo(tA)
    }
}
