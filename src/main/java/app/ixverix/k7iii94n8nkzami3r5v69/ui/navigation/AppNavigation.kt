/*
 * Picks the driver's screen from a single state flow held by DriverViewModel. AppNavigation checks
 * a fixed sequence of gates (terms, ban, missing token, account not loaded, locked, onboarding),
 * and only once all of them pass does it hand off to MainNav. MainNav owns a NavController with
 * five bottom-bar tab roots plus full-page sub-screens, and it wires each screen's callbacks to
 * model methods. Both composables collect the same state, so any model update recomposes both the
 * gate and the visible screen. A message placed in state is shown as a snackbar and then cleared
 * through the model.
 */
package app.ixverix.k7iii94n8nkzami3r5v69.ui.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Store
import androidx.compose.material.icons.filled.TimeToLeave
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController

import app.ixverix.k7iii94n8nkzami3r5v69.data.DriverViewModel
import app.ixverix.k7iii94n8nkzami3r5v69.ui.screens.AccessScreen
import app.ixverix.k7iii94n8nkzami3r5v69.ui.screens.BannedScreen
import app.ixverix.k7iii94n8nkzami3r5v69.ui.screens.BusinessScreen
import app.ixverix.k7iii94n8nkzami3r5v69.ui.screens.CardScreen
import app.ixverix.k7iii94n8nkzami3r5v69.ui.screens.DriveScreen
import app.ixverix.k7iii94n8nkzami3r5v69.ui.screens.FeesScreen
import app.ixverix.k7iii94n8nkzami3r5v69.ui.screens.JobsScreen
import app.ixverix.k7iii94n8nkzami3r5v69.ui.screens.PaymentsScreen
import app.ixverix.k7iii94n8nkzami3r5v69.ui.screens.ProfileScreen
import app.ixverix.k7iii94n8nkzami3r5v69.ui.screens.RatesScreen
import app.ixverix.k7iii94n8nkzami3r5v69.ui.screens.StateScreen
import app.ixverix.k7iii94n8nkzami3r5v69.ui.screens.TermsScreen
import app.ixverix.k7iii94n8nkzami3r5v69.ui.screens.TripsScreen
import app.ixverix.k7iii94n8nkzami3r5v69.ui.screens.UnlockScreen
import app.ixverix.k7iii94n8nkzami3r5v69.ui.screens.VehiclesScreen
import app.ixverix.k7iii94n8nkzami3r5v69.ui.screens.jobCount
import app.ixverix.k7iii94n8nkzami3r5v69.ui.screens.jobsTabLabel
import app.ixverix.k7iii94n8nkzami3r5v69.ui.theme.Izz

/**
 * Each route string here must match a composable route in MainNav's NavHost, because bar
 * visibility and selection are decided by plain string equality. The jobs entry has an empty label
 * because MainNav replaces it at render time.
 */
private data class Tab(val route: String, val label: String, val icon: ImageVector)

private val TABS = listOf(
    Tab("drive", "Drive", Icons.Filled.TimeToLeave),
    Tab("jobs", "", Icons.Filled.Inbox),       // label comes from jobsTabLabel()
    Tab("trips", "Trips", Icons.Filled.Receipt),
    Tab("card", "My QR card", Icons.Filled.QrCode2),
    Tab("business", "Business", Icons.Filled.Store),
)

/**
 * App entry shell: terms gate → banned → unlock/locked → onboarding →
 * 5-tab main nav. State lives in [DriverViewModel]; this composable is
 * layout + navigation only.
 */
