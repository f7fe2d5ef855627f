// Stand-in for the accounts a Firebase project would already hold: the three demo users that the
// app's demo sign-in uses and their agency, shared by the Auth and Firestore stand-ins in stubs/.
package com.google.firebase

internal object DemoAccounts {
    const val PASSWORD = "123456"
    private const val AGENCY_NAME = "Bereket Turizm & Hac Organizasyonu"

    /** email to users/{uid} document */
    val users: Map<String, Map<String, Any?>> = listOf(
        Triple("superadmin@demo.example", "super_admin_demo", "super_admin") to "Hac Genel Koordinasyon",
        Triple("agency@demo.example", "agency_admin_bereket", "agency_admin") to "Ahmet Zeki Karaca",
        Triple("pilgrim@demo.example", "pilgrim_786", "pilgrim") to "Osman Korkmaz"
    ).associate { (account, fullName) ->
        val (email, uid, role) = account
        email to mapOf(
            "uid" to uid, "email" to email, "fullName" to fullName, "role" to role,
            "agencyId" to "agency_bereket", "agencyName" to AGENCY_NAME
        )
    }

    /** agencies/{id} document of the agency that the users above belong to, with the model's defaults */
    val agency: Map<String, Any?> = mapOf(
        "id" to "agency_bereket", "name" to AGENCY_NAME, "managerName" to "Ahmet Zeki Karaca",
        "quota" to 100, "registeredPilgrimsCount" to 0, "isActive" to true, "isAiAssistantEnabled" to true,
        "isWalkieEnabled" to true, "isVideoCallEnabled" to true, "videoCallStartHour" to 0, "videoCallEndHour" to 24,
        "subscriptionPlan" to "Enterprise Pro", "createdAt" to "10.01.2026"
    )
}
