/*
 * Acts as the start-up gate. It refuses to relaunch within 30 seconds of the last recorded start,
 * then fetches configuration on an IO coroutine and stores its fields in default SharedPreferences
 * and in top-level vars. Next it gathers UMP consent and starts the ad SDKs before handing off to
 * ActivityMain. load() is the single handoff: guarded by isLoaded, it stamps UNIXTIME, starts
 * ActivityMain and finishes. It is reached from the LevelPlay callbacks or from a timer set by
 * initializeMobileAdsSdk. If start-up stalls, a 15-second timer opens loadDialog, whose positive
 * button runs loadViaProxy, which repeats the same request through SOCKS servers taken from a
 * fetched key.
 */
package com.sydetia.socks5

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.google.android.gms.ads.MobileAds
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import com.ironsource.mediationsdk.IronSource
import com.squareup.picasso.Picasso
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.LevelPlayConfiguration
import com.unity3d.mediation.LevelPlayInitError
import com.unity3d.mediation.LevelPlayInitListener
import com.unity3d.mediation.LevelPlayInitRequest
import com.vungle.ads.VunglePrivacySettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.Authenticator
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.PasswordAuthentication
import java.net.Proxy
import java.net.URL
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.system.exitProcess

var vpnmode = 0

var appstatus = 0

var vpnstatus = 0

var ads = 0

/**
 * adsratio and the disabled* vars below are refreshed from preferences by both start-up paths once
 * the fetched flags are cached.
 */
var adsratio = 0

var customads = 0

var disabledadmobnativeads = 0

var disabledgamnativeads = 0

var disabledads = 0

var disabledgamads = 0

var ipv4 = ""

var ipv6 = ""

/**
 * Matches the PORT preference default written during start-up.
 */
var port = "10001"

var blacklist = ""

var apps = ""

var edited = 0

class LoadingActivity : AppCompatActivity() {
    /**
     * Consent success, consent failure and a 15-second timer can all call initializeMobileAdsSdk;
     * this flag lets only the first call run its body.
     */
    private val isMobileAdsInitializeCalled = AtomicBoolean(false)
    /**
     * Assigned only in the main-thread consent block, so reading it before that block runs throws.
     */
    lateinit var consentInformation: ConsentInformation
    /**
     * Set only by load(); loadDialog, loadViaProxy and the timers check it so nothing runs after
     * the handoff to ActivityMain.
     */
    var isLoaded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // A launcher intent arriving while this task already has activities just finishes,
        // returning the user to the existing task instead of starting a second start-up.
        if (!isTaskRoot
            && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
            && intent.action != null
            && intent.action.equals(Intent.ACTION_MAIN)
        ) {
            finish()
            return
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_loading)
        val shPref = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val editor = shPref.edit()

        val logoAnimate: ImageView = findViewById(R.id.imageViewLogo)
        Picasso.get()
            .load(R.drawable.appicon)
            .into(logoAnimate)
        // Seeds UNIXTIME on first run so the toLong parse below always has a number.
        if(shPref.getString("UNIXTIME","").toString() == ""){
            editor.putString("UNIXTIME","0")
            editor.apply()
        }
        val currentTimeSeconds = System.currentTimeMillis() / 1000
        var canuse = "1"
        // Refuse to start again within 30 seconds of the last start
        if(currentTimeSeconds - shPref.getString("UNIXTIME","").toString().toLong() < 30) {
            // Example: a last stamp of 1000 with the time now 1010 gives 1000 - 1010 + 30 = 20
            // seconds left.
            var countUnixtime = shPref.getString("UNIXTIME","").toString().toLong() - currentTimeSeconds + 30
            Toast.makeText(
                applicationContext,
                "Try open app again after $countUnixtime", Toast.LENGTH_LONG).show()
            // The process exits 3 seconds after the toast, and the return skips all network work.
            Handler(Looper.getMainLooper()).postDelayed(Runnable {
                finishAffinity()
                exitProcess(-1)
            }, 3000)
            return
        }
        // This prompt appears only if nothing has loaded after 15 seconds, because loadDialog
        // returns at once once isLoaded is set.
        Handler(Looper.getMainLooper()).postDelayed(Runnable {
            loadDialog()
        }, 15000)

