/*
 * Runs the first-run screen: two pages inside a horizontal pager that ignores touch, so only code
 * moves between them. The google page's buttons start Google sign-in or skip, and the cloudstorage
 * page's buttons link Google Drive or OneDrive or skip. Sign-in and storage flows leave through
 * startActivityForResult and come back in onActivityResult, which either moves the pager with
 * animateToMain or leaves through openNextScreen. The Google Drive path runs pickGoogleAccount,
 * stores accountName from the picker, then calls fetchDriveToken, whose DriveTokenCallback records
 * the account and starts a cloud import. openNextScreen sets the preference that makes
 * isFirstLaunch false from then on.
 */
package com.valreVel.cloudPlayer

import android.accounts.AccountManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.valreVel.androidPlayerPro.R
import com.valreVel.providers.NGMediaStore
import com.valreVel.storage.OneDriveClient
import com.valreVel.widget.DTHorizontalScrollView
import com.valreVel.widget.DTScrollView
import com.google.android.gms.auth.UserRecoverableAuthException
import com.google.firebase.auth.FirebaseAuth
import com.google.android.gms.common.AccountPicker
import unnamed.AppPreferences
import unnamed.CloudBackgroundDrawable
import unnamed.GoogleDriveClient
import com.google.android.gms.common.GoogleApiAvailability
import unnamed.PremiumUtils

/**
 * Extends BaseActivity, whose onPurchasesHandled hook and querySkuDetails are used below.
 */
class FirstLaunchActivity : BaseActivity(){
    /**
     * Horizontal pager holding both pages. onCreate blocks its touches, and only animateToMain
     * moves it.
     */
    private var scrollView: DTHorizontalScrollView? = null
    /**
     * Moving backdrops of the google and cloudstorage pages. Either stays null if onCreate hits
     * OutOfMemoryError before creating it, which is why animateToMain uses ?. calls. The scroll
     * callbacks can use !! because each listener is attached only after its drawable exists.
     */
    private var googleBackground: CloudBackgroundDrawable? = null
    private var cloudBackground: CloudBackgroundDrawable? = null
    /**
     * Google account name returned by the account picker under REQUEST_PICK_ACCOUNT.
     * fetchDriveToken builds the Drive client with it, and DriveTokenCallback saves it as the
     * Drive user id. It is null until the picker returns.
     */
    private var accountName: String? = null

    /**
     * One listener instance serves all five buttons registered in onCreate, and onButtonClick
     * tells them apart by view id.
     */
    private val clickListener: View.OnClickListener = View.OnClickListener { v: View -> onButtonClick(v) }

    /**
     * Both skip buttons lead to the home screen without the upgrade flag. Any id not listed here
     * is ignored.
     */
    private fun onButtonClick(view: View) {
        when (view.id) {
            R.id.google_skip,
            R.id.cloudstorage_skip -> openNextScreen()
            R.id.google_login -> startGoogleSignIn()
            R.id.googledrive_login -> pickGoogleAccount()
            R.id.onedrive_login -> connectOneDrive()
        }
    }

    /**
     * Returns true for every event, so the pager consumes all touches and never scrolls by hand.
     */
    private fun ignoreTouch(v: View, event: MotionEvent): Boolean {
        return true
    }

    /**
     * Only the new vertical offset t is used, and the backdrop is shifted by its negative. For
     * example, a page scrolled to t=120 calls scrollBy(-120). onCloudScrolled below works the same
     * way.
     */
    private fun onGoogleScrolled(l: Int, t: Int, oldl: Int, oldt: Int) {
        googleBackground!!.scrollBy(-t)
    }

    private fun onCloudScrolled(l: Int, t: Int, oldl: Int, oldt: Int) {
        cloudBackground!!.scrollBy(-t)
    }

    /**
     * Receives the outcome of the Drive token request. It is a nested class that keeps its own
     * reference to the activity, and reads accountName and calls openNextScreen through it.
     */
    class DriveTokenCallback(private val context: Context, private val activity: FirstLaunchActivity) : GoogleDriveClient.TokenCallback {
        /**
         * On success the chosen account becomes the Drive user id. A Google Drive import then
         * starts with the playerVersion flags (allow cellular plus check metadata, value 3), and
         * the screen closes. The token itself is not stored here.
         */
        override fun onToken(token: String) {
            SettingsUtils.setGoogleDriveUserId(context, activity.accountName)
            MediaLibraryService.startWithSourceType(context, NGMediaStore.SourceType.GoogleDrive, MediaLibraryService.playerVersion)
            activity.openNextScreen()
        }

        /**
         * Only UserRecoverableAuthException is acted on. Its consent intent is launched under
         * REQUEST_DRIVE_AUTH, and onActivityResult retries fetchDriveToken when the user approves.
         * Other errors leave the screen as it is.
         */
        override fun onError(e: Exception) {
            if(e is UserRecoverableAuthException){
                val intent = e.getIntent()
                activity.startActivityForResult(intent, REQUEST_DRIVE_AUTH)
            }
        }
    }