@Composable
fun AppNavigation(model: DriverViewModel = viewModel()) {
    // Collection pauses while the lifecycle is below STARTED, so gates are re-evaluated from the
    // latest state when the app returns to the foreground.
    val s by model.state.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }

    // Show pending messages as snackbars.
    LaunchedEffect(s.message) {
        // showSnackbar suspends until the snackbar is dismissed or times out, and only then is
        // consumeMessage called. Clearing the message changes the effect key to null, so the
        // effect restarts and does nothing. If a different message arrives while one is showing,
        // the effect is cancelled before its consumeMessage runs, and the new message is shown and
        // consumed instead.
        s.message?.let { snackbarHostState.showSnackbar(it); model.consumeMessage() }
    }

    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = Izz.bg,
    ) { pad ->
        // Screens manage their own insets; only the bottom padding is applied here.
        Box(Modifier.fillMaxSize().padding(bottom = pad.calculateBottomPadding()), contentAlignment = Alignment.TopStart) {
            // The first true branch wins, so order sets priority. For example, a banned user who
            // has not accepted the terms sees TermsScreen, not BannedScreen. By the time the
            // locked branch is reached, me is non-null because branch 4 already caught null.
            when {
                // 1. Can't use the app without accepting the terms.
                !s.termsAccepted -> TermsScreen(onAccept = model::acceptTerms)
                // 2. Banned accounts are blocked.
                s.banned -> BannedScreen()
                // 3. No token → the unlock screen is the only thing they see.
                s.token == null -> UnlockScreen(
                    busy = s.busy, lockedUntil = null, onUnlock = { model.unlock(it) },
                )
                // 4. Token set but account still loading.
                s.me == null -> Box(
                    Modifier.fillMaxSize().background(Izz.bg),
                    contentAlignment = Alignment.Center,
                ) {
                    // The spinner shows while loading is in progress. If loading ends and me is
                    // still null, the driver gets the unlock screen with a refresh option instead
                    // of an endless spinner.
                    if (s.loading) CircularProgressIndicator(color = Izz.brand)
                    else UnlockScreen(busy = s.busy, lockedUntil = null, onUnlock = { model.unlock(it) }, onCheckAgain = model::refresh)
                }
                // 5. Locked account → unlock and payment view.
                s.locked -> UnlockScreen(
                    busy = s.busy, lockedUntil = s.me?.accessUntil ?: "", onUnlock = { model.unlock(it) },
                    onSignOut = model::signOut, billing = s.me?.billing, onCheckAgain = model::refresh,
                )
                // 6. First-run profile completion.
                s.needsOnboarding -> ProfileScreen(
                    initial = s.profile, onboarding = true, busy = s.busy,
                    onSave = { model.saveProfile(it, "Welcome to Izziii") }, onBack = null,
                )
                // 7. The app proper.
                else -> MainNav(model)
            }
        }
    }
}

/**
 * This is only composed once every gate in AppNavigation passes, so the token is set and me is
 * loaded here. If a gate flips (for example, the account becomes locked), MainNav leaves
 * composition and its remembered NavController is dropped, so re-entry starts again at drive.
 */
