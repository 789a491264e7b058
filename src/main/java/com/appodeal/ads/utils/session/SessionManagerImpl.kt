/*
 * Tracks app sessions from activity lifecycle events and keeps the live state in sessionFlow.
 * launchSessionJob starts collectors on the activity, session-count and duration flows, restores
 * the stored state, sets startedFlag and starts a timer loop that refreshes the session every
 * sessionDuration ms. When an activity resumes, a new session begins only if startStateFlow says
 * NeedToStartNew. A pause arms a timeout that sets it back to NeedToStartNew after
 * sessionDuration. Reporting members not overridden here are delegated to sessionReporter, which
 * also supplies the duration flows.
 */
package com.appodeal.ads.utils.session

import com.appodeal.ads.context.GlobalContextProvider
import com.appodeal.ads.ext.logInternal
import com.appodeal.ads.modules.common.internal.context.ActivityProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean

class SessionManagerImpl(
    private val scope: CoroutineScope,
    private val contextProvider: GlobalContextProvider,
    private val sessionsInteractor: SessionsInteractorImpl,
    private val sessionReporter: SessionReporter
) : SessionManager, SessionReporter by sessionReporter {

    constructor(
        scope: CoroutineScope,
        contextProvider: GlobalContextProvider,
        sessionsInteractor: SessionsInteractorImpl
    ) : this(
        scope,
        contextProvider,
        sessionsInteractor,
        SessionReporterImpl(scope)
    )

    /**
     * Holds the one running timer loop; only launchUpdateJob replaces it.
     */
    private var updateJob: Job? = null
    private val lock = SessionLock()
    /**
     * Set only after restoreFromState, so currentSession returns null before that. incrementCount,
     * pauseSession and refreshSession do nothing until then.
     */
    private val startedFlag: AtomicBoolean = AtomicBoolean(false)

    /**
     * Starts as NeedToStartNew so that the first resumed activity begins a session.
     */
    private val startStateFlow = MutableStateFlow(SessionStartState.NeedToStartNew)
    private enum class SessionStartState { ReadyToUse, NeedToStartNew }

    /**
     * Lazy, so the initial state uses the sessionCountFlow value at first access, not at
     * construction.
     */
    private val sessionFlow by lazy { MutableStateFlow(sessionsInteractor.initialState(sessionCountFlow.value)) }
    override val resumedFlow = MutableStateFlow(false)

    override val currentSession: SessionManagerState?
        get() {
            if (!startedFlag.get()) return null
            // Reading has a side effect: it runs the same updateStarted(value, false) step as the
            // timer's refreshSession before returning.
            sessionFlow.update { value -> sessionsInteractor.updateStarted(value, false) }
            return sessionFlow.value
        }

    override val sessionDuration: Long
        get() = sessionReporter.sessionDuration
    override val sessionDurationFlow: StateFlow<Long>
        get() = sessionReporter.sessionDurationFlow

    /**
     * Returns Unit at once; the collectors, the restore and the timer start run later in scope.
     */
    override fun launchSessionJob(trigger: SessionTrigger): Any? {
        scope.launch {
            observeActivity()
            observeSessionCount()
            observeSessionDuration()
            sessionFlow.update { sessionsInteractor.restoreFromState(it) }
            startedFlag.set(true)
            launchUpdateJob()
        }
        return Unit
    }

    internal fun dropSessionStore() {
        scope.launch {
            sessionsInteractor.clearReports()
            sessionFlow.update { value -> value.copy(sessions = emptyList()) }
        }
        // Logged right away, possibly before the launched clearing has run.
        logInternal("SessionTracker", "Sessions cleared")
    }

    override fun observeLifecycle(lifecycleCallback: ActivityProvider.LifecycleCallback) {
        lock.setLifecycleCallback(lifecycleCallback)
    }

    suspend fun handleActivityState(state: ActivityProvider.State) {
        lock.handleActivityState(state)
    }

    fun incrementCount() {
        if (!startedFlag.get()) return
        sessionFlow.update { value ->
            value.copy(
                currentSession = value.currentSession.copy(count = value.currentSession.count + 1)
            )
        }
    }

    @Synchronized
    internal fun launchUpdateJob() {
        // Cancelling first, under the lock, keeps a single timer loop; observeSessionDuration calls
        // this on every duration change, so the loop restarts with the new value.
        updateJob?.cancel()
        updateJob = scope.launch {
            // Reads the duration on each pass, so a value of 30000 gives a refresh every 30 s
            // until the job is cancelled.
            while (true) {
                val sessionDuration = sessionDurationFlow.value
                logInternal("SessionTracker", "Session update timer started with $sessionDuration ms")
                delay(sessionDuration)
                logInternal("SessionTracker", "Session update timer finished with $sessionDuration ms")
                refreshSession()
            }
        }
    }

    private fun observeActivity() {
        var sessionTimeoutJob: Job? = null
        // Captured by the collector, so the first resumed event keeps the restored start times and
        // later resumes reset them.
        var firstCheck = true
        contextProvider.activityFlow.onEach { state ->
            sessionTimeoutJob?.cancel()
            val isResumed = contextProvider.resumedActivity != null
            if (isResumed) {
                if (firstCheck) firstCheck = false else resetSession()
                // Starts a new session only while the state still asks for one
                while (true) {
                    val oldValue = startStateFlow.value
                    if (oldValue == SessionStartState.NeedToStartNew) beginSession()
                    // If the timeout flips the state between the read and this set, the compare
                    // fails and the loop runs again. For example, it reads ReadyToUse, the timeout
                    // sets NeedToStartNew, the compare fails, and the next pass begins a session.
                    if (startStateFlow.compareAndSet(oldValue, SessionStartState.ReadyToUse)) break
                }
            } else {
                pauseSession()
                // If no resume arrives within sessionDuration ms, the next resume starts a fresh
                // session.
                sessionTimeoutJob = scope.launch {
                    delay(sessionDuration)
                    startStateFlow.value = SessionStartState.NeedToStartNew
                }
            }
            resumedFlow.value = isResumed
            // The lock sees each state after resumedFlow has been updated.
            handleActivityState(state)
        }.launchIn(scope)
    }

    private fun observeSessionCount() {
        sessionCountFlow.onEach { sessionCount ->
            if (sessionFlow.value.sessions.size >= sessionCount) {
                sessionReporter.rotateReports()
            }
        }.launchIn(scope)
    }

    private fun observeSessionDuration() {
        sessionDurationFlow.onEach {
            launchUpdateJob()
        }.launchIn(scope)
    }

    private fun pauseSession() {
        if (startedFlag.get()) {
            sessionFlow.update { value ->
                sessionsInteractor.updateStarted(value, true)
            }
        }
    }

    /**
     * Replaces only the start timestamps; the id and count of the current session are kept.
     */
    private fun resetSession() {
        sessionFlow.update { value ->
            value.copy(
                currentSession = value.currentSession.copy(
                    startWallMs = Clock.currentTimeMillis(),
                    startElapsedMs = Clock.elapsedRealtime()
                )
            )
        }
    }

    private fun beginSession() {
        sessionFlow.update { sessionsInteractor.startNewSession(it, sessionCountFlow.value) }
        // Same threshold as observeSessionCount, checked right after the new session is added.
        if (sessionFlow.value.sessions.size >= sessionCountFlow.value) {
            sessionReporter.rotateReports()
        }
        logInternal("SessionTracker", "New session started: ${sessionFlow.value.currentSession.id}")
    }

    private fun refreshSession() {
        if (startedFlag.get()) {
            sessionFlow.update { value -> sessionsInteractor.updateStarted(value, false) }
        }
    }
}
