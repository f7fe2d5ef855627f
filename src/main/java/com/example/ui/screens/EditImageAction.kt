/*
 * A no-argument click callback that stores its captured site into the shared edit-image state.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.models.HolySite

class EditImageAction(
    private val site: HolySite,
    private val editImageSite: MutableState<HolySite>
) : () -> Unit {
    override fun invoke() {
        editImageSite.value = site
    }
}
