/*
 * Hosts a two-page swipeable pager of river-height station pages, along with the toolbar buttons
 * that act on whichever page is showing. onCreate sets up the pager and picks the start page. It
 * also copies stored alert settings into AlturaManager, starts a background connectivity poll and
 * asks for a messaging token. The button handlers open the photo, chart, forecast, wind, info and
 * tide screens. Users who are not premium go to the purchase screen first, and when a given
 * package is installed the buttons open VioletActivity instead. Sharing renders the visible page
 * into mFile and sends it through a FileProvider URI.
 */
package com.pelnevik.alturario

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging
import com.pelnevik.alturario.activity.TideTableActivity
import com.pelnevik.alturario.util.Ui
import com.pelnevik.alturario.viewmodel.TabStationViewModel
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Timer
import java.util.TimerTask
import org.koin.androidx.viewmodel.ext.android.getViewModel

/**
 * The activity acts as the listener for its pages. The adapter sets each PageFragment's listener
 * to this activity, so the pages' navigation buttons end up in onNextPage and onPrevPage.
 */
class TabStationActivity : AppCompatActivity(), StationFragment.OnFragmentInteractionListener, PageFragment.NavButtonCallback {
    lateinit var mFirebaseAnalytics : FirebaseAnalytics

    /**
     * The [androidx.viewpager.widget.PagerAdapter] that will provide
     * fragments for each of the sections. We use a
     * [FragmentPagerAdapter] derivative, which will keep every
     * loaded fragment in memory. If this becomes too memory intensive, it
     * may be best to switch to a
     * [androidx.fragment.app.FragmentStatePagerAdapter].
     */
    private lateinit var mSectionsPagerAdapter: SectionsPagerAdapter

    /**
     * The [ViewPager] that will host the section contents.
     */
    private lateinit var container: ViewPager

    /**
     * Each share overwrites this single file in the app's external files directory.
     * FileProvider.getUriForFile only accepts it if that directory is covered by the paths
     * configured for the provider authority.
     */
    lateinit var mFile : File
    /**
     * Set only in onCreate. While true, the photo, chart and forecast buttons open VioletActivity
     * in place of their own screens.
     */
    var mFreedomInstalled : Boolean = false

    /**
     * Rationale panel shown after the user has already declined the camera permission. Its close
     * handler asks for the permission again.
     */
    private lateinit var mPermisosView: View
    private lateinit var mProgressBar: ProgressBar

    private var isConnected = true
    lateinit var timer: Timer

    lateinit var viewModel: TabStationViewModel

