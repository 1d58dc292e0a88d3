/*
 * Tests of DrasalorCore's store calls, together with the CoreJs helper that the other core tests
 * share. CoreJs starts the app, looks up the module and turns each promise into either a value or
 * a rejection code. Every open uses the same database file, so data written before close is still
 * there on the next open. acct and msg build the account and message JSON that the store accepts.
 */
package com.drasalor.rn

import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The started app's DrasalorCore module, called as JS calls it, with a database in the app's files dir. */
class CoreJs {
  val app = startApp()
  val m = app.module<DrasalorCoreModule>("DrasalorCore")
  val dbPath = File(app.get().filesDir, "core/db.sqlite").path
  @Suppress("UNCHECKED_CAST")
  fun <T> call(f: (JsPromise) -> Unit): T = js(f).await() as T
  /**
   * Returns the code the promise was rejected with.
   */
  fun fails(f: (JsPromise) -> Unit): String = js(f).rejection()
  fun open(): Int = call { m.open(dbPath, it) }
  /**
   * Reads one string field, id by default, from each object of a JSON array, keeping the array's
   * order.
   */
  fun ids(json: String, key: String = "id") = JSONArray(json).let { a -> List(a.length()) { a.getJSONObject(it).getString(key) } }
}

fun acct(name: String, display: String = name) = """{"username":"$name","displayName":"$display","kind":"user"}"""
/**
 * us becomes createdAtUs, the field these tests expect messages to be ordered by, and extra is
 * spliced in as additional JSON fields.
 */
fun msg(id: String, us: Long, conv: String = "c", extra: String = "") =
  """{"id":"$id","conversationId":"$conv","sender":${acct("ann")},"content":"$id","createdAtMs":1,"createdAtUs":$us$extra}"""

@RunWith(RobolectricTestRunner::class)
class CoreStoreTest {
  @Test
  fun openCloseHandlesVersionAndAppSupportDir() {
    val c = CoreJs()
    assertEquals(c.app.get().noBackupFilesDir.absolutePath, c.m.getConstants()["appSupportDir"])
    assertEquals("0.1.0", c.call<String> { c.m.coreVersion(it) })
    val core = c.open()
    val room = c.call<Int> { c.m.roomOpen(null, "aa", it) }
    // Core handles and room handles come from one counter, so a room opened later has a larger id.
    assertTrue("one id counter", room > core)
    assertNull(c.call { c.m.close(core, it) })
    // After close the id is unknown and calls on it reject, yet closing it a second time still
    // resolves.
    assertEquals("messages", c.fails { c.m.messages(core, "c", it) })
    assertEquals("setLanguage", c.fails { c.m.setLanguage(core, "http://127.0.0.1:1", "t", "de", it) })
    assertNull(c.call { c.m.close(core, it) })
    assertNull(c.call { c.m.roomClose(room, it) })
    assertEquals("roomPut", c.fails { c.m.roomPut(room, "k", "1", it) })
    assertNull(c.call { c.m.roomClose(room, it) })
    val (core2, room2) = c.open() to c.call<Int> { c.m.roomOpen(null, "bb", it) }
    c.app.host.reload("test") // invalidates the module: its handles are gone and its lanes stop
    assertTrue(c.m.cores[core2] == null && c.m.rooms[room2] == null)
  }

