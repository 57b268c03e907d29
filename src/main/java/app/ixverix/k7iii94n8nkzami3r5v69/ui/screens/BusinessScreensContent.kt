/*
 * Holds fixed Compose content as top-level lambdas, so each is built once and can be passed by
 * reference into a composable slot. Lambdas with a RowScope receiver fit a button's content slot,
 * and those without a receiver fit plain slots such as a dialog title or body.
 */
package app.ixverix.k7iii94n8nkzami3r5v69.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.ixverix.k7iii94n8nkzami3r5v69.ui.theme.Izz

internal val signOutButtonContent: @Composable RowScope.() -> Unit = { Text("Sign out", color = Izz.red) }

internal val cancelButtonContent: @Composable RowScope.() -> Unit = { Text("Cancel") }

internal val signOutDialogTitle: @Composable () -> Unit = { Text("Sign out?") }

internal val signOutDialogText: @Composable () -> Unit = { Text("You will need an access code to sign in again on this phone.") }

/**
 * Emits nothing, so any slot given this lambda shows no content.
 */
internal val emptyBusinessContent: @Composable () -> Unit = {  }

internal val removeButtonContent: @Composable RowScope.() -> Unit = { Text("Remove", color = Izz.red) }

/**
 * The icon's content description is null, so screen readers announce only the text, and its 6 dp
 * start padding spaces it from the label.
 */
internal val openMalawiPagesButtonContent: @Composable RowScope.() -> Unit = { Text("Open Malawi pages", color = Izz.brand); Icon(Icons.AutoMirrored.Filled.OpenInNew, null, Modifier.padding(start = 6.dp), tint = Izz.brand) }

internal val openIzziiiMalawiButtonContent: @Composable RowScope.() -> Unit = { Text("Open Izziii Malawi", color = Izz.brand); Icon(Icons.AutoMirrored.Filled.OpenInNew, null, Modifier.padding(start = 6.dp), tint = Izz.brand) }