    /**
     * Needs accountName to be set first. onActivityResult calls this after REQUEST_PICK_ACCOUNT
     * and again after a successful REQUEST_DRIVE_AUTH.
     */
    fun fetchDriveToken() {
        val context = applicationContext
        val client = GoogleDriveClient(context, accountName)
        client.getTokenAsync(DriveTokenCallback(context, this))
    }

    /**
     * Writes PREF_DISPLAYED before starting the next screen, so isFirstLaunch returns false from
     * then on, and then finishes this activity. With upgrade true the store opens with ROOT_EXTRA;
     * otherwise the home screen opens.
     */
    private fun openNextScreen(upgrade: Boolean = false) {
        val context = applicationContext
        AppPreferences.putBoolean(context, PREF_DISPLAYED, true)
        val openIntent = Intent(context, if (upgrade) StoreActivity::class.java else HomeActivity::class.java)
        if (upgrade) {
            openIntent.putExtra(StoreActivity.ROOT_EXTRA, true)
        }
        startActivity(openIntent)
        finish()
    }

    /**
     * The Trial extra is added only outside the ad region. The sign-in result returns under
     * REQUEST_GOOGLE_SIGN_IN.
     */
    private fun startGoogleSignIn() {
        val context = applicationContext
        val intent = Intent(context, GoogleSignInActivity::class.java)
        if (!PremiumUtils.isInAdRegion(context)) {
            intent.putExtra("Trial", true)
        }
        startActivityForResult(intent, REQUEST_GOOGLE_SIGN_IN)
    }

    private fun pickGoogleAccount() {
        // A non-zero status means Play services are missing or unusable. The library's error
        // dialog is then shown, and its result, under REQUEST_PLAY_SERVICES, re-checks
        // availability and retries the picker.
        val resultStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(applicationContext)
        if (resultStatus != 0) {
            GoogleApiAvailability.getInstance().showErrorDialogFragment(this, resultStatus, REQUEST_PLAY_SERVICES)
            return
        }
        // Limits the picker to accounts of type com.google. The chosen name arrives in
        // onActivityResult under REQUEST_PICK_ACCOUNT.
        val intent = AccountPicker.newChooseAccountIntent(null, null, arrayOf("com.google"), false, null, null, null, null)
        startActivityForResult(intent, REQUEST_PICK_ACCOUNT)
    }

    /**
     * OneDriveClient runs its own sign-in activity. A RESULT_OK under REQUEST_MEDIA_STORAGE closes
     * this screen.
     */
    private fun connectOneDrive() {
        OneDriveClient.startAuthActivity(this, MediaLibraryService.playerVersion, REQUEST_MEDIA_STORAGE)
    }

    /**
     * Runs the parent's handling first. Without any purchase nothing changes. A purchaser in the
     * ad region who holds a twistpass SKU and is signed in to Firebase skips ahead: to the next
     * screen if a cloud account is linked, otherwise to the cloud storage page. Every other
     * purchaser stays on the first page, whose info text is swapped and whose skip note is hidden.
     */
    override fun onPurchasesHandled() {
        super.onPurchasesHandled()
        val context = applicationContext
        if (!PremiumUtils.hasAnyPurchase(context)) {
            return
        }

        if (PremiumUtils.isInAdRegion(context) && PremiumUtils.hasTwistpassSku(context) && FirebaseAuth.getInstance().getCurrentUser() != null) {
            if (SettingsUtils.hasAnyCloudAccount(context)) {
                openNextScreen()
            } else {
                animateToMain()
            }
        } else {
            val info = findViewById<View>(R.id.google_info) as TextView
            info.setText(R.string.google_info_cloud)
            val skipInfo = findViewById<View>(R.id.google_skip_info) as TextView
            skipInfo.visibility = View.INVISIBLE
        }
    }

