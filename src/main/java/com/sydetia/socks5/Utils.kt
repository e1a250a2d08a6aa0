/*
 * Shared helpers: preference storage, latency probes and their colours, random ids and key
 * material, the backend request, and the builder that turns connection settings into a core JSON
 * config and starts V2RayVpnService. The object holds one SecureRandom and the last application
 * context seen by a preferences call. requestUrlX needs that context, so it answers "" until some
 * savePrefs or loadPrefs call has run. startV2RayVpn reads many preference keys and writes none.
 * getParams creates and stores UUID on first use, and handleAuthFailure clears the order keys.
 */
package com.sydetia.socks5

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Build
import android.util.Base64
import androidx.compose.ui.graphics.Color
import androidx.preference.PreferenceManager
import com.sydetia.security.Crypto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.math.BigInteger
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

object Utils {
    /**
     * One generator serves every random value here: ids, codes, ports and key bytes alike.
     */
    private val random = SecureRandom()

    /** The application context of the last call that had one; requestUrlX reads the backend setting with it. */
    private var appContext: Context? = null

    /**
     * Every preference access records the context; this is the only place appContext is set, and
     * it prefers the process-wide application context over the one passed in.
     */
    private fun prefs(context: Context) = PreferenceManager.getDefaultSharedPreferences(context).also {
        appContext = context.applicationContext ?: context
    }

    /**
     * apply writes to disk in the background, but SharedPreferences updates its in-memory copy at
     * once, so a loadPrefs right after sees the new value.
     */
    fun savePrefs(context: Context, key: String, value: String) = prefs(context).edit().putString(key, value).apply()

    /**
     * A non-string value stored under key makes getString throw; runCatching turns that, and a
     * null result, into default.
     */
    fun loadPrefs(context: Context, key: String, default: String = ""): String =
        runCatching { prefs(context).getString(key, default) }.getOrNull() ?: default