    /**
     * initAlturaManager reads BAJA_PREF_KEY, MUELLE_PREF_KEY, ALARM_PREF_KEY and
     * LOW_ALARM_PREF_KEY from the APP_PREFERENCES file. The page and drag settings use literal
     * keys through PrefUtil instead.
     */
    internal val TAG = "ALTURATAB"
    val APP_PREFERENCES = "ALTURARIO"
    val PREF_KEY = "Altura.i"
    internal val TOKEN_SENT_PREF_KEY = "token.sent"
    internal val TEMP_PREF_KEY = "Temperatura"
    internal val HUM_PREF_KEY = "Humedad"
    internal val FECHA_PREF_KEY = "Fecha"
    internal val ALARM_PREF_KEY = "AlarmaAltura.i"
    internal val LOW_ALARM_PREF_KEY = "LowAlarmaAltura.i"
    internal val DIF_PREF_KEY = "DiferenciaAltura.i"
    internal val PREMIUM_PREF_KEY = "Premium"
    internal val MUELLE_PREF_KEY = "Muelle"
    internal val BAJA_PREF_KEY = "Baja"
    val ALARMA_SHN_PREF_KEY = "ShnAlarma"
    internal val ALARMA_SENT_DATE_PREF_KEY = "SentDateShnAlarma"
    val DIF_ALTURA_KEY = "Dif.altura"
    val ALERT_ALTURA_KEY = "Alert.altura"
    val LOW_ALERT_ALTURA_KEY = "LowAlert.altura"
    val MOVED_ALERT_KEY = "MovedAlert.altura"
    val MUELLE_ALTURA_KEY = "Muelle.altura"
    val BAJA_ALTURA_KEY = "Baja.altura"
    val NEW_ALTURA_KEY = "New.altura"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pager)

        val metrics = DisplayMetrics()
        val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.defaultDisplay.getMetrics(metrics)
        viewModel = getViewModel()

        // Every premium value emitted by the view model is passed to MainActivity.setPremium.
        // onResume calls refreshPurchases on each return to this activity.
        val premium = viewModel.isPremiumLiveData
        premium.observe(this, Observer { activity ->
            MainActivity.setPremium(this@TabStationActivity, activity)
        })

        // Subtracts a 70 dp action bar from the screen height. For example, at density 2.0 that is
        // 140 px, so a 1920 px screen gives screenHeight 1780.
        val actionBarHeight = (70 * metrics.density).toInt()
        screenHeight = getScreenHeightInPixel(this) - actionBarHeight

        container = findViewById(R.id.container)

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

        mPermisosView = findViewById(R.id.permisosView)
        mProgressBar = findViewById(R.id.progressBarMain)

        mFile = File(getExternalFilesDir(null), "alturadelrio.jpg")
        mSectionsPagerAdapter = SectionsPagerAdapter(supportFragmentManager)

        container.adapter = mSectionsPagerAdapter

        // Start page rules: when AlturaManager.socioAvellaneda is set, page 1 opens. Otherwise
        // users premium for San Isidro return to the page saved by the page listener below
        // (default 0), and everyone else stays on page 0.
        if(AlturaManager.socioAvellaneda) {
            container.currentItem = 1
        } else {
            val premium = MainActivity.isPremium(this, Estacion.SanIsidro)
            if(premium) {
                val lastPagePref = PrefUtil.getInt(this, "LastPagePref.i", 0)
                container.currentItem = lastPagePref
            }
        }

        // All seven toolbar buttons share one typeface loaded from the font asset.
        val fontAwesomeFont = FontManager.getTypeface(applicationContext, "fonts/fontawesome-webfont.ttf")
        FontManager.markAsIconContainer(findViewById(R.id.buttonPhoto), fontAwesomeFont)
        FontManager.markAsIconContainer(findViewById(R.id.buttonChart), fontAwesomeFont)
        FontManager.markAsIconContainer(findViewById(R.id.buttonShare), fontAwesomeFont)
        FontManager.markAsIconContainer(findViewById(R.id.buttonInfo), fontAwesomeFont)
        FontManager.markAsIconContainer(findViewById(R.id.buttonProno), fontAwesomeFont)
        FontManager.markAsIconContainer(findViewById(R.id.buttonWind), fontAwesomeFont)
        FontManager.markAsIconContainer(findViewById(R.id.buttonTideTable), fontAwesomeFont)

        // The package check runs only here, so installing or removing that package changes nothing
        // until the activity is created again.
        if (isAppInstalled("cc.madkite.freedom")) {
            Secur.Log(TAG, "Freedom installed")
            mFreedomInstalled = true
        }

        // Copies the stored alert and side settings into AlturaManager each time the activity is
        // created.
        initAlturaManager()

        container.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                // Saving every selection is what lets the start-page logic restore it on the next
                // launch. Reaching page 1 also sets the Drag.i counter (default 3) to 0, and later
                // visits find it already at 0 and leave it alone.
                PrefUtil.setInt(this@TabStationActivity, "LastPagePref.i", position)
                if(position == 1) {
                    val drag = PrefUtil.getInt(this@TabStationActivity, "Drag.i", 3)
                    if(drag > 0) {
                        PrefUtil.setInt(this@TabStationActivity, "Drag.i", 0)
                    }
                }
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })

        // Runs on its own non-daemon thread, polling once a second after a one-second delay, until
        // onDestroy cancels it; isInternetConnected reads the last result, which starts out true
        // until the first poll finishes.
        timer = Timer("SettingUp", false)
        timer.schedule(object : TimerTask() {
            override fun run() {
                isConnected = isOnline()
            }
        }, 1000, 1000)

        // The token request is asynchronous and the listener runs later. On failure only a warning
        // is logged and nothing is stored in the application object.
        FirebaseMessaging.getInstance().token
                .addOnCompleteListener(OnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        Log.w(TAG, "getInstanceId failed", task.exception)
                        return@OnCompleteListener
                    }
                    // Get new Instance ID token
                    val token = task.result
                    if(token!=null) {
                        (application as AlturaRioApplication).setNotificationToken(token)
                    }
                })

        // When the launch intent carries a Notif.msg extra, all of its extras are forwarded to
        // NotificationActivity, which starts on top of this one. Intents without that key are
        // ignored.
        intent?.extras?.let { extras ->
            val msg = extras.getString("Notif.msg")
            if(msg!=null) {
                val intent = Intent(this, NotificationActivity::class.java)
                intent.putExtras(extras)
                startActivity(intent)
            }
        }
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_tab_station, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.

        return if (item.itemId == R.id.action_settings) {
            // The settings item is consumed with no further action.
            true
        } else super.onOptionsItemSelected(item)

    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
    }


    /**
     * Blocking probe that opens a TCP connection with a 1500 ms timeout. It returns true only if
     * connect succeeds, and any IOException (refused, unreachable, timed out) gives false. Android
     * throws NetworkOnMainThreadException for network calls on the main thread, so this must run
     * off it, as the timer does.
     */
    fun isOnline(): Boolean {
        var s : Socket? = null
        var connected = false
        try {
            s = Socket()
            // The address checked is a setting (system properties online.host / online.port), today's value by default.
            val sockaddr = InetSocketAddress(System.getProperty("online.host", "8.8.8.8"), Integer.getInteger("online.port", 53))
            s.connect(sockaddr, 1500)
            s.close()
            connected = true
        } catch (e: IOException) {
        }
        return connected
    }

    /**
     * Returns the cached result of the last poll without touching the network, so main-thread
     * callers get an answer at once. Once polling runs, the value is about a second old plus up to
     * 1.5 s of probe time.
     */
    fun isInternetConnected(): Boolean {
        return isConnected
    }

    /**
     * Checks run in this order: the installed-package flag wins first. Next, users who are not
     * premium go to PremiumActivity with request code 44 for the current page's station. Only
     * premium users reach the camera permission flow.
     */
    fun onPhotoButtonClick(view: View) {
        stopTimer()
        if(mFreedomInstalled) {
            startActivity(VioletActivity.getIntent(this))
        } else {
            val currentFragment = currentFragment
            if (!MainActivity.isPremium(this, Estacion.Dique)) {
                val intent = PremiumActivity.getIntent(this, currentFragment.estacion)
                startActivityForResult(intent, 44)
            } else {
                requestPhotoPermission()
            }
        }
    }

    private fun requestPhotoPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            showPhotoActivity()
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) { // App ya tiene el permiso concedido
                showPhotoActivity()
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) { // La app ya pidió el permiso y el usuario lo rechazo... Por lo tanto se debe avisarle la razón de por que se necesita y dar una nueva oportunidad de permitir.
                    mPermisosView.visibility = View.VISIBLE
                } else { // Se pide permiso por primera vez
                    // Request code 870 ties the user's answer back to showPhotoActivity in
                    // onRequestPermissionsResult.
                    requestPermissions(arrayOf(Manifest.permission.CAMERA), 870)
                }
            }
        }
    }

    /**
     * Finds the shown page's station by name in AlturaManager.alturas. If there is no entry, ad is
     * null: the height passes as null and the caption reads "Temperatura: null Humedad: null".
     */
    private fun showPhotoActivity() {
        val indexSelec = container.currentItem
        // Tomo la altura seleccionada
        val pageFragment = (container.adapter as SectionsPagerAdapter).getItem(indexSelec) as PageFragment
        val nombreEstacion: String? = pageFragment.stationName

        val ad: AlturaData? = AlturaManager.alturas[nombreEstacion]

        val tem = ad?.temperaturaText()
        val hum = ad?.humedadText()
        val comentario = "Temperatura: $tem Humedad: $hum"
        var intent : Intent
        // Devices below API 23 get PhotoKitKatActivity, and newer ones get PhotoActivity. Both
        // receive the height text and the caption.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            intent = PhotoKitKatActivity.getIntent(this, ad?.alturaText(), comentario)
        } else {
            intent = PhotoActivity.getIntent(this, ad?.alturaText(), comentario)
        }
        startActivityForResult(intent, 0)
    }

    fun onChartButtonClick(view: View) {
        stopTimer()
        if(mFreedomInstalled) {
            startActivity(VioletActivity.getIntent(this))
        } else {
            val currentFragment = currentFragment
            if (!MainActivity.isPremium(this, Estacion.Dique)) {
                val intent = PremiumActivity.getIntent(this, currentFragment.estacion)
                startActivityForResult(intent, 44)
            } else {
                startActivityForResult(ChartRPActivity.getIntent(this), 0)
            }
        }
    }

    /**
     * Closing the rationale panel asks for the camera permission again on API 23 and up. Below
     * that, the panel just hides.
     */
    fun onPermisosCerrarClick(view: View) {
        mPermisosView.visibility = View.INVISIBLE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), 870)
        }
    }

    fun onShareButtonClick(view: View) {
        shareMainView()
    }

    /**
     * The cast holds because both entries in the adapter's array are PageFragment subclasses.
     */
    private val currentFragment: PageFragment
        get() {
            val pagerAdapter = container.adapter as SectionsPagerAdapter
            return pagerAdapter.getItem(container.currentItem) as PageFragment
        }

    /**
     * Does nothing when the current page has no visible inner fragment.
     */
    private fun shareMainView() {
        val pf = currentFragment
        if(pf.getVisibleFragment() == null) return
        // The visible fragment must implement ShareableView, or this cast throws. buildShareView
        // draws the page into mFile and returns the text added to the subject.
        val shareableView = pf.getVisibleFragment() as ShareableView
        mProgressBar.visibility = View.VISIBLE
        val message = shareableView.buildShareView(mFile)
        mProgressBar.visibility = View.INVISIBLE
        // A content URI from FileProvider lets the receiving app read the private file without a
        // file path.
        val imageUri = FileProvider.getUriForFile(this, getString(R.string.file_provider_authority), mFile)
        if (imageUri != null) {
            val shareIntent = Intent()
            shareIntent.action = Intent.ACTION_SEND
            shareIntent.putExtra(Intent.EXTRA_TEXT, "https://www.water-gauge.example")
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Altura del rio $message")
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri)
            shareIntent.type = "image/jpeg"
            // The chooser result comes back with request code 10, which onActivityResult only
            // logs.
            startActivityForResult(Intent.createChooser(shareIntent, "Altura del rio"), 10)
        } else {
            Ui.showDialog(this, "Sin almacenamiento", "No fue posible guardar la imagen para compartir. Verifique la tarjeta SD.")
        }
        // closeShareView runs on both branches, so the page is restored whether or not sharing
        // started.
        shareableView.closeShareView()
        mProgressBar.visibility = View.INVISIBLE
    }

    /**
     * Each request asks for one permission, so only the first result is checked. An empty array,
     * as when the request is interrupted, triggers nothing. Code 770 leads to sharing and code 870
     * to the photo screen.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            770 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    shareMainView()
                }
                return
            }
            870 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showPhotoActivity()
                }
                return
            }
        }
    }

    fun onButtonWindClick(view: View) {
        startActivity(WindActivity.getIntent(this))
    }

    fun onButtonInfoClick(view: View) {
        startActivity(InfoActivity.getIntent(this))
    }

    fun onButtonPronoClick(view: View) {
        stopTimer()
        if(mFreedomInstalled) {
            startActivity(VioletActivity.getIntent(this))
        } else {
            // The forecast screen is started with request code 55, whose result is only logged.
            startActivityForResult(PronoActivity.getIntent(this), 55)
        }
    }

    fun onButtonTideTableClick(view: View) {
        startActivity(TideTableActivity.getIntent(this))
    }
    /**
     * getPackageInfo throws NameNotFoundException for a package that is not present, and that case
     * maps to false.
     */
    private fun isAppInstalled(packageName: String): Boolean {
        val pm = packageManager
        var installed = false
        installed = try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }

        return installed
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Secur.Log(TAG,"onActivityResult(" + requestCode + "," + resultCode + "," + data)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to this activity, including after PremiumActivity closes. The
        // refreshed purchase state flows back through isPremiumLiveData.
        viewModel.refreshPurchases()
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDestroy() {
        // The timer thread is not a daemon. Cancelling it here stops the polling, which would
        // otherwise go on after the activity is destroyed.
        timer.cancel()
        super.onDestroy()
    }

    override fun onNextPage() {
        // ViewPager clamps the item to 0..count-1. So "next" on page 1 and "previous" on page 0
        // leave the page unchanged.
        container.currentItem = container.currentItem + 1
    }

    override fun onPrevPage() {
        container.currentItem = container.currentItem - 1
    }

    override fun onBackPressed() {
        // Back never finishes the activity. It returns the pager to page 0, and pressing it there
        // again changes nothing.
        container.currentItem = 0
    }

    /**
     * Defaults when a key is unset: both side flags true, difference 0 cm, high alert 300 and low
     * alert 10.
     */
    fun initAlturaManager() {
        val settings = getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE)
        AlturaManager.bajaIzq = settings.getBoolean(BAJA_PREF_KEY, true)
        AlturaManager.muelleIzq = settings.getBoolean(MUELLE_PREF_KEY, true)
        AlturaManager.diferenciacm = settings.getInt("DiferenciaAlturaCM.i", 0)
        AlturaManager.alertAltura = settings.getInt(ALARM_PREF_KEY, 300)
        AlturaManager.alertLowAltura = settings.getInt(LOW_ALARM_PREF_KEY, 10)
    }

    override fun onFragmentInteraction(uri: Uri) {
    }

    inner class SectionsPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        /**
         * Both pages are built once here and reused; getItem hands back the same instance for a
         * position every time, and instantiateItem puts in its place the page the fragment manager
         * restored after a recreation, so currentFragment and showPhotoActivity always see the
         * fragment on screen. Positions above 1 fall outside the array.
         */
        var fragments: Array<PageFragment> = arrayOf(PageDiqueFragment(), PageSanisidroFragment())

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // super returns the fragment the manager already holds for this position, or calls
            // getItem. Storing the result keeps the array pointing at the live instance.
            fragments[position] = super.instantiateItem(container, position) as PageFragment
            // The listener is set again because a restored fragment is a new instance that never
            // received it.
            fragments[position].listener = this@TabStationActivity
            return fragments[position]
        }

        /**
         * FragmentPagerAdapter calls this only when the manager has no fragment for the position.
         * currentFragment and showPhotoActivity also call it directly to reach the cached page.
         */
        override fun getItem(position: Int): Fragment {
            fragments[position].listener = this@TabStationActivity
            return fragments[position]
        }

        /**
         * The count must match the array's size, since the pager asks only for positions below it.
         */
        override fun getCount(): Int {
            // Show 2 total pages.
            return 2
        }
    }

    fun stopTimer() {
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    class PlaceholderFragment : Fragment() {

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            return inflater.inflate(R.layout.fragment_tab_station, container, false)
        }

        companion object {
            /**
             * The fragment argument representing the section number for a
             * fragment.
             */
            private val ARG_SECTION_NUMBER = "section_number"

            /**
             * Returns a new instance of this fragment for the given section
             * number.
             */
            fun newInstance(sectionNumber: Int): PlaceholderFragment {
                val fragment = PlaceholderFragment()
                val args = Bundle()
                // Keeping the number in arguments lets it survive when the system recreates the
                // fragment from saved state.
                args.putInt(ARG_SECTION_NUMBER, sectionNumber)
                fragment.arguments = args
                return fragment
            }
        }
    }
}