    /**
     * Starts the cloud page's backdrop, stops the first page's, and moves the pager one page on.
     * The ?. calls let this run when a backdrop is null after OutOfMemoryError.
     */
    private fun animateToMain() {
        cloudBackground?.start()
        googleBackground?.stop()
        scrollView!!.moveNext()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        val context = applicationContext
        // Sign-in results. In the ad region only result codes 3 and 4 act: they move on when a
        // purchase exists, and otherwise request SKU details for the second twistpass SKU.
        // Elsewhere, code 3 or any purchase moves on, and code 4 alone opens the next screen,
        // going to the store when the returned intent has Upgrade true.
        if (requestCode == REQUEST_GOOGLE_SIGN_IN) {
            if (PremiumUtils.isInAdRegion(context)) {
                if (resultCode == 3 || resultCode == 4) {
                    if (PremiumUtils.hasAnyPurchase(context)) {
                        // Moving on means the home screen when a cloud account is already linked,
                        // and the cloud storage page otherwise.
                        if (SettingsUtils.hasAnyCloudAccount(context)) {
                            openNextScreen()
                        } else {
                            animateToMain()
                        }
                    } else {
                        val skuList = PremiumUtils.twistpassSkus
                        querySkuDetails(skuList[1], "subs")
                    }
                }
            } else {
                if (resultCode == 3 || PremiumUtils.hasAnyPurchase(context)) {
                    if (SettingsUtils.hasAnyCloudAccount(context)) {
                        openNextScreen()
                    } else {
                        animateToMain()
                    }
                } else {
                    if (resultCode == 4) {
                        openNextScreen(intent != null && intent.getBooleanExtra("Upgrade", false))
                    }
                }
            }
        } else if (requestCode == REQUEST_MEDIA_STORAGE) {
            if (resultCode == RESULT_OK) {
                openNextScreen()
            }
        } else if (requestCode == REQUEST_PICK_ACCOUNT) {
            if (resultCode == RESULT_OK) {
                // A successful picker result carries the account name. It is stored before
                // fetchDriveToken reads it.
                accountName = intent!!.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
                fetchDriveToken()
            }
        } else if (requestCode == REQUEST_PLAY_SERVICES) {
            // The result code is ignored. Availability is checked again, and the picker reopens
            // only on success (0).
            val resultStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(applicationContext)
            if (resultStatus == 0) {
                pickGoogleAccount()
            }
        } else if (requestCode == REQUEST_DRIVE_AUTH) {
            if (resultCode == RESULT_OK) {
                fetchDriveToken()
            }
        } else {
            // Any other request code is only logged.
            Log.d(TAG, "unhandled requestCode=$requestCode")
        }
    }

    /**
     * Sets up the pager, the two backdrops and the buttons. In release builds it also runs
     * onPurchasesHandled once, so a returning purchaser may be moved on before any tap.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.first_launch)
        // consume touches so the pages can't be swiped by hand
        scrollView = findViewById<View>(R.id.scroll_view) as DTHorizontalScrollView
        scrollView!!.setOnTouchListener { v: View, event: MotionEvent -> ignoreTouch(v, event) }
        // Creating the backdrops may run out of memory; the error is caught so the screen still
        // shows. A failure part way leaves the later steps undone. For example, if the cloud
        // backdrop fails, its scroll listener is never set, while the first page keeps its
        // animation.
        try {
            googleBackground = CloudBackgroundDrawable(applicationContext, 0)
            var scrollView = findViewById<View>(R.id.google) as DTScrollView
            scrollView.background = googleBackground
            scrollView.setOnScrollListener { n: Int, n1: Int, n2: Int, n3: Int -> onGoogleScrolled(n, n1, n2, n3) }
            // The first page's backdrop starts animating at once. The cloud one waits for
            // animateToMain.
            googleBackground!!.start()
            cloudBackground = CloudBackgroundDrawable(applicationContext, 1)
            scrollView = findViewById<View>(R.id.cloudstorage) as DTScrollView
            scrollView.background = cloudBackground
            scrollView.setOnScrollListener { n: Int, n1: Int, n2: Int, n3: Int -> onCloudScrolled(n, n1, n2, n3) }
        } catch (e: OutOfMemoryError) {
            Log.e(TAG, "out of memory loading cloud background", e)
        }
        for (id in intArrayOf(
                R.id.google_login,
                R.id.google_skip,
                R.id.googledrive_login,
                R.id.onedrive_login,
                R.id.cloudstorage_skip
        )) {
            // The !! makes this throw if the layout lacks any of these five ids.
            findViewById<View>(id)!!.setOnClickListener(clickListener)
        }

        if(App.IS_RELEASE){
            onPurchasesHandled() //check for purchase
        }
    }

    companion object {
        private val TAG = FirstLaunchActivity::class.java.simpleName
        /**
         * Preference key whose true value marks the first-run screen as shown. Only openNextScreen
         * writes it.
         */
        private const val PREF_DISPLAYED = "FirstLaunchDisplayed"
        private const val EMAIL_KEY = "email"

        /**
         * Request codes for onActivityResult. The first two are public, and the last three are
         * private to this class.
         */
        const val REQUEST_GOOGLE_SIGN_IN = 1024
        const val REQUEST_MEDIA_STORAGE = 1025
        private const val REQUEST_PICK_ACCOUNT = 4000
        private const val REQUEST_PLAY_SERVICES = 4001
        private const val REQUEST_DRIVE_AUTH = 4002

        /**
         * True until openNextScreen has run once. A missing preference counts as not shown.
         */
        fun isFirstLaunch(context: Context): Boolean {
            return !AppPreferences.getBoolean(context, PREF_DISPLAYED, false)
        }
    }
}
