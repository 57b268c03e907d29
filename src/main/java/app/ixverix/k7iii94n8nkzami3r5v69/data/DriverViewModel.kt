/*
 * Holds the signed-in driver's whole screen state in one StateFlow, first seeded from a
 * SharedPreferences cache and then kept current from the server through Api. refresh loads the
 * config, the driver and the trip log. While the app is on screen, setForeground runs a loop that
 * calls pollRides, and each pollRides call ends with pollMarket. Each user action launches a
 * coroutine that calls the api, writes the outcome into the state and usually re-polls the rides.
 * storeMe and storeTrips write to the prefs and to the state together, so the cache matches the
 * screen. syncAlertService starts or stops the background alert service after the signed-in or
 * online status may have changed.
 */
package app.ixverix.k7iii94n8nkzami3r5v69.data

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer

/**
 * Every public action returns at once and reports its result through DriverState.message, busy
 * flags or an optional callback, never through a return value.
 */
class DriverViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The one Api instance; its json is also used to encode and decode the cached values below.
     */
    private val api = Api()
    /**
     * Holds the token, the driver and the trips under the KEY_ names; signOut clears the whole
     * file.
     */
    private val prefs = application.getSharedPreferences("izziii", Context.MODE_PRIVATE)

    // A separate store remembering that the driver accepted the community terms.
    // Kept apart from the session prefs, which signing out clears, so a person who
    // already accepted once is not shown the terms again every time they log back in.
    private val termsPrefs = application.getSharedPreferences("izziii_terms", Context.MODE_PRIVATE)
    companion object {
        private const val KEY_ME = "me"
        private const val KEY_TOKEN = "token"
        private const val KEY_TRIPS = "trips"
    }

    /**
     * Read synchronously from the cache so a returning driver sees their last known data before
     * any network call. A missing or undecodable cached driver gives me = null and a default
     * Profile().
     */
    private val _state = MutableStateFlow(
        DriverState(
            token = prefs.getString(KEY_TOKEN, null),
            me = decode(Me.serializer(), prefs.getString(KEY_ME, null)),
            profile = decode(Me.serializer(), prefs.getString(KEY_ME, null))?.profile ?: Profile(),
            trips = decode(ListSerializer(Trip.serializer()), prefs.getString(KEY_TRIPS, null)) ?: emptyList(),
            // Version 2 of the terms is the one that must have been accepted.
            termsAccepted = termsPrefs.getInt("terms_version", 0) >= 2,
        )
    )
    /**
     * Read-only view for the UI; every change goes through _state.update or a direct assignment in
     * signOut.
     */
    val state: StateFlow<DriverState> = _state.asStateFlow()

    init {
        // refresh works in a coroutine, so the syncAlertService call below sees only the cached
        // state; refresh calls it again once the driver has been reloaded.
        refresh()
        syncAlertService()
    }

    /**
     * Polls the rides while the app is on screen: every 5 seconds while there is
     * something to watch, every 30 seconds while the driver is idle.
     */
    fun setForeground(foreground: Boolean) {
        // Cancelling first keeps at most one polling loop alive, and passing false only stops it.
        poller?.cancel()
        if (!foreground) return
        poller = viewModelScope.launch {
            pollRides()
            // Runs until it is cancelled or viewModelScope ends. The wait is chosen from the state
            // after each poll. For example, offline with no active rides and no offers gives 30 s,
            // and a single offer switches it to 5 s.
            while (true) {
                val s = _state.value
                val idle = !s.profile.online && s.active.isEmpty() && s.offers.isEmpty()
                delay(if (idle) 30_000L else 5_000L)
                pollRides()
            }
        }
    }

    private var poller: Job? = null

    /**
     * Keeps the background alert service in step with whether this driver should be
     * reachable: signed in, not locked, and open to rides. Otherwise it is stopped.
     */
    private fun syncAlertService() {
        val s = _state.value
        val app = getApplication<Application>()
        // No token, offline, or locked each stop the service. Only a signed-in, online, unlocked
        // driver starts it.
        if (s.token == null || !s.profile.online || s.locked) {
            RideAlertService.stop(app)
        } else {
            RideAlertService.start(app)
        }
    }

    private suspend fun pollRides() {
        // Returns without polling when there is no session, when the driver has not been loaded
        // yet, or while the account is locked.
        val token = _state.value.token ?: return
        if (_state.value.me == null || _state.value.locked) return
        val s = _state.value
        // Send a fix only while there is something to track, not on every poll all day.
        val tracking = s.profile.online || s.active.isNotEmpty()
        val app = getApplication<Application>()
        // The location updates are started before current is read. When not tracking, at stays
        // null and no position goes to api.rides.
        if (tracking) DriverLocation.start(app)
        val at = if (tracking) DriverLocation.current(app) else null
        // A failed request is swallowed and the previous lists stay on screen. On success the
        // offers go to RideAlarm before the state changes.
        runCatching { api.rides(token, at) }.onSuccess { rides ->
            RideAlarm.onOffers(app, rides.offers)
            _state.update { it.copy(offers = rides.offers, active = rides.active, recent = rides.recent) }
        }
        // The market is polled even if the rides request failed.
        pollMarket(token)
    }

    // Market requests are polled alongside the rides. The driver is alerted once for
    // each request not seen before, but not for the ones already there on the first load.
    private var marketPrimed = false
    /**
     * Ids are only ever added, so a request that leaves and comes back does not buzz again.
     */
    private val seenMarket = mutableSetOf<String>()

    private suspend fun pollMarket(token: String) {
        // Going offline empties the visible list but keeps seenMarket and marketPrimed.
        if (!_state.value.profile.online) {
            if (_state.value.market.isNotEmpty()) _state.update { it.copy(market = emptyList()) }
            return
        }
        // On failure the previous market list is left unchanged.
        val board = runCatching { api.market(token) }.getOrNull() ?: return
        // Example: the first load has A and B, so there is no buzz and the flag is primed. Next
        // poll has A, B and C, C without myOffer, so there is one buzz. Then C again gives no
        // buzz.
        val fresh = board.requests.filter { it.id !in seenMarket && it.myOffer == null }
        if (marketPrimed && fresh.isNotEmpty()) {
            RideAlarm.marketBuzz(getApplication<Application>())
        }
        seenMarket.addAll(board.requests.map { it.id })
        marketPrimed = true
        _state.update { it.copy(market = board.requests, marketType = board.vehicleType) }
    }

    /**
     * acting marks the row in progress, and every outcome clears it. pollRides runs before the
     * message is set so the list already reflects the result.
     */
    fun marketAction(id: String, action: String, amount: Double? = null) {
        val token = _state.value.token ?: return
        viewModelScope.launch {
            _state.update { it.copy(acting = id) }
            try {
                api.marketAction(token, MarketDriverAction(id = id, action = action, amount = amount))
                val msg = when (action) {
                    "accept" -> "You won the ride! Go and pick up the rider."
                    "counter" -> "Your offer was sent. Waiting for the rider's reply."
                    else -> "Your offer was withdrawn."
                }
                pollRides()
                _state.update { it.copy(message = msg, acting = null) }
            } catch (e: ApiException) {
                pollRides()
                // 409 means another driver got the request first or it has ended. Other API errors
                // show the server's own message.
                val msg = if (e.status == 409) "Sorry, this ride has already been taken or has ended." else e.message ?: "Something went wrong."
                _state.update { it.copy(message = msg, acting = null) }
                // Out of credits: refresh the fee screen so the blocked state is shown.
                if (e.status == 402) loadFees()
            } catch (_: Exception) {
                _state.update { it.copy(message = "No connection. Please try again.", acting = null) }
            }
        }
    }

    /** Reloads only the driver's fees, without re-downloading trips and the driver. */
    fun loadFees() {
        // Failures are silent and leave the fees shown before.
        val token = _state.value.token ?: return
        viewModelScope.launch {
            runCatching { api.fees(token) }.getOrNull()?.let { fees ->
                _state.update { it.copy(fees = fees) }
            }
        }
    }

    /**
     * The driver reporting a top-up, which the owner then checks. The fees are
     * reloaded afterwards so the screen reflects the reported payment.
     */
    fun reportTopup(amount: Double, method: String, reference: String, onDone: () -> Unit) {
        val token = _state.value.token ?: return
        // Checked before any network call. For example, a reference of "ab " trims to two
        // characters and is refused.
        if (amount < 1000) { toast("Minimum top-up is MWK 1,000."); return }
        if (reference.trim().length < 3) { toast("Enter the transaction reference (at least 3 characters)."); return }
        viewModelScope.launch {
            _state.update { it.copy(topupBusy = true) }
            try {
                api.topup(token, TopupRequest(amount = amount, method = method, reference = reference.trim()))
                // The top-up already succeeded, so a failed fee reload keeps the old fees instead
                // of reporting an error.
                val fees = runCatching { api.fees(token) }.getOrNull()
                _state.update {
                    it.copy(topupBusy = false, message = "Thank you! Your payment is being checked by the owner.",
                        fees = fees ?: it.fees)
                }
                // Called only on success; on failure the caller stays where it is.
                onDone()
            } catch (e: Exception) {
                _state.update { it.copy(topupBusy = false, message = e.message ?: "Could not send it.") }
            }
        }
    }

    fun rideAction(id: String, action: String, payment: String = "cash", reason: String = "") {
        val token = _state.value.token ?: return
        // Only "flag" needs a reason, counted after trimming.
        if (action == "flag" && reason.trim().length < 10) {
            toast("Explain what happened (at least 10 characters).")
            return
        }
        // Silence the alarm the moment the driver accepts or declines, before the
        // network call is even made.
        if (action == "accept" || action == "decline") {
            RideAlarm.stop(getApplication<Application>())
        }
        viewModelScope.launch {
            _state.update { it.copy(acting = id) }
            try {
                api.rideAction(token, DriverRideAction(id = id, action = action, payment = payment, reason = reason.trim()))
                val msg = when (action) {
                    "accept" -> "Ride accepted. The rider can now see your details."
                    "decline" -> "Declined. We will offer it to another Izziii driver."
                    "complete" -> "Ride completed and saved to your trip log."
                    "cancel" -> "Ride cancelled."
                    "flag" -> "Thank you. Your report was sent to the Izziii team."
                    else -> null
                }
                // Refresh the rides now instead of waiting for the next poll.
                pollRides()
                // A completed ride goes into the trip log; reload it now rather than on
                // the next full refresh.
                if (action == "complete") {
                    // A failure here is ignored; the trip log then updates on the next refresh.
                    runCatching { storeTrips(api.trips(token)) }
                }
                _state.update { it.copy(message = msg ?: it.message, acting = null) }
            } catch (e: Exception) {
                // The rides are re-polled on failure too, so a ride that has gone stale is
                // replaced by the server's view.
                pollRides()
                _state.update { it.copy(message = e.message ?: "Something went wrong.", acting = null) }
            }
        }
    }

    /** The driver has accepted the community terms. */
    fun acceptTerms() {
        // Writes 2, which matches the >= 2 check made when the state is built.
        termsPrefs.edit().putInt("terms_version", 2).apply()
        _state.update { it.copy(termsAccepted = true) }
    }

    /** Clear this driver's own recent rides from the dashboard; the trip log is left as it is. */
    fun clearRecent() {
        val token = _state.value.token ?: return
        viewModelScope.launch {
            try {
                // Uses the ride-action endpoint with the fixed id "recent".
                api.rideAction(token, DriverRideAction(id = "recent", action = "clear"))
                // Drop them locally at once rather than waiting for the next poll.
                _state.update { it.copy(recent = emptyList(), message = "Recent rides cleared. Your trip log has not changed.") }
            } catch (e: Exception) {
                _state.update { it.copy(message = e.message ?: "Could not clear the recent rides.") }
            }
        }
    }

    /**
     * The UI calls this after showing a message so the same message is not shown twice.
     */
    fun consumeMessage() = _state.update { it.copy(message = null) }

    fun toast(msg: String) = _state.update { it.copy(message = msg) }

    fun refresh() {
        viewModelScope.launch {
            // The config is loaded even without a session; its failure is ignored.
            runCatching { api.config() }.getOrNull()?.let { config ->
                _state.update { it.copy(config = config) }
            }
            // Signed out: stop the spinner and fetch nothing more.
            val token = _state.value.token ?: run {
                _state.update { it.copy(loading = false) }
                return@launch
            }
            try {
                // The driver is loaded before the trips. If trips fails, the driver already stored
                // stays stored.
                val me = api.me(token)
                storeMe(me)
                val trips = api.trips(token)
                storeTrips(trips)
                _state.update { it.copy(loading = false, networkError = false) }
                // Runs after storeMe so the online flag it reads is the server's.
                syncAlertService()
                // The fees are best-effort: a failure here must not knock a signed-in
                // driver out of the app, so it is caught on its own.
                runCatching { api.fees(token) }.getOrNull()?.let { f -> _state.update { it.copy(fees = f) } }
            } catch (e: ApiException) {
                if (e.status == 401) {
                    // Only the server refusing the session ends it. Losing signal must not,
                    // so a network failure below keeps the driver signed in and waits.
                    signOut()
                } else {
                    _state.update { it.copy(loading = false, message = e.message) }
                }
            } catch (_: Exception) {
                // A patchy connection is not the same as a bad session: say so, and let
                // the driver retry, rather than throwing their dashboard away.
                _state.update { it.copy(loading = false, networkError = true) }
            }
        }
    }

    /** Exchanges an unlock code for a session token, then reloads everything. */
    fun unlock(code: String, onDone: () -> Unit = {}) {
        viewModelScope.launch {
            _state.update { it.copy(busy = true) }
            try {
                // The current token, which may be null, goes along with the code.
                val response = api.unlock(code.trim(), _state.value.token)
                // Saved before refresh so the session survives a restart. refresh starts its own
                // coroutine, so onDone runs without waiting for the reload.
                prefs.edit().putString(KEY_TOKEN, response.token).apply()
                _state.update { it.copy(token = response.token, loading = true, busy = false) }
                refresh()
                onDone()
            } catch (e: ApiException) {
                _state.update { it.copy(busy = false, message = e.message) }
            } catch (_: Exception) {
                _state.update { it.copy(busy = false, message = "No connection. Check your internet and try again.") }
            }
        }
    }

    /**
     * Saves the driver's profile for them. The outcome is always reported through
     * [DriverState.message], and [onDone] tells the caller whether the save actually
     * happened, so a screen can stay where it is instead of claiming success.
     */
    fun saveProfile(profile: Profile, successMessage: String? = "Saved", onDone: (Boolean) -> Unit = {}) {
        val token = _state.value.token ?: return
        // Taken before the optimistic update below, so a rollback restores what was shown before
        // this call.
        val previous = _state.value.profile
        // Show what the driver typed straight away, so the screen never looks broken
        // behind a spinner. It is rolled back below if the server refuses the change.
        _state.update { it.copy(profile = profile, busy = true) }
        viewModelScope.launch {
            try {
                val me = api.saveProfile(token, profile)
                // storeMe replaces the optimistic profile with the server's copy when the server
                // returns one.
                storeMe(me)
                // A null successMessage also clears any pending message, so nothing is shown;
                // selectVehicle relies on this.
                _state.update { it.copy(busy = false, message = successMessage) }
                onDone(true)
            } catch (e: ApiException) {
                // The server said no, so what the driver just entered did NOT happen.
                // Put them back where they were and say why.
                _state.update { it.copy(profile = previous, busy = false, message = e.message) }
                // On 403 reload the account, exactly as on start-up.
                if (e.status == 403) refresh()
                onDone(false)
            } catch (_: Exception) {
                _state.update {
                    it.copy(profile = previous, busy = false, message = "Could not save — no connection.")
                }
                onDone(false)
            }
        }
    }

    /**
     * Compliance.blockers is checked only when going online. Going offline is never blocked here.
     */
    fun setOnline(online: Boolean) {
        // Give the reason here, before the server has to refuse, rather than after.
        val current = _state.value.profile
        if (online) {
            val blockers = Compliance.blockers(current)
            if (blockers.isNotEmpty()) {
                toast("Fix the items above before going online.")
                return
            }
        }
        val profile = current.copy(online = online)
        // setForeground(true) cancels the running loop and starts a new one, which polls at once
        // and then picks its interval from the new online state.
        saveProfile(profile, if (online) "You are online" else "You are offline") { success ->
            if (success) syncAlertService()
            // Restart a running foreground poll so its interval follows the new state
            // straight away.
            if (success && poller?.isActive == true) setForeground(true)
        }
    }

    fun selectVehicle(id: String) {
        saveProfile(_state.value.profile.copy(activeVehicleId = id), null)
    }

    /**
     * Saves a trip the driver drove outside the app. On success the saved record is
     * merged in immediately without waiting for the next full refresh.
     */
    fun addTrip(trip: Trip, onDone: () -> Unit) {
        // Network or API errors are shown with the exception's message, and onDone is not called.
        val token = _state.value.token ?: return
        viewModelScope.launch {
            _state.update { it.copy(busy = true) }
            try {
                val saved: Trip? = api.addTrip(token, trip)
                // If the server returns nothing, the trip as typed is stored.
                val merged = saved ?: trip
                // Any trip with the same id is dropped and the merged one goes first. For example,
                // saving t2 into [t1, t2] gives [t2, t1].
                val rest = _state.value.trips.filterNot { it.id == merged.id }
                storeTrips(listOf(merged) + rest)
                _state.update { it.copy(busy = false, message = "Trip saved") }
                onDone()
            } catch (e: Exception) {
                _state.update { it.copy(busy = false, message = e.message ?: "Could not save the trip.") }
            }
        }
    }

    /** Removes one of the driver's own external trips. */
    fun deleteTrip(id: String) {
        val token = _state.value.token ?: return
        // Remove it from the screen at once, and put it back only if the server refuses,
        // so a tap does not leave a visible lag behind a spinner.
        val previous = _state.value.trips
        // Removed from both the cache and the screen before the request is sent.
        storeTrips(previous.filterNot { it.id == id })
        viewModelScope.launch {
            runCatching { api.deleteTrip(token, id) }.onFailure {
                // Restores the whole list captured before the delete.
                storeTrips(previous)
                toast("Could not delete the trip.")
            }
        }
    }

    fun signOut() {
        val app = getApplication<Application>()
        // The service and the alarm are stopped before the session data goes, so nothing keeps
        // ringing for a signed-out driver.
        RideAlertService.stop(app)
        RideAlarm.stop(app)
        // Clears only the session file; termsPrefs is a separate file and is left as it is.
        prefs.edit().clear().apply()
        // Keep the terms acceptance: signing out must not mean the person is asked again.
        _state.value = DriverState(
            token = null,
            config = _state.value.config,
            loading = false,
            termsAccepted = _state.value.termsAccepted,
        )
    }

    private fun storeMe(me: Me) {
        prefs.edit().putString(KEY_ME, api.json.encodeToString(Me.serializer(), me)).apply()
        // If the server's driver has no profile, the profile on screen is kept.
        _state.update { it.copy(me = me, profile = me.profile ?: it.profile) }
    }

    private fun storeTrips(trips: List<Trip>) {
        prefs.edit().putString(KEY_TRIPS, api.json.encodeToString(ListSerializer(Trip.serializer()), trips)).apply()
        _state.update { it.copy(trips = trips) }
    }

    /**
     * Both a missing value and any decoding error give null, so a corrupt cache falls back to the
     * defaults instead of crashing on start.
     */
    private fun <T> decode(serializer: KSerializer<T>, raw: String?): T? {
        if (raw == null) return null
        return try {
            api.json.decodeFromString(serializer, raw)
        } catch (_: Throwable) {
            null
        }
    }
}
