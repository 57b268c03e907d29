/*
 * Renders the lock screen a driver sees when access has lapsed or before any code has been
 * entered, plus a payment card used inside it. UnlockScreen keeps the typed code as local
 * remembered state, normalises each edit, and hands the stored code to onUnlock; whether the
 * attempt succeeds and when busy clears is left to the caller. When lockedUntil is non-null and
 * billing is supplied, PayCard is placed above the code field, and its optional check-again button
 * forwards to onCheckAgain. Payment and access-request pages open through ACTION_VIEW intents
 * started from the current Context.
 */
package app.ixverix.k7iii94n8nkzami3r5v69.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ixverix.k7iii94n8nkzami3r5v69.data.Billing
import app.ixverix.k7iii94n8nkzami3r5v69.data.Dates
import app.ixverix.k7iii94n8nkzami3r5v69.ui.components.PrimaryButton
import app.ixverix.k7iii94n8nkzami3r5v69.ui.components.VSpace
import app.ixverix.k7iii94n8nkzami3r5v69.ui.theme.Izz

/**
 * Shown when access has ended (lockedUntil set) or before an access code was entered.
 * Two paths: pay online (when billing is given), or enter an access code.
 */
@Composable
fun UnlockScreen(
    busy: Boolean,
    lockedUntil: String?,
    onUnlock: (String) -> Unit,
    onSignOut: (() -> Unit)? = null,
    billing: Billing? = null,
    onCheckAgain: (() -> Unit)? = null
) {
    // Held with remember only, so the typed code survives recomposition but not activity
    // recreation; nothing here clears it after onUnlock is called.
    var code by remember { mutableStateOf("") }
    // A non-null lockedUntil alone switches the icon, title, body text and the pay card branch;
    // its content is not checked here.
    val locked = lockedUntil != null
    val ctx = LocalContext.current
    // imePadding on the outer Box shrinks the area when the keyboard opens, and the scrolling
    // Column inside lets the field and Unlock button be scrolled into view.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Izz.bg)
            .systemBarsPadding()
            .imePadding()
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            VSpace(40)
            Box(
                modifier = Modifier
                    .size(84.dp)
                    .clip(RoundedCornerShape(26.dp))
                    .background(Izz.brand.copy(alpha = 0.14f)),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = if (locked) Icons.Filled.Lock else Icons.Filled.LockOpen,
                    contentDescription = null,
                    tint = Izz.brand,
                    modifier = Modifier.size(42.dp)
                )
            }
            VSpace(24)
            Text(
                text = if (locked) "Your access has ended" else "Izziii Driver",
                style = MaterialTheme.typography.headlineLarge,
                textAlign = TextAlign.Center
            )
            VSpace(8)
            // The elvis fallback below only satisfies the type system: this branch runs when
            // locked, which already means lockedUntil is non-null, but the local flag does not
            // smart-cast it.
            Text(
                text = if (locked) {
                    "Your access finished on ${Dates.pretty(Dates.parseIso(lockedUntil ?: ""))}. " +
                        "Pay the monthly fee or enter a new access code to keep driving. " +
                        "Your details and trips are safe."
                } else {
                    "Enter the access code you were given to unlock the app."
                },
                color = Izz.muted,
                textAlign = TextAlign.Center
            )

            // Both conditions are needed: with billing but no lockedUntil the first-time screen
            // shows no pay card, and without billing a locked user gets only the code path; the
            // else spacer fills the gap before the field in that case.
            if (locked && billing != null) {
                VSpace(24)
                PayCard(billing, onCheckAgain)
                VSpace(20)
                Text(
                    "Or enter an access code",
                    style = MaterialTheme.typography.labelLarge,
                    color = Izz.muted
                )
                VSpace(12)
            } else {
                VSpace(32)
            }

            // Big code field.
            BasicTextField(
                value = code,
                onValueChange = {
                    code = it.uppercase()
                        .filter { c -> c.isLetterOrDigit() || c == '-' }
                        .take(24)
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(20.dp))
                    .background(Izz.surface)
                    .then(
                        if (code.isNotEmpty()) {
                            // The border switches to Izz.brand as soon as one character survives
                            // the filter and returns to Izz.outline when the field is emptied.
                            Modifier.border(1.5.dp, Izz.brand, RoundedCornerShape(20.dp))
                        } else {
                            Modifier.border(1.5.dp, Izz.outline, RoundedCornerShape(20.dp))
                        }
                    )
                    .padding(horizontal = 16.dp, vertical = 22.dp),
                textStyle = TextStyle(
                    color = Izz.text,
                    fontSize = 30.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                    letterSpacing = 4.sp,
                    textAlign = TextAlign.Center
                ),
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
                singleLine = true,
                cursorBrush = SolidColor(Izz.brand),
                decorationBox = { inner ->
                    Box(contentAlignment = Alignment.Center) {
                        // The placeholder shares the centred Box with the inner field and is drawn
                        // only while the stored code is empty, so it vanishes on the first
                        // accepted character; inner() is called in every state, or the editable
                        // text would not appear.
                        if (code.isEmpty()) {
                            Text(
                                text = "CODE",
                                color = Izz.muted.copy(alpha = 0.5f),
                                fontSize = 24.sp,
                                fontFamily = FontFamily.Monospace,
                                letterSpacing = 4.sp
                            )
                        }
                        inner()
                    }
                }
            )
            VSpace(20)
            // Every edit passes through uppercase, a filter keeping only letters, digits and
            // hyphens, and a 24-character cap, so typing "ab-12 c" stores "AB-12C"; the button
            // enables from three characters, so "AB" stays disabled and "AB1" enables, and the
            // stored code is passed to onUnlock exactly as kept.
            PrimaryButton(
                text = "Unlock",
                onClick = { onUnlock(code) },
                enabled = code.length >= 3,
                loading = busy
            )
            VSpace(28)
            Row(
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("No code yet?", color = Izz.muted)
                // Launches the request-access page as an ACTION_VIEW intent, using the Context
                // captured from LocalContext during composition.
                TextButton(onClick = {
                    ctx.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse("https://driver-app.example/mw/#request-access"))
                    )
                }) { Text("Request access") }
            }
            // Sign out is offered only when the caller passes a handler; the default null hides
            // it.
            if (onSignOut != null) {
                TextButton(onClick = onSignOut) { Text("Sign out", color = Izz.muted) }
            }
            VSpace(24)
            Text(
                text = "Izziii is software only. You drive as an independent operator with your " +
                    "own driving licence, vehicle licences and insurance.",
                style = MaterialTheme.typography.bodySmall,
                color = Izz.muted.copy(alpha = 0.8f),
                textAlign = TextAlign.Center
            )
        }
    }
}

