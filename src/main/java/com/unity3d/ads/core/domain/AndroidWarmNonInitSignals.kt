package com.unity3d.ads.core.domain

import com.unity3d.ads.core.data.datasource.PrivacyDeviceInfoDataSource
import com.unity3d.ads.core.extensions.elapsedMillis
import com.unity3d.ads.core.log.Logger
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs the concrete non-init signal warmup work on a warm-up scope and dispatcher.
 * Fire-and-forget: errors are logged and reported through a timing diagnostic, but never propagated.
 * Idempotent: subsequent invocations per instance are no-ops.
 */
class AndroidWarmNonInitSignals(
    private val warmUpScope: CoroutineScope,
    private val ioDispatcher: CoroutineDispatcher,
    private val privacyDeviceInfoDataSource: PrivacyDeviceInfoDataSource,
    private val sendDiagnosticEvent: SendDiagnosticEvent,
    private val logger: Logger,
) : WarmNonInitSignals {

    private val hasBeenInvoked = AtomicBoolean(false)

    override fun invoke() {
        // Only the first caller passes this check. The flag is set before the launch, so a failed
        // warm-up is never retried on this instance.
        if (!hasBeenInvoked.compareAndSet(false, true)) return

        warmUpScope.launch {
            // The timer starts before the switch to ioDispatcher, so both metrics include the wait
            // for that dispatcher.
            val warmUpStartTime = TimeSource.Monotonic.markNow()
            // Cancellation is rethrown; any other failure is captured in the result.
            val warmUpResult = try {
                withContext(ioDispatcher) {
                    privacyDeviceInfoDataSource.warmUp()
                }
                Result.success(Unit)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Result.failure(e)
            }
            warmUpResult.exceptionOrNull()?.let { throwable ->
                logger.error("Failed to warm non-init signals: ${throwable.message}", throwable)
            }
            val executionTimeMetric =
                if (warmUpResult.isSuccess) {
                    "native_warm_non_init_signals_success_time"
                } else {
                    "native_warm_non_init_signals_failure_time"
                }
            // This is sent for both success and failure. Nothing is sent when the warm-up is
            // cancelled.
            sendDiagnosticEvent(
                executionTimeMetric,
                warmUpStartTime.elapsedMillis(),
            )
        }
    }
}
