/*
 * Drives the dashboard's share section through Compose test nodes against a backend started by
 * TestEnv, and also calls ScreenDashboardViewModel.shareBuild directly to check the inbound JSON
 * it builds for each protocol. Each UI test runs inside dashboard(), which starts the backend,
 * launches ActivityMain, waits until the dashboard shows the loopback IP, and stops the backend in
 * every case afterwards. What an edit dialog stored is read back through Utils.loadPrefs, or by
 * comparing snapshots of the whole default preferences map. reset() runs before each test so the
 * VPN permission, the connection status and the core start out granted and stopped. X25519 public
 * keys are recomputed with the JDK, so key pairs are checked without going through Utils.
 */
package com.sydetia.socks5

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.preference.PreferenceManager
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sydetia.backend.BackendServer
import com.sydetia.core.XrayCore
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import java.math.BigInteger
import java.security.KeyFactory
import java.security.spec.NamedParameterSpec
import java.security.spec.XECPrivateKeySpec
import java.security.spec.XECPublicKeySpec
import java.util.Base64
import javax.crypto.KeyAgreement

/** The dashboard's share section: editing, starting, publishing and the VPN permission, plus shareBuild's rules. */
@RunWith(AndroidJUnit4::class)
class DashboardShareTest {
    /**
     * The rule starts no activity itself: each test launches ActivityMain with ActivityScenario,
     * and the rule only finds the Compose hierarchy that activity shows.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx get() = TestEnv.context
    private val app get() = ctx as Application
    /**
     * Copies every default preference into a map, so two snapshots can be compared to find the
     * keys that a Save or a Cancel changed.
     */
    private fun prefs() = PreferenceManager.getDefaultSharedPreferences(ctx).all.toMap()
    private fun pref(key: String) = Utils.loadPrefs(ctx, key)
    /**
     * Scrolls to the node first, because share controls can lie below the visible part of the
     * dashboard.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /** The X25519 public key of a base64url private key, by the JDK (independent of Utils). */
    private fun publicOf(priv: String): String {
        val kf = KeyFactory.getInstance("XDH", "SunEC")
        val ka = KeyAgreement.getInstance("XDH", "SunEC")
        ka.init(kf.generatePrivate(XECPrivateKeySpec(NamedParameterSpec.X25519, Base64.getUrlDecoder().decode(priv))))
        // Agreeing the private key with the curve's base point (u = 9) gives that key times the
        // base point, which is the public key; the 32-byte result is then encoded as base64url
        // without padding, the same form as the private key.
        ka.doPhase(kf.generatePublic(XECPublicKeySpec(NamedParameterSpec.X25519, BigInteger.valueOf(9))), true)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(ka.generateSecret())
    }

    private fun dashboard(block: (Activity, BackendServer) -> Unit) {
        val backend = TestEnv.startBackend()
        try {
            // Waiting for the loopback IP means the dashboard has loaded its data from the local
            // backend before the block touches anything.
            ActivityScenario.launch(ActivityMain::class.java).use { scenario ->
                compose.waitForText("IP: 127.0.0.1")
                lateinit var activity: Activity
                // The activity is captured inside onActivity so the block can pass it to
                // Robolectric shadows.
                scenario.onActivity { activity = it }
                block(activity, backend)
            }
        } finally {
            // The backend is stopped in finally, so a failing launch or assertion still frees it
            // for the next test.
            backend.stop()
        }
    }

    /** Robolectric's VpnService.prepare answers an empty Intent (not yet allowed) unless told otherwise. */
    @Before fun reset() {
        // Null makes prepare report the permission as already granted, so Share can start the
        // service at once; the permission test sets an Intent before launching instead.
        ShadowVpnService.setPrepareResult(null)
        // Status and core are shared by every test in the same JVM, so a share left over from an
        // earlier test must not stay CONNECTED or running.
        V2RayVpnService.status.value = ConnectionStatus.STOP
        XrayCore.stop()
    }

