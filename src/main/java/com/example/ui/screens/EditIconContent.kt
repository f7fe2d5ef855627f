/*
 * Draws a 14 dp edit pencil tinted with the muted text color from the supplied color set. Calling
 * the instance with no arguments emits the icon into whichever composable invokes it.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ui.theme.CustomAppColors

class EditIconContent(private val colors: CustomAppColors) {
    @Composable
    operator fun invoke() {
        Icon(Icons.Default.Edit, contentDescription = "Fotoğrafı Düzenle", modifier = Modifier.size(14.dp), tint = colors.textMuted)
    }
}
