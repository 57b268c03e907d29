/*
 * Shows a dialog in which the user writes a report of up to 500 characters and sends it through a
 * callback. The typed text lives in saveable state inside the dialog; the Send button is enabled
 * only once the trimmed text reaches 10 characters, and the callback then gets that trimmed text.
 * The caller owns visibility: the dialog never closes itself after sending or cancelling.
 */
package app.ixverix.k7iii94n8nkzami3r5v69.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.ixverix.k7iii94n8nkzami3r5v69.ui.components.VSpace
import app.ixverix.k7iii94n8nkzami3r5v69.ui.theme.Izz

@Composable
private fun FlagDialog(title: String, onDismiss: () -> Unit, onSend: (String) -> Unit) {
    // Typed text is kept across configuration changes.
    var text by rememberSaveable { mutableStateOf("") }
    // Validity is judged on trimmed text, so padding can't fake the minimum: "   hi there   "
    // trims to 8 characters and stays disabled.
    val ok = text.trim().length >= 10
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = Izz.surface,
        confirmButton = {
            TextButton(onClick = { onSend(text.trim()) }, enabled = ok) {
                Text("Send report", color = if (ok) Izz.red else Izz.muted, fontWeight = FontWeight.Bold)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel", color = Izz.muted) } },
        title = { Text(title) },
        text = {
            Column {
                Text("Tell the Izziii team what happened. The rider does not see this. If you are in danger, call 112.",
                    color = Izz.muted)
                VSpace(12)
                OutlinedTextField(
                    value = text,
                    onValueChange = { if (it.length <= 500) text = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("What happened? (min 10 characters)") },
                    minLines = 4,
                    shape = RoundedCornerShape(16.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = Izz.red, unfocusedBorderColor = Izz.outline, cursorColor = Izz.red,
                    )
                )
                VSpace(6)
                // Once valid, show the length against the 500 limit; otherwise show
                // how far the trimmed text is from the 10-character minimum.
                Text(
                    if (ok) "${text.length}/500" else "At least 10 characters (${text.trim().length}/10)",
                    color = if (ok) Izz.muted else Izz.brand,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    )
}
