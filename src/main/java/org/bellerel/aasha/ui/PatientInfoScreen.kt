/*
 * Renders a scrollable form that collects a patient's name, age and record date before moving on
 * to eye-image capture. The composable keeps no state of its own for name and age: each keystroke
 * goes out through the matching callback, and the caller passes the new value back in. The date is
 * typed as one run of up to eight digits. It is split into day, month and year for the caller,
 * then rebuilt from those three values on the next recomposition. The form can be left forward
 * only through the button or the keyboard's Done action, and both are gated by the same
 * name-and-age check.
 */
package org.bellerel.aasha.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Camera
import androidx.compose.material.icons.outlined.DateRange
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import org.bellerel.aasha.ui.theme.background
import org.bellerel.aasha.ui.theme.border
import org.bellerel.aasha.ui.theme.primary
import org.bellerel.aasha.ui.theme.primaryDark
import org.bellerel.aasha.ui.theme.surface
import org.bellerel.aasha.ui.theme.textMuted
import org.bellerel.aasha.ui.theme.textOnPrimary

/**
 * Every value shown is a parameter and every change is reported through a callback, so the caller
 * owns the form data. If a callback ignores its argument, the field keeps showing the old text.
 */
@Composable
fun PatientInfoScreen(
    patientName: String,
    patientAge: String,
    screeningDay: String,
    screeningMonth: String,
    screeningYear: String,
    onNameChange: (String) -> Unit,
    onAgeChange: (String) -> Unit,
    onDayChange: (String) -> Unit,
    onMonthChange: (String) -> Unit,
    onYearChange: (String) -> Unit,
    onProceedToCapture: () -> Unit,
    onBack: () -> Unit
) {
    // Read once per composition so that both the button and the Done action can drop focus, which
    // closes the keyboard, before handing off to onProceedToCapture.
    val focusManager = LocalFocusManager.current
    // The date plays no part in this check, so an empty or partial date still allows moving on.
    // Age must parse and fall in 1..120: "35" passes, while "0", "121" and "" fail. The empty case
    // fails because toIntOrNull gives null, and null == true is false.
    val isFormValid = patientName.isNotBlank() &&
            patientAge.toIntOrNull()?.let { it in 1..120 } == true

    // Remembered so the scroll offset survives the recompositions caused by each keystroke.
    val scrollState = rememberScrollState()

    // Modifier order matters here. The background fills the whole screen before scrolling is
    // applied, while the padding comes after verticalScroll and so moves with the scrolled
    // content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(background)
            .verticalScroll(scrollState)
            .padding(24.dp)
    ) {
        // Back row
        Spacer(Modifier.height(12.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The fixed 48dp square gives the back arrow a full touch target. The click goes
            // straight to the caller with no focus clearing, unlike the forward paths.
            IconButton(onClick = onBack, modifier = Modifier.size(48.dp)) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Go back",
                    tint = primaryDark
                )
            }
            Spacer(Modifier.width(8.dp))
            Text(
                text = "Patient Details",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                color = primaryDark
            )
        }

        Spacer(Modifier.height(20.dp))

        // Identity card
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = surface),
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
        ) {
            Column(modifier = Modifier.padding(20.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A tinted circle sits behind the person icon; alpha 0.1 keeps the primary
                    // colour faint so the icon in front stays readable.
                    Box(
                        modifier = Modifier
                            .size(40.dp)
                            .clip(CircleShape)
                            .background(primary.copy(alpha = 0.1f)),
                        contentAlignment = Alignment.Center
                    ) {
                        // A null contentDescription marks the icon as decorative, because the
                        // heading beside it already says what the card holds.
                        Icon(
                            imageVector = Icons.Outlined.Person,
                            contentDescription = null,
                            tint = primary,
                            modifier = Modifier.size(22.dp)
                        )
                    }
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Text(
                            text = "Patient Information",
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold,
                            color = primaryDark
                        )
                        Text(
                            text = "Enter details for anaemia record",
                            style = MaterialTheme.typography.bodySmall,
                            color = textMuted
                        )
                    }
                }

                Spacer(Modifier.height(20.dp))

                // Name field
                Text(
                    text = "Patient Full Name",
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = primaryDark
                )
                Spacer(Modifier.height(6.dp))
                // ImeAction.Next with no keyboardActions leaves the key to the default handler,
                // which moves focus on to the next field.
                OutlinedTextField(
                    value = patientName,
                    onValueChange = onNameChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Enter Full Name") },
                    placeholder = { Text("e.g., Ramesh Kumar") },
                    shape = RoundedCornerShape(14.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = primary,
                        unfocusedBorderColor = border,
                        focusedLabelColor = primary
                    ),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Text,
                        imeAction = ImeAction.Next
                    ),
                    singleLine = true
                )

                Spacer(Modifier.height(18.dp))

                // Age field
                Text(
                    text = "Patient Age (Years)",
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = primaryDark
                )
                Spacer(Modifier.height(6.dp))

                // Keystrokes are filtered before they reach the caller. Input is passed on only
                // when it is empty or at most three digits; anything else, such as "4a" or "1000",
                // is dropped with no callback, so the field stays at its previous value. Three
                // digits still allow up to 999, so the 1..120 limit is left to isFormValid.
                OutlinedTextField(
                    value = patientAge,
                    onValueChange = { input ->
                        if (input.isEmpty() || (input.all { it.isDigit() } && input.length <= 3)) {
                            // Receives the whole field text, not just the new character, so typing
                            // 5 after "3" delivers "35".
                            onAgeChange(input)
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Enter Age") },
                    placeholder = { Text("e.g., 35") },
                    shape = RoundedCornerShape(14.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = primary,
                        unfocusedBorderColor = border,
                        focusedLabelColor = primary
                    ),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                        imeAction = ImeAction.Next
                    ),
                    singleLine = true
                )

                Spacer(Modifier.height(18.dp))

                // Date of Record
                Text(
                    text = "Record Date",
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = primaryDark
                )
                Spacer(Modifier.height(6.dp))

                // Raw digits storage, shown through the date mask
                var rawDigits by remember(screeningDay, screeningMonth, screeningYear) {
                    // Rebuilt whenever any of the three date values changes. They are joined as
                    // they are, so a partial "05", "0", "" gives back "050". The result is then
                    // stripped of non-digits and capped at eight characters.
                    mutableStateOf(
                        (screeningDay +
                         screeningMonth +
                         screeningYear
                        ).filter { it.isDigit() }.take(8)
                    )
                }

                // Each edit strips non-digits, caps the text at eight characters, stores it
                // locally, then reports the slices: typing "2503202" gives day "25", month "03"
                // and year "202". The caller's new values change the remember keys, so rawDigits
                // is recreated from them. It matches what was typed only as long as the caller
                // stores the slices unchanged. The mask changes only what is drawn, so the field's
                // value stays plain digits. Done clears focus and proceeds only when the form is
                // valid, matching the button's enabled state.
                OutlinedTextField(
                    value = rawDigits,
                    onValueChange = { input ->
                        val digits = input.filter { it.isDigit() }.take(8)
                        rawDigits = digits
                        onDayChange(digits.take(2))
                        onMonthChange(digits.drop(2).take(2))
                        onYearChange(digits.drop(4).take(4))
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("DD/MM/YYYY") },
                    placeholder = { Text("ddmmyyyy") },
                    leadingIcon = {
                        Icon(Icons.Outlined.DateRange, null, tint = textMuted)
                    },
                    shape = RoundedCornerShape(14.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = primary,
                        unfocusedBorderColor = border,
                        focusedLabelColor = primary
                    ),
                    visualTransformation = DateMaskVisualTransformation(),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                        imeAction = ImeAction.Done
                    ),
                    keyboardActions = KeyboardActions(
                        onDone = {
                            focusManager.clearFocus()
                            if (isFormValid) onProceedToCapture()
                        }
                    ),
                    singleLine = true
                )
            }
        }

        // The gap separates the card from the button. Because the button is inside the scrolled
        // column, it can be scrolled into view on short screens.
        Spacer(Modifier.height(32.dp))

        // Capture button
        Button(
            onClick = {
                focusManager.clearFocus()
                onProceedToCapture()
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
            enabled = isFormValid,
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = primary,
                contentColor = textOnPrimary
            ),
            elevation = ButtonDefaults.buttonElevation(defaultElevation = 4.dp)
        ) {
            // The button's onClick does not recheck isFormValid; it relies on enabled =
            // isFormValid to block clicks while name or age is invalid. The icon has a null
            // description because the label next to it names the action.
            Icon(
                imageVector = Icons.Outlined.Camera,
                contentDescription = null,
                modifier = Modifier.size(20.dp)
            )
            // Keeps the camera icon apart from the label inside the button's row-like content.
            Spacer(Modifier.width(10.dp))
            Text(
                text = "Capture Eye Image",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}
