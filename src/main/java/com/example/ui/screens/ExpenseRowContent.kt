/*
 * Draws one expense as a padded row inside a Column: a tinted round shopping-bag badge, the title
 * over a category and date line, the SAR amount with a lira figure converted using the rate in
 * uiState, and a delete button. Tapping delete only hands the expense id to onDeleteExpense.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.models.ExpenseItem
import com.example.ui.theme.CustomAppColors
import com.example.ui.viewmodels.HacUiState

@Composable
internal fun ColumnScope.ExpenseRowContent(exp: ExpenseItem, colors: CustomAppColors, uiState: HacUiState, onDeleteExpense: (String) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // A 38dp circle filled with gold at 15% alpha behind a 20dp gold icon, so the badge is
        // lighter than its icon.
        Box(Modifier.size(38.dp).clip(CircleShape).background(colors.gold.copy(alpha = 0.15f)), contentAlignment = Alignment.Center) {
            Icon(Icons.Default.ShoppingBag, null, Modifier.size(20.dp), tint = colors.gold)
        }
        Spacer(Modifier.width(12.dp))
        // Weight 1 gives this column all leftover width, pushing the amount column and delete
        // button to the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(exp.title, color = colors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text(exp.category + " • " + exp.dateText, color = colors.textSecondary, fontSize = 10.sp)
        }
        Column(horizontalAlignment = Alignment.End) {
            Text("${exp.amountSar} SAR", color = colors.gold, fontSize = 14.sp, fontWeight = FontWeight.Black)
            // Approximate amount in Turkish lira
            val tlAmt = String.format("%.1f", exp.amountSar * uiState.sarToTryRate)
            // The lira figure is the SAR amount times the rate, rounded to one decimal, e.g. 120
            // at a rate of 8.5 shows "≈ 1020.0 TL"; String.format uses the default locale, so the
            // decimal mark may vary.
            Text("≈ $tlAmt TL", color = colors.textMuted, fontSize = 10.sp)
        }
        // Keyed on the callback and the expense, so the click lambda is kept across recompositions
        // and rebuilt only when either changes.
        IconButton(onClick = remember(onDeleteExpense, exp) {
            { onDeleteExpense(exp.id) }
        }, modifier = Modifier.size(28.dp)) {
            Icon(Icons.Default.Delete, null, tint = colors.textMuted)
        }
    }
}
