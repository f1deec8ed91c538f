/*
 * Checks under Robolectric that a plain launch shows the status and tab texts and registers
 * exactly one discovery listener for MdnsFinder's service type.
 */
package com.solvevex.phonebuddy

import android.net.nsd.NsdManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest : AppHarness() {
    // J1: the first screen, and discovery starting by itself with no saved address.
    @Test fun firstStartShowsStatusTabsAndLooksForTheComputer() {
        launch()
        for (t in listOf("电脑：未连接", "小妖：待命", "小妖", "看板", "设置")) waitFor(t)
        val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
        // The !! throws and fails the test if no listener list exists for that type.
        assertEquals(1, nsd.getDiscoveryListeners(MdnsFinder.SERVICE_TYPE)!!.size)
    }
}
