/*
 * Keeps the withdraw-offer label as a top-level RowScope lambda, built once and reusable as button
 * content.
 */
package app.ixverix.k7iii94n8nkzami3r5v69.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import app.ixverix.k7iii94n8nkzami3r5v69.ui.theme.Izz

internal val withdrawOfferButtonContent: @Composable RowScope.() -> Unit = { Text("Withdraw my offer", color = Izz.muted) }
