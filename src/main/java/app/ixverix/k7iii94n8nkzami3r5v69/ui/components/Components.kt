/*
 * Holds the small building blocks the screens share: filled and outlined buttons, a single-line
 * text field, a date field that opens the system date picker and stores ISO dates, a tinted pill,
 * an upper-case section heading, a rounded surface card, a vertical gap and a top bar with a back
 * arrow. All of them draw with the Izz colours and MaterialTheme.typography.
 */
package app.ixverix.k7iii94n8nkzami3r5v69.ui.components

import android.app.DatePickerDialog
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.ixverix.k7iii94n8nkzami3r5v69.data.Dates
import app.ixverix.k7iii94n8nkzami3r5v69.ui.theme.Izz

import java.util.Calendar
import java.util.Locale

/** Filled button; while loading it shows a spinner instead of the text and ignores taps. */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    icon: ImageVector? = null,
    color: Color = Izz.brand,
) {
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().height(52.dp),
        enabled = enabled && !loading,
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = color, contentColor = Izz.bg,
            disabledContainerColor = Izz.surface2, disabledContentColor = Izz.muted,
        ),
    ) {
        if (loading) {
            CircularProgressIndicator(Modifier.size(20.dp), color = Izz.muted, strokeWidth = 2.dp)
        } else {
            if (icon != null) { Icon(icon, null, Modifier.size(18.dp)); Spacer(Modifier.width(8.dp)) }
            Text(text, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
        }
    }
}

/** Outlined button for the lesser choice beside a PrimaryButton. */
@Composable
fun SecondaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().height(52.dp),
        shape = RoundedCornerShape(14.dp),
        border = BorderStroke(1.dp, Izz.outline),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = Izz.text),
    ) { Text(text, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall) }
}

/** Single-line text field; hint, when given, shows as supporting text under it. */
@Composable
fun Field(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    kb: KeyboardType = KeyboardType.Text,
    hint: String? = null,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = modifier.fillMaxWidth(),
        label = { Text(label) },
        placeholder = if (placeholder.isNotEmpty()) { { Text(placeholder, color = Izz.muted) } } else null,
        supportingText = hint?.let { { Text(it) } },
        keyboardOptions = KeyboardOptions(keyboardType = kb),
        singleLine = true,
        shape = RoundedCornerShape(14.dp),
        colors = fieldColors(),
    )
}

@Composable
private fun fieldColors() = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Izz.text, unfocusedTextColor = Izz.text,
    focusedBorderColor = Izz.brand, unfocusedBorderColor = Izz.outline,
    focusedLabelColor = Izz.brand, unfocusedLabelColor = Izz.muted,
    focusedSupportingTextColor = Izz.muted, unfocusedSupportingTextColor = Izz.muted,
    cursorColor = Izz.brand,
)

/**
 * Date field: a tap opens the system date picker, starting at the stored date or today, and the
 * pick is passed on as "yyyy-MM-dd".
 */
@Composable
fun DateField(value: String, onChange: (String) -> Unit, label: String) {
    val ctx = LocalContext.current
    val shape = RoundedCornerShape(14.dp)
    Column(Modifier.fillMaxWidth()) {
        Text(label, color = Izz.muted, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(4.dp))
        Row(
            Modifier.fillMaxWidth().clip(shape).border(1.dp, Izz.outline, shape)
                .clickable {
                    val cal = Calendar.getInstance()
                    Dates.parseIso(value)?.let { cal.time = it }
                    // The picker's month is zero-based, hence the + 1.
                    DatePickerDialog(ctx, { _, y, m, d -> onChange("%04d-%02d-%02d".format(Locale.US, y, m + 1, d)) },
                        cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
                }
                .padding(horizontal = 16.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                if (value.isBlank()) "Choose a date" else Dates.pretty(Dates.parseIso(value)),
                modifier = Modifier.weight(1f),
                color = if (value.isBlank()) Izz.muted else Izz.text,
                style = MaterialTheme.typography.bodyLarge,
            )
            Icon(Icons.Filled.CalendarMonth, null, Modifier.size(18.dp), tint = Izz.muted)
        }
    }
}

/** Small rounded tag: text in the tint over a faint wash of it. */
@Composable
fun Pill(text: String, tint: Color) {
    Text(
        text,
        modifier = Modifier.clip(RoundedCornerShape(50)).background(tint.copy(alpha = 0.15f))
            .padding(horizontal = 10.dp, vertical = 4.dp),
        color = tint, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium,
    )
}

/** Small muted upper-case heading above a group of content. */
@Composable
fun SectionLabel(text: String, modifier: Modifier = Modifier) {
    Text(
        text.uppercase(), modifier = modifier, color = Izz.muted, fontWeight = FontWeight.Bold,
        letterSpacing = 1.sp, style = MaterialTheme.typography.labelMedium,
    )
}

/** Rounded card on the surface colour with a thin border. */
@Composable
fun SurfaceCard(modifier: Modifier = Modifier, borderColor: Color = Izz.outline, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(Izz.surface)
            .border(1.dp, borderColor, RoundedCornerShape(20.dp)).padding(16.dp),
        content = content,
    )
}

/** Vertical gap of h dp. */
@Composable
fun VSpace(h: Int) {
    Spacer(Modifier.height(h.dp))
}

/** Top bar below the status bar with a back arrow and a title. */
@Composable
fun BackTopBar(title: String, onBack: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 4.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Izz.text) }
        Text(title, color = Izz.text, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
    }
}
