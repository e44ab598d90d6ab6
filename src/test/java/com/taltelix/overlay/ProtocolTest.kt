/*
 * Checks Protocol's pure functions without Android: status parsing and building acks.
 */
package com.taltelix.overlay

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ProtocolTest {
    /**
     * A status needs complete JSON with type "status"; cut, untyped or other-typed lines give
     * null.
     */
    @Test
    fun dropsMalformedUntypedAndNonStatusLines() {
        assertNull(Protocol.parseStatus("""{"type":"status","phase":"""))
        assertNull(Protocol.parseStatus("""{"phase":"running"}"""))
        assertNull(Protocol.parseStatus("""{"type":"metrics","phase":"running"}"""))
    }

    /**
     * Missing app and message fields come back as empty strings, and a result object becomes a
     * CommandReply.
     */
    @Test
    fun parsesStatusWithAndWithoutResult() {
        assertEquals(
            StatusUpdate("running", "com.example.game", "测试中", null),
            Protocol.parseStatus("""{"type":"status","phase":"running","app":"com.example.game","message":"测试中"}"""),
        )
        val withResult = """{"type":"status","phase":"","result":{"id":"c1","success":true,"message":"已停止"}}"""
        assertEquals(StatusUpdate("", "", "", CommandReply("c1", true, "已停止")), Protocol.parseStatus(withResult))
    }

    /**
     * With no pending command the ack is only ok; with one, the command holds just its id and
     * action.
     */
    @Test
    fun ackCarriesPendingCommandOnly() {
        assertEquals("""{"ok":true}""", Protocol.buildAck(null))
        val ack = JSONObject(Protocol.buildAck(PendingCommand("c1", "tag")))
        assertEquals(true, ack.getBoolean("ok"))
        assertEquals("""{"id":"c1","action":"tag"}""", ack.getJSONObject("command").toString())
    }
}
