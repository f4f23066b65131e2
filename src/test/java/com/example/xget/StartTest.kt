package com.example.xget

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun applicationBuildsItsGraph() {
        val app = ApplicationProvider.getApplicationContext<XgetApplication>()
        assertNotNull(app.workerFactory)
    }
}
