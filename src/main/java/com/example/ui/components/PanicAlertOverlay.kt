/*
 * Renders the SOS notice only while isActive is true and otherwise composes nothing. The caller
 * decides when it is active. The overlay itself offers a single way out: the button that calls
 * onResolve.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.LocalCustomColors

/** Full-screen SOS notice drawn above everything while an alert is open; it swallows taps below. */
@Composable
fun PanicAlertOverlay(isActive: Boolean, onResolve: () -> Unit) {
    // The early return means the overlay takes no layout space while no alert is open.
    if (!isActive) return
    val colors = LocalCustomColors.current
    // The empty clickable with no indication consumes every tap on the overlay, so nothing
    // underneath reacts and no ripple appears. Its interaction source is remembered across
    // recompositions. At 95% alpha, the screen behind stays faintly visible.
    Column(
        modifier = Modifier.fillMaxSize().background(colors.panicRed.copy(alpha = 0.95f))
            .clickable(remember { MutableInteractionSource() }, indication = null) {}
            .padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(Icons.Filled.Warning, contentDescription = null, tint = Color.White, modifier = Modifier.size(72.dp))
        Text("ACİL DURUM ALARMI AKTİF", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
        Text(
            "Konumunuz ve bilgileriniz kafile başkanına, acente yöneticisine ve süper admine iletildi. Olduğunuz yerde kalın.",
            color = Color.White, fontSize = 14.sp, textAlign = TextAlign.Center
        )
        // This button is the only element that calls onResolve; tapping elsewhere on the overlay
        // does nothing.
        Button(
            onClick = onResolve,
            colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = colors.panicRed)
        ) {
            Text("Güvendeyim · Alarmı Sonlandır", fontWeight = FontWeight.Black)
        }
    }
}
