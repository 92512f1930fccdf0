/*
 * Runs the store screen. A FeaturesFragment lists the purchasable features, and this activity
 * decides which of them are shown and marked purchased, fills in prices from billing SKU details
 * and starts purchases. In debug builds it can also offer a purchase by SMS: a bundled XML price
 * file is parsed and matched against the SIM's country and operator to pick a short code and
 * keyword. The messaging app is then opened with the account email in the message body. When the
 * activity resumes after that, purchases for the email are restored, and the account chooser
 * results for restoring and for SMS both come back through onActivityResult.
 */
package com.valreVel.cloudPlayer

import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import com.android.billingclient.api.SkuDetails
import com.valreVel.androidPlayerPro.R
import java.io.InputStream
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale
import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root
import org.simpleframework.xml.core.Persister
import unnamed.AlertDialogFragment
import unnamed.AppPreferences
import unnamed.Feature
import unnamed.FeaturesFragment
import unnamed.PremiumUtils
import unnamed.PurchaseRestorer

/**
 * Keeps the SKU list, the SKU details returned by billing and the SMS offer as per-instance state,
 * and serves as the FeaturesFragment callback that filters, prices and buys features.
 */
class StoreActivity : BaseActivity(), FeaturesFragment.Callback {

    /**
     * Target of the Simple XML Persister. Elements and attributes not marked required = false must
     * be in the file; if one is missing, the read throws, and loadFortumoPrices logs the error and
     * shows no SMS offer.
     */
    @Root
    class ServicesApiResponse {
        @Element
        var service: Service? = null

        @Attribute
        var version: String? = null

        @Element
        var status: Status? = null

        class Status {
            @Element
            private var code: Int = 0
            @Element
            private var message: String? = null
        }

        class Service {
            @Attribute
            var id: String? = null

            @ElementList
            var countries: List<Country>? = null

            /**
             * A country is matched by comparing its code, case-insensitively, with the SIM country
             * ISO. Its prices are used only when isApproved is true.
             */
            class Country {
                @Attribute
                var code: String? = null
                @Attribute
                var name: String? = null
                @Attribute
                var vat: String? = null
                @Attribute
                var isApproved: Boolean = false
                @ElementList
                var prices: List<Price>? = null

                @Element(required = false)
                var promotionalText: PromotionalText? = null

                class PromotionalText {
                    @Element
                    var local: String? = null

                    @Element(required = false)
                    var english: String? = null
                }

                /**
                 * amount and currency together make the price text shown to the user.
                 */
                class Price {
                    @Attribute
                    var amount: String? = null
                    @Attribute
                    var currency: String? = null
                    @Attribute
                    var vatIncluded: Boolean = false
                    @Attribute
                    var allOperators: Boolean = false

                    /**
                     * inline = true means the message_profile elements sit directly under the
                     * price element, with no list element wrapping them.
                     */
                    @ElementList(inline = true)
                    var messageProfiles: List<MessageProfile>? = null

                    /**
                     * shortCode and keyword become the SMS address and the first word of the
                     * message. allOperators is used when an operator lists no codes.
                     */
                    @Root(name = "message_profile")
                    class MessageProfile {
                        @Attribute
                        var allOperators: Boolean = false

                        @Attribute
                        var keyword: String? = null

                        @Attribute
                        var shortCode: String? = null

                        @Attribute(required = false)
                        var doubleConfirmationText: String? = null

                        @Attribute(required = false)
                        private var double_confirmation_shortcode: String? = null

                        @ElementList(inline = true)
                        var operators: List<Operator>? = null

                        @Root(name = "operator")
                        class Operator {
                            @Attribute
                            var code: String? = null

                            @Attribute
                            var name: String? = null

                            @Attribute
                            var defaultBillingStatus: String? = null

                            @Attribute
                            var revenue: String? = null

                            @Attribute
                            var billingType: String? = null

                            /**
                             * When codes is absent, the operator cannot be matched by code, and
                             * the match falls back to the profile's allOperators flag.
                             */
                            @ElementList(required = false)
                            var codes: List<Code>? = null

                            /**
                             * mcc and mnc are joined, with the mcc padded as needed, and compared
                             * with TelephonyManager.simOperator.
                             */
                            class Code {
                                @Attribute
                                var mnc: String? = null

