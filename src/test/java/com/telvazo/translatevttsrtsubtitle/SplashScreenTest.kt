/*
 * Robolectric tests of the splash screen with storage mounted. One test checks the timed move to
 * MainScreen when all-files access is granted. The other drives the permission button, the
 * settings request and both answers to it.
 */
package com.telvazo.translatevttsrtsubtitle

import android.app.Activity
import android.app.AppOpsManager
import android.provider.Settings
import android.view.View

import com.telvazo.translatevttsrtsubtitle.app.SubscribePerf

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SplashScreenTest {

    @Before
    fun mount() {
        Host.mountStorage()
    }

    /**
     * Sets the all-files-access app op for this app's uid and package in the shadow AppOpsManager.
     * The first test doesn't call this and still expects access.
     */
    private fun allFilesAccess(mode: Int) {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, mode)
    }

    @Test
    fun withAccessTheMainScreenOpensAfterFiveSecondsAndTheUserStaysUnpaid() {
        val splash = Robolectric.buildActivity(SplashScreen::class.java).setup().get()
        // Checking at 4.5 seconds and again at 5.5 seconds pins the start of MainScreen between
        // them, around the five-second delay.
        Host.wait(4.5)
        assertEquals(null, shadowOf(splash).nextStartedActivity)
        Host.wait(1.0)
        assertEquals(MainScreen::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
        // The status flag, read with false as its default, is still false after the splash.
        assertFalse(SubscribePerf.readbool("status", false)!!)
    }

    @Test
    fun withoutAccessThePermissionButtonAsksAndTheAnswerDecides() {
        allFilesAccess(AppOpsManager.MODE_IGNORED)
        val splash = Robolectric.buildActivity(SplashScreen::class.java).setup().get()
        Host.wait(5.5)
        assertEquals(View.VISIBLE, splash.permission!!.visibility)
        assertFalse(splash.isFinishing)

        splash.permission!!.performClick()
        val request = shadowOf(splash).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, request.intent.action)
        assertEquals(2296, request.requestCode)

        // A cancelled answer only shows a toast and keeps the splash open.
        shadowOf(splash).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertEquals("Allow permission for storage access!", ShadowToast.getTextOfLatestToast())
        assertFalse(splash.isFinishing)

        // The mode is set to allowed before the OK result arrives, as a settings screen would
        // leave it.
        allFilesAccess(AppOpsManager.MODE_ALLOWED)
        shadowOf(splash).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertEquals(MainScreen::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }
}
