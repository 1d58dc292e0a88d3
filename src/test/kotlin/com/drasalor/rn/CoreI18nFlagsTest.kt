/*
 * Exercises DrasalorCore's language and feature flag calls through CoreJs, against a database file
 * that survives close and reopen. The language test fetches a pack from BackendStandIn, then
 * checks that after a reopen the pack comes back only through loadCachedLanguage. The flag test
 * checks that overrides count only in dev mode and that they are stored in the file.
 */
package com.drasalor.rn

import com.drasalor.backend.BackendStandIn
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoreI18nFlagsTest {
  @Test
  fun languageFetchedWithBearerAndCachedAcrossRestart() {
    val be = BackendStandIn().start()
    val pack = """{"hi":"Hallo {name}!","items":{"one":"{count} Ding in {box}","other":"{count} Dinge in {box}"}}"""
    be.langpacks["de"] = pack
    val c = CoreJs()
    var id = c.open()
    assertEquals(false, c.call<Boolean> { c.m.langpackLoaded(id, it) })
    // A successful setLanguage resolves with null and sends the token as a Bearer authorization
    // header.
    assertNull(c.call { c.m.setLanguage(id, be.base, "token", "de", it) })
    assertEquals("Bearer token", be.requests.last().headers["authorization"])
    assertEquals(JSONObject(pack).toString(), JSONObject(c.call<String> { c.m.activeLangpackJson(id, it) }).toString())
    // A rejected token or an unknown language rejects under the method's name and leaves the
    // active language at de.
    assertEquals("setLanguage", c.fails { c.m.setLanguage(id, be.base, "bad", "de", it) })
    assertEquals("setLanguage", c.fails { c.m.setLanguage(id, be.base, "token", "xx", it) })
    assertEquals("de", c.call<String> { c.m.activeLanguage(id, it) })
    c.call<Any?> { c.m.close(id, it) }
    id = c.open()
    // Reopening the same file does not load the pack by itself; loadCachedLanguage brings it back
    // from the store.
    assertEquals(false, c.call<Boolean> { c.m.langpackLoaded(id, it) })
    c.call<Any?> { c.m.loadCachedLanguage(id, it) }
    assertEquals(true, c.call<Boolean> { c.m.langpackLoaded(id, it) })
    assertEquals("de", c.call<String> { c.m.activeLanguage(id, it) })
    assertEquals("Hallo Ann!", c.call<String> { c.m.t(id, "hi", """{"name":"Ann"}""", it) })
    // An unknown key comes back as the key itself.
    assertEquals("missing.key", c.call<String> { c.m.t(id, "missing.key", null, it) })
    assertEquals("1 Ding in Box", c.call<String> { c.m.plural(id, "items", 1.0, """{"box":"Box"}""", it) })
    assertEquals("3 Dinge in Box", c.call<String> { c.m.plural(id, "items", 3.0, """{"box":"Box"}""", it) })
    // A count of 1 picks the one form, while 3 and 0 pick the other form; with no arguments, {box}
    // stays as written.
    assertEquals("0 Dinge in {box}", c.call<String> { c.m.plural(id, "items", 0.0, null, it) })
    assertEquals("t", c.fails { c.m.t(id, "hi", "{bad", it) })
    be.stop()
  }

  @Test
  fun flagsOverridesOnlyInDevModeAndPersisted() {
    val c = CoreJs()
    var id = c.open()
    assertEquals("""{"a":true,"b":false}""", c.call<String> { c.m.flagsIngest(id, """{"b":false,"a":true}""", it) })
    assertEquals("""["a","b"]""", c.call<String> { c.m.flagsRegistry(id, it) })
    // With true as the last argument, the override is stored and the whole override map is
    // returned; the same call with false removes it and returns {}.
    assertEquals("""{"b":true}""", c.call<String> { c.m.flagsSetOverride(id, "b", true, true, it) })
    // The override is still not applied, because it only counts once dev mode is on.
    assertEquals(false, c.call<Boolean> { c.m.flagsEnabled(id, "b", it) })
    c.call<Any?> { c.m.setFlagsDev(id, true, it) }
    assertEquals(true, c.call<Boolean> { c.m.flagsEnabled(id, "b", it) })
    assertEquals(false, c.call<Boolean> { c.m.flagsEnabled(id, "zz", it) })
    c.call<Any?> { c.m.close(id, it) }
    id = c.open()
    // The override written before close is still present after the reopen.
    assertEquals("""{"a":true,"b":true}""", c.call<String> { c.m.flagsResolved(id, it) })
    assertEquals("""{"b":true}""", c.call<String> { c.m.flagsOverrides(id, it) })
    assertEquals("{}", c.call<String> { c.m.flagsSetOverride(id, "b", true, false, it) })
    assertEquals(false, c.call<Boolean> { c.m.flagsEnabled(id, "b", it) })
    assertEquals("flagsIngest", c.fails { c.m.flagsIngest(id, "[1", it) })
    // The failed ingest leaves the earlier registry in place, so a is still enabled.
    assertTrue(c.call<Boolean> { c.m.flagsEnabled(id, "a", it) })
  }
}
