/*
 * End-to-end checks of DrasalorCore's room, rpc, socket and vault calls, made the way JS makes
 * them. Two rooms exchange the change strings their writes return and must end with the same
 * snapshot. rpc and the socket run against BackendStandIn. The vault test decrypts each sealed box
 * using only JDK classes, which checks the seal format.
 */
package com.drasalor.rn

import com.drasalor.backend.BackendStandIn
import com.facebook.react.bridge.ReadableMap
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.MILLISECONDS
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoreRoomNetTest {
  @Test
  fun roomsOfTwoPeersConverge() {
    val c = CoreJs()
    val a = c.call<Int> { c.m.roomOpen(null, "aa", it) }
    val b = c.call<Int> { c.m.roomOpen(null, "bb", it) }
    // Each write returns a change string that the other room can apply.
    val fromA = listOf(c.call<String> { c.m.roomPut(a, "k", "\"a\"", it) }, c.call<String> { c.m.roomIncrementCounter(a, "n", 2.0, it) })
    val fromB = listOf(c.call<String> { c.m.roomPut(b, "k", "\"b\"", it) }, c.call<String> { c.m.roomIncrementCounter(b, "n", 3.9, it) })
    // Both of b's changes are new to a, so applying each one returns true.
    assertEquals(listOf(true, true), fromB.map { ch -> c.call<Boolean> { c.m.roomApplyRemote(a, ch, it) } })
    fromA.forEach { ch -> c.call<Boolean> { c.m.roomApplyRemote(b, ch, it) } }
    // Applying a change that a already has returns false.
    assertEquals(false, c.call<Boolean> { c.m.roomApplyRemote(a, fromB[1], it) })
    val json = c.call<String> { c.m.roomSnapshotJson(b, it) }
    // n ends at 5 from increments of 2 and 3.9, so the fractional part of an increment is expected
    // to be dropped; both rooms settle on b for k.
    assertEquals(JSONObject("""{"k":"b","n":5}""").toString(), JSONObject(json).toString())
    assertEquals(json, c.call<String> { c.m.roomSnapshotJson(a, it) })
    assertEquals(5.0, c.call<Double> { c.m.roomCounterValue(a, "n", it) }, 0.0)
    val snap = c.call<String> { c.m.roomSnapshot(b, it) }
    // A room opened from b's binary snapshot already holds a's changes, so applying one of them
    // again is not new.
    val r = c.call<Int> { c.m.roomOpen(snap, "cc", it) }
    assertEquals(json, c.call<String> { c.m.roomSnapshotJson(r, it) })
    assertEquals(false, c.call<Boolean> { c.m.roomApplyRemote(r, fromA[1], it) })
    assertEquals("roomApplyRemote", c.fails { c.m.roomApplyRemote(a, "!!", it) })
    assertEquals("roomPut", c.fails { c.m.roomPut(a, "k", "{bad", it) })
  }

  @Test
  fun rpcEchoesWithBearerAndFailsWithStatus() {
    val be = BackendStandIn().start()
    val c = CoreJs()
    val res = JSONObject(c.call<String> { c.m.rpc(be.base, "token", "msg.send", """{"x":1}""", it) })
    assertEquals("msg.send" to """{"x":1}""", res.getString("method") to res.getString("body"))
    val bad = js { c.m.rpc(be.base, "wrong", "msg.send", "{}", it) }
    // A rejected rpc carries the code rpc, and its message carries the HTTP status followed by the
    // response body text.
    assertEquals("rpc" to "HTTP 401: unauthorized", bad.rejection() to bad.message)
    be.stop()
  }

  @Test
  fun socketTextReachesJsUntilClosed() {
    val be = BackendStandIn().start()
    val c = CoreJs()
    val events = LinkedBlockingQueue<Map<String, Any?>>()
    // Socket texts arrive as WS_EVENT events that carry the socket id and the text.
    c.app.host.currentReactContext!!.addEventListener { name, data ->
      if (name == DrasalorCoreModule.WS_EVENT) events += (data as ReadableMap).toHashMap()
    }
    val ws = c.call<Int> { c.m.connectWs("${be.wsBase}/events", it) }
    be.push("hello")
    assertEquals(mapOf("id" to ws, "text" to "hello"), events.poll(5000, MILLISECONDS))
    assertNull(c.call { c.m.closeWs(ws, it) })
    be.push("late")
    // After closeWs, no later push reaches JS within half a second, and closing the same id again
    // still resolves with null.
    assertNull(events.poll(500, MILLISECONDS))
    assertNull(c.call { c.m.closeWs(ws, it) })
    assertEquals("connectWs", c.fails { c.m.connectWs("http://127.0.0.1:1", it) })
    be.stop()
  }

  @Test
  fun vaultSealOpensWithTheDevicePrivateKey() {
    val c = CoreJs()
    val devices = List(2) { KeyPairGenerator.getInstance("XDH", "SunEC").apply { initialize(java.security.spec.NamedParameterSpec.X25519) }.generateKeyPair() }
    val enc = Base64.getEncoder()
    val dec = Base64.getDecoder()
    // The X.509 encoding of an X25519 public key ends with the 32 raw key bytes, and those raw
    // bytes are what the recipients list carries in Base64.
    val raw = devices.map { it.public.encoded.takeLast(32).toByteArray() }
    val recipients = raw.mapIndexed { i, k -> """{"deviceId":"d$i","publicKey":"${enc.encodeToString(k)}"}""" }
    val payload = """{"secret":"s3"}"""
    val boxes = JSONArray(c.call<String> { c.m.vaultSealForDevices(recipients.toString(), payload, it) })
    fun hmac(k: ByteArray, d: ByteArray) = Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(k, "HmacSHA256")); doFinal(d) }
    for (i in 0..1) {
      val box = boxes.getJSONObject(i)
      assertEquals("d$i", box.getString("deviceId"))
      val eph = dec.decode(box.getString("ephemeralPublicKey"))
      // The first 12 bytes of an encoded X25519 key are the X.509 header, so appending the 32-byte
      // ephemeral key gives an encoding that KeyFactory accepts.
      val ephKey = KeyFactory.getInstance("XDH", "SunEC").generatePublic(X509EncodedKeySpec(devices[i].public.encoded.copyOf(12) + eph))
      val shared = KeyAgreement.getInstance("XDH", "SunEC").run { init(devices[i].private); doPhase(ephKey, true); generateSecret() }
      // This is HKDF-SHA256 written out: an extract step whose salt is the ephemeral key followed
      // by the recipient key, then one expand block with info vault-seal and counter 1, giving the
      // 32-byte ChaCha20 key.
      val key = hmac(hmac(eph + raw[i], shared), "vault-seal".toByteArray() + 1)
      val plain = Cipher.getInstance("ChaCha20-Poly1305").run {
        init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "ChaCha20"), IvParameterSpec(dec.decode(box.getString("nonce"))))
        doFinal(dec.decode(box.getString("ciphertext")))
      }
      assertEquals(payload, String(plain))
    }
    // A publicKey that does not hold a valid key, or a payload that is not JSON, rejects the whole
    // call.
    assertEquals("vaultSealForDevices", c.fails { c.m.vaultSealForDevices("""[{"deviceId":"d","publicKey":"AAAA"}]""", payload, it) })
    assertEquals("vaultSealForDevices", c.fails { c.m.vaultSealForDevices(recipients.toString(), "{bad", it) })
  }
}