                                @Attribute
                                var mcc: String? = null
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Filled at most once by loadFortumoPrices, from the first matching message profile. While it
     * is null, the SMS menu item stays hidden.
     */
    class SmsPurchaseOption {
        var shortCode: String? = null
        var keyword: String? = null
        var priceText: String? = null
        var promotionalText: String? = null
    }

    /**
     * The activity is read when the button is clicked. If the dialog is not attached, the cast
     * gives null and nothing is sent.
     */
    class BuySmsDialog : AlertDialogFragment() {
        override fun onPositiveClick() {
            val a = activity as StoreActivity?
            a?.chooseAccountAndSend()
        }
    }

    private var featuresFragment: FeaturesFragment? = null
    /**
     * The SKU ids queried from billing. Release builds query only the platinum SKU; debug builds
     * query four separate products.
     */
    private var skus: ArrayList<String>? = null
    /**
     * Maps each SKU id returned by the billing query to its details. applyPrices reads prices from
     * it.
     */
    private var skuDetailsMap = HashMap<String, SkuDetails>()
    /**
     * Set after the SMS intent is started and cleared on the next onResume, so purchases are
     * restored once after each SMS attempt.
     */
    private var smsPending: Boolean = false

    private var smsOption: SmsPurchaseOption? = null

    override fun getTitleResId(): Int {
        return if (App.IS_DEBUG) {
            R.string.add_features
        } else {
            R.string.upgrade_cloudplayer
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val context = applicationContext
        skuDetailsMap = HashMap()
        skus = ArrayList<String>()
        if (App.IS_DEBUG) {
            skus!!.add("pro")
            skus!!.add("pro_upgrade")
            skus!!.add("chromecast")
            skus!!.add("loudness_normalization")
        } else {
            skus!!.add("cloudplayer_platinum")
        }

        val fm = supportFragmentManager
        // After recreation the fragment manager already holds the fragment. It is looked up by tag
        // so that a second copy is not added to main_container.
        if (savedInstanceState != null) {
            featuresFragment = fm.findFragmentByTag(FEATURES_FRAGMENT_TAG) as FeaturesFragment?
        }
        if (featuresFragment == null) {
            featuresFragment = FeaturesFragment()
            var transaction = fm.beginTransaction()
            transaction.add(R.id.main_container, featuresFragment!!, FEATURES_FRAGMENT_TAG)
            transaction.commit()
        }
        // Stores false for the news key. From then on, isStoreNewsShown finds the key and returns
        // false.
        AppPreferences.putBoolean(context, STORE_NEWS_KEY, false)

        // Runs synchronously, so smsOption is already decided before the options menu is built.
        loadFortumoPrices(context)
    }

    /**
     * Returns early without an offer in release builds, when the user already has a purchase, when
     * the file cannot be parsed, or when the SIM operator or country is empty. Otherwise it walks
     * countries, then prices, then profiles, then operators, then codes, and stops at the first
     * profile with a valid operator.
     */
    private fun loadFortumoPrices(context: Context) {
        if (!App.IS_DEBUG) {
            return
        }
        if (PremiumUtils.hasAnyPurchase(context)) {
            return
        }
        val response: ServicesApiResponse
        try {
            val serializer = Persister()
            response = serializer.read(ServicesApiResponse::class.java, context.assets.open(FORTUMO_FILENAME)) as ServicesApiResponse
        } catch (e: Exception) {
            Log.e(TAG, "error reading fortumo file", e)
            return
        }

        var simOperator: String? = null
        var simCountryIso: String? = null
        // A failure to read the SIM only logs. The null values that remain then cause the empty
        // checks below to return.
        try {
            val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            simOperator = manager.simOperator
            simCountryIso = manager.simCountryIso
        } catch (e: Exception) {
            Log.e(TAG, "sim error", e)
        }
        if (TextUtils.isEmpty(simOperator)) {
            return
        }
        if (TextUtils.isEmpty(simCountryIso)) {
            return
        }

        // The service and countries elements are required in the schema, so a successful read has
        // already made sure they exist.
        for (c in response.service!!.countries!!) {
            if (c.code!!.equals(simCountryIso, ignoreCase = true)) {
                if (!c.isApproved) {
                    Log.d(TAG, "skipping un-approved fortumo country")
                    continue
                }

                for (price in c.prices!!) {
                    for (m in price.messageProfiles!!) {
                        var isValidOp = false
                        for (op in m.operators!!) {
                            if (op.codes == null) {
                                // The flag is reassigned for each operator without codes. A true
                                // value stops the operator loop at once, and a false value lets
                                // later operators still match by code.
                                isValidOp = m.allOperators
                            } else {
                                for (code in op.codes!!) {
                                    val mnc = code.mnc
                                    var mcc = code.mcc
                                    // pad the MCC so that MCC + MNC matches the length of the SIM operator code
                                    val extraZeros = simOperator!!.length - 3 - mnc!!.length
                                    if (extraZeros > 0) {
                                        var i = 0
                                        while (i < extraZeros) {
                                            mcc += "0"
                                            i++
                                        }
                                    }

                                    if (simOperator!! == mcc + mnc) {
                                        isValidOp = true
                                        break
                                    }
                                }
                            }
                            if (isValidOp) {
                                break
                            }
                        }
                        if (isValidOp) {
                            // The first matching profile wins. The return below skips all later
                            // prices, profiles and countries.
                            smsOption = SmsPurchaseOption()
                            smsOption!!.shortCode = m.shortCode
                            smsOption!!.keyword = m.keyword
                            val currency = price.currency
                            // A known symbol is put in front of the amount: "EUR" with "2.00"
                            // gives "€2.00". An unknown code goes after it: "XYZ" gives "2.00
                            // XYZ".
                            val symbol = currencySymbolFor(currency)
                            if (symbol != null) {
                                smsOption!!.priceText = symbol + price.amount!!
                            } else {
                                smsOption!!.priceText = price.amount + " " + currency
                            }
                            val promoText = c.promotionalText
                            if (promoText != null) {
                                // Only the local text is used. The optional english text is never
                                // read here.
                                smsOption!!.promotionalText = promoText.local
                            }
                            return
                        }
                    }
                }
            }
        }
    }

    /**
     * Reached only from the SMS menu item, which is visible only when smsOption is non-null.
     */
    private fun showBuySmsDialog() {
        var message: String? = smsOption!!.promotionalText
        // When the country has no promotional text, a default message built from the formatted
        // price is shown.
        if (TextUtils.isEmpty(message)) {
            message = String.format(
                    "Price: %s\nsupport@store.example\nMobile Payment by fortumo.com",
                    smsOption!!.priceText)
        }

        val d = BuySmsDialog()
        d.setTitleId(R.string.buy_pro_sms).setMessage(message).setNegativeButtonTextId(R.string.cancel).setPositiveButtonTextId(R.string.buy).show(supportFragmentManager, "BuySmsDialog")
    }

    /**
     * Uses the stored email if there is one. Otherwise it opens the account chooser, limited to
     * "com.google" accounts, and the chosen name comes back in onActivityResult under
     * REQUEST_SEND_ACCOUNT.
     */
    private fun chooseAccountAndSend() {
        val context = applicationContext
        val userEmail = SettingsUtils.getUserEmail(context)
        if (TextUtils.isEmpty(userEmail)) {
            val intent = AccountManager.newChooseAccountIntent(null, null, arrayOf("com.google"), false, null, null, null, null)
            startActivityForResult(intent, REQUEST_SEND_ACCOUNT)
        } else {
            sendBuySms(userEmail)
        }
    }

    /**
     * Opens the messaging app with the short code as recipient. The body is the keyword, the UTF-8
     * email encoded as base64 with no line breaks, and "BUY PRO". The user still has to send the
     * message.
     */
    private fun sendBuySms(userEmail: String) {
        var base64UserEmail: String
        try {
            base64UserEmail = Base64.encodeToString(userEmail.toByteArray(charset("UTF-8")), Base64.NO_WRAP)
        } catch (e: Exception) {
            Log.e(TAG, "email encoding error", e)
            return
        }

        val uri = Uri.parse("sms:" + smsOption!!.shortCode!!)
        val intent = Intent(Intent.ACTION_SENDTO, uri)
        intent.putExtra("sms_body", smsOption!!.keyword + " " + base64UserEmail + " BUY PRO")
        startActivity(intent)
        // Set only after startActivity returns. An encoding failure returns earlier, so no restore
        // is scheduled.
        smsPending = true
    }

    /**
     * isUserAction decides whether the callback shows toasts. The automatic restore after an SMS
     * runs silently.
     */
    private fun restorePurchases(context: Context, userEmail: String, isUserAction: Boolean) {
        PurchaseRestorer.restore(context, userEmail, RestoreCallback(isUserAction, context, this))
    }

    /**
     * Holds a reference to the activity so that it can refresh the fragment once the restore
     * completes.
     */
    private class RestoreCallback(
            private val restore: Boolean,
            private val context: Context,
            private val activity: StoreActivity
    ) : PurchaseRestorer.Callback {

        override fun onRestored(products: List<String>) {
            val restored = products.size

            // Refreshes only when at least one product came back. featuresFragment is expected to
            // have been set in onCreate.
            if (restored > 0) {
                activity.featuresFragment!!.refresh()
            }

            if (restore) {
                // For a user-started restore, zero products shows the "zero" message and any other
                // count shows the "done" message.
                val message = if (restored == 0) R.string.restore_products_zero else R.string.restore_products_done
                val toast = Toast.makeText(context, message, Toast.LENGTH_LONG)
                toast.setGravity(Gravity.CENTER, 0, 0)
                toast.show()
            }
        }

        /**
         * Errors are reported only when the user started the restore. Background failures are
         * dropped.
         */
        override fun onError(e: Exception) {
            if (restore) {
                val toast = Toast.makeText(context, R.string.restore_products_error, Toast.LENGTH_LONG)
                toast.setGravity(Gravity.CENTER, 0, 0)
                toast.show()
            }
        }
    }

    /**
     * First filters and marks features as purchased through applyPurchaseRules, then writes prices
     * from the billing details into them.
     */
    override fun applyPrices(features: ArrayList<Feature>, isDiscounts: Boolean): ArrayList<Feature> {
        val context = applicationContext
        val f = Companion.applyPurchaseRules(context, features, isDiscounts)

        // Loops over the unfiltered input. The returned list holds the same Feature objects, so
        // the prices set here show up in it.
        for (feature in features) {
            // only in-app products have prices from the billing service
            if (feature.mType == 0) {
                // For a feature on sale, the id carries the percent suffix, so its price must come
                // from details stored under that suffixed id.
                val sku = getProductId(feature)
                var price: String? = null
                if (skuDetailsMap.containsKey(sku)) {
                    val details = skuDetailsMap[sku]
                    if (details != null) {
                        price = details.price
                        // A blank price counts as missing, and the feature keeps the readable
                        // price it already had.
                        if (TextUtils.isEmpty(price)) {
                            price = null
                        }
                    }
                }
                if (price != null) {
                    // A sale price goes into the sale field, and the regular readable price is
                    // left as it was.
                    if (feature.mOnSale) {
                        feature.mPriceOnSaleReadable = price
                    } else {
                        feature.mPriceReadable = price
                    }
                }
            }
        }

        return f
    }

    /**
     * Queries in-app details for the configured SKUs once billing is ready. Entries are stored by
     * SKU, replacing older ones, and the fragment is then refreshed so the prices can be shown.
     */
    override fun onBillingReady() {
        querySkuDetailsAsync("inapp", skus) { responseCode, skuDetailsList ->
            for (skuDetails in skuDetailsList!!) {
                skuDetailsMap[skuDetails.sku] = skuDetails
            }
            featuresFragment?.refresh()
        }
    }

    /**
     * In release builds, a user who owns any purchase and is not eligible for the ad prompt has
     * nothing left to buy, so the store closes. In every other case the list is refreshed.
     */
    override fun onPurchasesHandled() {
        super.onPurchasesHandled()

        val context = applicationContext
        if (!App.IS_DEBUG) {
            if (PremiumUtils.hasAnyPurchase(context)) {
                if (!PremiumUtils.isEligibleForAdPrompt(context)) {
                    finish()
                    return
                }
            }
        }

        featuresFragment?.refresh()
    }

    override fun openFeatureStream(): InputStream? {
        try {
            // The asset name comes from the package name. For package "a.b" it is
            // "store/a.b.json", or "store/a.b-tp.json" when the user is in the ad region.
            val fmt = if (PremiumUtils.isInAdRegion(applicationContext)) "store/%s-tp.json" else "store/%s.json"
            return assets.open(String.format(fmt, applicationContext.packageName))
        } catch (e: Exception) {
            Log.e(TAG, "error opening features file", e)
        }
        // Returns null when the asset cannot be opened. The error is logged.
        return null
    }

    /**
     * When the launching intent set ROOT_EXTRA, HomeActivity is started before this activity
     * closes. This also happens when onPurchasesHandled closes the store.
     */
    override fun finish() {
        val returnRoot = intent.getBooleanExtra(ROOT_EXTRA, false)
        if (returnRoot) {
            val context = applicationContext
            val i = Intent(context, HomeActivity::class.java)
            startActivity(i)
        }
        super.finish()
    }

    /**
     * Both account requests save the chosen account name as the user email. A refresh then
     * restores purchases with feedback shown, and a send request goes on to the SMS. Cancelled
     * results do nothing, and other request codes go to the base class.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_REFRESH_ACCOUNT || requestCode == REQUEST_SEND_ACCOUNT) {
            if (resultCode == Activity.RESULT_OK) {
                val context = applicationContext
                val account = data!!.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
                SettingsUtils.setUserEmail(context, account)
                if (requestCode == REQUEST_REFRESH_ACCOUNT) {
                    restorePurchases(context, account!!, true)
                } else if (requestCode == REQUEST_SEND_ACCOUNT) {
                    sendBuySms(account!!)
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * The store menu appears only in debug builds for users with no purchase. Within it, the SMS
     * item is visible only when a matching offer was found.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)

        if (App.IS_DEBUG) {
            val context = applicationContext
            val hasPurchase = PremiumUtils.hasAnyPurchase(context)
            if (!hasPurchase) {
                menuInflater.inflate(R.menu.store, menu)
                val item = menu.findItem(R.id.buy_sms_menu_item)
                item?.isVisible = smsOption != null
            }
        }
        return true
    }

    /**
     * Refresh always opens the account chooser, even when an email is already stored, so the user
     * can pick another account to restore from.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.refresh_menu_item -> {
                val intent = AccountManager.newChooseAccountIntent(null, null, arrayOf("com.google"), false, null, null, null, null)
                startActivityForResult(intent, REQUEST_REFRESH_ACCOUNT)
            }
            R.id.buy_sms_menu_item -> {
                showBuySmsDialog()
            }
            else -> return super.onOptionsItemSelected(item)

        }
        return true
    }

    /**
     * The flag is cleared before the restore, so later resumes do not restore again. Without a
     * stored email, the restore is skipped and an error is logged.
     */
    override fun onResume() {
        super.onResume()

        val context = applicationContext
        if (smsPending) {
            smsPending = false
            val userEmail = SettingsUtils.getUserEmail(context)
            if (TextUtils.isEmpty(userEmail)) {
                Log.e(TAG, "user email is missing")
            } else {
                restorePurchases(context, userEmail, false)
            }
        }
    }

    /**
     * Type 0 starts an in-app purchase and type 2 queries the subscription, both using the
     * sale-adjusted id. Any other type returns false.
     */
    override fun onFeatureSelected(feature: Feature): Boolean {
        val productId = getProductId(feature)
        val type = feature.mType
        when (type) {
            0 -> queryInAppSku(productId)
            2 -> querySkuDetails(productId, "subs")
            else -> return false
        }
        return true
    }

    /**
     * Example: product "pro" on sale with 30 percent off gives "pro.30". Locale.US keeps the
     * digits in ASCII on any device locale.
     */
    private fun getProductId(cp: Feature): String {
        var productId = cp.mProductId
        if (cp.mOnSale) {
            productId += String.format(Locale.US, ".%d", cp.mPercentOff)
        }
        return productId
    }

    companion object {
        // Java callers (SettingsActivity) reach the companion under this name.
        @JvmField val COMPANION: Companion = this

        /**
         * Starts the store without ROOT_EXTRA, so finishing it simply returns to the caller.
         * launch below does the same through the application context.
         */
        fun open(activity: Activity) {
            activity.startActivity(Intent(activity, StoreActivity::class.java))
        }

        private val TAG = "StoreActivity"
        /**
         * Name of the boolean extra read in finish. getRootExtraKey exposes it too.
         */
        val ROOT_EXTRA = "Root"
        private val FEATURES_FRAGMENT_TAG = "FeaturesFragment"
        private val STORE_NEWS_KEY = "StoreNews"

        /**
         * These codes tell the two account-chooser results apart in onActivityResult.
         */
        private val REQUEST_REFRESH_ACCOUNT = 1025
        private val REQUEST_SEND_ACCOUNT = 1026

        private val FORTUMO_FILENAME = "fortumo-pro.xml"

        // feature types: 0 = in-app product, 1 = separate key app, 2 = subscription
        private fun applyPurchaseRules(context: Context, arrayList: ArrayList<Feature>, isDiscounts: Boolean): ArrayList<Feature> {
            // Debug builds derive ownership flags from the stored purchases. pro is shown unless
            // the user counts as a music player owner without the upgrader purchase. Example:
            // someone owning only the air sync key gets isUpgrader false, isUpgrade false,
            // hasMusicPlayer true and hasPro false. For them pro is hidden, pro_upgrade is shown
            // and the key app is marked purchased. Release builds only mark in-app items and
            // subscriptions as purchased and filter the first twistpass SKU.
            var arrayList: ArrayList<Feature>? = arrayList
            val f = ArrayList<Feature>()
            if (App.IS_DEBUG) {
                val hasAirSyncKey = PremiumUtils.hasAnyOfSkus(context, PremiumUtils.airsyncSkus) || PremiumUtils.hasProKeyApp(context)
                val upgraderExpiry = PremiumUtils.getExpiryForSkuArray(context, PremiumUtils.proSkus)
                val upgradeExpiry = PremiumUtils.getPurchaseExpiry(context, "pro_upgrade")
                val hasPodcastLoverKey = PremiumUtils.hasAnyOfSkus(context, PremiumUtils.musicLoverPodcastSkus)
                val hasChromecast = PremiumUtils.hasSku(context, "chromecast")
                val hasSmartEq = PremiumUtils.hasSku(context, "loudness_normalization")
                val isUpgrader = upgraderExpiry != null
                val isUpgrade = upgradeExpiry != null
                val hasMusicPlayer = isUpgrade || !isUpgrader && (hasAirSyncKey || hasPodcastLoverKey)
                val hasPro = isUpgrader || !hasMusicPlayer
                // Chromecast and the equalizer are offered to owners, and also when either expiry
                // is below a fixed threshold. Each feature has its own threshold.
                val lowCastExpiry = upgraderExpiry != null && upgraderExpiry < 1470009600000L || upgradeExpiry != null && upgradeExpiry < 1470009600000L
                val showChromecast = hasChromecast || lowCastExpiry
                val lowEqExpiry = upgraderExpiry != null && upgraderExpiry < 1505347200000L || upgradeExpiry != null && upgradeExpiry < 1505347200000L
                val showEq = hasSmartEq || lowEqExpiry
                for (cp in arrayList!!) {
                    when (cp.mType) {
                        0 -> {
                            if ("pro" == cp.mProductId && !hasPro) continue
                            if ("pro_upgrade" == cp.mProductId && !hasMusicPlayer) continue
                            if ("chromecast" == cp.mProductId && !showChromecast) continue
                            if ("loudness_normalization" == cp.mProductId && !showEq) continue
                            // pro and pro_upgrade count as purchased through the expiry-based
                            // flags. Every other product, and these two as well, also counts when
                            // its own SKU is owned.
                            cp.mPurchased = "pro" == cp.mProductId && isUpgrader || "pro_upgrade" == cp.mProductId && isUpgrade || PremiumUtils.hasSku(context, cp.mProductId)
                        }
                        1 -> {
                            // Only this key app entry is adjusted. It is hidden for upgraders, and
                            // other type 1 entries pass through unchanged.
                            if ("com.valreVel.androidPlayerProKey" == cp.mPackageName) {
                                if (isUpgrader || isUpgrade) {
                                    continue
                                }
                                cp.mPurchased = hasAirSyncKey
                            }
                        }
                        2 -> {
                            cp.mPurchased = PremiumUtils.hasSku(context, cp.mProductId)
                            // An unpurchased first twistpass subscription is listed only for users
                            // eligible for the ad prompt.
                            if (PremiumUtils.twistpassSkus[0] == cp.mProductId) {
                                if (!cp.mPurchased) {
                                    if (!PremiumUtils.isEligibleForAdPrompt(context)) {
                                        continue
                                    }
                                }
                            }
                        }
                    }
                    // Features of any type other than 0, 1 or 2 are added unchanged.
                    f.add(cp)
                }
                arrayList = f
            } else {
                for (cp in arrayList!!) {
                    val type = cp.mType
                    if (type == 0 || type == 2) {
                        // The platinum item counts as purchased once the user has any purchase at
                        // all.
                        cp.mPurchased = "cloudplayer_platinum" == cp.mProductId && PremiumUtils.hasAnyPurchase(context) || PremiumUtils.hasSku(context, cp.mProductId)
                        if (PremiumUtils.twistpassSkus[0] == cp.mProductId) {
                            if (!cp.mPurchased) {
                                if (!PremiumUtils.isEligibleForAdPrompt(context)) {
                                    continue
                                }
                            }
                        }
                    }
                    f.add(cp)
                }
                arrayList = f
            }
            return arrayList
        }

        /**
         * Builds the map on each call and returns null for a null or unlisted code, and the caller
         * then shows the code after the amount. Some codes share a symbol.
         */
        private fun currencySymbolFor(currency: String?): String? {
            val symbols = HashMap<String, String>()

            symbols["ALL"] = "Lek"
            symbols["AZN"] = "ман"
            symbols["BYR"] = "p."
            symbols["BAM"] = "KM"
            symbols["BRL"] = "R$"
            symbols["BGN"] = "лв"
            symbols["CLP"] = "$"
            symbols["COP"] = "$"
            symbols["CRC"] = "₡"
            symbols["HRK"] = "kn"
            symbols["EUR"] = "€"
            symbols["CZK"] = "Kč"
            symbols["USD"] = "$"
            symbols["EGP"] = "£"
            symbols["HKD"] = "$"
            symbols["HUF"] = "Ft"
            symbols["INR"] = "₹"
            symbols["IDR"] = "Rp"
            symbols["JOD"] = "د.ا"
            symbols["KZT"] = "лв"
            symbols["KWD"] = "د.ك"
            symbols["LTL"] = "Lt"
            symbols["MKD"] = "ден"
            symbols["MYR"] = "RM"
            symbols["MXN"] = "$"
            symbols["MAD"] = "د.م."
            symbols["NGN"] = "₦"
            symbols["PLN"] = "zł"
            symbols["QAR"] = "﷼"
            symbols["RUB"] = "руб"
            symbols["SAR"] = "﷼"
            symbols["RSD"] = "Дин."
            symbols["ZAR"] = "R"
            symbols["TWD"] = "NT$"
            symbols["THB"] = "฿"
            symbols["TRY"] = "₤"
            symbols["UAH"] = "₴"
            symbols["AED"] = "د.إ"
            symbols["UYU"] = "\$U"
            symbols["VEF"] = "Bs"
            symbols["VND"] = "₫"

            return symbols[currency]
        }

        fun getRootExtraKey(): String {
            return ROOT_EXTRA
        }

        /**
         * While no value is stored, users without a twistpass SKU who are eligible for the ad
         * prompt get true stored and returned. Other users get false with nothing stored, so the
         * check runs again next time. Once a value is stored it is returned as is, and opening the
         * store stores false.
         */
        fun isStoreNewsShown(context: Context): Boolean {
            var isStoreNewsShown = AppPreferences.contains(context, STORE_NEWS_KEY)
            if (isStoreNewsShown) {
                isStoreNewsShown = AppPreferences.getBoolean(context, STORE_NEWS_KEY, false)
            } else {
                if (!PremiumUtils.hasTwistpassSku(context) && PremiumUtils.isEligibleForAdPrompt(context)) {
                    AppPreferences.putBoolean(context, STORE_NEWS_KEY, true)
                    isStoreNewsShown = true
                }
            }
            return isStoreNewsShown
        }

        /**
         * Same as open, but the intent is built with the application context.
         */
        fun launch(a: Activity) {
            val i = Intent(a.applicationContext, StoreActivity::class.java)
            a.startActivity(i)
        }
    }
}
