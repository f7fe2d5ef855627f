// Stand-in for the accounts a Firebase project would already hold: the three demo users that the
// app's demo sign-in uses, shared by the Auth and Firestore stand-ins in stubs/.
package com.google.firebase

internal object DemoAccounts {
    const val PASSWORD = "123456"

    /** email to users/{uid} document */
    val users: Map<String, Map<String, Any?>> = listOf(
        Triple("superadmin@demo.example", "super_admin_demo", "super_admin") to "Hac Genel Koordinasyon",
        Triple("agency@demo.example", "agency_admin_bereket", "agency_admin") to "Ahmet Zeki Karaca",
        Triple("pilgrim@demo.example", "pilgrim_786", "pilgrim") to "Osman Korkmaz"
    ).associate { (account, fullName) ->
        val (email, uid, role) = account
        email to mapOf(
            "uid" to uid, "email" to email, "fullName" to fullName, "role" to role,
            "agencyId" to "agency_bereket", "agencyName" to "Bereket Turizm & Hac Organizasyonu"
        )
    }
}
