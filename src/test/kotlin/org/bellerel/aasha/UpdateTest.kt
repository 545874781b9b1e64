/*
 * Serves an update feed and an APK from an in-process HTTP server on a free port. Before the
 * activity starts, AppUpdater.feedUrl is pointed at that server. The tests check that Update Now
 * downloads the APK into the cache and starts an install intent through the FileProvider, and that
 * Later closes the dialog. They also check that the installed version code raises no dialog, and
 * that checkForUpdates returns null for the same version, for a body that is not JSON and for a
 * stopped server.
 */
package org.bellerel.aasha

import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.bellerel.aasha.updater.AppUpdater
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class UpdateTest {
    private val apkBytes = "apk".toByteArray()
    private var feed = ""
    @Volatile private var requests = 0
    /**
     * Port 0 lets the system pick a free port. A response length of 0 sends a chunked body of any
     * size.
     */
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
        createContext("/update.json") { requests++; it.sendResponseHeaders(200, 0); it.responseBody.use { out -> out.write(feed.toByteArray()) } }
        createContext("/aasha.apk") { it.sendResponseHeaders(200, 0); it.responseBody.use { out -> out.write(apkBytes) } }
        start()
    }
    private val base = "http://localhost:${server.address.port}"

    private fun offer(versionCode: Int) {
        // The versionCode is what AppUpdater compares against the installed one, and apkUrl points
        // back at this server.
        feed = """{"versionCode": $versionCode, "versionName": "2.1.0", "apkUrl": "$base/aasha.apk"}"""
        AppUpdater.feedUrl = "$base/update.json"
    }

    private val rules = appRule()
    /**
     * The outer rule calls offer(140) when it is applied, before the activity starts. The first
     * test relies on 140 being higher than BuildConfig.VERSION_CODE.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(TestRule { statement, _ -> offer(140); statement }).around(rules.first)
    private val rule = rules.second

    @After
    fun stop() = server.stop(0)

    @Test
    fun newerVersionOffersAnUpdateThatOpensTheInstaller() {
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Update Available")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("A new version (2.1.0)", substring = true).assertExists()
        rule.onNodeWithText("Update Now").performClick()
        // The download runs asynchronously, so the test waits until an activity has been started.
        rule.waitUntil(10_000) { shadowOf(rule.activity).peekNextStartedActivity() != null }
        val intent = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The expected URI is the FileProvider authority followed by the file's path under the
        // cache.
        assertEquals("content://org.bellerel.aasha.fileprovider/updates/update.apk", intent.data.toString())
        // The cached file must hold exactly the bytes the server sent.
        assertEquals("apk", File(app.cacheDir, "updates/update.apk").readText())
        rule.onNodeWithText("Update Available").assertDoesNotExist()
    }

    @Test
    fun laterClosesTheDialogAndTheInstalledVersionIsNotOffered() {
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Later")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Later").performClick()
        rule.onNodeWithText("Update Available").assertDoesNotExist()

        offer(BuildConfig.VERSION_CODE)
        (rule.activityRule as ActivityScenarioRule<*>).scenario.recreate()
        rule.waitUntil(10_000) { requests == 2 }
        Thread.sleep(500)
        rule.waitForIdle()
        rule.onNodeWithText("Update Available").assertDoesNotExist()
    }

    @Test
    fun noUpdateForSameVersionMalformedFeedOrNoServer() = runBlocking {
        val updater = AppUpdater(app)
        offer(126)
        // An equal version code gives null, not an offer.
        assertNull(updater.checkForUpdates(126))
        feed = "<html>"
        // A body that is not JSON gives null rather than an exception.
        assertNull(updater.checkForUpdates(126))
        server.stop(0)
        // With the server stopped the connection fails, and checkForUpdates still returns null.
        assertNull(updater.checkForUpdates(126))
    }
}