    @Test fun editOpensDefaultsSaveStoresProtocolCancelStoresNothing() = dashboard { _, _ ->
        tap("Edit XTLS")
        compose.waitForText("XTLS config")
        // Opening the editor already generates and stores the defaults, so the key pair, UUID and
        // short IDs can be read before Save is pressed.
        val priv = pref("DATA-SHARE-XTLS-PRIVATEKEY")
        assertEquals(publicOf(priv), pref("DATA-SHARE-XTLS-PUBLICKEY"))
        // A UUID is 36 characters of lowercase hex digits and dashes.
        assertTrue(pref("DATA-SHARE-XTLS-UUID").matches(Regex("[0-9a-f-]{36}")) && pref("DATA-SHARE-XTLS-SHORTIDS").isNotEmpty())
        listOf("UUID", "PRIVATEKEY", "PUBLICKEY", "SHORTIDS").forEach { compose.onNodeWithText(pref("DATA-SHARE-XTLS-$it")).assertExists() }
        // The first editable field is the port.
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("9999")
        compose.onNodeWithText("www.microsoft.com").performTextReplacement("sni.test")
        // The snapshot is taken after typing but before Save, so the later comparison only shows
        // what Save itself wrote.
        val opened = prefs()
        compose.onNodeWithText("Save").performClick()
        val saved = prefs()
        assertEquals("9999", saved["DATA-SHARE-XTLS-PORT"])
        assertEquals("sni.test", saved["DATA-SHARE-XTLS-SNI"])
        // Every key that is added or changed between the two snapshots must be an XTLS share
        // setting.
        assertTrue((saved.keys + opened.keys).filter { saved[it] != opened[it] }.all { it.startsWith("DATA-SHARE-XTLS-") })

        tap("Edit Shadowsocks")
        compose.waitForText("Shadowsocks config")
        compose.onNodeWithText("aes-256-gcm").assertExists()
        assertEquals("aes-256-gcm", pref("DATA-SHARE-Shadowsocks-METHOD"))
        compose.onNodeWithText(pref("DATA-SHARE-Shadowsocks-PASS").also { assertTrue(it.isNotEmpty()) }).assertExists()
        // Cancel must leave every preference as it was when the dialog opened, even though a new
        // port has been typed.
        val fixed = prefs()
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("7777")
        compose.onNodeWithText("Cancel").performClick()
        assertEquals(fixed, prefs())

        tap("Edit XTLS")
        // On reopening, the editor shows the saved SNI and port instead of generating fresh
        // defaults.
        compose.waitForText("sni.test")
        compose.onNodeWithText("9999").assertExists()
    }

    @Test fun shareStartRunsInboundsInCore() = dashboard { _, _ ->
        listOf("HTTP", "SOCKS5", "Shadowsocks", "XTLS").forEach(::tap)
        // Share only starts V2RayVpnService and shows CONNECTING; Robolectric just records the
        // start intent, so the test builds and starts that service itself.
        tap("Share")
        compose.waitForText("Status: CONNECTING")
        compose.waitForText("Time: Unlimited")
        Robolectric.buildService(V2RayVpnService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        compose.waitForText("Status: CONNECTED")
        // The template holds a CONFIG placeholder; the running config keeps the text on both sides
        // of it and inserts the share inbounds there, starting with a comma.
        val template = pref("DATA-V2RAYIFCFG")
        val config = XrayCore.config
        assertEquals(V2RayVpnService.lastConfig, config)
        assertTrue(config.startsWith(template.substringBefore("CONFIG") + ",{") && config.endsWith("}" + template.substringAfter("CONFIG")))
        val inbounds = JSONObject(config).getJSONArray("inbounds")
        val list = (0 until inbounds.length()).map { inbounds.getJSONObject(it) }
        // The first inbound, port 10808, belongs to the template; the others follow the tap order
        // HTTP, SOCKS5, Shadowsocks, XTLS with their default ports, and XTLS runs as vless.
        assertEquals(listOf(10808, 8080, 1080, 8388, 8443), list.map { it.getInt("port") })
        assertEquals(listOf("socks", "http", "socks", "shadowsocks", "vless"), list.map { it.getString("protocol") })
        compose.onNodeWithText("Time: Unlimited").assertExists()
    }

    @Test fun publicSharePublishesConfigAddressesAndKey() = dashboard { _, backend ->
        tap("XTLS")
        // Public makes Share also publish one record to the backend, made of the config, the IP
        // addresses and the XTLS public key joined by bullet characters.
        tap("Public")
        tap("Share")
        compose.waitUntil(15_000) { backend.published.isNotEmpty() }
        // The published config must equal the CONFIG extra of the service start intent.
        val config = shadowOf(app).nextStartedService.getStringExtra("CONFIG")!!
        val publicKey = pref("DATA-SHARE-XTLS-PUBLICKEY")
        assertEquals(listOf(config + "\u2022" + Utils.getIpAddresses(true) + "\u2022" + publicKey), backend.published.toList())
        // Index 1 is used because index 0 is the template's own inbound and XTLS is the only
        // protocol enabled.
        val reality = JSONObject(config).getJSONArray("inbounds").getJSONObject(1).getJSONObject("streamSettings").getJSONObject("realitySettings")
        // The published public key must be derived from the private key that is actually in the
        // config.
        assertEquals(publicOf(reality.getString("privateKey")), publicKey)
    }

    @Test fun sharePermissionAskedThenPendingShareContinues() {
        val prepare = Intent("android.net.vpn.PREPARE_TEST")
        // A non-null prepare result makes Share ask for the VPN permission first and hold the
        // share until the answer arrives.
        ShadowVpnService.setPrepareResult(prepare)
        dashboard { activity, _ ->
            tap("SOCKS5")
            tap("Share")
            compose.waitUntil(15_000) { shadowOf(activity).peekNextStartedActivityForResult() != null }
            val asked = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(prepare.action, asked.action)
            // While the permission is pending, the toggle stays off and no service has been
            // started.
            compose.onNodeWithText("Share").assertIsOff()
            assertNull(shadowOf(app).peekNextStartedService())
            // Cleared before RESULT_OK is delivered, so any later prepare call reports the
            // permission as granted.
            ShadowVpnService.setPrepareResult(null)
            shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, null)
            compose.waitForText("Status: CONNECTING")
            compose.onNodeWithText("Share").assertIsOn()
            val inbounds = JSONObject(shadowOf(app).nextStartedService.getStringExtra("CONFIG")!!).getJSONArray("inbounds")
            // The held share carries on with SOCKS5's default port at index 1, right after the
            // template inbound.
            assertEquals(1080, inbounds.getJSONObject(1).getInt("port"))
        }
    }

