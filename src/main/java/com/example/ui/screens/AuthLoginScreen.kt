/*
 * Collects either login or invite-code registration input in local remembered state and hands it
 * upward through callbacks; it performs no network or storage work itself. One registering flag
 * switches the card between the two forms, and the shared fields keep their values across the
 * switch. Loading and errors come from HacUiState: isAuthLoading shows a spinner and disables
 * submit, and feedbackMessage is shown in red. Three demo buttons skip the form and pass only a
 * role string.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mosque
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.HacCard
import com.example.ui.components.HacTextField
import com.example.ui.components.SectionTitle
import com.example.ui.theme.LocalCustomColors
import com.example.ui.viewmodels.HacUiState

/** E-posta ile giriş, davet koduyla kayıt ve üç demo hesabı. */
@Composable
fun AuthLoginScreen(
    uiState: HacUiState,
    onLogin: (String, String) -> Unit,
    onRegister: (String, String, String, String, String, String, String, String) -> Unit,
    onDemoLogin: (String) -> Unit
) {
    val colors = LocalCustomColors.current
    // Every field is held with remember, so values survive recomposition but start empty again if
    // this composable leaves the composition or the activity is recreated.
    var registering by remember { mutableStateOf(false) }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var fullName by remember { mutableStateOf("") }
    // Holds the invite code typed during registration; login never reads it.
    var code by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var passportNo by remember { mutableStateOf("") }
    var room by remember { mutableStateOf("") }
    var bloodType by remember { mutableStateOf("") }

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(colors.bg).padding(horizontal = 20.dp),
        contentPadding = PaddingValues(vertical = 32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        item {
            Icon(Icons.Filled.Mosque, contentDescription = null, tint = colors.gold, modifier = Modifier.size(56.dp))
            Text("Hac & Umre Rehberi", color = colors.textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Black)
            Text("Hacılar, acenteler ve aileler için", color = colors.textSecondary, fontSize = 12.sp)
        }
        item {
            HacCard(borderColor = colors.gold) {
                SectionTitle(if (registering) "DAVET KODUYLA KAYIT" else "GİRİŞ YAP")
                HacTextField(email, { email = it }, "E-posta")
                // The password transformation only masks what is drawn; the state and the value
                // passed to the callbacks stay in plain text.
                HacTextField(password, { password = it }, "Şifre", visualTransformation = PasswordVisualTransformation())
                // The six extra fields appear only in registration mode. When hidden they keep
                // their values, and login ignores them.
                if (registering) {
                    HacTextField(fullName, { fullName = it }, "Ad Soyad")
                    HacTextField(code, { code = it }, "Davet Kodu")
                    HacTextField(phone, { phone = it }, "Telefon")
                    HacTextField(passportNo, { passportNo = it }, "Pasaport No")
                    HacTextField(room, { room = it }, "Oda No")
                    HacTextField(bloodType, { bloodType = it }, "Kan Grubu")
                }
                // A null message shows nothing. The same message is shown in both modes, so an
                // error from one mode stays visible after toggling until the state clears it.
                uiState.feedbackMessage?.let {
                    Text(it, color = colors.panicRed, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
                }
                if (uiState.isAuthLoading) {
                    CircularProgressIndicator(color = colors.accent, modifier = Modifier.padding(top = 8.dp).size(28.dp))
                }
                // The click sends whichever form is active. The register arguments must stay in
                // the order of the callback type: email, password, fullName, code, phone,
                // passportNo, room, bloodType. No validation happens here, so blank fields go
                // through as empty strings.
                Button(
                    onClick = {
                        if (registering) onRegister(email, password, fullName, code, phone, passportNo, room, bloodType)
                        else onLogin(email, password)
                    },
                    enabled = !uiState.isAuthLoading,
                    modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = colors.gold, contentColor = colors.bg)
                ) {
                    Text(if (registering) "Kayıt Ol" else "Giriş", fontWeight = FontWeight.Black)
                }
                // Toggling flips only the mode flag; none of the typed fields are cleared.
                TextButton(onClick = { registering = !registering }, modifier = Modifier.fillMaxWidth()) {
                    Text(
                        if (registering) "Hesabım var, giriş yapayım" else "Davet kodum var, kayıt olacağım",
                        color = colors.accent, fontSize = 12.sp
                    )
                }
            }
        }
        item {
            HacCard {
                SectionTitle("DEMO HESAPLARI", colors.accent)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.padding(top = 8.dp)) {
                    // Each pair is a role key sent to onDemoLogin and a label shown on the button.
                    // Giving every button weight(1f) splits the row into three equal widths.
                    listOf("super_admin" to "Süper Admin", "agency_admin" to "Acente", "pilgrim" to "Hacı").forEach { (role, label) ->
                        OutlinedButton(onClick = { onDemoLogin(role) }, modifier = Modifier.weight(1f), contentPadding = PaddingValues(4.dp)) {
                            Text(label, color = colors.textPrimary, fontSize = 11.sp)
                        }
                    }
                }
            }
        }
    }
}
