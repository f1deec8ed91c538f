/*
 * Tests the update check against the site helper, whose version fields and online flag each test
 * sets, and the face screens. The update tests follow the dialog, the download and the install
 * intent through the FileProvider. They also cover the unknown-sources settings page, a failed
 * download that offers the browser, and manual check results. The face tests render the
 * full-screen face in native graphics and compare mirrored pixels, then check the landscape layout
 * and keepScreenOn.
 */
package com.solvevex.phonebuddy

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.Settings
import android.view.ViewGroup
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class UpdateAndFaceTest : AppHarness() {
    /**
     * Advertises build 39 / 0.17.0, above the installed 0.16.0 that the dialog reports, so the
     * check at launch finds an update.
     */
    private fun newerVersion() {
        site.versionCode = 39
        site.versionName = "0.17.0"
    }

    // J17: the silent check opens the dialog for a newer version; 立即更新 downloads and opens the
    // installer through the FileProvider.
    @Test fun newerVersionIsDownloadedAndInstalled() {
        newerVersion()
        // With installs allowed, 立即更新 goes straight to download and install instead of the
        // settings page tested next.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        launch()
        waitFor("发现新版本（39）")
        waitFor("当前 0.16.0　→　最新 0.17.0")
        waitFor("· 待命更省电")
        click("立即更新")
        lateinit var install: Intent
        // Polls the started-activity queue and captures the intent once one appears, so the
        // assertions below can read it.
        waitUntil { shadowOf(app).nextStartedActivity?.also { install = it } != null }
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://com.solvevex.phonebuddy.fileprovider/updates/xiaoyao-new.apk", install.data.toString())
        // The dialog closes once the installer has been started.
        waitUntil { nodes("发现新版本").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun withoutInstallPermissionTheSystemPageOpens() {
        newerVersion()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        launch()
        waitFor("发现新版本（39）")
        click("立即更新")
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
    }

    @Test fun failedDownloadSaysWhyAndOffersTheBrowser() {
        newerVersion()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        launch()
        waitFor("发现新版本（39）")
        // Going offline only after the dialog is up makes just the download fail; the expected
        // status is 503.
        site.online = false
        click("立即更新")
        waitFor("下载失败（503）")
        click("用浏览器下载")
        val view = shadowOf(app).nextStartedActivity
        // The browser link is the site base plus the APK name carrying version 0.17.0.
        assertEquals(site.base + "xiaoyao-0.17.0.apk", view.data.toString())
    }

    @Test fun updateButtonSaysUpToDateOrWhyItFailed() {
        launch()
        click("设置")
        click("检查更新")
        waitFor("已是最新版本")
        // Offline, a manual check shows the 503 failure and opens no dialog.
        site.online = false
        click("检查更新")
        waitFor("检查失败：服务器返回 503")
        assertTrue(nodes("发现新版本").fetchSemanticsNodes().isEmpty())
    }

    // J18: the full-screen face, its mic and hint, and × to leave. While listening, the rings are
    // centred on the eyes, so the band of the eyes mirrors itself.
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun bigFaceModeListensAndLeaves() {
        recognizerAvailable()
        launch()
        click("大字模式")
        waitFor("没连上电脑")
        click("🎤")
        waitFor("在听…说完停一下")
        val root = activity().window.decorView
        // Draws the whole decor view into an ARGB bitmap; real pixels need the native graphics
        // mode set above.
        val face = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
        val w = face.width
        // Scans rows from 25% to 60% of the height; a height of 800 gives rows 200 to 479. Each
        // pixel in the left half is compared with its mirror at w-1-x.
        val uneven = (face.height * 25 / 100 until face.height * 60 / 100).sumOf { y ->
            (0 until w / 2).count { x ->
                val a = face.getPixel(x, y)
                val b = face.getPixel(w - 1 - x, y)
                (0..16 step 8).any { shift -> abs((a shr shift and 255) - (b shr shift and 255)) > 24 }
            }
        }
        assertEquals(0, uneven)
        // Feeds an empty recognition result before leaving with ×.
        recognize("")
        click("×")
        waitFor("电脑：未连接")
    }

    // J19: landscape shows the status, the face with its state, the talk button, and keeps the screen on.
    @Test fun landscapeShowsTheFaceAndKeepsTheScreenOn() {
        // The +land qualifier switches to landscape before the activity is built.
        RuntimeEnvironment.setQualifiers("+land")
        launch()
        waitFor("未连接")
        waitFor("待命")
        waitFor("按一下说话")
        // The first child of the content view is cast to ViewGroup, and its own first child
        // carries the keepScreenOn flag checked next.
        val composeView = activity().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        assertTrue(composeView.getChildAt(0).keepScreenOn)
        // The 看板 tab label does not appear in landscape.
        assertTrue(nodes("看板").fetchSemanticsNodes().isEmpty())
    }
}
