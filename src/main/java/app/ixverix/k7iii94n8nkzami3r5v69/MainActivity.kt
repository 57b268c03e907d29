/*
 * The start: asks once for the location and notification permissions, shows AppNavigation in the
 * app's dark theme, and tells the view model when the app is on screen so that it polls the rides
 * only then.
 */
package app.ixverix.k7iii94n8nkzami3r5v69

import android.Manifest
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import app.ixverix.k7iii94n8nkzami3r5v69.data.DriverViewModel
import app.ixverix.k7iii94n8nkzami3r5v69.ui.navigation.AppNavigation
import app.ixverix.k7iii94n8nkzami3r5v69.ui.theme.Izz

class MainActivity : ComponentActivity() {
    private val model: DriverViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // DriverLocation and the poll pick a grant up by themselves, so the answer needs no handling.
        val ask = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}
        if (savedInstanceState == null) ask.launch(listOfNotNull(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            if (Build.VERSION.SDK_INT >= 33) Manifest.permission.POST_NOTIFICATIONS else null,
        ).toTypedArray())
        setContent {
            MaterialTheme(
                colorScheme = darkColorScheme(
                    primary = Izz.brand, onPrimary = Izz.bg, secondary = Izz.green, error = Izz.red,
                    background = Izz.bg, onBackground = Izz.text, surface = Izz.surface, onSurface = Izz.text,
                    surfaceVariant = Izz.surface2, onSurfaceVariant = Izz.muted, outline = Izz.outline,
                ),
            ) { AppNavigation(model) }
        }
    }

    override fun onStart() {
        super.onStart()
        model.setForeground(true)
    }

    override fun onStop() {
        model.setForeground(false)
        super.onStop()
    }
}
