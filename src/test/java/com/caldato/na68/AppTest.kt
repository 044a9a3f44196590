/*
 * Runs the app under Robolectric and checks its React Native wiring, splash dialog, back handling
 * and over-the-air updates. Update tests serve text from a local HTTP server, with routes mapping
 * each path to a body, and first wait for the update run started with the application, so it
 * cannot overlap their own runs on the shared updater object.
 */
package com.caldato.na68

import android.content.res.Configuration
import android.os.Build
import android.view.ViewGroup
import app.ota.OtaResult.*
import app.ota.OtaUpdateCoroutine
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.*
import org.robolectric.util.ReflectionHelpers.setStaticField
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app get() = RuntimeEnvironment.getApplication() as MainApplication
    private val routes = mutableMapOf<String, String>()
    private var server: HttpServer? = null

    private fun serve() {
        server = HttpServer.create(InetSocketAddress("localhost", 8765), 0).apply {
            createContext("/") { ex ->
                val route = routes[ex.requestURI.path]
                // Unknown paths get 404 and an empty body; length 0 tells HttpServer to send a
                // chunked body of any length.
                ex.sendResponseHeaders(if (route == null) 404 else 200, 0)
                ex.responseBody.write((route ?: "").toByteArray())
                ex.close()
            }
            start()
        }
    }

    @After
    fun stop() {
        server?.stop(0)
    }

    private fun awaitStartRun() {
        // Polls 500 times at 20 ms, about 10 seconds, for the start run's finished log line.
        repeat(500) { if (ShadowLog.getLogsForTag("OTAUpdate").any { it.msg.contains("finished") }) return else Thread.sleep(20) }
        fail()
    }

    private fun update(onFetchStart: (() -> Unit)? = null) = runBlocking { OtaUpdateCoroutine(app, onFetchStart)() }

    @Test
    fun startRunsOtaUpdateInBackground() {
        awaitStartRun()
    }

    @Test
    fun reactHostHandsOnAppSettings() {
        val host = app.reactNativeHost
        assertEquals(".expo/.virtual-metro-entry", host.getJSMainModuleName())
        assertFalse(host.getUseDeveloperSupport())
        // No update is installed yet, so no bundle path is expected.
        assertNull(host.getJSBundleFile())
        assertSame(app.reactHost, app.reactHost)
    }

    @Test
    fun launchShowsSplashOnceAndMainComponent() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        assertEquals(R.style.AppTheme, activity.themeResId)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals("main", activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0).tag)
        controller.recreate()
        // Recreating the activity must not show the splash again.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun backMovesTaskBackOn30AndFinishesAbove() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun configurationChangeReachesReactHost() {
        val config = Configuration()
        app.onConfigurationChanged(config)
        assertSame(config, app.reactHost.configuration)
    }

    @Test
    fun otaDownloadsNewUpdateThenSkipsIt() {
        awaitStartRun()
        serve()
        routes["/manifest.json"] = """{"id": "u1", "bundle": "b.js"}"""
        routes["/b.js"] = "run()"
        var fetchStarted = false
        assertEquals(Downloaded("u1"), update { fetchStarted = true })
        assertTrue(fetchStarted)
        // The host now points at the installed file, which holds the served text.
        assertEquals("run()", File(app.reactNativeHost.getJSBundleFile()!!).readText())
        // The same manifest id u1 now matches the installed id.
        assertEquals(Skipped("u1"), update())
    }

    @Test
    fun otaFaultsMapToStages() {
        awaitStartRun()
        // No server runs yet, so the connection fails during the check.
        assertEquals(Stage.CHECK, (update() as Unavailable).stage)
        serve()
        routes["/manifest.json"] = "not json"
        assertEquals(Stage.CHECK, (update() as Failure).stage)
        // file:b resolves to a non-HTTP URL and b.js has no route, giving 404; both fail while
        // fetching.
        for (bundle in listOf("file:b", "b.js")) {
            routes["/manifest.json"] = """{"id": "u2", "bundle": "$bundle"}"""
            assertEquals(Stage.FETCH, (update() as Failure).stage)
        }
        // An empty bundle counts as unavailable, not a failure, and nothing is installed.
        routes["/b.js"] = ""
        assertEquals(Unavailable(Stage.FETCH), update())
    }
}
