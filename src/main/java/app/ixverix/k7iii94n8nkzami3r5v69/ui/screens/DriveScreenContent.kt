/*
 * Keeps the vehicle prompt as a top-level ColumnScope lambda, built once and passed by reference
 * as column content.
 */
package app.ixverix.k7iii94n8nkzami3r5v69.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import app.ixverix.k7iii94n8nkzami3r5v69.ui.theme.Izz

internal val addVehicleCardContent: @Composable ColumnScope.() -> Unit = { Text("Add a vehicle to start", color = Izz.brand) }
