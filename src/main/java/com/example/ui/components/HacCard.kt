/*
 * Provides the shared building blocks for screens: a full-width themed card whose content is a
 * padded column, a section heading that is gold by default, and an outlined text field. All three
 * read their colours from LocalCustomColors at the call site, so they follow the active theme
 * without extra parameters.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.LocalCustomColors

/** The rounded, bordered card every screen is built from, as in HotelFlightScreen. */
@Composable
fun HacCard(
    modifier: Modifier = Modifier,
    borderColor: Color = LocalCustomColors.current.border,
    content: @Composable ColumnScope.() -> Unit
) {
    // fillMaxWidth is appended after the caller's modifier, so the card takes the full width even
    // when the caller passes its own modifier, such as the clip and clickable used for agency
    // cards.
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = LocalCustomColors.current.card),
        border = BorderStroke(1.5.dp, borderColor)
    ) {
        // The content lambda runs in ColumnScope, so children can use column weight and alignment
        // modifiers.
        Column(modifier = Modifier.padding(16.dp), content = content)
    }
}

@Composable
fun SectionTitle(text: String, color: Color = LocalCustomColors.current.gold) {
    Text(text, color = color, fontSize = 13.sp, fontWeight = FontWeight.Black, letterSpacing = 0.8.sp)
}

/** A labelled text field in the theme's colours. */
@Composable
fun HacTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    visualTransformation: VisualTransformation = VisualTransformation.None
) {
    val colors = LocalCustomColors.current
    // The value and onValueChange are passed straight through, so the field keeps no text of its
    // own and the caller's state is the only copy. visualTransformation changes only what is
    // drawn, not the value handed back.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        modifier = modifier.fillMaxWidth(),
        visualTransformation = visualTransformation,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = colors.textPrimary,
            unfocusedTextColor = colors.textPrimary,
            focusedBorderColor = colors.accent,
            unfocusedBorderColor = colors.border,
            focusedLabelColor = colors.accent,
            unfocusedLabelColor = colors.textSecondary
        )
    )
}
