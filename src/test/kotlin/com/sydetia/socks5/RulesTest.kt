/*
 * Checks, under Robolectric, the helpers the screens rely on: the TCP and UDP latency probes, the
 * formats of generated ids and keys, two encrypt and decrypt pairs, the GDPR decisions read from
 * TCF preferences, and the Xray configs that the dashboard's view model hands to V2RayVpnService.
 * The config tests start the VPN through the view model. They then take the started service intent
 * from the Robolectric application shadow with startedConfig. That call removes the intent it
 * returns, so each start must be followed by its own read.
 */
package com.sydetia.socks5

import android.app.Application
import android.util.Base64
import androidx.preference.PreferenceManager
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sydetia.security.Crypto
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import java.math.BigInteger
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.security.KeyFactory
import java.security.spec.NamedParameterSpec
import java.security.spec.XECPrivateKeySpec
import java.security.spec.XECPublicKeySpec
import java.util.UUID
import javax.crypto.KeyAgreement
import kotlin.concurrent.thread

/** The rules the screens rest on: latency, ids and keys, the protocol's AES, GDPR, the core config. */
@RunWith(AndroidJUnit4::class)
class RulesTest {
    /**
     * A getter, so each use asks TestEnv for the current application context.
     */
    private val ctx get() = TestEnv.context
    private val loopback = InetAddress.getLoopbackAddress()

    @Test fun latencyIsMillisecondsOr999() {
        // A bound listener with backlog 1 accepts the TCP connect, so both probes must report a
        // number of milliseconds below 999.
        ServerSocket(0, 1, loopback).use {
            assertTrue(Utils.ping("127.0.0.1", it.localPort, "TCP").toInt() < 999)
            assertTrue(Utils.pingIPAddress("127.0.0.1", it.localPort.toString()).toInt() < 999)
        }
        // The socket is closed as soon as its port is read, so nothing listens there and the probe
        // returns the string "999".
        assertEquals("999", Utils.ping("127.0.0.1", ServerSocket(0, 1, loopback).use { it.localPort }, "TCP"))
        // A port that is not a number also yields "999" rather than an exception.
        assertEquals("999", Utils.pingIPAddress("127.0.0.1", "x"))
        // The background thread echoes one datagram of up to 1500 bytes back to its sender;
        // runCatching swallows the exception raised when use closes the socket.
        DatagramSocket(0, loopback).use { echo ->
            thread { runCatching { DatagramPacket(ByteArray(1500), 1500).also { echo.receive(it); echo.send(it) } } }
            assertTrue(Utils.ping("127.0.0.1", echo.localPort, "UDP").toInt() < 999)
        }
        // With the socket already closed no echo comes back, so the UDP probe also falls back to
        // "999".
        assertEquals("999", Utils.ping("127.0.0.1", DatagramSocket(0, loopback).use { it.localPort }, "UDP"))
    }

    @Test fun idsAndKeysHaveTheirFormats() {
        val uuid = Utils.generateUUID()
        // The UUID must survive a parse and reprint unchanged, which fixes its canonical
        // lowercase, hyphenated form.
        assertEquals(uuid, UUID.fromString(uuid).toString())
        assertTrue(Utils.generateSecureNum().matches(Regex("\\d{6}")))
        // The short id must be exactly 16 lowercase hex digits.
        assertTrue(Utils.generateShortIds().matches(Regex("[0-9a-f]{16}")))
        // The key length follows the method: 16 bytes after Base64 decoding for the AES-128
        // method, 32 for AES-256.
        assertEquals(16, Base64.decode(Utils.generateShadowsocks2022Key("2022-blake3-aes-128-gcm"), Base64.DEFAULT).size)
        assertEquals(32, Base64.decode(Utils.generateShadowsocks2022Key("2022-blake3-aes-256-gcm"), Base64.DEFAULT).size)
    }