        // The coroutine runs in GlobalScope, so it is not cancelled when this activity finishes.
        GlobalScope.launch(Dispatchers.IO) {
            var vpngate = ""
            var vpnpass = ""
            try {
                val packagename: String = applicationContext.packageName
                // The last part is the name of the Build.VERSION_CODES field at index SDK_INT in
                // reflection order.
                val mobilename: String =
                    Build.MANUFACTURER + " " + Build.MODEL + " " + Build.VERSION.RELEASE + " " + Build.VERSION_CODES::class.java.fields[Build.VERSION.SDK_INT].getName()
                val adsid = IronSource.getAdvertiserId(applicationContext)
                var androidid = Utils.MD5(adsid)
                var userid = adsid
                // If the advertiser id is empty or shorter than 36 characters, both userid and its
                // MD5 come from the stored UUID preference, which this file never writes.
                if (userid == "" || userid == "" || userid.length < 36) {
                    androidid =
                        Utils.MD5(
                            PreferenceManager.getDefaultSharedPreferences(applicationContext)
                                .getString("UUID", "").toString()
                        )
                    userid =
                        PreferenceManager.getDefaultSharedPreferences(applicationContext)
                            .getString("UUID", "").toString()
                }
                var actualadsid = ""
                try {
                    // Joins the ad application id from the manifest metadata with the ad-unit
                    // string resources and drops the slashes; any failure leaves adsid empty.
                    actualadsid =
                        applicationContext.packageManager.getApplicationInfo(
                            this@LoadingActivity.packageName,
                            PackageManager.GET_META_DATA
                        ).metaData
                            .getString("com.google.android.gms.ads.APPLICATION_ID")
                            .toString() + getString(R.string.amnativeadsa) + getString(R.string.amnativeadsb) + getString(
                            R.string.ambanneradsa
                        ) + getString(
                            R.string.ambanneradsb
                        ) + getString(R.string.aminteradsa) + getString(R.string.aminteradsb) + getString(
                            R.string.amrewardads
                        ) + getString(R.string.amrinterads) + getString(R.string.ironsource) + getString(
                            R.string.isnativeads
                        ) + getString(R.string.isbannerads) + getString(R.string.isinterads) + getString(
                            R.string.isrewardads
                        )
                    actualadsid = actualadsid.replace("/", "")
                } catch (e: Exception) {

                }
                val data =
                    "versioncode=" + applicationContext.getString(R.string.version) + "&packagename=" + packagename + "&userid=" + userid + "&mobilename=" + mobilename + "&androidid=" + androidid + "&adsid=" + actualadsid + "&note=VPNSETUP"
                // Plus signs are removed from the encrypted text before it goes into the query
                // string.
                val messageEncrypt = Utils.encrypt(data, "").replace("+", "")
                val hostIP = InetAddress.getByName("backend.example").hostAddress.toString()
                var host = "backend.example"
                // pingIPAddress returns a string that is parsed as an integer; 999 or more counts
                // as unreachable and switches to the alternate host.
                if (Utils.pingIPAddress(hostIP, "443").toInt() >= 999) {
                    host = "direct.backend.example"
                }
                val url = URL("https://$host/repository/vpnrequestmobile.php?message=$messageEncrypt")
                // This is a blocking read on the IO thread, and any network or index failure from
                // here on jumps to the catch.
                val output: String = url.readBytes().toString(Charsets.UTF_8)
                val split = output.split(*charArrayOf())
                // Response fields by position: 0 sets disabledads directly, 4 to 8 are the ad
                // flags and ratio, 9 and 10 are gate and pass, 11 is a code and 12 is the
                // blacklist.
                disabledads = split[0].toInt()
                vpngate = split[9]
                vpnpass = split[10]

                // These defaults are staged on the same editor, and the puts of fields 4 to 8
                // below replace them before apply.
                if(shPref.getString("DISABLEADS","").toString() == ""){
                    editor.putString("DISABLEADS","0")
                }
                if(shPref.getString("DISABLEGAMADS","").toString() == ""){
                    editor.putString("DISABLEGAMADS","0")
                }
                if(shPref.getString("DISABLEGAMNATIVEADS","").toString() == ""){
                    editor.putString("DISABLEGAMNATIVEADS","0")
                }
                if(shPref.getString("DISABLEADMOBNATIVEADS","").toString() == ""){
                    editor.putString("DISABLEADMOBNATIVEADS","0")
                }
                if(shPref.getString("ADSRATIO","").toString() == ""){
                    editor.putString("ADSRATIO","0")
                }

                editor.putString("DISABLEADS",split[4])
                editor.putString("DISABLEGAMADS",split[5])
                editor.putString("DISABLEGAMNATIVEADS",split[6])
                editor.putString("DISABLEADMOBNATIVEADS",split[7])
                editor.putString("ADSRATIO",split[8])

                // CODE is overwritten only by a non-empty value other than "0", so a missing code
                // keeps the previous one.
                if(split[11] != "" && split[11] != "0"){
                    editor.putString("CODE", split[11])
                }
                editor.putString("BLACKLIST", split[12])


            } catch (e: Exception) {

                // On failure, gate and pass are read back from preferences, so the writes below
                // store the old values again. canuse set to "0" makes the coroutine stop before
                // consent and the ad SDKs.
                withContext(Dispatchers.Main) {
                    vpngate = shPref.getString("VPNGATE", "").toString()
                    vpnpass = shPref.getString("VPNPASS", "").toString()
                    Toast.makeText(
                        applicationContext,
                        "Unable to connect to our system, please check your internet connection!",
                        Toast.LENGTH_LONG
                    ).show()
                    canuse = "0"
                    return@withContext
                }

            }
            if (shPref.getString("PORT", "").toString() == "") {
                editor.putString("PORT", "10001")
            }
            if (shPref.getString("PROFILES", "").toString() == "") {
                editor.putString("PROFILES", "{}")
            }

            // Both paths reach here: success stores fresh values, failure stores the cached ones.
            editor.putString("VPNGATE",vpngate)
            editor.putString("VPNPASS",vpnpass)
            editor.apply()

            // DISABLEADS stays empty only when the fetch failed and no earlier run cached it. In
            // that case the time is stamped and the coroutine ends, leaving the dialog timer as
            // the only way on.
            if(shPref.getString("DISABLEADS","").toString() == ""){
                val currentTimeSeconds = System.currentTimeMillis() / 1000
                editor.putString("UNIXTIME",currentTimeSeconds.toString())
                editor.apply()
                return@launch
            }
            try {
                // A non-integer value aborts the remaining parses silently, so later vars keep
                // their previous values.
                disabledads = shPref.getString("DISABLEADS","").toString().toInt()
                disabledgamads = shPref.getString("DISABLEGAMADS","").toString().toInt()
                disabledgamnativeads = shPref.getString("DISABLEGAMNATIVEADS","").toString().toInt()
                disabledadmobnativeads = shPref.getString("DISABLEADMOBNATIVEADS","").toString().toInt()
                adsratio = shPref.getString("ADSRATIO","").toString().toInt()
            } catch (e: Exception) {

            }
            // A debuggable build stops the coroutine here, so neither the ad SDKs nor ActivityMain
            // are reached from this path.
            if(isDebuggableModified()) canuse = "0"
            if(canuse == "0") return@launch

            // UMP calls run on the main thread. Consent success (whether or not a form shows) and
            // consent failure both lead to initializeMobileAdsSdk.
            withContext(Dispatchers.Main) {
                val params = ConsentRequestParameters
                    .Builder()
                    .setTagForUnderAgeOfConsent(false)
                    .build()

                val consentInformation: ConsentInformation = UserMessagingPlatform.getConsentInformation(this@LoadingActivity)
                this@LoadingActivity.consentInformation = consentInformation
                val onConsentInfoUpdateSuccessListener = ConsentInformation.OnConsentInfoUpdateSuccessListener {
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(this@LoadingActivity){ formError ->
                        initializeMobileAdsSdk()
                    }
                }

                consentInformation.requestConsentInfoUpdate(this@LoadingActivity, params, onConsentInfoUpdateSuccessListener, ConsentInformation.OnConsentInfoUpdateFailureListener { requestConsentError -> // Consent gathering failed.
                    initializeMobileAdsSdk()
                })

                // This backstop checks only isLoaded; if the SDK init has already run, the atomic
                // flag turns the extra call into a no-op.
                Handler(Looper.getMainLooper()).postDelayed(Runnable {
                    if(!isLoaded) initializeMobileAdsSdk()
                }, 15000)
            }

        }

    }

    /**
     * getAndSet returns the previous value, so only the first caller gets past this check. The
     * Vungle privacy flags are set before IronSource starts, and load() is scheduled 15 seconds
     * later in case no LevelPlay callback arrives.
     */
    fun initializeMobileAdsSdk() {
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return
        }

        MobileAds.initialize(this) {}
        VunglePrivacySettings.setGDPRStatus(true, "1.0.0");
        VunglePrivacySettings.setCOPPAStatus(false);
        VunglePrivacySettings.setCCPAStatus(true);
        initializeIronSourceSdk()
        Handler(Looper.getMainLooper()).postDelayed(Runnable {
            load()
        }, 15000)
    }

    /**
     * Both LevelPlay callbacks and any exception call load(), so the handoff never waits for ads.
     * A failure also schedules another init attempt after 300000 ms (5 minutes) on the main
     * looper.
     */
    private fun initializeIronSourceSdk() {
        try {
            val adFormats = listOf(
                LevelPlay.AdFormat.BANNER,
                LevelPlay.AdFormat.INTERSTITIAL,
                LevelPlay.AdFormat.REWARDED
            )

            val mAppKey = getString(R.string.ironsource)

            val initRequest = LevelPlayInitRequest.Builder(mAppKey)
                .withLegacyAdFormats(adFormats)
                .build()

            // Initialization Listener
            val initListener = object : LevelPlayInitListener {
                // Called after a successful initialization
                override fun onInitSuccess(configuration: LevelPlayConfiguration) {
                    load()

                }

                // Called after a failed initialization
                override fun onInitFailed(error: LevelPlayInitError) {
                    load()
                    Handler(Looper.getMainLooper()).postDelayed(Runnable {
                        initializeIronSourceSdk()
                    }, 300000)
                }
            }
            // Init IronSource SDK with LevelPlay
            LevelPlay.init(this, initRequest, initListener)
        } catch (e: Exception) {
            load()
            Handler(Looper.getMainLooper()).postDelayed(Runnable {
                initializeIronSourceSdk()
            }, 300000)
        }
    }


    /**
     * The isLoaded guard keeps this safe to call from the LevelPlay callbacks and the 15-second
     * timer alike; only the first call starts ActivityMain.
     */
    private fun load() {
        if(isLoaded) return
        isLoaded = true
        val shPref = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val editor = shPref.edit()
        val currentTimeSeconds = System.currentTimeMillis() / 1000
        // This stamp is what the 30-second check in onCreate compares against on the next launch.
        editor.putString("UNIXTIME",currentTimeSeconds.toString())
        editor.apply()
        val intent = Intent(this, ActivityMain::class.java)
        startActivity(intent)
        finish()
    }

    /**
     * Returns true when the FLAG_DEBUGGABLE bit is set in the application flags.
     */
    private fun isDebuggableModified(): Boolean {
        val ai: ApplicationInfo = applicationContext.applicationInfo
        return ((ai.flags) and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }

    /**
     * Back ends the whole process instead of just leaving this screen.
     */
    override fun onBackPressed() {
        finishAffinity()
        exitProcess(-1)
    }

    override fun onResume() {
        super.onResume()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /**
     * The dialog cannot be dismissed by tapping outside it. "Cancel" only closes it and schedules
     * nothing, so the dialog comes back only from a loadViaProxy failure.
     */
    fun loadDialog() {
        if(isLoaded) return
        // setup the alert builder
        val builder = AlertDialog.Builder(this)
        builder.setMessage("Loading longer than usual, there may be a problem with your internet connection to our system (please check your device or network). As a backup, would you like to connect through our intermediate servers?\n")
            .setCancelable(false)
            .setPositiveButton("→ Agree") { dialog, id ->
                loadViaProxy()

            }
            .setNegativeButton("Cancel (wait)") { dialog, id ->
                dialog.cancel()
            }
        // create and show the alert dialog
        val dialog: AlertDialog = builder.create()
        dialog.setTitle("Message")
        dialog.show()
        dialog.window?.setBackgroundDrawableResource(R.drawable.custom_dialog)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            .setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            .setTextColor(ContextCompat.getColor(this, R.color.colorMaster5))
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
            .setTextColor(ContextCompat.getColor(this, R.color.colorMaster15))
        val messageView = dialog.findViewById<TextView>(android.R.id.message)
    }

    private fun loadViaProxy(){
        if(isLoaded) return
        val brand2: TextView = findViewById(R.id.textViewBrand2)
        // Changes the brand text so the user can see the proxy path has started.
        brand2.setText("BACKUP LOADING...")
        val shPref = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val editor = shPref.edit()
        GlobalScope.launch(Dispatchers.IO) {
            var keyKerberos = ""
            var vpngate = ""
            var vpnpass = ""
            var canuse = "1"
            try {
                // A random UUID is hashed into the v query value on every call, so each fetch uses
                // a different URL.
                val uuid = UUID.randomUUID().toString()
                val androidid = Utils.MD5(uuid)
                val url =
                    URL("https://gist.github.com/example-user/0123456789abcdef0123456789abcdef/raw/kerberos?v=$androidid")
                keyKerberos = Utils.decrypt(url.readBytes().toString(Charsets.UTF_8),"")
            }catch (e : Exception){
                keyKerberos = Utils.decrypt("","")
            }
            // A decrypt that yields empty text is handled like a failed fetch.
            if(keyKerberos == ""){
                keyKerberos = Utils.decrypt("","")
            }

            try {


                val packagename: String = applicationContext.packageName
                val mobilename: String =
                    Build.MANUFACTURER + " " + Build.MODEL + " " + Build.VERSION.RELEASE + " " + Build.VERSION_CODES::class.java.fields[Build.VERSION.SDK_INT].getName()
                val adsid = IronSource.getAdvertiserId(applicationContext)
                var androidid = Utils.MD5(adsid)
                var userid = adsid
                if (userid == "" || userid == "" || userid.length < 36) {
                    androidid =
                        Utils.MD5(
                            PreferenceManager.getDefaultSharedPreferences(applicationContext)
                                .getString("UUID", "").toString()
                        )
                    userid =
                        PreferenceManager.getDefaultSharedPreferences(applicationContext)
                            .getString("UUID", "").toString()
                }
                var actualadsid = ""
                try {
                    actualadsid =
                        applicationContext.packageManager.getApplicationInfo(
                            this@LoadingActivity.packageName,
                            PackageManager.GET_META_DATA
                        ).metaData
                            .getString("com.google.android.gms.ads.APPLICATION_ID")
                            .toString() + getString(R.string.amnativeadsa) + getString(R.string.amnativeadsb) + getString(
                            R.string.ambanneradsa
                        ) + getString(
                            R.string.ambanneradsb
                        ) + getString(R.string.aminteradsa) + getString(R.string.aminteradsb) + getString(
                            R.string.amrewardads
                        ) + getString(R.string.amrinterads) + getString(R.string.ironsource) + getString(
                            R.string.isnativeads
                        ) + getString(R.string.isbannerads) + getString(R.string.isinterads) + getString(
                            R.string.isrewardads
                        )
                    actualadsid = actualadsid.replace("/", "")
                } catch (e: Exception) {

                }
                // The key is read as "password-servers": the text before the first '-' is the
                // password, and the second segment split on ';' (blanks dropped) is the server
                // list. For example, "k-a;b;" gives password "k" and servers a and b.
                val serverarray = keyKerberos.split("-")[1].split(";").filter { it.isNotBlank() }.toMutableList()

                // Try random proxy servers until one answers; give up silently when none is left
                while(true){
                    if(serverarray.isEmpty()) return@launch
                    // Each pick is removed from the list, so every server is tried at most once.
                    var getserver = serverarray.random()
                    serverarray.remove(getserver)
                    // Servers whose ping result on port 1080 is 999 or more are skipped without
                    // making a request.
                    if(Utils.pingIPAddress(getserver,"1080").toInt() >= 999) continue
                    val authServer = keyKerberos.split("-")[0]
                    // The note carries the chosen server, so the backend can tell which proxy the
                    // request came through.
                    val data = "versioncode=" + applicationContext.getString(R.string.version) + "&packagename=" + packagename + "&userid=" + userid + "&mobilename=" + mobilename + "&androidid=" + androidid + "&adsid=" + actualadsid + "&note=VPNSETUP-${getserver}"
                    val messageEncrypt = Utils.encrypt(data, "").replace("+", "")
                    val url = URL("https://backend.example/repository/vpnrequestmobile.php?message=$messageEncrypt")
                    // Authenticator.setDefault is process-wide. It supplies the "KERBEROS" user
                    // and the key password to the SOCKS handshake and stays installed after this
                    // loop.
                    Authenticator.setDefault(object : Authenticator() {
                        protected override fun getPasswordAuthentication(): PasswordAuthentication {
                            return PasswordAuthentication("KERBEROS", authServer.toCharArray())
                        }
                    })
                    val socketaddress = InetSocketAddress(getserver, 1080)
                    // A connect or read failure here leaves the loop through the outer catch, so
                    // the remaining servers are not tried.
                    val connection = url.openConnection(Proxy(Proxy.Type.SOCKS, socketaddress)) as HttpURLConnection
                    connection.requestMethod = "GET"
                    connection.connectTimeout = 15000
                    connection.readTimeout = 15000
                    val reader = BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8), DEFAULT_BUFFER_SIZE)
                    val output: String = reader.use { it.readText()}
                    val split = output.split(*charArrayOf())
                    disabledads = split[0].toInt()
                    vpngate = split[9]
                    vpnpass = split[10]

                    if(shPref.getString("DISABLEADS","").toString() == ""){
                        editor.putString("DISABLEADS","0")
                    }
                    if(shPref.getString("DISABLEGAMADS","").toString() == ""){
                        editor.putString("DISABLEGAMADS","0")
                    }
                    if(shPref.getString("DISABLEGAMNATIVEADS","").toString() == ""){
                        editor.putString("DISABLEGAMNATIVEADS","0")
                    }
                    if(shPref.getString("DISABLEADMOBNATIVEADS","").toString() == ""){
                        editor.putString("DISABLEADMOBNATIVEADS","0")
                    }
                    if(shPref.getString("ADSRATIO","").toString() == ""){
                        editor.putString("ADSRATIO","0")
                    }

                    editor.putString("DISABLEADS",split[4])
                    editor.putString("DISABLEGAMADS",split[5])
                    editor.putString("DISABLEGAMNATIVEADS",split[6])
                    editor.putString("DISABLEADMOBNATIVEADS",split[7])
                    editor.putString("ADSRATIO",split[8])

                    if(split[11] != "" && split[11] != "0"){
                        editor.putString("CODE", split[11])
                    }
                    editor.putString("BLACKLIST", split[12])
                    // The first server whose response parses ends the search; fields are stored
                    // exactly as on the direct path.
                    break
                }


            } catch (e: Exception) {

                // Re-opens the dialog after 3 seconds so the user can retry the proxy path.
                withContext(Dispatchers.Main) {
                    Handler(Looper.getMainLooper()).postDelayed(Runnable {
                        loadDialog()
                    }, 3000)
                    vpngate = shPref.getString("VPNGATE", "").toString()
                    vpnpass = shPref.getString("VPNPASS", "").toString()
                    Toast.makeText(
                        applicationContext,
                        "Unable to connect to our system, please check your internet connection!",
                        Toast.LENGTH_LONG
                    ).show()
                    canuse = "0"
                    return@withContext
                }

            }
            if (shPref.getString("PORT", "").toString() == "") {
                editor.putString("PORT", "10001")
            }
            if (shPref.getString("PROFILES", "").toString() == "") {
                editor.putString("PROFILES", "{}")
            }

            // From here on, the steps match the tail of onCreate: cache the values, refresh the
            // vars, check the debuggable flag, then gather consent and start the SDKs.
            editor.putString("VPNGATE",vpngate)
            editor.putString("VPNPASS",vpnpass)
            editor.apply()

            // As in onCreate, a first run with no cached flags stops here after stamping the time.
            if(shPref.getString("DISABLEADS","").toString() == ""){
                val currentTimeSeconds = System.currentTimeMillis() / 1000
                editor.putString("UNIXTIME",currentTimeSeconds.toString())
                editor.apply()
                return@launch
            }
            try {
                disabledads = shPref.getString("DISABLEADS","").toString().toInt()
                disabledgamads = shPref.getString("DISABLEGAMADS","").toString().toInt()
                disabledgamnativeads = shPref.getString("DISABLEGAMNATIVEADS","").toString().toInt()
                disabledadmobnativeads = shPref.getString("DISABLEADMOBNATIVEADS","").toString().toInt()
                adsratio = shPref.getString("ADSRATIO","").toString().toInt()
            } catch (e: Exception) {

            }
            // A debuggable build ends the coroutine here, so this path never reaches consent or
            // ActivityMain.
            if(isDebuggableModified()) canuse = "0"
            if(canuse == "0") return@launch

            withContext(Dispatchers.Main) {
                val params = ConsentRequestParameters
                    .Builder()
                    .setTagForUnderAgeOfConsent(false)
                    .build()

                val consentInformation: ConsentInformation = UserMessagingPlatform.getConsentInformation(this@LoadingActivity)
                this@LoadingActivity.consentInformation = consentInformation
                val onConsentInfoUpdateSuccessListener = ConsentInformation.OnConsentInfoUpdateSuccessListener {
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(this@LoadingActivity){ formError ->
                        initializeMobileAdsSdk()
                    }
                }

                consentInformation.requestConsentInfoUpdate(this@LoadingActivity, params, onConsentInfoUpdateSuccessListener, ConsentInformation.OnConsentInfoUpdateFailureListener { requestConsentError -> // Consent gathering failed.
                    initializeMobileAdsSdk()
                })

                // This backstop guarantees the SDK init path is attempted even if the consent
                // callbacks never fire.
                Handler(Looper.getMainLooper()).postDelayed(Runnable {
                    if(!isLoaded) initializeMobileAdsSdk()
                }, 15000)
            }

        }

    }

}
