/*
 * Renders one site as a row holding a cropped thumbnail, then name, category with visit date and a
 * one-line summary, then a distance label above an edit button. When the site's image URL is
 * blank, a fixed remote photo is loaded instead. The edit button builds an EditImageAction for
 * this site, so tapping it writes the site into the shared editImageSite state for whatever
 * observes that state.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.data.models.HolySite
import com.example.ui.theme.CustomAppColors
import androidx.compose.foundation.layout.ColumnScope

class SiteCardContent(
    private val site: HolySite,
    private val colors: CustomAppColors,
    private val editImageSite: MutableState<HolySite>
) {
    @Composable
    operator fun ColumnScope.invoke() {
        val customImg = site.imageUrl
        // A whitespace-only URL counts as blank, so it also falls back to the fixed photo.
        val loadUrl = if (customImg.isNotBlank()) customImg else "https://images.unsplash.com/photo-1591604129939-f1efa4d9f7fa?auto=format&fit=crop&w=800&q=80"
        // The threshold is strict, so exactly 1000 shows as "1000 m", and only larger values are
        // divided by 1000 and labeled km.
        val distRaw = if (site.distanceMeters > 1000) "${site.distanceMeters / 1000} km" else "${site.distanceMeters} m"

        Row(modifier = Modifier.fillMaxWidth().padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            AsyncImage(model = loadUrl, contentDescription = site.name, modifier = Modifier.size(54.dp).clip(RoundedCornerShape(10.dp)), contentScale = ContentScale.Crop)
            Spacer(modifier = Modifier.width(10.dp))

            // Weight 1f lets this column fill the width left between the thumbnail and the
            // distance column, so long text cannot push the distance out of view.
            Column(modifier = Modifier.weight(1f)) {
                Text(text = site.name, color = colors.textPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Text(text = "${site.category} • ${site.visitDate}", color = colors.gold, fontSize = 10.sp)
                // The summary is cut to a single line to keep every row the same compact height.
                Text(text = site.summary, color = colors.textSecondary, fontSize = 10.sp, maxLines = 1)
            }

            Column(horizontalAlignment = Alignment.End) {
                Text(text = distRaw, color = colors.accent, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                // Keyed on site, remember reuses the same callback across recompositions and only
                // builds a new one when the site changes.
                IconButton(onClick = remember(site) { EditImageAction(site, editImageSite) }, modifier = Modifier.size(24.dp)) {
                    Icon(Icons.Default.Edit, contentDescription = "Fotoğrafı Düzenle", modifier = Modifier.size(14.dp), tint = colors.textMuted)
                }
            }
        }
    }
}