    /**
     * Hashes the UTF-8 bytes and gives 32 lower-case hex characters; %02x prints a Byte unsigned,
     * so -1 gives "ff".
     */
    fun MD5(input: String): String =
        MessageDigest.getInstance("MD5").digest(input.toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * The bands are tested in order; for example, 320 fails the 150 and 300 tests and takes the
     * below-600 colour. 999, the failure value of ping, shares its colour with negative input.
     */
    fun htmlColor(latency: Int): String = when {
        latency < 0 || latency >= 999 -> "#9E9E9E"
        latency < 150 -> "#4CAF50"
        latency < 300 -> "#CDDC39"
        latency < 600 -> "#FF9800"
        else -> "#F44336"
    }

    /**
     * Text that is not a number, such as "...", counts as 999.
     */
    fun getPingColor(latency: String): Color = Color(android.graphics.Color.parseColor(htmlColor(latency.toIntOrNull() ?: 999)))

    /**
     * getIdentifier returns 0 when no flag_<cc> drawable exists, and flag_unknown is used then;
     * for example, cc "XX" with no flag_xx drawable gets flag_unknown.
     */
    fun getFlag(context: Context, cc: String): Int =
        context.resources.getIdentifier("flag_" + cc.lowercase(), "drawable", context.packageName).takeIf { it != 0 } ?: R.drawable.flag_unknown

    fun getFlags(context: Context, cc: String): Int = getFlag(context, cc)

    /**
     * A port that is not a number answers "999" without any network attempt.
     */
    fun pingIPAddress(host: String, port: String): String = port.toIntOrNull()?.let { ping(host, it, "TCP") } ?: "999"

    /** Milliseconds of a TCP connect, or of a UDP datagram's round trip; "999" when nothing answers within 2 s. */
    fun ping(host: String, port: Int, type: String): String {
        if (host.isBlank()) return "999"
        return try {
            // The constructor resolves the name before the timer starts, so lookup time is not
            // counted. An unresolved name makes the connect throw, which gives "999".
            val address = InetSocketAddress(host, port)
            val start = System.nanoTime()
            // UDP counts only when something answers: the one-byte probe must get a reply within
            // soTimeout, or receive throws and the result is "999".
            if (type == "UDP") DatagramSocket().use {
                it.soTimeout = 2000
                it.connect(address)
                it.send(DatagramPacket(byteArrayOf(0), 1))
                it.receive(DatagramPacket(ByteArray(1500), 1500))
            } else Socket().use { it.connect(address, 2000) }
            // Capped at 999, so a connect that takes 1.2 s reads "999", the same as a failure.
            minOf((System.nanoTime() - start) / 1_000_000, 999).toString()
        } catch (_: Exception) {
            "999"
        }
    }

    fun generateUUID(): String = UUID.randomUUID().toString()

    /**
     * Six digits with leading zeros; for example, 42 gives "000042".
     */
    fun generateSecureNum(): String = "%06d".format(random.nextInt(1_000_000))

    /**
     * 8 random bytes as 16 lower-case hex characters.
     */
    fun generateShortIds(): String = ByteArray(8).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    /**
     * The 128-bit method gets a 16-byte key, and every other method name gets 32 bytes.
     */
    fun generateShadowsocks2022Key(method: String): String =
        Base64.encodeToString(ByteArray(if (method == "2022-blake3-aes-128-gcm") 16 else 32).also { random.nextBytes(it) }, Base64.NO_WRAP)

    /** A random X25519 key pair (private, public), both base64url without padding, as Xray prints them. */
    fun generateCurve25519(): Pair<String, String> {
        val private = ByteArray(32).also { random.nextBytes(it) }
        // Clamping clears the low 3 bits, which makes the scalar a multiple of 8. The next line
        // clears bit 255 and sets bit 254, as RFC 7748 requires.
        private[0] = (private[0].toInt() and 248).toByte()
        private[31] = (private[31].toInt() and 127 or 64).toByte()
        val flags = Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
        // The public key is the scalar multiplied with the base point u = 9.
        return Base64.encodeToString(private, flags) to Base64.encodeToString(x25519(private, ByteArray(32).also { it[0] = 9 }), flags)
    }

    /** RFC 7748 scalar multiplication on Curve25519 (Montgomery ladder), little-endian in and out. */
    private fun x25519(scalar: ByteArray, u: ByteArray): ByteArray {
        // The field prime 2^255 - 19.
        val p = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19))
        // Inputs are little-endian, so they are reversed for BigInteger's big-endian reading;
        // signum 1 keeps the value positive.
        fun num(b: ByteArray) = BigInteger(1, b.reversedArray())
        val k = num(scalar.copyOf().also { it[0] = (it[0].toInt() and 248).toByte(); it[31] = (it[31].toInt() and 127 or 64).toByte() })
        // The top bit of u is masked, as the RFC requires for incoming u values.
        val x1 = num(u.copyOf().also { it[31] = (it[31].toInt() and 127).toByte() }).mod(p)
        var x2 = BigInteger.ONE; var z2 = BigInteger.ZERO; var x3 = x1; var z3 = BigInteger.ONE
        // Ladder from bit 254 down. Swapping when a bit differs from the one above it works as a
        // per-bit conditional swap, because bit 255 of the clamped scalar is zero.
        for (t in 254 downTo 0) {
            if (k.testBit(t) != k.testBit(t + 1)) { x2 = x3.also { x3 = x2 }; z2 = z3.also { z3 = z2 } }
            // The 121665 used below is (A - 2) / 4 for this curve's A = 486662.
            val a = x2.add(z2); val aa = a.multiply(a); val b = x2.subtract(z2); val bb = b.multiply(b); val e = aa.subtract(bb)
            val da = x3.subtract(z3).multiply(a); val cb = x3.add(z3).multiply(b)
            x3 = da.add(cb).pow(2).mod(p); z3 = x1.multiply(da.subtract(cb).pow(2)).mod(p)
            x2 = aa.multiply(bb).mod(p); z2 = e.multiply(aa.add(BigInteger.valueOf(121665).multiply(e))).mod(p)
        }
        if (k.testBit(0)) { x2 = x3; z2 = z3 }
        // Division by z2 uses Fermat's rule, where z2^(p-2) is its inverse mod p; the big-endian
        // result is then reversed to little-endian.
        val out = x2.multiply(z2.modPow(p.subtract(BigInteger.valueOf(2)), p)).mod(p).toByteArray().reversedArray()
        // The value is below p, so it fits in 32 bytes; copyOf adds zero bytes at the high end
        // when it has fewer.
        return out.copyOf(32)
    }

    /** Crypto's AES with secretKey, or with Crypto's key when secretKey is empty. */
    fun encrypt(v: String, secretKey: String): String = Crypto.encryptAes(v, secretKey.ifEmpty { Crypto.key })

    fun decrypt(v: String, secretKey: String): String = Crypto.decryptAes(v, secretKey.ifEmpty { Crypto.key })

    /** POSTs message=payload to the BACKEND-URL setting; the trimmed answer, or "" on any failure. */
    suspend fun requestUrlX(payload: String): String = withContext(Dispatchers.IO) {
        try {
            // With no recorded context no preferences have been read yet, and no request is made.
            val context = appContext ?: return@withContext ""
            // The BACKEND-URL preference overrides the built-in backend_url string.
            val connection = URL(loadPrefs(context, "BACKEND-URL", context.getString(R.string.backend_url))).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            // The payload is sent without form encoding; loadConfig swaps '+' beforehand, because
            // form decoding would read '+' as a space.
            connection.outputStream.use { it.write("message=$payload".toByteArray()) }
            // Reading inputStream throws on an HTTP error status, which the outer catch turns into
            // ""; disconnect runs either way.
            try { connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8).trim() } } finally { connection.disconnect() }
        } catch (_: Exception) {
            ""
        }
    }

    fun getParams(context: Context): String {
        // The user id is created once and kept under UUID; androidid is the MD5 of this id and is
        // not read from the device.
        val userid = loadPrefs(context, "UUID").ifEmpty { generateUUID().also { savePrefs(context, "UUID", it) } }
        val mobilename = Build.MANUFACTURER + " " + Build.MODEL + " " + Build.VERSION.RELEASE
        return "versioncode=" + context.getString(R.string.version) + "&packagename=" + context.packageName +
            "&userid=" + userid + "&mobilename=" + mobilename + "&androidid=" + MD5(userid)
    }

    fun findActivity(context: Context): Activity? {
        var c: Context? = context
        // Walks the ContextWrapper chain, because Compose contexts can wrap the Activity; a chain
        // that ends without one returns null.
        while (c is ContextWrapper) {
            if (c is Activity) return c
            c = c.baseContext
        }
        return null
    }

    /**
     * Builds the core config and starts V2RayVpnService with it. A non-empty inbound (the share
     * template with its inbounds filled in) is the whole config. Otherwise the proxy outbound is
     * v5Setting (credential path) or a vless outbound to endpoint (V2RayEx path, inside the
     * DATA-V2RAYDFCFG template when it holds CONFIG), followed by "direct" and "block".
     */
    fun startV2RayVpn(
        context: Context, hostname: String, endpoint: String, cc: String, customMtu: Boolean, proxyType: String,
        ipv4Only: Boolean, ipv6Only: Boolean, dualstack: String, speed: String, remoteDns: Boolean, dnsResolver: Boolean,
        boostSpeed: Boolean, inbound: String, shareInbounds: String, v5Setting: String, legacy: Boolean, rand: String
    ) {
        val config = if (inbound.isNotEmpty()) inbound else {
            val template = loadPrefs(context, "DATA-V2RAYDFCFG")
            // The template is used only on the V2RayEx path and only when it contains CONFIG. That
            // marker is removed, the rest is parsed, and a template that will not parse falls back
            // to an empty object.
            val root = if (v5Setting.isEmpty() && template.contains("CONFIG")) runCatching { JSONObject(template.replace("CONFIG", "")) }.getOrNull() ?: JSONObject() else JSONObject()
            // log and inbounds from the template are kept; the default warning log and the local
            // SOCKS inbound on port 10808 are added only when they are missing or empty.
            if (!root.has("log")) root.put("log", JSONObject().put("loglevel", "warning"))
            val inbounds = root.optJSONArray("inbounds") ?: JSONArray().also { root.put("inbounds", it) }
            if (inbounds.length() == 0) inbounds.put(JSONObject("""{"tag":"socks","listen":"127.0.0.1","port":10808,"protocol":"socks","settings":{"udp":true},"sniffing":{"enabled":true,"destOverride":["http","tls"]}}"""))
            val proxy = if (v5Setting.isNotEmpty()) JSONObject(v5Setting) else {
                // The random port applies only in legacy mode; for example, legacy with rand
                // "9001" connects to 9001, while legacy with rand "" falls back to 8443.
                val port = if (legacy) rand.toIntOrNull() ?: 8443 else 8443
                // proxyType "2" selects the second stored id, and any other value selects the
                // first.
                val id = loadPrefs(context, if (proxyType == "2") "DATA-V2RAYUUID2" else "DATA-V2RAYUUID1")
                // TLS presents hostname as the server name while the connection goes to endpoint,
                // the resolved address.
                JSONObject("""{"tag":"proxy","protocol":"vless","settings":{"vnext":[{"address":"$endpoint","port":$port,"users":[{"id":"$id","encryption":"none"}]}]},"streamSettings":{"network":"tcp","security":"tls","tlsSettings":{"serverName":"$hostname"}}}""")
            }
            // Multiplexing is added to whichever proxy outbound was chosen, with up to 8
            // concurrent streams per connection.
            if (boostSpeed) proxy.put("mux", JSONObject().put("enabled", true).put("concurrency", 8))
            val outbounds = JSONArray().put(proxy).put(JSONObject().put("tag", "direct").put("protocol", "freedom"))
                .put(JSONObject().put("tag", "block").put("protocol", "blackhole"))
            // Template outbounds whose tags are not proxy, direct or block are added after the
            // three built ones, so the proxy stays first.
            root.optJSONArray("outbounds")?.let { old ->
                for (i in 0 until old.length()) old.optJSONObject(i)?.takeIf { it.optString("tag") !in setOf("proxy", "direct", "block") }?.let { outbounds.put(it) }
            }
            root.put("outbounds", outbounds)
            val dns4 = listOf("DATA-DNSV4A", "DATA-DNSV4B").map { loadPrefs(context, it) }
            val dns6 = listOf("DATA-DNSV6A", "DATA-DNSV6B").map { loadPrefs(context, it) }
            // For example, ipv4Only with DNSV4A set and DNSV4B empty gives only DNSV4A; with
            // neither flag set, every non-empty v4 entry comes first, then the v6 ones.
            val servers = (if (ipv4Only) dns4 else if (ipv6Only) dns6 else dns4 + dns6).filter { it.isNotEmpty() }
            // dnsResolver adds the system resolver; without remoteDns the DNS servers are reached directly.
            root.put("dns", JSONObject().put("servers", JSONArray(servers + if (dnsResolver) listOf("localhost") else emptyList()))
                .put("queryStrategy", if (ipv4Only) "UseIPv4" else if (ipv6Only) "UseIPv6" else "UseIP"))
            val rules = JSONArray()
            if (!remoteDns && servers.isNotEmpty()) rules.put(JSONObject().put("type", "field").put("ip", JSONArray(servers)).put("outboundTag", "direct"))
            // Both bypass flags count only when the stored value is exactly "true".
            if (loadPrefs(context, "DATA-BYPASSLAN") == "true") rules.put(JSONObject("""{"type":"field","ip":["geoip:private"],"outboundTag":"direct"}"""))
            if (loadPrefs(context, "DATA-BYPASSPRI") == "true") rules.put(JSONObject("""{"type":"field","domain":["geosite:private"],"outboundTag":"direct"}"""))
            root.put("routing", JSONObject().put("domainStrategy", "IPIfNonMatch").put("rules", rules))
            root.toString()
        }
        // Both lists are comma-separated; blanks are dropped and duplicates merged, so "a, b" and
        // "b,," give [a, b]. With the filter switch off an empty list is sent.
        val apps = if (loadPrefs(context, "DATA-APPFILTER") == "true")
            (loadPrefs(context, "DATA-APPFILTER-LIST").split(",") + loadPrefs(context, "DATA-BLAPPFILTER").split(","))
                .map { it.trim() }.filter { it.isNotEmpty() }.distinct() else emptyList()
        // The config, app list and MTU (1400 when customMtu is set, else 1500) travel as intent
        // extras to a started, not bound, service.
        context.startService(
            Intent(context, V2RayVpnService::class.java).putExtra("CONFIG", config)
                .putStringArrayListExtra("APPS", ArrayList(apps)).putExtra("MTU", if (customMtu) 1400 else 1500)
        )
    }

    fun forceStopVpn(context: Context) {
        context.startService(Intent(context, V2RayVpnService::class.java).setAction("STOP"))
        // The status becomes STOP at once, without waiting for the service, so collectors see the
        // change before the service handles the STOP action.
        V2RayVpnService.status.value = ConnectionStatus.STOP
    }

    /**
     * Uses the device's default locale and time zone.
     */
    fun formatDateTime(time: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(time))

    /**
     * The backend's verdict on the user's order: "FALSE" drops the zero-ads order (the app goes
     * on), "INVALID" returns true so the caller closes the app.
     */
    fun handleAuthFailure(context: Context, res: String): Boolean = when (res) {
        "FALSE" -> {
            savePrefs(context, "DATA-ORDERID", "")
            savePrefs(context, "DATA-ZEROADS", "")
            false
        }
        "INVALID" -> true
        else -> false
    }

    /**
     * Collects the interface addresses of one family, loopback excluded, joined by commas; the
     * %scope suffix is cut, so "fe80::1%wlan0" gives "fe80::1". Any failure gives "".
     */
    fun getIpAddresses(useIPv4: Boolean): String = runCatching {
        NetworkInterface.getNetworkInterfaces().toList().flatMap { it.inetAddresses.toList() }
            .filter { !it.isLoopbackAddress && if (useIPv4) it is Inet4Address else it is Inet6Address }
            .joinToString(",") { it.hostAddress.orEmpty().substringBefore('%') }
    }.getOrDefault("")

    /**
     * Millisecond time followed by four zero-padded random digits; for example, time 1234 and 42
     * give "12340042".
     */
    fun randomTimeCode(): String = System.currentTimeMillis().toString() + "%04d".format(random.nextInt(10000))
}