    @Test fun shareBuildRules() {
        val vm = ScreenDashboardViewModel()
        // build passes protocol, port, user, pass, method and both keys in that order, leaves the
        // last three arguments empty, and parses the returned string as JSON.
        fun build(p: String, port: String = "2000", user: String = "", pass: String = "", method: String = "", priv: String = "", pub: String = "") =
            JSONObject(vm.shareBuild(ctx, p, port, user, pass, method, priv, pub, "", "", ""))
        fun settings(p: String, user: String = "", pass: String = "") = build(p, user = user, pass = pass).getJSONObject("settings")

        // Users (and SOCKS5 password auth) only with both user and pass.
        settings("SOCKS5", "u", "p").let {
            assertEquals("password", it.getString("auth"))
            assertEquals("u", it.getJSONArray("users").getJSONObject(0).getString("user"))
            assertEquals("p", it.getJSONArray("users").getJSONObject(0).getString("pass"))
        }
        // A user without a password gives noauth with UDP on and no users array; HTTP below
        // follows the same both-or-nothing rule.
        settings("SOCKS5", user = "u").let { assertEquals("noauth", it.getString("auth")); assertTrue(it.getBoolean("udp")); assertFalse(it.has("users")) }
        assertEquals("p", settings("HTTP", "u", "p").getJSONArray("users").getJSONObject(0).getString("pass"))
        settings("HTTP", pass = "p").let { assertFalse(it.has("users")); assertFalse(it.getBoolean("allowTransparent")) }
        // Ports: numeric kept, anything else 1080 for every protocol.
        assertEquals(2000, build("HTTP").getInt("port"))
        // The protocol name serves as the assertion message; "80a" is not numeric, so every
        // protocol falls back to 1080.
        listOf("SOCKS5", "HTTP", "Shadowsocks", "XTLS").forEach { assertEquals(it, 1080, build(it, port = "80a").getInt("port")) }
        // Shadowsocks defaults are stored; a 2022 method gets a key of its size.
        settings("Shadowsocks").let {
            // With method and password left empty, shareBuild uses and stores the default method
            // and a generated password.
            assertEquals("aes-256-gcm", it.getString("method"))
            assertEquals(pref("DATA-SHARE-Shadowsocks-PASS"), it.getString("password"))
            assertTrue(it.getString("password").isNotEmpty())
        }
        val key2022 = build("Shadowsocks", method = "2022-blake3-aes-128-gcm").getJSONObject("settings").getString("password")
        // This 2022 method needs a 16-byte key, returned base64-encoded as the password.
        assertEquals(16, Base64.getDecoder().decode(key2022).size)
        // XTLS: given keys are kept; a lone private key never ends up with a foreign public key.
        val (priv, pub) = Utils.generateCurve25519()
        val reality = { o: JSONObject -> o.getJSONObject("streamSettings").getJSONObject("realitySettings") }
        // A given key pair is used as it is, and its public key is stored.
        assertEquals(priv, reality(build("XTLS", priv = priv, pub = pub)).getString("privateKey"))
        assertEquals(pub, pref("DATA-SHARE-XTLS-PUBLICKEY"))
        // With only a private key given, the stored public key is the one derived from it, not the
        // pair stored by the previous call.
        val lone = reality(build("XTLS", priv = priv))
        // No destination was given, so the default SNI on port 443 is used.
        assertEquals("www.microsoft.com:443", lone.getString("dest"))
        assertEquals(publicOf(lone.getString("privateKey")), pref("DATA-SHARE-XTLS-PUBLICKEY"))
        // A protocol it does not handle gives an empty string instead of JSON.
        assertEquals("", vm.shareBuild(ctx, "VMESS", "1", "", "", "", "", "", "", "", ""))
    }
}
