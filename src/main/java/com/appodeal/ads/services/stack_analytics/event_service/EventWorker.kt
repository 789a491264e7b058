/*
 * Buffers log events in an EventStore and sends them in batches through RequestSender. A batch
 * goes out only when the device is online, the store holds more than defaultReportSize events, the
 * delay timer has expired and an endpoint URL is set. collect drops events above the minimum log
 * level, turns each remaining event into a map with session data, and stores it on the IO scope.
 * Only the caller that wins the reportInProgress flag runs report. A successful send removes the
 * sent events and restarts the delay timer.
 */
package com.appodeal.ads.services.stack_analytics.event_service

import android.content.Context
import com.appodeal.ads.modules.common.internal.log.LogEvent
import com.appodeal.ads.services.stack_analytics.StackAnalyticsService.Companion as logger
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class EventWorker @JvmOverloads constructor(
    context: Context,
    private val dataProvider: SessionProvider,
    private val endpointUrl: String?,
    private val defaultReportSize: Long,
    private val reportDelayMs: Long,
    private val minLogLevel: String?,
    private val eventStore: EventStore = DefaultEventStore()
) {

    /**
     * Job of the send in flight; stop cancels it.
     */
    private var reportJob: Job? = null

    companion object {
        // The store for the worker's coroutine bodies (EventWorkerAddContinuation and the rest).
        @JvmStatic
        fun getEventStore(worker: EventWorker): EventStore = worker.eventStore
    }

    /**
     * The IO scope runs store work and sends; the Default scope runs the delay timer and flow
     * collection.
     */
    private val workerScope: CoroutineScope = CoroutineScope(Dispatchers.IO)
    private val timerScope: CoroutineScope = CoroutineScope(Dispatchers.Default)

    /**
     * Becomes true only after reportDelayMs has elapsed since the timer last started.
     */
    private val delayPassed: AtomicBoolean = AtomicBoolean(false)
    /**
     * Lets only one report run at a time; it is cleared by the early exits in report, after a send
     * finishes, when report throws, and by stop.
     */
    private val reportInProgress: AtomicBoolean = AtomicBoolean(false)

    /**
     * The store's callback runs checkStorage. Starting the timer here makes even the first batch
     * wait reportDelayMs.
     */
    init {
        workerScope.launch {
            eventStore.register(context) {
                checkStorage()
            }
        }
        startReportDelayTimer()
    }

    /**
     * Purges the store when minLogLevel resolves to none, which also happens for a null or unknown
     * name.
     */
    fun checkStorage() {
        logger.log("check storage")
        if (LogLevel.Parser.fromName(minLogLevel) == LogLevel.none) {
            workerScope.launch {
                eventStore.removeAll()
            }
        }
    }

    /**
     * 1. check worker online state;
     * 2. check store size;
     * 3. check delay timer;
     * 4. send events;
     * 5. remove sent events from store;
     */
    fun report() {
        var storeSize = 0L
        return when {
            !dataProvider.isOnline() -> {
                logger.log("report", "stopping: worker offline.")
            }

            // Example: with defaultReportSize 10, a size of 10 stops here and a size of 11 moves
            // on to the next check.
            eventStore.size().also { storeSize = it }.let { it >= 0L && it <= defaultReportSize } -> {
                logger.log("report", "stopping: store size not reached.")
            }

            !delayPassed.get() -> {
                logger.log("report", "stopping: time hasn't passed.")
            }

            endpointUrl.isNullOrEmpty() -> {
                logger.log("report", "stopping: url is null or empty.")
            }

            else -> {
                // Events are removed only after a successful send, so on failure they stay in the
                // store and delayPassed stays true.
                eventStore.takeEvents(defaultReportSize).let { events ->
                    logger.log("report", "default report size: $defaultReportSize, report size: ${events.size}, storeSize: $storeSize")

                    reportJob = workerScope.launch {
                        val request = RequestSender(endpointUrl, dataProvider)
                        request.send(events)
                            .onSuccess {
                                logger.log("request", "onSuccess")
                                eventStore.removeEvents(events.map { logEvent -> logEvent.id })
                                // Restarting the timer makes the next batch wait reportDelayMs
                                // again.
                                startReportDelayTimer()
                            }
                            .onFailure { cause ->
                                logger.log("request", cause.message)
                            }

                        // Clears the flag after the send, whatever its outcome.
                        reportInProgress.compareAndSet(true, false)
                    }
                    logger.log("request")
                    // Returning here skips the also below, so the flag stays set until the
                    // launched send finishes.
                    return
                }
            }
        }.also {
            // Runs only for the early exits, so a later added event can trigger report again.
            reportInProgress.compareAndSet(true, false)
        }
    }

    /**
     * Cancels only the pending send; the scopes, the timer and flow collection keep running.
     */
    fun stop() {
        logger.log("stop", null)
        reportJob?.cancel()
        reportJob = null
        reportInProgress.set(false)
    }

    private fun startReportDelayTimer() {
        logger.log("start report delay timer")
        delayPassed.set(false)
        timerScope.launch {
            delay(reportDelayMs)
            logger.log("report delay timer is ready")
            delayPassed.set(true)
        }
    }

    internal fun collect(logEventFlow: Flow<LogEvent>) {
        logger.log("collect")
        logEventFlow.onEach { event ->
            logger.log("add")
            // check min log level
            if (LogLevel.Parser.fromName(minLogLevel).level < LogLevel.Parser.fromName(event.logLevel).level) return@onEach
            // convert LogEvent to Map<String, Any?>
            val map = mapOf(
                "key" to event.key,
                "event" to event.event,
                "message" to (event.message ?: ""),
                "log_level" to event.logLevel,
                "timestamp" to dataProvider.timestamp(),
                "session_uuid" to dataProvider.sessionUuid(),
                "session_uptime_m" to dataProvider.sessionUptime()
            )

            logger.log("report")
            // init events report
            workerScope.launch {
                // store events to workers store
                eventStore.addEvent(map)
                // check report permissions
                if (reportInProgress.compareAndSet(false, true)) {
                    // report
                    try {
                        report()
                    } catch (throwable: Throwable) {
                        // Clearing the flag here lets later events trigger report again after it
                        // throws.
                        reportInProgress.set(false)
                        logger.log(throwable)
                    }
                }
            }
        }.launchIn(timerScope)
    }
}
