/*
 * Immutable transport-assignment record whose defaults fill every field, so TransferInfo() with no
 * arguments yields complete display text.
 */
package com.example.data.models

data class TransferInfo(
    val busNumber: String = "42",
    val busPlate: String = "KSA 7894 KSA",
    val driverName: String = "Hasan Demirci",
    val driverPhone: String = "+966 50 000 0000",
    val currentRoute: String = "Cidde Havalimanı ➔ Mekke Otel",
    val departureTime: String = "24 Mayıs 2026 - 16:00",
    val meetingPoint: String = "Havalimanı Çıkışı 4 Numaralı Kafile Peronu"
)
