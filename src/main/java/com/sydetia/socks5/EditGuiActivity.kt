/*
 * Shows a form for a SOCKS5 proxy profile (address, port, user, password), fills it from the
 * stored profile when the EDITID preference names one, and writes it back into the PROFILES JSON
 * string in default shared preferences. The save toolbar action asks for confirmation, then
 * saveProfile validates the fields and passes them to saveProfileOK, which adds a new entry or
 * updates the edited one and finishes the activity. Back and the toolbar up arrow both go through
 * a confirmation dialog before closing.
 */
package com.sydetia.socks5

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONObject

class EditGuiActivity : AppCompatActivity() { 

    /**
     * Reads the four fields and rejects an empty address, an empty port or a port outside
     * 1..65535, each with a toast and no save. For example, "0" and "70000" fail the range check,
     * and "80a" fails parsing and shows the same message.
     */
    private fun saveProfile() {

        val inAddress = findViewById<EditText>(R.id.editTextAddress)
        val inPort = findViewById<EditText>(R.id.editTextPort)
        val inSocksUser = findViewById<EditText>(R.id.editTextSocksUser)
        val inSocksPass = findViewById<EditText>(R.id.editTextSocksPass)
        try {
            val address = inAddress.text.toString()
            val port = inPort.text.toString()
            val socksUser = inSocksUser.text.toString()
            val socksPass = inSocksPass.text.toString()
            if (TextUtils.isEmpty(address)) {
                Toast.makeText(applicationContext,"Address!", Toast.LENGTH_SHORT).show()
                return
            }
            if (TextUtils.isEmpty(port)) {
                Toast.makeText(applicationContext,"Port!", Toast.LENGTH_SHORT).show()
                return
            } else {
                try {
                    val portNumber = Integer.parseInt(port)
                    if (portNumber > 65535 || portNumber < 1) { 
                        Toast.makeText(applicationContext,"Port 1~65535!", Toast.LENGTH_SHORT).show()
                        return                            
                    }
                } catch (e: Exception) {
                    Toast.makeText(applicationContext,"Port 1~65535!", Toast.LENGTH_SHORT).show()
                    return
                }
            }
            
           // The port goes on as the typed text, not the parsed number, so "080" passes the check
           // and is stored as "080".
           saveProfileOK(address,port,socksUser,socksPass) 
        
        } catch (e: Exception) {
            // Any exception thrown by saveProfileOK while it reads or updates PROFILES ends here
            // with this generic toast.
            Toast.makeText(applicationContext,"Create profile failed!", Toast.LENGTH_SHORT).show()        
        }
    }

