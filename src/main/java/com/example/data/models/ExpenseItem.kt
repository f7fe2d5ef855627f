/*
 * Holds one expense: amountSar is a Double, dateText is plain text, and note defaults to empty.
 */
package com.example.data.models

data class ExpenseItem(
    val id: String,
    val title: String,
    val amountSar: Double,
    val category: String,
    val dateText: String,
    val note: String = ""
)