@Composable
private fun MainNav(model: DriverViewModel) {
    val s by model.state.collectAsStateWithLifecycle()
    val nav = rememberNavController()
    val backStack by nav.currentBackStackEntryAsState()
    // The route is null until the graph is attached, so no tab matches and the bottom bar stays
    // hidden for that first frame.
    val route = backStack?.destination?.route
    // Back action for sub-screens.
    val onBack: () -> Unit = { nav.popBackStack() }
    // Opens a tab root, from the bottom bar or the Drive tab's jobs banner.
    val toTab: (String) -> Unit = { tabRoute ->
        nav.navigate(tabRoute) {
            // Popping to the start destination with saveState, and
            // navigating with restoreState, gives each tab its own saved
            // back stack. Switching tabs therefore never piles
            // destinations on top of each other. launchSingleTop keeps a
            // reselected tab from pushing a duplicate copy.
            popUpTo(nav.graph.findStartDestination().id) { saveState = true }
            launchSingleTop = true
            restoreState = true
        }
    }

    Scaffold(
        bottomBar = {
            // Bottom bar shows only on the 5 tab roots; sub-screens are full pages.
            if (TABS.any { it.route == route }) {
                NavigationBar(containerColor = Izz.surface) {
                    TABS.forEach { tab ->
                        val selected = route == tab.route
                        NavigationBarItem(
                            selected = selected,
                            onClick = { toTab(tab.route) },
                            icon = {
                                if (tab.route == "jobs" && jobCount(s) > 0) {
                                    // The badge appears only when jobCount is above zero;
                                    // otherwise the plain icon is used.
                                    BadgedBox(badge = { Badge { Text(jobCount(s).toString()) } }) {
                                        Icon(tab.icon, null)
                                    }
                                } else Icon(tab.icon, null)
                            },
                            label = { Text(if (tab.route == "jobs") jobsTabLabel() else tab.label) },
                            colors = NavigationBarItemDefaults.colors(
                                indicatorColor = Izz.brand,
                                selectedIconColor = Izz.bg,
                                selectedTextColor = Izz.brand,
                                unselectedIconColor = Izz.muted,
                                unselectedTextColor = Izz.muted,
                            ),
                        )
                    }
                }
            }
        },
        containerColor = Izz.bg,
    ) { pad ->
        // Only bottom padding here: screens manage their own insets.
        NavHost(
            navController = nav,
            startDestination = "drive",
            modifier = Modifier.padding(bottom = pad.calculateBottomPadding()),
        ) {
            composable("drive") {
                DriveScreen(
                    s = s,
                    onOnlineChange = model::setOnline,
                    onVehicles = { nav.navigate("vehicles") },
                    onRide = model::rideAction,
                    onClearRecent = model::clearRecent,
                    onFees = { nav.navigate("fees") },
                    onStartQueue = { toTab("jobs") },
                )
            }
            composable("jobs") {
                // Arguments are positional: state, the online flag from the profile, then the
                // ride and market action handlers.
                JobsScreen(s, s.profile.online, model::rideAction, model::marketAction)
            }
            composable("trips") { TripsScreen(s, { t, done -> model.addTrip(t, done) }, model::deleteTrip) }
            composable("card") {
                // Only the preferences change. The current profile is copied with the new
                // preferences and saved with a null second argument, so this screen stays open
                // after saving.
                CardScreen(s) { prefs -> model.saveProfile(s.profile.copy(card = prefs), null) }
            }
            composable("business") {
                // Routes passed through onNavigate are used as given, so they must be ones
                // registered in this NavHost (profile, vehicles, rates, payments, state, fees,
                // access or a tab).
                BusinessScreen(s, onNavigate = { nav.navigate(it) }, onSignOut = model::signOut)
            }
            composable("profile") {
                // The saveProfile callback receives a success flag. The page pops only when it is
                // true, so a failed save keeps the driver on the form with their edits.
                ProfileScreen(s.profile, onboarding = false, busy = s.busy,
                    onSave = { dp -> model.saveProfile(dp) { if (it) nav.popBackStack() } }, onBack = onBack)
            }
            composable("vehicles") {
                // Same save-then-pop-on-success pattern as profile. Vehicle edits go through the
                // same saveProfile call.
                VehiclesScreen(s.profile, s.busy,
                    onSave = { dp -> model.saveProfile(dp) { if (it) nav.popBackStack() } }, onBack = onBack)
            }
            composable("rates") {
                // Unlike the profile and vehicles pages, RatesScreen receives the whole state, but
                // it saves through the same success-gated pop.
                RatesScreen(s, onSave = { dp -> model.saveProfile(dp) { if (it) nav.popBackStack() } }, onBack = onBack)
            }
            composable("payments") {
                PaymentsScreen(s.profile, s.busy,
                    onSave = { dp -> model.saveProfile(dp) { if (it) nav.popBackStack() } }, onBack = onBack)
            }
            // Read-only page: it gets only the profile's state value and a back action.
            composable("state") { StateScreen(s.profile.state, onBack = onBack) }
            composable("fees") {
                // Keyed on Unit, so fees are refreshed once each time this destination enters
                // composition, not on every recomposition.
                LaunchedEffect(Unit) { model.loadFees() }
                FeesScreen(s, onTopup = model::reportTopup, onBack = onBack)
            }
            // AccessScreen reuses the same unlock action as the gate screens, from inside the main
            // app.
            composable("access") { AccessScreen(s, onUnlock = { model.unlock(it) }, onBack = onBack) }
        }
    }
}
