/*
 * A no-argument callback that passes its captured site to the given selection handler.
 */
package com.example.ui.screens

import com.example.data.models.HolySite

class SelectSiteAction(
    private val onSelectSite: (HolySite) -> Unit,
    private val site: HolySite
) : () -> Unit {
    override fun invoke() {
        onSelectSite(site)
    }
}
