/*
 * Runs a first-start setup wizard on the AppIntro library. onCreate builds the slides from the
 * device's current state: notification access, battery exemption, power save mode, a stored
 * watch-app flag and the phone maker, ending with one fixed slide. On every slide change,
 * onSlideChanged stores the index of the slide just left in previousSlide, refreshes the check
 * marks through refreshStatus and opens the matching system screen or delegates to
 * AdministrationActivity.currentInstance. onResume repeats the refresh when the user returns, and
 * recheckBatteryWhitelist polls until the exemption is granted. State is shared through default
 * shared preferences and static fields of AdministrationActivity.
 */
package calvovio.app.gears3navigation

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.PowerManager
import android.preference.PreferenceManager
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.github.appintro.AppIntro
import com.github.appintro.AppIntroCustomLayoutFragment
import com.github.appintro.AppIntroFragment
import java.util.Calendar
import java.util.Locale

class Intro : AppIntro() {
    /**
     * Only logs the new configuration after the library has handled it; the slides are not rebuilt
     * here.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Log.i("onConfigurationChanged", newConfig.toString())
    }

    /**
     * Index of the slide most recently left, kept as text and compared only with string literals.
     * It starts at "0" and is overwritten on every slide change, becoming "null" when the library
     * reports no old fragment.
     */
    private var previousSlide = "0"

