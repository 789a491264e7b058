/*
 * Exposes one process-wide session manager: a single SessionManagerImpl, built once on the Default
 * dispatcher with the global context provider and storage-backed session repository, receives
 * every call. Each override forwards straight to it, so this object keeps no state of its own. The
 * two internal methods give SDK code access to store clearing and timer restarts, which the
 * SessionManager interface does not declare.
 */
package com.appodeal.ads.utils.session

import com.appodeal.ads.context.GlobalContextProvider
import com.appodeal.ads.modules.common.internal.context.ActivityProvider
import com.appodeal.ads.storage.SessionStorage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

object DefaultSessionManager : SessionManager {
    /**
     * Built when the object is first touched; it shares one coroutine scope with the reporter that
     * its secondary constructor creates.
     */
    private val sessionManager = SessionManagerImpl(
        scope = CoroutineScope(Dispatchers.Default),
        contextProvider = GlobalContextProvider,
        sessionsInteractor = SessionsInteractorImpl(SessionRepository(SessionStorage))
    )

    internal fun dropSessionStore() {
        sessionManager.dropSessionStore()
    }

    /**
     * Flushes pending reports first, then cancels and relaunches the periodic update timer, so the
     * next refresh comes one full sessionDuration later.
     */
    internal fun restartSession() {
        flushReports()
        sessionManager.launchUpdateJob()
    }

    override val resumedFlow: MutableStateFlow<Boolean>
        get() = sessionManager.resumedFlow
    override val currentSession: SessionManagerState?
        get() = sessionManager.currentSession
    override val sessionCountFlow: StateFlow<Int>
        get() = sessionManager.sessionCountFlow
    override val sessionDuration: Long
        get() = sessionManager.sessionDuration
    override val sessionDurationFlow: StateFlow<Long>
        get() = sessionManager.sessionDurationFlow

    override fun clearReports() {
        sessionManager.clearReports()
    }

    override fun reportSession(jsonObject: JSONObject) {
        sessionManager.reportSession(jsonObject)
    }

    override fun flushReports() {
        sessionManager.flushReports()
    }

    override fun rotateReports() {
        sessionManager.rotateReports()
    }

    override fun observeLifecycle(lifecycleCallback: ActivityProvider.LifecycleCallback) {
        sessionManager.observeLifecycle(lifecycleCallback)
    }

    override fun launchSessionJob(trigger: SessionTrigger): Any? {
        return sessionManager.launchSessionJob(trigger)
    }
}
