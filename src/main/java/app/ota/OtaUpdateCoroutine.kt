/*
 * Runs an over-the-air update as one suspend call. It prepares and resets OtaUpdate and reads a
 * timeout, then runs the check step under that timeout. Only when the check returns Proceed does
 * it run the fetch step, under the same timeout. Every outcome or thrown exception becomes an
 * OtaResult tagged with the stage where it ended: INIT, CHECK or FETCH. invoke resets and releases
 * OtaUpdate in a finally block, so cleanup runs after success, failure and cancellation alike.
 */
package app.ota

import android.content.Context
import android.util.Log

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * Runs the OTA check and fetch steps, each under a timeout, and maps every outcome to an [OtaResult].
 */
internal class OtaUpdateCoroutine(
    private val context: Context,
    private val onFetchStart: (() -> Unit)?
) {
    /**
     * runUpdate's result or exception passes through unchanged; only the cleanup is added around
     * it.
     */
    suspend operator fun invoke(): OtaResult {
        return try {
            runUpdate()
        } finally {
            OtaUpdate.reset()
            OtaUpdate.release()
            Log.d("OTAUpdate", "updateAsync process finished and cleaned up.")
        }
    }

    private suspend fun runUpdate(): OtaResult {
        // Declared outside the try so it can be read afterwards; the catch returns, so the
        // compiler knows it is assigned on every path that continues.
        val timeoutMs: Long
        try {
            OtaUpdate.prepare(context)
            OtaUpdate.reset()
            // Check and fetch each get this full timeout, so a 30000 ms value allows up to about
            // 60000 ms in total.
            timeoutMs = OtaUpdate.timeoutMillis(context)
        }
        catch(ex: Exception){
            Log.e("OTAUpdate", "updateAsync Initialization stage failed", ex)
            return OtaResult.Failure(OtaResult.Stage.INIT, ex);
        }

        Log.d("OTAUpdate", "start ota update")
        // withTimeout throws TimeoutCancellationException, a subclass of CancellationException, so
        // it must be caught first; other cancellations are rethrown so the caller's cancellation
        // is not turned into a Failure.
        val checkResult = try {
                withTimeout(timeoutMs) {
                checkForUpdateAsync()
            }
        } catch (timeoutEx: TimeoutCancellationException) {
            Log.e("OTAUpdate", "checkForUpdateAsync timeout", timeoutEx)
            return OtaResult.Failure(OtaResult.Stage.CHECK, timeoutEx)
        }
        catch (ex: CancellationException) { throw ex }
        catch(ex: Exception){
            Log.e("OTAUpdate", "checkForUpdateAsync failed", ex)
            return OtaResult.Failure(OtaResult.Stage.CHECK, ex);
        }

        // Only Proceed goes on to fetch; Error and Unavailable keep the checker's cause, and
        // Skipped keeps its value.
        return when (checkResult) {
            is CheckResult.Error -> {
                OtaResult.Failure(OtaResult.Stage.CHECK, checkResult.cause)
            }

            is CheckResult.Skipped -> {
                OtaResult.Skipped(checkResult.value)
            }

            is CheckResult.Unavailable -> {
                OtaResult.Unavailable(OtaResult.Stage.CHECK, checkResult.cause)
            }

            is CheckResult.Proceed -> {
                fetch(timeoutMs)
            }
        }
    }

    private suspend fun fetch(timeoutMs: Long): OtaResult {
            try {
                Log.d("OTAUpdate", "start ota fetchUpdateAsync")
                // The callback runs before withTimeout starts, so time spent in it does not count
                // against timeoutMs.
                onFetchStart?.invoke()
            } catch (timeoutEx: TimeoutCancellationException) {
                Log.e("OTAUpdate", "checkForUpdateAsync timeout", timeoutEx)
                return OtaResult.Failure(OtaResult.Stage.CHECK, timeoutEx)
            }
            catch(ex: Exception){
                Log.e("OTAUpdate", "updateAsync Initialization stage failed", ex)
                return OtaResult.Failure(OtaResult.Stage.INIT, ex);
            }
            val fetchResult = try {
                withTimeout(timeoutMs) {
                    fetchUpdateAsync()
                }
            } catch (timeoutEx: TimeoutCancellationException) {
                Log.e("OTAUpdate", "fetchUpdateAsync timeout", timeoutEx)
                return OtaResult.Failure(OtaResult.Stage.FETCH, timeoutEx)
            }
            catch (ex: CancellationException) { throw ex }
            catch(ex: Exception){
                Log.e("OTAUpdate", "fetchUpdateAsync failed", ex)
                return OtaResult.Failure(OtaResult.Stage.FETCH, ex);
            }

        // Failed has no cause, so a generic Throwable is created for it; Empty becomes Unavailable
        // without a cause.
        return when (fetchResult) {
            is FetchResult.Error -> {
                OtaResult.Failure(OtaResult.Stage.FETCH, fetchResult.cause)
            }

            is FetchResult.Failed -> {
                OtaResult.Failure(OtaResult.Stage.FETCH, Throwable("Fetch failed"))
            }

            is FetchResult.Empty -> {
                OtaResult.Unavailable(OtaResult.Stage.FETCH)
            }

            is FetchResult.Ready -> {
                OtaResult.Downloaded(fetchResult.value)
            }
        }
    }
}