    /** Two generated pairs agree on one secret both ways (the JDK's X25519): each public key is its private key's. */
    @Test fun curve25519PairsAreRealX25519() {
        val kf = KeyFactory.getInstance("XDH")
        // Keys come as URL-safe Base64 without padding and must decode to 32 bytes.
        fun raw(key: String) = Base64.decode(key, Base64.URL_SAFE or Base64.NO_PADDING).also { assertEquals(32, it.size) }
        fun secret(private: String, public: String) = KeyAgreement.getInstance("XDH").run {
            init(kf.generatePrivate(XECPrivateKeySpec(NamedParameterSpec.X25519, raw(private))))
            // X25519 key bytes are little-endian, while XECPublicKeySpec takes the u-coordinate as
            // a number, so the bytes are reversed and read as unsigned with signum 1.
            doPhase(kf.generatePublic(XECPublicKeySpec(NamedParameterSpec.X25519, BigInteger(1, raw(public).reversedArray()))), true)
            generateSecret()
        }
        // In each pair, first is the private key and second the public key, as secret uses them.
        val (a, b) = List(2) { Utils.generateCurve25519() }
        assertArrayEquals(secret(a.first, b.second), secret(b.first, a.second))
    }

    @Test fun cryptoRoundTripsAndReadsCryptoAsPlus() {
        val text = "magicnum=1&versioncode=1.0.0&note=LOADING"
        // Base64 output contains '+' only for some ciphertexts, so encryption repeats until one
        // does; each '+' is then written as "CRYPTO" and decryptAes must still recover the text.
        val sent = generateSequence { Crypto.encryptAes(text) }.first { it.contains('+') }
        assertEquals(text, Crypto.decryptAes(sent.replace("+", "CRYPTO")))
        // A second encryption of the same text must differ, so the output is not fixed for a given
        // plaintext.
        assertNotEquals(sent, Crypto.encryptAes(text))
        assertEquals(text, Utils.decrypt(Utils.encrypt(text, "other"), "other"))
        // Decrypting with a key other than the one used must not give back the text.
        assertNotEquals(text, Utils.decrypt(Utils.encrypt(text, "other"), ""))
    }

    @Test fun gdprDecisionsFollowTcfValues() {
        // With no IABTCF preferences stored, GDPR does not apply and personalised ads are allowed.
        assertFalse(GDPRHelper.isGDPR(ctx))
        assertTrue(GDPRHelper.canShowPersonalizedAds(ctx))
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        // A vendor string of 754 '0's and one '1', so only position 755 is granted.
        val google = "0".repeat(754) + "1"
        // commit writes synchronously, so the helper sees the new values on its next read.
        prefs.edit().putInt("IABTCF_gdprApplies", 1).putString("IABTCF_PurposeConsents", "1011").putString("IABTCF_VendorConsents", google).commit()
        assertTrue(GDPRHelper.isGDPR(ctx))
        assertTrue(GDPRHelper.canShowPersonalizedAds(ctx))
        prefs.edit().putString("IABTCF_PurposeConsents", "1101").commit()
        // "1101" differs from "1011" only in the second and third characters, and that change
        // turns the answer to false.
        assertFalse(GDPRHelper.canShowPersonalizedAds(ctx))
        prefs.edit().putString("IABTCF_PurposeConsents", "1111").putString("IABTCF_VendorConsents", "1".repeat(754)).commit()
        // Every purpose is granted, but the vendor string is only 754 long, so position 755 is
        // absent and ads are still refused.
        assertFalse(GDPRHelper.canShowPersonalizedAds(ctx))
    }

    /**
     * Each call reads the next queued start; the intent must target V2RayVpnService and carry the
     * config as JSON in its CONFIG extra.
     */
    private fun startedConfig(apps: List<String>? = null): JSONObject {
        val intent = shadowOf(ctx as Application).nextStartedService
        assertEquals(V2RayVpnService::class.java.name, intent.component?.className)
        // APPS is checked only when the caller gives the expected package list.
        apps?.let { assertEquals(it, intent.getStringArrayListExtra("APPS")) }
        return JSONObject(intent.getStringExtra("CONFIG")!!)
    }

    /**
     * Turns a JSONArray of objects into a List for map and index access.
     */
    private fun JSONArray.objects() = List(length()) { getJSONObject(it) }