/**
 * The fee text is read once into fee and reused in the heading and the pay button label, so a
 * feeText of "50" renders "50 / month" and "Pay 50".
 */
@Composable
fun PayCard(billing: Billing, onCheckAgain: (() -> Unit)?) {
    val ctx = LocalContext.current
    val fee = billing.feeText
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(Izz.surface)
            .border(1.5.dp, Izz.brand.copy(alpha = 0.6f), RoundedCornerShape(20.dp))
            .padding(18.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Bottom alignment plus the 6dp bottom padding on the suffix lifts the smaller " / month"
        // text above the row's bottom edge beside the large fee.
        Row(verticalAlignment = Alignment.Bottom) {
            Text(fee, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.displaySmall)
            Text(" / month", color = Izz.muted, modifier = Modifier.padding(bottom = 6.dp))
        }
        VSpace(4)
        Text(
            "Keep every fare. Rent the software, be your own boss.",
            style = MaterialTheme.typography.bodySmall,
            color = Izz.muted
        )
        VSpace(14)
        // A blank payLink, including one made only of spaces, swaps the pay button and its
        // instructions for a contact message, so the card never shows a button with nothing to
        // open.
        if (billing.payLink.isNotBlank()) {
            PrimaryButton(
                text = "Pay $fee",
                onClick = {
                    runCatching {
                        // runCatching drops any exception from starting the activity, such as no
                        // installed app handling the link, so a tap can do nothing instead of
                        // crashing the screen.
                        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(billing.payLink)))
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                icon = Icons.Filled.CreditCard
            )
            VSpace(8)
            Text(
                "Pay with the same name and mobile you use in Izziii. Your access is extended " +
                    "as soon as the payment is confirmed, usually the same day.",
                style = MaterialTheme.typography.bodySmall,
                color = Izz.muted
            )
        } else {
            Text(
                "Payment will open soon. Contact hello@driver-app.example to keep driving.",
                style = MaterialTheme.typography.bodySmall,
                color = Izz.muted
            )
        }
        // The check-again button only calls onCheckAgain and leaves the actual re-check to the
        // caller; it is hidden when no handler is given.
        if (onCheckAgain != null) {
            TextButton(onClick = onCheckAgain, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                Text("I've paid — check again")
            }
        }
        // The referral tip appears only for a positive referralDays; zero or negative values hide
        // it, so 7 renders "earns you 7 free days" while 0 shows nothing.
        if (billing.referralDays > 0) {
            VSpace(4)
            Text(
                "Tip: every driver you invite who joins and goes online earns you " +
                    "${billing.referralDays} free days.",
                style = MaterialTheme.typography.bodySmall,
                color = Izz.green
            )
        }
    }
}
