/*
 * Checks a server for a newer JavaScript bundle and installs it under the app's ota files folder.
 * prepare must run first, since open, installedId and install rely on the base URL, timeout and
 * folder it sets. checkForUpdateAsync reads manifest.json and, unless its id equals the installed
 * one, stores it in manifest, which fetchUpdateAsync then needs in order to download and install
 * the bundle it names.
 */
package app.ota

import android.content.Context
import com.caldato.na68.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

sealed class OtaResult {
    enum class Stage { INIT, CHECK, FETCH }
    data class Downloaded(val value: String) : OtaResult()
    data class Skipped(val value: String) : OtaResult()
    /**
     * As a data class it equals Unavailable(stage) only when cause is null, whereas Failure, a
     * plain class, compares by identity.
     */
    data class Unavailable(val stage: Stage, val cause: Throwable? = null) : OtaResult()
    class Failure(val stage: Stage, val cause: Throwable) : OtaResult()
}

internal sealed class CheckResult {
    object Proceed : CheckResult()
    class Skipped(val value: String) : CheckResult()
    class Unavailable(val cause: Throwable) : CheckResult()
    class Error(val cause: Throwable) : CheckResult()
}

internal sealed class FetchResult {
    class Ready(val value: String) : FetchResult()
    object Empty : FetchResult()
    object Failed : FetchResult()
    class Error(val cause: Throwable) : FetchResult()
}

internal object OtaUpdate {
    private lateinit var url: URL
    private var folder: File? = null
    private var timeout = 0
    var manifest: JSONObject? = null

    fun bundle(context: Context) = File(context.filesDir, "ota/bundle").takeIf { it.exists() }

    fun prepare(context: Context) {
        url = URL(context.getString(R.string.ota_url))
        timeout = timeoutMillis(context).toInt()
        folder = File(context.filesDir, "ota").apply { mkdirs() }
    }

    fun reset() {
        manifest = null
    }

    fun release() {
        folder = null
    }

    fun timeoutMillis(context: Context) = context.resources.getInteger(R.integer.ota_timeout_ms).toLong()

    /**
     * Resolves path against the base URL; a path with its own scheme, such as file:b, replaces the
     * base and makes this cast throw ClassCastException.
     */
    fun open(path: String) = (URL(url, path).openConnection() as HttpURLConnection).apply {
        connectTimeout = timeout
        readTimeout = timeout
    }

    fun installedId() = File(folder, "id").takeIf { it.exists() }?.readText()

    /**
     * Writes the bundle before the id, so a failed bundle write keeps the old id and the update is
     * not skipped next time.
     */
    fun install(id: String, bundle: ByteArray) = id.also {
        File(folder, "bundle").writeBytes(bundle)
        File(folder, "id").writeText(id)
    }
}

internal suspend fun checkForUpdateAsync(): CheckResult = withContext(Dispatchers.IO) {
    val body = try {
        // A 404 makes inputStream throw FileNotFoundException, so a missing manifest counts as
        // unavailable.
        OtaUpdate.open("manifest.json").inputStream.use { it.readBytes().decodeToString() }
    } catch (ex: IOException) {
        return@withContext CheckResult.Unavailable(ex)
    }
    try {
        val manifest = JSONObject(body)
        val id = manifest.getString("id")
        // Read only to require a bundle entry; without it this throws and nothing is stored.
        manifest.getString("bundle")
        if (id == OtaUpdate.installedId()) CheckResult.Skipped(id)
        else CheckResult.Proceed.also { OtaUpdate.manifest = manifest }
    } catch (ex: JSONException) {
        CheckResult.Error(ex)
    }
}

internal suspend fun fetchUpdateAsync(): FetchResult = withContext(Dispatchers.IO) {
    // Throws unless a check returned Proceed since the last reset.
    val manifest = OtaUpdate.manifest!!
    try {
        val connection = OtaUpdate.open(manifest.getString("bundle"))
        if (connection.responseCode != HttpURLConnection.HTTP_OK) return@withContext FetchResult.Failed
        val bundle = connection.inputStream.use { it.readBytes() }
        if (bundle.isEmpty()) FetchResult.Empty else FetchResult.Ready(OtaUpdate.install(manifest.getString("id"), bundle))
    } catch (ex: IOException) {
        FetchResult.Error(ex)
    }
}
