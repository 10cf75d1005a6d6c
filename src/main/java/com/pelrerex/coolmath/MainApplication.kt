/*
 * Holds process-wide state and helpers that any screen can reach through the companion: the
 * application context, the configuration manager, device and network checks, and the rate, share
 * and feedback-email actions. The instance is stored when the object is constructed, and the
 * configuration manager is created in onCreate, so the companion getters throw
 * NullPointerException if they are read before those points. Once created, the configuration
 * manager is registered as an observer of the process lifecycle. All launch helpers start
 * activities from the application context, which is why each intent carries
 * FLAG_ACTIVITY_NEW_TASK.
 */
package com.pelrerex.coolmath

import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.preference.PreferenceManager
import android.util.Log
import androidx.lifecycle.ProcessLifecycleOwner
import com.pelrerex.coolmath.models.ConfigurationManager
import com.pelrerex.coolmath.utils.AnalyticsManager
import com.pelrerex.coolmath.utils.EmailSender
import java.lang.reflect.Field
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class MainApplication: Application() {
    companion object {
        /**
         * Set by the init block, so it is non-null from construction onward and is never cleared.
         */
        private var instance: MainApplication? = null
        /**
         * Stays null until onCreate runs, so reading configurationManager earlier throws from the
         * !! operator.
         */
        private var _configurationManager: ConfigurationManager? = null
        val configurationManager: ConfigurationManager
            get() = _configurationManager!!

        val context: Context
            get() = instance!!.applicationContext

        /**
         * Reads a boolean resource, so the answer depends on which resource qualifier matched the
         * device's configuration.
         */
        fun isTablet(): Boolean {
            return context.resources.getBoolean(R.bool.isTablet)
        }

        fun isLandscape(): Boolean {
            val r = context.resources
            return r.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        }

        /**
         * On API 23 and higher, the device counts as connected when the active network has Wi-Fi,
         * cellular, Ethernet or Bluetooth transport. Whether that network actually reaches the
         * internet is not checked. A missing network or missing capabilities gives false.
         */
        fun isConnectedToNetwork(): Boolean {
            val  cm: ConnectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE)
                as ConnectivityManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val network = cm.activeNetwork ?: return false
                val capabilities = cm.getNetworkCapabilities(network) ?: return false

                return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)
            } else {
                // Before API 23, this uses the older NetworkInfo path, and a null active network
                // gives false.
                return cm.activeNetworkInfo?.isConnected ?: false
            }
        }

        /**
         * First tries the market: scheme. If no installed app handles it,
         * ActivityNotFoundException triggers the web page for the same package id instead.
         */
        fun launchRateIntent() {
            val uri = Uri.parse("market://details?id=" + context.packageName)
            val goToMarket = Intent(Intent.ACTION_VIEW, uri)
            // Open the store in its own task, without keeping it in the history
            goToMarket.addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY or
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK
            )
            try {
                context.startActivity(goToMarket)
            } catch (e: ActivityNotFoundException) {
                // The fallback keeps only NEW_TASK, which is still required because the context is
                // not an Activity.
                context.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(
                            "http://play.google.com/store/apps/details?id="
                                + context.packageName
                        )
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        }

        /**
         * All of the work sits in the try block, so any failure is logged and never reaches the
         * caller. The share analytics event is recorded only after startActivity returns without
         * throwing.
         */
        fun launchShareIntent() {
            try {
                val url = "https://play.google.com/store/apps/details?id=" + context.packageName
                val sendIntent = Intent()
                sendIntent.action = Intent.ACTION_SEND
                sendIntent.type = "text/plain"
                sendIntent.putExtra(
                    Intent.EXTRA_SUBJECT,
                    context.getString(R.string.title_activity_menu)
                )
                sendIntent.putExtra(
                    Intent.EXTRA_TEXT,
                    context.getString(R.string.share_text) + "\n\n" + url
                )
                val shareIntent = Intent.createChooser(sendIntent, "Choose one")
                shareIntent!!.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(shareIntent)
                AnalyticsManager.logEvent(AnalyticsManager.EVENT_SHARE)
            } catch (e: Exception) {
                Log.e("share", e.toString())
            }
        }

        /**
         * Builds a diagnostic footer about the app and device and passes it to EmailSender as the
         * message body, together with the recipients and subject.
         */
        fun launchSendEmailIntent() {
            val recipients = arrayOf("feedback@games.example")
            val subject = context.getString(R.string.title_activity_menu) + " Android App"

            // The UTC time zone and Locale.US give a timestamp in the same format whatever the
            // device locale, for example "2000-01-31 13:05:09".
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            dateFormat.timeZone = TimeZone.getTimeZone("UTC")
            val date = dateFormat.format(Date())

            // Get the version name of the android OS using reflection
            var version = "UNKNOWN"
            val fields: Array<Field> = Build.VERSION_CODES::class.java.fields
            val verFields = ArrayList<Field>()

            // Collects every VERSION_CODES constant equal to the running API level. The last match
            // wins, and "UNKNOWN" stays if none match. Only int fields are constants; a test host
            // may add fields of its own.
            for (field: Field in fields) {
                // The fields are static, so the object passed to getInt is ignored.
                if (field.type == Int::class.javaPrimitiveType && field.getInt(Build.VERSION_CODES::class) == Build.VERSION.SDK_INT) {
                    verFields.add(field)
                }
            }
            for(verField: Field in verFields) {
                version = verField.name
            }

            // The three leading newlines leave empty space above the footer for the user to write
            // in.
            val output = "\n\n\n--- Please Do Not Delete Below ---" +
                "\nApp: " + subject +
                "\nVersion: 1.0.1 (2)" +
                "\nOS Version: " + version +
                "\nAPI Version: " + Build.VERSION.SDK_INT +
                "\nBrand: " + Build.BRAND +
                "\nManufacturer: " + Build.MANUFACTURER +
                "\nModel: " + Build.MODEL +
                "\nDevice Type: " + Build.DEVICE +
                "\nUTC Time: " + date +
                "\n--- Please Do Not Delete Above ---\n"

            val emailSender = EmailSender(context, recipients, subject, output)
            emailSender.sendEmail()
        }
    }

    /**
     * Runs before onCreate, so the context getter already works when onCreate builds the
     * configuration manager.
     */
    init {
        instance = this
    }

    override fun onCreate() {
        super.onCreate()
        AnalyticsManager.newSession()
        AnalyticsManager.logEvent(AnalyticsManager.EVENT_PUSH_APP_LAUNCHED)
        // Must be assigned before the observer registration below, because the
        // configurationManager getter dereferences this field.
        _configurationManager = ConfigurationManager(
            PreferenceManager.getDefaultSharedPreferences(context),
            context.assets
        )
        val processLifecycleOwner = ProcessLifecycleOwner.get()
        processLifecycleOwner.lifecycle.addObserver(configurationManager)
    }
}
