package com.ixdenix.ags

import app.viewmodel2.DroneModel
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The program starts: Robolectric creates AgsApp from the manifest and its onCreate runs through. */
@RunWith(RobolectricTestRunner::class)
class AgsAppTest {
    @Test
    fun applicationStarts() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is AgsApp)
        // onCreate's second step: the handset's link was picked
        assertNotNull(DroneModel.controller)
    }
}
