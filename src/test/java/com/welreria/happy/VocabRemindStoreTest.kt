/*
 * Checks VocabRemindStore.applyJson against the Robolectric application context. A complete
 * enabled payload is stored in normalized form, a disabled or incomplete one clears the stored
 * values, and text that isn't JSON leaves them alone.
 */
package com.welreria.happy

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VocabRemindStoreTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * api_base carries surrounding spaces and a doubled trailing slash, open_hash is blank and the
     * remind time is absent, so one payload exercises both normalization and defaults.
     */
    private val valid = """{"enabled":true,"api_base":" https://api.test/v1// ","token":"t1","open_hash":" "}"""

    @Test
    fun validPayloadIsSavedAndReadBack() {
        assertTrue(VocabRemindStore.applyJson(ctx, valid))
        assertTrue(VocabRemindStore.enabled(ctx))
        assertEquals("https://api.test/v1", VocabRemindStore.apiBase(ctx))
        assertEquals("t1", VocabRemindStore.token(ctx))
        // A payload without a remind time yields 19:00, and the blank open_hash falls back to
        // dashboard.
        assertEquals("19:00", VocabRemindStore.remindTime(ctx))
        assertEquals("dashboard", VocabRemindStore.openHash(ctx))
        VocabRemindStore.setLastFiredKey(ctx, "2026-12-18")
        assertEquals("2026-12-18", VocabRemindStore.lastFiredKey(ctx))
    }

    @Test
    fun disabledOrIncompletePayloadClears() {
        for (bad in listOf("""{"enabled":false,"api_base":"https://a","token":"t"}""",
                """{"enabled":true,"api_base":"https://a","token":" "}""")) {
            // Reloading the valid payload each round means each bad payload has to clear stored
            // values rather than start from empty.
            VocabRemindStore.applyJson(ctx, valid)
            assertFalse(VocabRemindStore.applyJson(ctx, bad))
            assertFalse(VocabRemindStore.enabled(ctx))
            assertEquals("", VocabRemindStore.token(ctx))
        }
    }

    @Test
    fun payloadThatIsNotJsonKeepsSettings() {
        VocabRemindStore.applyJson(ctx, valid)
        // Unparseable input returns false like a bad payload, but unlike it the earlier token is
        // kept.
        assertFalse(VocabRemindStore.applyJson(ctx, "not json"))
        assertEquals("t1", VocabRemindStore.token(ctx))
    }
}