    /**
     * Repeats only the empty checks, not the port range. An empty EDITID creates a new entry;
     * otherwise the entry under that id is overwritten field by field, which keeps keys it does
     * not set, such as remark.
     */
    fun saveProfileOK(address: String, port: String, user: String, pass: String) {

        if(address != "" && port != ""){
 
            val mPrefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
            val prefsEditor = mPrefs.edit()
        
            // The current time in milliseconds is both the new entry's key and its id;
            // 1234567890123 gives the key "1234567890123".
            val timeNow = System.currentTimeMillis()        
        
            // JSONObject throws on an empty or non-object string, so without a stored PROFILES
            // value the save falls into saveProfile's catch.
            val profiles = JSONObject(mPrefs.getString("PROFILES", ""))
        
            if (mPrefs.getString("EDITID", "") == "") {
                profiles.put(timeNow.toString(), JSONObject())
                profiles.getJSONObject(timeNow.toString()).put("id", timeNow)
                // The remark is the key followed by the local time in dd MMM yyyy HH:mm:ss form in
                // parentheses. It is set only on creation, so later edits keep the old remark.
                profiles.getJSONObject(timeNow.toString()).put("remark", timeNow.toString() + " (" + SimpleDateFormat("dd MMM yyyy HH:mm:ss").format(Date())+")" )
                profiles.getJSONObject(timeNow.toString()).put("address", address)
                profiles.getJSONObject(timeNow.toString()).put("port", port)
                profiles.getJSONObject(timeNow.toString()).put("user", user)
                profiles.getJSONObject(timeNow.toString()).put("pass", pass)
                // geoip and endpoint start empty here and are cleared again on every edit below.
                profiles.getJSONObject(timeNow.toString()).put("geoip", "")
                profiles.getJSONObject(timeNow.toString()).put("endpoint", "")
            }else{
                // getJSONObject throws if EDITID names an id not present in PROFILES, which also
                // lands in saveProfile's catch.
                profiles.getJSONObject(mPrefs.getString("EDITID", "")).put("id", mPrefs.getString("EDITID", ""))
                profiles.getJSONObject(mPrefs.getString("EDITID", "")).put("address", address)         // address
                profiles.getJSONObject(mPrefs.getString("EDITID", "")).put("port", port)               // port
                profiles.getJSONObject(mPrefs.getString("EDITID", "")).put("user", user)         // socks user
                profiles.getJSONObject(mPrefs.getString("EDITID", "")).put("pass", pass)         // socks pass
                profiles.getJSONObject(mPrefs.getString("EDITID", "")).put("geoip", "")
                profiles.getJSONObject(mPrefs.getString("EDITID", "")).put("endpoint", "")
            }
        
            // The whole profile map is written back as one string. apply() saves asynchronously,
            // so the finish() below does not wait for the write.
            prefsEditor.putString("PROFILES", profiles.toString())
            prefsEditor.apply()
            edited = 1
            finish()
        }else{
            Toast.makeText(applicationContext,"Save profile failed!", Toast.LENGTH_SHORT).show()                    
        }
            
    }
       
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.editgui, menu)
        return true
    }

    /**
     * Handles only action_save, by opening a non-cancelable dialog whose Agree button runs
     * saveProfile; other items get the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.action_save) {
            val context: Context = this@EditGuiActivity
            val b = AlertDialog.Builder(context)
            b.setMessage("Do you want to save profile?").setCancelable(false)
                .setPositiveButton("→ Agree")
                { dialog, id ->
                   
                    saveProfile()
                }
                .setNegativeButton("Cancel") { dialog, id -> // if this button is clicked, just close
                    // the dialog box and do nothing
                    dialog.cancel()
                }
            val alert = b.create()
            alert.setTitle("Confirm")
            // The buttons and the window background are styled after show(), because the dialog
            // creates its buttons only when shown.
            alert.show()
            val window = alert.window
            if (window != null) {
                window.setBackgroundDrawableResource(R.drawable.custom_dialog)
            }

            // setup buttons for GUI pallet
            val button1 = alert.getButton(DialogInterface.BUTTON_POSITIVE)
            button1.setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
            val button2 = alert.getButton(DialogInterface.BUTTON_NEGATIVE)
            button2.setTextColor(ContextCompat.getColor(context, R.color.colorMaster5))
            val button3 = alert.getButton(DialogInterface.BUTTON_NEUTRAL)
            button3.setTextColor(ContextCompat.getColor(context, R.color.colorMaster15))

            // setup message for GUI
            val textView = alert.findViewById<TextView>(android.R.id.message)
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    /**
     * Sets up the toolbar, then, only if EDITID is set, copies that profile's values into the
     * fields. With an empty EDITID the fields keep what the layout defines.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_editgui)

        // get preference data
        var address = ""
        // Fallbacks for keys missing from a stored profile; the port falls back to "0".
        var port = "0"
        var socksUser = ""
        var socksPass = ""    
        val mPrefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val prefsEditor = mPrefs.edit()

        // setup toolbar
        val toolbar = findViewById<Toolbar>(R.id.toolbarEditGui)
        setSupportActionBar(toolbar)
        toolbar.setTitleTextColor(ContextCompat.getColor(this,R.color.ic_launcher_background))
        val actionBar = supportActionBar
        if (actionBar != null) {
            // An empty EDITID means a new profile; otherwise the title shows the id being edited.
            if (mPrefs.getString("EDITID", "") == "") {
                actionBar.setTitle("Create SOCKS5 profile")
            } else {
                actionBar.setTitle("Edit profile " + mPrefs.getString("EDITID", ""))
            }
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowHomeEnabled(true)
        }
        // set profile object
        val inAddress = findViewById<EditText>(R.id.editTextAddress)
        val inPort = findViewById<EditText>(R.id.editTextPort)
        val inSocksUser = findViewById<EditText>(R.id.editTextSocksUser)
        val inSocksPass = findViewById<EditText>(R.id.editTextSocksPass)
        // set values
        try {
            // Each key is read in its own try, so a missing field keeps its fallback without
            // stopping the others. A malformed PROFILES string, or an EDITID absent from it,
            // throws to the outer catch before any field is filled.
            if (mPrefs.getString("EDITID", "") != "") {
                val oJson = JSONObject(mPrefs.getString("PROFILES", ""))
                val oJsondata = oJson.getJSONObject(mPrefs.getString("EDITID", ""))
                try{
                    address = oJsondata.getString("address")
                } catch (e: Exception) {
                }
                try{
                    port = oJsondata.getString("port")
                } catch (e: Exception) {
                }
                try{
                    socksUser = oJsondata.getString("user")
                } catch (e: Exception) {
                }
                try{
                    socksPass = oJsondata.getString("pass")
                } catch (e: Exception) {
                }
                inAddress.setText(address)
                inPort.setText(port)
                inSocksUser.setText(socksUser)
                inSocksPass.setText(socksPass)
            }
            // end of setup object
        } catch (e: Exception)
        {
            // The form still opens after this toast, and a later save still follows EDITID.
            Toast.makeText(applicationContext,"Cannot load profile", Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * The up arrow goes through the same close confirmation as the back key.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * super is never called, so the activity closes only when Agree calls finish().
     */
    override fun onBackPressed() {
        val context: Context = this@EditGuiActivity
        val b = AlertDialog.Builder(context)
        b.setMessage("Do you want to close the editor?").setCancelable(false)
            .setPositiveButton("→ Agree")
            { dialog, id -> // If the button is clicked, then close the editor
                finish()
            }
            .setNegativeButton("Cancel") { dialog, id -> // if this button is clicked, just close
                // the dialog box and do nothing
                dialog.cancel()
            }

        // Create the alert box
        val alert = b.create()
        // Set the Alert Dialog title
        alert.setTitle("Confirm")
        // Show the alert
        alert.show()
        // Same styling as the save dialog, done after show() for the same reason.
        val window = alert.window
        if (window != null) {
            window.setBackgroundDrawableResource(R.drawable.custom_dialog)
        }

        // setup buttons for GUI pallet
        val button1 = alert.getButton(DialogInterface.BUTTON_POSITIVE)
        button1.setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
        val button2 = alert.getButton(DialogInterface.BUTTON_NEGATIVE)
        button2.setTextColor(ContextCompat.getColor(context, R.color.colorMaster5))
        val button3 = alert.getButton(DialogInterface.BUTTON_NEUTRAL)
        button3.setTextColor(ContextCompat.getColor(context, R.color.colorMaster15))

        // setup message for GUI
        val textView = alert.findViewById<TextView>(android.R.id.message)
    }
    /**
     * Runs on every resume, not only the first opening, so returning to the editor also fades.
     */
    override fun onResume() {
        super.onResume()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }
}