    /**
     * Set in onResume and cleared in onPause.
     */
    private var resumed = false
    /**
     * True only when onCreate inserted the battery slide, which then sits at index 1 because it is
     * added right after the notification slide. It gates the battery branches in refreshStatus and
     * onSlideChanged.
     */
    private var batterySlideAdded = false
    /**
     * True only when onCreate inserted the power save slide; refreshStatus updates that slide only
     * when this is set.
     */
    private var powerSaveSlideAdded = false
    /**
     * Counts the battery and power save slides that were inserted, so it is 0, 1 or 2. The
     * companion slide follows them, so its index is 1 + extraSlideCount, which onSlideChanged uses
     * to detect leaving it.
     */
    private var extraSlideCount = 0
    /**
     * Polls every 500 ms until the app is exempt from battery optimizations. It moves to the next
     * slide only while previousSlide is "0" or "null". While the exemption is missing it keeps
     * rescheduling itself, until the activity is destroyed.
     */
    fun recheckBatteryWhitelist() {
        try {
            val pkgName = applicationContext.packageName
            val pm = applicationContext.getSystemService(POWER_SERVICE) as PowerManager

            var isWhiteListed = false
            // Usually called right after the exemption request screen was opened, so the first
            // check normally fails and starts the polling chain.
            isWhiteListed = (pm.isIgnoringBatteryOptimizations(pkgName))
            if (!isWhiteListed) {
                if ( pm.isIgnoringBatteryOptimizations(pkgName)) {
                    isWhiteListed = true
                    Log.i("WhitelistBattery", "isIgnoringBatteryOptimizations")
                } else {
                    isWhiteListed = false
                    Log.i("WhitelistBattery", "REQUEST_IGNORE_BATTERY_OPTIMIZATIONS")
                }

            } else {
                Log.i("WhitelistBattery", "isIgnoringBatteryOptimizations")
            }

            // Leaving slide 0 sets previousSlide to "0", so the battery slide at index 1 is the
            // one on screen; granting the exemption then advances past it. A chain started on
            // leaving slide 1 sees "1" and only stops polling.
            if (isWhiteListed && (previousSlide == "0" || previousSlide == "null")) {
                Log.i("WHITELIST OK :", "start activity")
                this.goToNextSlide()
            }

            if (!isWhiteListed && !isDestroyed) {
                // Handler() with no looper argument binds to the calling thread's looper; every
                // caller here runs on the main thread, so each retry also runs there. Every call
                // schedules at most one retry.
                Handler().postDelayed({
                    recheckBatteryWhitelist()
                }, 500)

            }

        } catch (ex: Exception) {
            // An exception ends the chain, because no retry is scheduled on this path.
            ex.printStackTrace()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i("AppIntro", "onCreate")
        // AppIntro's wizard mode shows a back button in place of the skip button.
        setWizardMode(true)
        // onDonePressed and onSkipPressed set it back to false.
        AdministrationActivity.introRunning = true

        // Publishes this activity through a static field so other code can reach the running
        // wizard.
        AdministrationActivity.intro = this
        // Fills the shared context only if nothing has set it yet, using the application context
        // so that it is not tied to this activity.
        if (AdministrationActivity.appContext==null) {
            AdministrationActivity.appContext = applicationContext
        }

        Log.i("AppIntro", "add slide notification")
        // The first slide is always about notification access: a custom layout while access is
        // missing, or a finished slide with the done text and check image once it is granted.
        val notificationEnabled = WatchMessenger.isNotificationListenerEnabled(applicationContext)
        try {
            if (!notificationEnabled) {
                addSlide(AppIntroCustomLayoutFragment.newInstance(R.layout.intro_custom_layout1))
            } else {
                addSlide(
                    AppIntroFragment.newInstance(
                        resources.getString(R.string.notificationAccessTitle),
                        resources.getString(R.string.notificationAccessDone),
                        R.drawable.check_big,
                        0,
                        0,
                        0,
                        0,
                        0,
                        R.drawable.back_slide2
                    )
                )
            }
        }catch (ex: Exception) {
            ex.printStackTrace()
        }
        // Default shared preferences hold every flag read here: askForBatterySaving defaults to
        // true and watchAppFound to false.
        val pref = PreferenceManager.getDefaultSharedPreferences(baseContext)

        try {
            // isIgnoringBatteryOptimizations exists only from Android 6.0 (M), so older devices
            // never get the battery slide.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Log.i("AppIntro", "add slide battery")
                val isAskForBatterySaving: Boolean = pref.getBoolean("askForBatterySaving", true)
                Log.i("WhitelistBattery", "askForBatterySaving:$isAskForBatterySaving")
                // Once a request screen has been opened, askForBatterySaving is stored as false,
                // so later launches skip this slide even if the exemption was never granted.
                if (isAskForBatterySaving) {
                    val pkgName = applicationContext.packageName
                    val pm = applicationContext.getSystemService(POWER_SERVICE) as PowerManager

                    var isWhiteListed = false
                    isWhiteListed = (pm.isIgnoringBatteryOptimizations(pkgName))
                    if (!isWhiteListed) {
                        if ( pm.isIgnoringBatteryOptimizations(pkgName)) {
                            isWhiteListed = true
                            Log.i("WhitelistBattery", "isIgnoringBatteryOptimizations")
                        } else {
                            isWhiteListed = false
                            Log.i("WhitelistBattery", "REQUEST_IGNORE_BATTERY_OPTIMIZATIONS")
                        }

                    } else {
                        Log.i("WhitelistBattery", "isIgnoringBatteryOptimizations")
                    }

                    if (!isWhiteListed) {
                        // Counted before the slide is added, so the companion index stays right.
                        // Example: battery and power save slides both added gives extraSlideCount
                        // 2 and the companion slide at index 3.
                        extraSlideCount++
                        batterySlideAdded = true
                        addSlide(AppIntroCustomLayoutFragment.newInstance(R.layout.intro_custom_layout2))
                    }
                }
            }
        }catch (ex: Exception) {
            ex.printStackTrace()
        }

        try {
            val pm = applicationContext.getSystemService(POWER_SERVICE) as PowerManager
            // isPowerSaveMode needs Android 5.0 (Lollipop); the slide is added only while power
            // save mode is on at creation time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && pm.isPowerSaveMode) {
                Log.i("AppIntro", "add slide power mode")

                Log.i("AdminAct:", "POWER SAVE MODE DETECTED!")
                extraSlideCount++
                powerSaveSlideAdded = true
                addSlide(AppIntroCustomLayoutFragment.newInstance(R.layout.intro_custom_layout5))
            } else {
                Log.i("AdminAct:", "POWER SAVE MODE OFF")
            }
        }catch (ex: Exception) {
            ex.printStackTrace()
        }
        try {
            // Without a stored watchAppFound flag the companion slide is added, directly after any
            // battery and power save slides.
            val isWatchAppFound: Boolean = pref.getBoolean("watchAppFound", false)

            if (!isWatchAppFound) {
                Log.i("AppIntro", "add slide companion")
                addSlide(AppIntroCustomLayoutFragment.newInstance(R.layout.intro_custom_layout3))
            }
        }catch (ex: Exception) {
            ex.printStackTrace()
        }
        try {
            // Huawei, Xiaomi and OnePlus devices share one layout; refreshStatus later fills its
            // title, text and image for the matching brand. The manufacturer string is lowercased
            // first, so the match ignores case.
            val manufacturer = Build.MANUFACTURER
            if (manufacturer.lowercase(Locale.getDefault()).contains("huawei")) {
                Log.i("AppIntro", "add slide manufacturer")
                addSlide(AppIntroCustomLayoutFragment.newInstance(R.layout.intro_custom_layout4))
            } else if (manufacturer.lowercase(Locale.getDefault()).contains("xiaomi")) {
                Log.i("AppIntro", "add slide manufacturer")
                addSlide(AppIntroCustomLayoutFragment.newInstance(R.layout.intro_custom_layout4))
            } else if (manufacturer.lowercase(Locale.getDefault()).contains("oneplus")) {
                Log.i("AppIntro", "add slide manufacturer")
                addSlide(AppIntroCustomLayoutFragment.newInstance(R.layout.intro_custom_layout4))
            }
        }catch (ex: Exception) {
            ex.printStackTrace()
        }
        Log.i("AppIntro", "add slide maps")
        try {
            // Added unconditionally, so it is always the last slide. Each addSlide call sits in
            // its own try, so one failure does not stop the slides after it.
            addSlide(AppIntroCustomLayoutFragment.newInstance(R.layout.intro_custom_layout9))
        }catch (ex: Exception) {
            ex.printStackTrace()
        }

    }
    /**
     * Marks finished steps on the slides currently attached to the activity, and runs from
     * onResume and from every slide change. findViewById searches the whole activity; when a
     * slide's view is missing it returns null, the next property access throws, and the
     * surrounding catch skips only that section.
     */
    fun refreshStatus() {
        Log.i("checkWatchAppFound", "refreshing...")
        val pref = PreferenceManager.getDefaultSharedPreferences(baseContext)
        try {
            // The notification slide's views are looked up only while previousSlide is "0" or "1",
            // the range in which that slide can still be attached.
            if ((previousSlide == "0" || previousSlide == "1") && WatchMessenger.isNotificationListenerEnabled(
                    applicationContext
                )
            ) {
                val message = findViewById<TextView>(R.id.descriptionAccess)
                message.text = resources.getString(R.string.notificationAccessDone)
                val image = findViewById<ImageView>(R.id.imageAccess)
                image.setImageResource(R.drawable.check_big)
                val button = findViewById<Button>(R.id.buttonAccess)
                button.visibility = View.GONE
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        try {
            // The battery slide is at index 1 when present, so its views are updated only while
            // previousSlide is within one step of it.
            if (batterySlideAdded && (previousSlide == "0" || previousSlide == "1"|| previousSlide == "2")) {
                // The second isIgnoringBatteryOptimizations call gives the same answer, so the
                // result is just whether the app is exempt now; the text and image change only
                // when it is.
                var isWhiteListed = false
                val pkgName = applicationContext.packageName
                val pm = applicationContext.getSystemService(POWER_SERVICE) as PowerManager

                isWhiteListed = (pm.isIgnoringBatteryOptimizations(pkgName))
                if (!isWhiteListed) {
                    if ( pm.isIgnoringBatteryOptimizations(pkgName)) {
                        isWhiteListed = true
                        Log.i("WhitelistBattery", "isIgnoringBatteryOptimizations")
                    } else {
                        isWhiteListed = false
                        Log.i("WhitelistBattery", "REQUEST_IGNORE_BATTERY_OPTIMIZATIONS")
                    }

                } else {
                    Log.i("WhitelistBattery", "isIgnoringBatteryOptimizations")
                }

                if (isWhiteListed) {
                    val message = findViewById<TextView>(R.id.descriptionBattery)
                    message.text = resources.getString(R.string.energySavingDone)
                    val image = findViewById<ImageView>(R.id.imageBattery)
                    image.setImageResource(R.drawable.check_big)
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        try {
            // The companion slide sits at index 1 + extraSlideCount, that is 1, 2 or 3, hence the
            // range checked here.
            if ((previousSlide == "1" || previousSlide == "2" || previousSlide == "3") &&
                pref.getBoolean("watchAppFound", false)
            ) {
                val message = findViewById<TextView>(R.id.descriptionCompanion)
                message.text = resources.getString(R.string.watchAppFound)
                val image = findViewById<ImageView>(R.id.imageCompanion)
                image.setImageResource(R.drawable.check_big)
                val button = findViewById<Button>(R.id.buttonCompanion)
                button.visibility = View.GONE
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        try {
            // The maker, power save and maps sections run for every previousSlide value except
            // "null", including the initial "0".
            if (previousSlide != "null") {
                try {
                    // The three brand checks are independent ifs; a maker string matching more
                    // than one would end with the last matching brand's text.
                    val manufacturer = Build.MANUFACTURER
                    if (manufacturer.lowercase(Locale.getDefault()).contains("huawei")) {
                        val message = findViewById<TextView>(R.id.descriptionPhone)
                        message.text =
                            resources.getString(R.string.huaweiphone_message1) + "\n" + resources.getString(
                                R.string.huaweiphone_message2
                            )
                        val title = findViewById<TextView>(R.id.titlePhone)
                        title.text = resources.getString(R.string.huaweiphone_title)
                        val image = findViewById<ImageView>(R.id.imagePhone)
                        image.setImageResource(R.drawable.huawei)
                    }
                    if (manufacturer.lowercase(Locale.getDefault()).contains("xiaomi")) {
                        val message = findViewById<TextView>(R.id.descriptionPhone)
                        message.text =
                            resources.getString(R.string.xiaomiphone_message1) + "\n" + resources.getString(
                                R.string.xiaomiphone_message2
                            )
                        val title = findViewById<TextView>(R.id.titlePhone)
                        title.text = resources.getString(R.string.xiaomiphone_title)
                        val image = findViewById<ImageView>(R.id.imagePhone)
                        image.setImageResource(R.drawable.xiaomi2)
                    }
                    if (manufacturer.lowercase(Locale.getDefault()).contains("oneplus")) {
                        val message = findViewById<TextView>(R.id.descriptionPhone)
                        message.text =
                            resources.getString(R.string.oneplusphone_message1) + "\n" + resources.getString(
                                R.string.oneplusphone_message2
                            )
                        val title = findViewById<TextView>(R.id.titlePhone)
                        title.text = resources.getString(R.string.oneplusphone_title)
                        val image = findViewById<ImageView>(R.id.imagePhone)
                        image.setImageResource(R.drawable.oneplus)
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }

                try {
                    // The power save slide shows its done state as soon as power save mode is off,
                    // and stays unchanged while the mode is on.
                    if (powerSaveSlideAdded) {
                        val pm = applicationContext.getSystemService(POWER_SERVICE) as PowerManager
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && pm.isPowerSaveMode) {
                            Log.i("AdminAct:", "POWER SAVE MODE DETECTED!")
                        } else {
                            Log.i("AdminAct:", "POWER SAVE MODE OFF")
                            val message = findViewById<TextView>(R.id.descriptionPowermode)
                            message.text = resources.getString(R.string.powerDone)
                            val image = findViewById<ImageView>(R.id.imagePowermode)
                            image.setImageResource(R.drawable.check_big)
                        }
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }

                try {
                    // mapsNotificationDetected is only read here; when true, the final slide gets
                    // its done text and check image.
                    if (pref.getBoolean("mapsNotificationDetected", false)) {
                        val message = findViewById<TextView>(R.id.descriptionNavislide)
                        message.text = resources.getString(R.string.navislideDone)
                        val image = findViewById<ImageView>(R.id.imageNavislide)
                        image.setImageResource(R.drawable.check_big)
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }

            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
    override fun onResume() {
        super.onResume()
        Log.i("Intro :", "onResume")
        // Marks the activity as in the foreground until onPause clears the flag.
        resumed = true
        val pref = PreferenceManager.getDefaultSharedPreferences(baseContext)

        try {
            // previousSlide is "null" only while the first slide is showing. If notification
            // access was enabled in the meantime, for example in the settings screen opened from
            // that slide, the wizard moves on without a tap.
            if (previousSlide == "null") {
                if (WatchMessenger.isNotificationListenerEnabled(applicationContext)) {
                    this.goToNextSlide()
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        // Runs after the possible advance, so the views of the slide now attached are updated too.
        refreshStatus()

        try {
            // Having left slide 2 triggers the battery exemption request after 2000 ms. The lambda
            // reads askForBatterySaving when it runs, so if another path already stored false the
            // screen is not opened a second time.
            if (previousSlide == "2") {
                Handler().postDelayed({
                    val isAskForBatterySaving: Boolean = pref.getBoolean("askForBatterySaving", true)
                    Log.i("WhitelistBattery", "askForBatterySaving:$isAskForBatterySaving")
                    if (isAskForBatterySaving) {
                        // The flag is stored as false before the screen opens, so each request
                        // path here and in onSlideChanged can show it only once across launches.
                        val editor = pref.edit()
                        editor.putBoolean("askForBatterySaving", false)
                        editor.apply()
                        try {
                            startActivity(
                                Intent(
                                    android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                                    Uri.parse("package:$packageName")
                                )
                            )
                            // Starts polling so the wizard can advance once the user grants the
                            // exemption.
                            recheckBatteryWhitelist()
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }
                    }
                }, 2000)
            }
        }catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
    /**
     * The single View parameter matches the signature Android requires for handlers named in a
     * layout's android:onClick. It delegates to AdministrationActivity.currentInstance when one
     * exists, and otherwise opens the notification listener settings itself.
     */
    fun onClickButtonGiveAccess(v: View) {
        val instance = AdministrationActivity.currentInstance
        if (instance!=null) {
            instance?.onClickButtonGiveAccess(null)
        } else {
            try {
                startActivity(Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"))
            } catch (ex: Exception) {
                ex.printStackTrace()
                // The range 0..6 is inclusive, so seven long toasts are queued and shown one after
                // another.
                for (counter in 0..6) {
                    val toast = Toast.makeText(
                        baseContext,
                        "Could not load window, please go to: Settings > Security > Notification Access and enable Navigation Pro",
                        Toast.LENGTH_LONG
                    )
                    toast.show()
                }
            }
            Log.i("startActivity:", "startActivity")
        }

    }
    override fun onPause() {
        super.onPause()
        Log.i("Intro :", "onPause")
        // The wizard is no longer in the foreground until the next onResume.
        resumed = false
    }
    override fun onStop() {
        super.onStop()
        Log.i("Intro :", "onStop")
    }
    /**
     * The library calls this with a null old fragment for the first slide shown, and
     * null.toString() gives "null", which is why other methods test previousSlide against "null" as
     * well as digits.
     */
    override fun onSlideChanged(oldFragment: Fragment?, newFragment: Fragment?) {
        super.onSlideChanged(oldFragment, newFragment)
        try {
            // the slide index is the part of the fragment's toString() before the first ':'
            val oldSlideIndex = oldFragment.toString().split(":")[0].replace("}", "")
            Log.i("onSlideChanged", oldSlideIndex + oldFragment.toString())


            previousSlide = oldSlideIndex
            val pref = PreferenceManager.getDefaultSharedPreferences(baseContext)
            // Runs after previousSlide is updated, because refreshStatus chooses which slides to
            // touch by that value.
            refreshStatus()
            // Leaving slide 0 matters here only when a battery slide exists. Without notification
            // access, the access request is opened again through currentInstance; with access, the
            // exemption request follows after 2000 ms.
            if (oldSlideIndex == "0") {
                try {
                    if (batterySlideAdded) {
                        if (!WatchMessenger.isNotificationListenerEnabled(applicationContext)) {
                            if (AdministrationActivity.currentInstance != null) {
                                AdministrationActivity.currentInstance?.onClickButtonGiveAccess(
                                    null
                                )
                            }
                        } else {
                            Handler().postDelayed({
                                val isAskForBatterySaving: Boolean =
                                    pref.getBoolean("askForBatterySaving", true)
                                Log.i("WhitelistBattery", "askForBatterySaving:$isAskForBatterySaving")
                                if (isAskForBatterySaving) {
                                    val editor = pref.edit()
                                    editor.putBoolean("askForBatterySaving", false)
                                    editor.apply()
                                    try {
                                        startActivity(
                                            Intent(
                                                android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                                                Uri.parse("package:$packageName")
                                            )
                                        )
                                        recheckBatteryWhitelist()
                                    } catch (ex: Exception) {
                                        ex.printStackTrace()
                                    }
                                }
                            }, 2000)
                        }
                    }
                } catch (ex: ActivityNotFoundException) {
                    ex.printStackTrace()
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            } else if (oldSlideIndex == "1" && batterySlideAdded) {
                try {
                    val isAskForBatterySaving: Boolean = pref.getBoolean("askForBatterySaving", true)
                    Log.i("WhitelistBattery", "askForBatterySaving:$isAskForBatterySaving")
                    if (isAskForBatterySaving) {
                        val editor = pref.edit()
                        editor.putBoolean("askForBatterySaving", false)
                        editor.apply()
                        startActivity(
                            Intent(
                                android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                                Uri.parse("package:$packageName")
                            )
                        )
                        recheckBatteryWhitelist()
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            } else if ((oldSlideIndex == "2" && extraSlideCount == 1)
                || (oldSlideIndex == "3" && extraSlideCount == 2)
                || (oldSlideIndex == "1" && extraSlideCount == 0)
            ) {
                try {
                    val pref = PreferenceManager.getDefaultSharedPreferences(baseContext)
                    val isWatchAppFound: Boolean = pref.getBoolean("watchAppFound", false)
                    if (!isWatchAppFound) {
                        val instance = AdministrationActivity.currentInstance
                        if (instance!=null) {
                            instance?.onClickButtonInstallUpdateCompanion(null)
                        }
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }

            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    fun onClickButtonInstallUpdateCompanion(v: View) {
        // Stores the current time in milliseconds in AdministrationActivity.nextCheckTime before
        // delegating, and does nothing more when no currentInstance exists.
        AdministrationActivity.nextCheckTime = Calendar.getInstance().timeInMillis
        val instance = AdministrationActivity.currentInstance
        if (instance!=null) {
            instance?.onClickButtonInstallUpdateCompanion(null)
        }
    }
    /**
     * Has no fallback: without a currentInstance the tap does nothing.
     */
    fun onClickButtonPhoneSettings(v: View) {
        val instance = AdministrationActivity.currentInstance
        if (instance!=null) {
            instance?.onClickButtonSettings(null)
        }
    }

    /**
     * Finishing the intro clears introRunning, stamps the session start time and starts red screen
     * monitoring if it is not running. It then opens navigation, or the store page when
     * Google Maps is not installed.
     */
    override fun onDonePressed(currentFragment: Fragment?) {
        super.onDonePressed(currentFragment)
        AdministrationActivity.introRunning = false
        AdministrationActivity.sessionStartTime = Calendar.getInstance().timeInMillis
        if (!AdministrationActivity.redScreenMonitorStarted) {
            if (AdministrationActivity.currentInstance != null) {
                AdministrationActivity.currentInstance?.monitorRedScreen()
            }
        }
        // "google.navigation:" asks Google Maps to start navigation. If launching fails, the error
        // is only logged.
        if (AdministrationActivity.isPackageInstalled(MapsPackages.googleMapsPackage, this)) {
            val myIntent = Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:"))
            try {
                startActivity(myIntent)
            } catch (ex: Exception) {
                Log.i("error :", "thisContext.startActivity(myIntent)")
            }
        } else {
            try {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + MapsPackages.googleMapsPackage)
                    )
                )

            } catch (anfe: ActivityNotFoundException) {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + MapsPackages.googleMapsPackage)
                    )
                )
            }
        }

        // Finishes in every case, after whichever screen was started, so returning goes back past
        // the wizard.
        this.finish()
    }

    /**
     * Skipping clears introRunning but, unlike onDonePressed, sets no session start time, starts
     * no monitoring and opens no other app.
     */
    override fun onSkipPressed(currentFragment: Fragment?) {
        super.onSkipPressed(currentFragment)
        AdministrationActivity.introRunning = false
        this.finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.i("Intro :", "onDestroy")
    }

    /**
     * Both the done and skip handlers end here; the override adds only a log line after the normal
     * finish.
     */
    override fun finish() {
        super.finish()

        Log.i("Intro :", "onFinish")
    }

}
