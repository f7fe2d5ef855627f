/*
 * A no-argument callback that writes its captured category into the shared selected-category
 * state.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

class SelectCategoryAction(
    private val cat: String,
    private val selectedCategory: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        selectedCategory.value = cat
    }
}
