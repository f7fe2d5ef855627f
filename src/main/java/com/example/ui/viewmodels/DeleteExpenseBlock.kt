/*
 * Removes one expense, identified by id, via a single repository call.
 */
package com.example.ui.viewmodels

import com.example.data.repository.FirebaseRepository

suspend fun deleteExpenseBlock(
    id: String,
) {
    FirebaseRepository.deleteExpense(id)
}