    /** The dashboard's start with each credential type: its outbound first, then direct and block. */
    @Test fun credentialConfigs() {
        // The two lists share c.d, and the first has a space after its comma; APPS must be a.b,
        // c.d, e.f, so entries are trimmed, merged in order and c.d kept once.
        Utils.savePrefs(ctx, "DATA-APPFILTER-LIST", "a.b, c.d")
        Utils.savePrefs(ctx, "DATA-BLAPPFILTER", "c.d,e.f")
        val vm = ScreenDashboardViewModel().apply { vpnV2RayEx = false; selectEndpoint = "127.0.0.5"; selectTport = "8443"; vpnAppFilter = true }
        // Starts the VPN with one credential string, checks what every credential type shares, and
        // returns the proxy outbound's first server entry.
        fun server(credentials: String, protocol: String): JSONObject {
            vm.selectCredentials = credentials
            vm.requestStartVpn(ctx)
            val config = startedConfig(listOf("a.b", "c.d", "e.f"))
            assertEquals(10808, config.getJSONArray("inbounds").getJSONObject(0).getInt("port"))
            val outbounds = config.getJSONArray("outbounds").objects()
            assertEquals(listOf("proxy", "direct", "block"), outbounds.map { it.getString("tag") })
            assertEquals(protocol, outbounds[0].getString("protocol"))
            return outbounds[0].getJSONObject("settings").getJSONArray("servers").getJSONObject(0).also {
                assertEquals("127.0.0.5", it.getString("address"))
                assertEquals(8443, it.getInt("port"))
            }
        }
        // Credentials take the form [TYPE]|first|second; for [SS] the fields are the method and
        // the password.
        server("[SS]|2022-blake3-aes-128-gcm|pw", "shadowsocks").let {
            assertEquals("2022-blake3-aes-128-gcm", it.getString("method"))
            assertEquals("pw", it.getString("password"))
        }
        // For [S5] the two fields become the user and pass of the single socks user.
        server("[S5]|u|p", "socks").getJSONArray("users").getJSONObject(0).let {
            assertEquals("u", it.getString("user"))
            assertEquals("p", it.getString("pass"))
        }
        // With both fields empty the HTTP server entry has no users key at all.
        assertFalse(server("[HT]||", "http").has("users"))
    }

    /** The share template's CONFIG becomes the enabled inbounds, after the template's own. */
    @Test fun shareConfigReplacesConfigWithInbounds() {
        // The literal CONFIG sits after the template's first inbound, inside the JSON array, which
        // is where the enabled shares' inbounds are spliced in.
        Utils.savePrefs(ctx, "DATA-V2RAYIFCFG", """{"inbounds":[{"tag":"local","port":10808,"protocol":"socks"}CONFIG],"outbounds":[{"tag":"direct","protocol":"freedom"}]}""")
        Utils.savePrefs(ctx, "DATA-SHARE-HTTP-USER", "u")
        Utils.savePrefs(ctx, "DATA-SHARE-HTTP-PASS", "p")
        ShadowVpnService.setPrepareResult(null) // the user has allowed the VPN
        // All four share kinds are enabled, so four inbounds are expected after the template's
        // socks one.
        ScreenDashboardViewModel().apply { shareHttp = true; shareSocks5 = true; shareShadowsocks = true; shareXtls = true }.shareStart(ctx)
        val config = startedConfig()
        val inbounds = config.getJSONArray("inbounds").objects()
        // The template's socks on 10808 comes first, then HTTP 8080, SOCKS 1080, Shadowsocks 8388
        // and VLESS 8443.
        assertEquals(listOf("socks:10808", "http:8080", "socks:1080", "shadowsocks:8388", "vless:8443"), inbounds.map { it.getString("protocol") + ":" + it.getInt("port") })
        assertEquals("u", inbounds[1].getJSONObject("settings").getJSONArray("users").getJSONObject(0).getString("user"))
        // No SOCKS share credentials were stored, so that inbound runs without authentication.
        assertEquals("noauth", inbounds[2].getJSONObject("settings").getString("auth"))
        // The Shadowsocks password and the REALITY private key must match the values found in
        // preferences after shareStart.
        assertEquals(Utils.loadPrefs(ctx, "DATA-SHARE-Shadowsocks-PASS"), inbounds[3].getJSONObject("settings").getString("password"))
        assertEquals(Utils.loadPrefs(ctx, "DATA-SHARE-XTLS-PRIVATEKEY"), inbounds[4].getJSONObject("streamSettings").getJSONObject("realitySettings").getString("privateKey"))
        // The template's outbounds are kept as given.
        assertEquals("direct", config.getJSONArray("outbounds").getJSONObject(0).getString("tag"))
    }
}
