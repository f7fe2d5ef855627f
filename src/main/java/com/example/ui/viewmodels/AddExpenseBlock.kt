/*
 * Forwards a new expense under the given user id to the repository's create call, unchanged.
 */
package com.example.ui.viewmodels

import com.example.data.models.ExpenseItem
import com.example.data.repository.FirebaseRepository

suspend fun addExpenseBlock(
    uid: String,
    newExp: ExpenseItem,
) {
    FirebaseRepository.createExpense(uid, newExp)
}