  @Test
  fun messagesAndThreads() {
    val c = CoreJs()
    val id = c.open()
    c.call<Any?> { c.m.upsertAccount(id, acct("ann", "Ann"), it) }
    // tmp carries a clientMsgId and a thread root; the later m2 with the same clientMsgId takes
    // its place, so tmp is absent from the list.
    val tmp = msg("tmp", 3, extra = ""","clientMsgId":"x","threadRootId":"r"""")
    assertEquals("tmp", JSONObject(c.call<String> { c.m.upsertMessage(id, tmp, it) }).getString("id"))
    for (m in listOf(msg("r", 1), msg("b", 2), msg("x", 0, conv = "d"))) c.call<String> { c.m.upsertMessage(id, m, it) }
    val sent = JSONObject(c.call<String> { c.m.upsertMessage(id, tmp.replace("\"tmp\"", "\"m2\""), it) })
    assertEquals("m2" to "Ann", sent.getString("id") to sent.getJSONObject("sender").getString("displayName"))
    // Upserting an existing id replaces its content.
    c.call<String> { c.m.upsertMessage(id, msg("b", 2).replace("\"content\":\"b\"", "\"content\":\"B2\""), it) }
    c.call<Any?> { c.m.upsertAccount(id, acct("ann", "Ann Two"), it) }
    val all = c.call<String> { c.m.messages(id, "c", it) }
    // Messages are ordered by createdAtUs 1, 2, 3, and the sender's display name comes from the
    // latest account upsert, not from the message JSON.
    assertEquals(listOf("r", "b", "m2"), c.ids(all))
    assertEquals("B2", JSONArray(all).getJSONObject(1).getString("content"))
    assertEquals("Ann Two", JSONArray(all).getJSONObject(2).getJSONObject("sender").getString("displayName"))
    // The thread holds the root r and m2, which names r as its root.
    assertEquals(listOf("r", "m2"), c.ids(c.call { c.m.thread(id, "c", "r", it) }))
    c.call<Any?> { c.m.deleteMessages(id, "c", """["b"]""", it) }
    assertEquals(listOf("r", "m2"), c.ids(c.call { c.m.messages(id, "c", it) }))
    // replaceMessages drops everything else in conversation c, so z1 at 8 lists before z2 at 9,
    // and conversation d is untouched.
    c.call<Any?> { c.m.replaceMessages(id, "c", "[${msg("z2", 9)},${msg("z1", 8)}]", it) }
    assertEquals(listOf("z1", "z2"), c.ids(c.call { c.m.messages(id, "c", it) }))
    assertEquals(listOf("x"), c.ids(c.call { c.m.messages(id, "d", it) }))
    assertEquals("upsertMessage", c.fails { c.m.upsertMessage(id, "{nope", it) })
    assertEquals("deleteMessages", c.fails { c.m.deleteMessages(id, "c", "{}", it) })
  }

  @Test
  fun conversationsAccountsAndProfileCache() {
    val c = CoreJs()
    val id = c.open()
    fun conv(cid: String, ms: Long) = """{"id":"$cid","kind":"dm","participants":[${acct("bob")}],"updatedAtMs":$ms,"unreadCount":0}"""
    // c1 is upserted twice; its second updatedAtMs of 9 puts it ahead of c2 at 5, and it is still
    // listed only once.
    for (v in listOf(conv("c1", 1), conv("c2", 5), conv("c1", 9))) c.call<Any?> { c.m.upsertConversation(id, v, it) }
    c.call<Any?> { c.m.upsertAccount(id, acct("bob", "Bob"), it) }
    c.call<Any?> { c.m.upsertAccount(id, acct("bob", "Robert"), it) }
    val list = c.call<String> { c.m.conversations(id, it) }
    assertEquals(listOf("c1", "c2"), c.ids(list))
    // Participants show the latest display name, Robert.
    assertEquals("Robert", JSONArray(list).getJSONObject(0).getJSONArray("participants").getJSONObject(0).getString("displayName"))
    c.call<Any?> { c.m.replaceConversations(id, "[${conv("c3", 2)}]", it) }
    assertEquals(listOf("c3"), c.ids(c.call { c.m.conversations(id, it) }))
    assertEquals("upsertConversation", c.fails { c.m.upsertConversation(id, "nope", it) })
    // no @ReactMethod carries the profile cache: it is reached through the bridge's handle lookup
    val core = c.m.core(id)
    assertNull(core.profileCache("bob"))
    core.saveProfileCache("bob", """{"bio":"hi"}""")
    assertEquals("""{"bio":"hi"}""", core.profileCache("bob"))
  }

  @Test
  fun channelCacheAndConvApps() {
    val c = CoreJs()
    val id = c.open()
    assertNull(c.call { c.m.lastChannel(id, "c", it) })
    c.call<Any?> { c.m.setLastChannel(id, "c", "ch1", it) }
    assertEquals("ch1", c.call<String> { c.m.lastChannel(id, "c", it) })
    // Setting null clears the remembered channel.
    c.call<Any?> { c.m.setLastChannel(id, "c", null, it) }
    assertNull(c.call { c.m.lastChannel(id, "c", it) })
    fun ch(cid: String, order: Int) = """{"id":"$cid","conversationId":"c","name":"$cid","order":$order}"""
    // Channels come back sorted by order, not in save order; a later save replaces the whole list,
    // and an unknown conversation gives an empty array.
    c.call<Any?> { c.m.saveChannels(id, "c", "[${ch("b", 2)},${ch("a", 1)}]", it) }
    assertEquals(listOf("a", "b"), c.ids(c.call { c.m.loadChannels(id, "c", it) }))
    c.call<Any?> { c.m.saveChannels(id, "c", "[${ch("n", 0)}]", it) }
    assertEquals(listOf("n"), c.ids(c.call { c.m.loadChannels(id, "c", it) }))
    assertEquals("[]", c.call<String> { c.m.loadChannels(id, "other", it) })
    // Apps also come back sorted by order, so q with 1 comes before p with 2.
    c.call<Any?> { c.m.saveConvApps(id, "c", """[{"appId":"p","order":2,"entryJson":"{}"},{"appId":"q","order":1,"entryJson":"{}"}]""", it) }
    assertEquals(listOf("q", "p"), c.ids(c.call { c.m.loadConvApps(id, "c", it) }, "appId"))
    assertEquals("saveConvApps", c.fails { c.m.saveConvApps(id, "c", "{", it) })
  }
}
