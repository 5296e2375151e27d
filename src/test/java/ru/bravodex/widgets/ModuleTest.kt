/*
 * Calls BravodexWidgetsModule's functions through the definition that Host.reset builds, with the
 * arguments the JS side passes. It checks both the store and what the placed widgets show,
 * covering writeSnapshot, readActions, applied, placed, refresh and the module's create hook.
 */
package ru.bravodex.widgets

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The module's functions, called as the app's JS calls them. */
@RunWith(RobolectricTestRunner::class)
class ModuleTest {
    @Before
    fun setUp() = Host.reset()

    @Test
    fun writeSnapshotStoresAndRedraws() {
        val id = Host.place(StepsWidget::class.java)
        Host.write()
        // The example's 6420 steps are drawn with an English thousands separator.
        assertEquals("Steps | 6,420 | of 10,000 · 4.6 km", Host.shown(id))
        // The stored snapshot also keeps fields that this widget does not draw, such as the
        // weather city.
        assertEquals("Lisbon", Store.snapshot(Host.ctx)!!.getJSONObject("weather").getString("city"))
    }

    @Test
    fun readActionsReturnsTheInbox() {
        Store.addAction(Host.ctx, JSONObject().put("act", "water").put("value", "250"), null)
        // readActions returns a JSON string, so the test parses it back into an array.
        val actions = JSONArray(Host.js.call("readActions") as String)
        assertEquals("water", actions.getJSONObject(0).getString("act"))
    }

    @Test
    fun appliedDropsActionsStoresTheSnapshotAndRedraws() {
        val id = Host.place(StepsWidget::class.java)
        Host.write()
        Store.addAction(Host.ctx, JSONObject().put("act", "water").put("value", "250"), null)
        Store.addAction(Host.ctx, JSONObject().put("act", "water").put("value", "500"), null)
        // The store assigns the action ids, and only the first action's id is handed to applied.
        val first = Store.inbox(Host.ctx).getJSONObject(0).getString("id")
        val next = Host.snapshot { getJSONObject("steps").put("steps", 7000) }
        Host.js.call("applied", JSONArray().put(first).toString(), next.toString())
        // applied removes only the listed ids: the 250 ml action goes, the 500 ml one stays, and
        // the new snapshot's 7000 steps are drawn.
        assertEquals("500", Store.inbox(Host.ctx).getJSONObject(0).getString("value"))
        assertEquals(1, Store.inbox(Host.ctx).length())
        assertTrue(Host.shown(id).contains("7,000"))
    }

    @Test
    fun placedListsWidgetsWithKindAndSettings() {
        val id = Host.place(NoteWidget::class.java)
        val placed = JSONArray(Host.js.call("placed") as String).getJSONObject(0)
        assertEquals(id, placed.getInt("id"))
        assertEquals("MoNote", placed.getString("kind"))
        assertEquals(1.0, placed.getJSONObject("settings").getDouble("opacity"), 0.0)
    }

    @Test
    fun refreshAndOnCreateRedraw() {
        Host.write()
        val id = Host.place(MoneyWidget::class.java)
        // The snapshot is changed in the store directly, and the test checks that refresh, and
        // then create, draw the newer balance.
        Store.writeSnapshot(Host.ctx, Host.snapshot { getJSONObject("money").put("balance", "$5.00") }.toString())
        Host.js.call("refresh")
        assertTrue(Host.shown(id).contains("$5.00"))
        Store.writeSnapshot(Host.ctx, Host.snapshot { getJSONObject("money").put("balance", "$7.00") }.toString())
        Host.js.create()
        assertTrue(Host.shown(id).contains("$7.00"))
    }
}
