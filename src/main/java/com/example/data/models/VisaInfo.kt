/*
 * Holds one visa record as immutable text fields, each with a fixed sample default, so a
 * no-argument instance is fully populated.
 */
package com.example.data.models

data class VisaInfo(
    val visaNumber: String = "E-HAC-2026-998877",
    val pilgrimName: String = "AHMET YILMAZ",
    val passportNo: String = "U12345678",
    val entryType: String = "Çok Girişli Elektronik Hac Vizesi",
    val issueDate: String = "15 Nisan 2026",
    val validUntil: String = "20 Haziran 2026",
    val saudiBorderNo: String = "3029182736",
    val status: String = "ONAYLANDI (Aktif)"
)
