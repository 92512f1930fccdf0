/*
 * Base activity shared by the app's screens: it applies the chosen theme, wires the toolbar, app
 * bar and status bar in onCreate, and tints toolbar text and icons each time the options menu is
 * prepared. Each instance owns its billing client, built in onPostCreate. Every billing request
 * goes through executeBillingRequest, which either runs it at once or parks it in a single pending
 * slot that the setup listener runs once setup returns 0. Purchase results from the listener, the
 * update broadcast and the purchases query all end in processPurchases. Messages posted to the
 * main handler or the shared background handler carry a weak reference to the sender, and the
 * static msgCb routes them back to handleBillingMessage. Ad-consent prompting and sign-in under
 * request code 111 complete the shared behaviour.
 */
package com.valreVel.cloudPlayer;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.valreVel.androidPlayerPro.R;
import com.valreVel.sync.SyncService;
import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.FirebaseUiException;
import com.firebase.ui.auth.IdpResponse;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.firebase.auth.FirebaseAuth;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import unnamed.AlertDialogFragment;
import unnamed.AppPreferences;
import unnamed.DebugFlags;
import unnamed.LicenseVerifier;
import unnamed.PremiumUtils;
import unnamed.TextFormatter;

/**
 * Subclasses can override getLayoutResId, getTitleResId, onBillingReady, onPurchasesHandled and
 * handleBillingMessage. Overrides of onCreate, onPostCreate, onResume, onPause and onDestroy have
 * to call these versions, since they own billing setup, receiver registration and the theme
 * checks.
 */
public abstract class BaseActivity extends AppCompatActivity {
    private static final String TAG = "BaseActivity";

    /**
     * Evaluated once when the class loads: 0 below API 21 and 250 from API 21 on.
     */
    public static final int ELEVATION_FOR_LOLLIPOP = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? 0 : 250;

    /**
     * mainHandler and backgroundHandler both use this callback, so it may run on either thread.
     * sendMessage stores a Pair of a weak reference to the sender and the payload, while
     * postPopBackStack stores a bare weak reference. Either form is unwrapped, the payload is put
     * back into msg.obj, and the message reaches the activity only if it is still reachable. The
     * weak reference keeps a queued message from holding a destroyed activity in memory.
     */
    public static Handler.Callback msgCb = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            BaseActivity b;
            // In the Pair form, first is the weak reference and second is the caller's payload,
            // which handleBillingMessage then sees as msg.obj.
            if (msg.obj instanceof Pair) {
                Pair arg = (Pair) msg.obj;
                //noinspection unchecked
                WeakReference<BaseActivity> ref = (WeakReference<BaseActivity>) arg.first;
                msg.obj = arg.second;
                b = ref.get();
            } else {
                // The bare form carries no payload, so msg.obj is cleared before dispatch.
                WeakReference<BaseActivity> ref = (WeakReference<BaseActivity>) msg.obj;
                msg.obj = null;
                b = ref.get();
            }
            // If the activity has already been collected, the message is only logged and false is
            // returned.
            if (b != null) {
                // An exception from the activity's handler is logged and turned into false. This
                // keeps one failing message from escaping into the looper thread, and the
                // background thread is shared by every instance.
                try {
                    return b.handleBillingMessage(msg);
                } catch (Exception e) {
                    Log.e(TAG, "handleMessage error for what=" + msg.what, e);
                }
            } else {
                Log.e(TAG, "handleMessage what=" + msg.what + " ref is null");
            }
            return false;
        }
    };

    // background thread
    public static Handler backgroundHandler = new Handler(createBackgroundLooper(), msgCb);

    /**
     * Starts a new HandlerThread named after TAG and returns its looper; getLooper blocks until
     * the thread has prepared it. The static backgroundHandler is built from this when the class
     * is initialised, so all instances post to that one thread.
     */
    public static Looper createBackgroundLooper() {
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        return thread.getLooper();
    }

    /**
     * Assigned in onCreate right after super.onCreate. The system UI flag helpers dereference it,
     * so they cannot run before that point.
     */
    public View decorView = null;
    public View statusBarDummy = null;
    public AppBarLayout appBarLayout = null;
    public Toolbar toolbar = null;
    public CollapsingToolbarLayout collapsingToolbar = null;
    /**
     * Holds the orientation last requested in onResume, so setRequestedOrientation is called only
     * when the portrait-lock setting changes.
     */
    public boolean orientationLocked = false;

    /**
     * Null until onPostCreate builds it, null again after endConnectionRunnable ends a ready
     * connection, and still null if building threw. executeBillingRequest drops any task while it
     * is null.
     */
    public BillingClient billingClient = null;
    /**
     * Guards purchaseReceiver. onResume registers it at most once and onPause unregisters it, so
     * unregisterReceiver only runs for a registered receiver.
     */
    public boolean receiverRegistered = false;
    /**
     * Holds the first theme ever passed to setTheme, for the life of the instance.
     * getNewThemeIfChanged only swaps themes when this is the base theme.
     */
    public Integer originalThemeRes = null;
    /**
     * The latest theme given to setTheme, compared with the settings value to detect a change.
     */
    public int currentThemeRes = 0;
    /**
     * Set in onPause and read in onResume. There, true marks a return from pause rather than the
     * first resume, and that return triggers a fresh purchases query.
     */
    public boolean paused = false;

    /**
     * Built without a looper argument, so it binds to the thread that constructs the activity, the
     * main thread. Messages sent through it are handled on the UI thread.
     */
    public Handler mainHandler = new Handler(msgCb);

    /**
     * Checks the purchase's original JSON and signature against PremiumUtils.activeLicenseKey. Any
     * exception during verification counts as unverified, and processPurchases then skips that
     * purchase.
     */
    public static boolean isVerifiedPurchase(Purchase purchase) {
        try {
            return LicenseVerifier.verifySignature(PremiumUtils.activeLicenseKey, purchase.getOriginalJson(), purchase.getSignature());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Receives purchase updates from the billing client. Code 0 hands the list to processPurchases
     * as user-requested, code 1 is a cancelled flow, and other codes are only logged.
     */
    public PurchasesUpdatedListener purchasesListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
            final int responseCode = result.getResponseCode();
            switch (responseCode) {
                case 0:
                    handlePurchases(BaseActivity.this, purchases, true);
                    break;
                case 1:
                    Log.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
                    break;
                default:
                    Log.w(TAG, "onPurchasesUpdated() got unknown resultCode: " + responseCode);
            }
            // billingFlowActive is cleared only after handlePurchases has returned, so
            // processPurchases still sees the flow as active when it decides whether to launch
            // sign-in. Clearing it afterwards also lets shouldShowConsent prompt again.
            setPurchaseFlowActive(BaseActivity.this, false);
        }
    };

    /**
     * True only for landscape; an undefined orientation returns false.
     */
    public boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public boolean billingFlowActive = false;

    /**
     * Both ACTION_PICK and EXTRA_LOCAL_ONLY set to true are required; a missing extra counts as
     * false.
     */
    public boolean isLocalPickIntent() {
        Intent intent = getIntent();
        return (intent != null) && Intent.ACTION_PICK.equals(intent.getAction())
                && intent.getBooleanExtra(Intent.EXTRA_LOCAL_ONLY, false);
    }

    public boolean isPickIntent() {
        Intent intent = getIntent();
        return (intent != null) && Intent.ACTION_PICK.equals(intent.getAction());
    }

    /**
     * Holds at most one task waiting for billing setup. Each new queued request replaces whatever
     * is waiting, so only the latest one runs when setup succeeds.
     */
    public Runnable pendingBillingRequest = null;

    /**
     * On setup code 0, the pending task runs on the main thread through mainHandler and the slot
     * is cleared in finally, even if the task throws; then onBillingReady is called. Any other
     * code is only logged, and the pending task stays in the slot until a later
     * executeBillingRequest replaces it and starts setup again.
     */
    public BillingClientStateListener billingListener = new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(BillingResult responseCode) {
            final int resultCode = responseCode.getResponseCode();
            if (resultCode == 0) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The slot is read inside the posted runnable, not when setup finishes, so
                        // whatever is queued at that moment runs, including a task queued after
                        // setup began.
                        if (pendingBillingRequest != null) {
                            try {
                                pendingBillingRequest.run();
                            } catch (Exception e) {
                                Log.e(TAG, "error executing billing request", e);
                            } finally {
                                pendingBillingRequest = null;
                            }
                        }
                        onBillingReady();
                    }
                });
            } else {
                Log.e(TAG, "billing setup error " + resultCode);
            }
        }

        @Override
        public void onBillingServiceDisconnected() {
            // no-op
        }
    };

    /**
     * Subclass hook, called on the main thread after each successful setup, after any pending task
     * has run.
     */
    public void onBillingReady() {
    }

    /**
     * Subclass hook, called at the end of processPurchases whenever a list actually passed its
     * entry check.
     */
    public void onPurchasesHandled() {
    }

    /**
     * When isReady() is false this runnable puts itself in the pending slot, replacing any queued task,
     * so it runs if a setup already under way finishes with 0. It does not start setup itself.
     */
    public Runnable endConnectionRunnable = new Runnable() {
        @Override
        public void run() {
            // Once the connection is ended on a ready client, the field becomes null, so later
            // executeBillingRequest calls drop their tasks with a log.
            if (billingClient != null) {
                if (billingClient.isReady()) {
                    billingClient.endConnection();
                    billingClient = null;
                } else {
                    // The field is read when run executes, after the initializer has assigned it,
                    // so the runnable can queue itself.
                    pendingBillingRequest = endConnectionRunnable;
                }
            }
        }
    };

    /**
     * Runs only through executeBillingRequest, so the client is ready whenever it executes.
     */
    public Runnable queryPurchasesRunnable = new Runnable() {
        @Override
        public void run() {
            // In-app purchases are always queried. Subscriptions are queried only when
            // isFeatureSupported("subscriptions") returns 0. A subscription error is logged, and only the in-app
            // list is handled.
            Purchase.PurchasesResult resultInApp = billingClient.queryPurchases("inapp");
            BillingResult resultCodeSubsSupported = billingClient.isFeatureSupported("subscriptions");
            if (resultCodeSubsSupported.getResponseCode() == 0) {
                Purchase.PurchasesResult resultSubs = billingClient.queryPurchases("subs");
                if (resultSubs.getResponseCode() == 0) {
                    List<Purchase> purchasesFinal = resultInApp.getPurchasesList();
                    List<Purchase> purchasesSubs = resultSubs.getPurchasesList();
                    // The subscription purchases are appended to the list taken from the in-app
                    // result, and only when both lists are non-null.
                    if (purchasesFinal != null && purchasesSubs != null) {
                        purchasesFinal.addAll(purchasesSubs);
                    }
                } else {
                    Log.e(TAG, "queryPurchases(SUBS) got an error response code: " + resultSubs.getResponseCode());
                }
            } else if (resultInApp.getResponseCode() != 0) {
                // subscriptions not supported
                Log.w(TAG, "queryPurchases(INAPP) got an error response code: " + resultInApp.getResponseCode());
            }
            // Only the in-app response code decides whether anything is handled. The handling is
            // not user-requested, so processPurchases records in bulk and shows no toast and no
            // sign-in.
            if (resultInApp.getResponseCode() == 0) {
                handlePurchases(BaseActivity.this, resultInApp.getPurchasesList(), false);
            }
        }
    };

    /**
     * Looks up one SKU of the given type. If details come back, onSkuDetailsLoaded starts the
     * purchase flow for it.
     */
    @SuppressWarnings("WeakerAccess")
    public void querySkuDetails(String sku, String skuType) {
        querySkuDetailsAsync(skuType, Collections.singletonList(sku), (result, skuDetailsList) -> onSkuDetailsLoaded(result, skuDetailsList));
    }

    public void queryInAppSku(String sku) {
        querySkuDetails(sku, "inapp");
    }

    /**
     * The flow is launched only with code 0 and a non-empty list, using the first entry. With a
     * single requested SKU, that is the only entry.
     */
    private void onSkuDetailsLoaded(BillingResult result, List skuDetailsList) {
        if (result.getResponseCode() == 0 && skuDetailsList != null && !skuDetailsList.isEmpty()) {
            launchBillingFlow((SkuDetails) skuDetailsList.get(0));
        }
    }

    /**
     * Registered in onResume only while a client exists and the user is not premium. Each update
     * broadcast queues a full purchases query through executeBillingRequest.
     */
    public BroadcastReceiver purchaseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent == null) {
                return;
            }
            if ("com.android.vending.billing.PURCHASES_UPDATED".equals(intent.getAction())) {
                runQueuedPurchaseTask(BaseActivity.this, getQueryPurchasesRunnable(BaseActivity.this));
            }
        }
    };

    /**
     * Only failures are logged. Success needs no further step, because processPurchases has
     * already counted the purchase.
     */
    public static void onPurchaseAcknowledged(BillingResult result) {
        final int resultCode = result.getResponseCode();
        if (resultCode != 0) {
            Log.e(TAG, "billing acknowledge error "+resultCode);
        }
    }

    /**
     * Needs a ready client, which is why processPurchases wraps it in executeBillingRequest.
     */
    private void acknowledgePurchase(AcknowledgePurchaseParams acknowledgeParams) {
        billingClient.acknowledgePurchase(acknowledgeParams, result -> onPurchaseAcknowledged(result));
    }

    /**
     * A null list is ignored. An empty list is ignored when userRequested but processed otherwise,
     * so a background query that finds nothing still passes an empty list to
     * PremiumUtils.recordPurchases and reaches onPurchasesHandled.
     */
    public final void processPurchases(List<Purchase> purchases, boolean userRequested) {
        if(purchases != null && (!userRequested || purchases.size() != 0)) {
            ArrayList<String> allSkus = new ArrayList<>();
            ArrayList<Purchase> validPurchases = new ArrayList<>();

            for(Purchase purchase : purchases) {
                // Only purchases in state 1 with a verified signature count. Any other purchase
                // adds no SKUs and is not recorded.
                if (purchase.getPurchaseState() == 1) {
                    if (isVerifiedPurchase(purchase)) {
                        // Each unacknowledged purchase is acknowledged through
                        // executeBillingRequest. If the client is not ready, each such request
                        // goes into the single pending slot and replaces whatever task is already
                        // there.
                        if (!purchase.isAcknowledged()) {
                            AcknowledgePurchaseParams acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                            executeBillingRequest(() -> acknowledgePurchase(acknowledgeParams));
                        }
                        // A purchase can carry several SKUs. All of them are gathered so the
                        // checks below can look for particular ones.
                        allSkus.addAll(purchase.getSkus());
                        validPurchases.add(purchase);
                    }
                }
            }

            Context context = getApplicationContext();
            // Read before recording, so the step below can tell whether this batch newly granted
            // access.
            boolean hadPremiumAccess = PremiumUtils.hasMusicLoverAccess(context);

            // User-made purchases are recorded and reported one at a time, while a background
            // query hands the whole verified list to recordPurchases.
            if (userRequested) {
                for(Purchase purchase : validPurchases) {
                    PremiumUtils.recordPurchase(context, purchase);
                    PremiumUtils.reportInAppPurchase(context, purchase);
                }
            } else {
                PremiumUtils.recordPurchases(context, validPurchases);
            }

            // The sync, loudness and artwork steps below run only when App.IS_DEBUG is true.
            if (App.IS_DEBUG) {

                if (SettingsUtils.isAirSyncEnabled(context)) {
                    SyncService.startSyncService(context);
                }

                if (userRequested && allSkus.contains("loudness_normalization")) {
                    SettingsUtils.setLoudnessNorm(context, true);
                }

                // The artwork refresh fires only on a change from no access to access, for example
                // false before recording and true after.
                if (!hadPremiumAccess && PremiumUtils.hasMusicLoverAccess(context)) {
                    ArtworkService.Companion.refreshArtwork(context);
                }
            }

            // When SKU_TWISTPASS is among the purchased SKUs, sign-in is launched only if a
            // purchase flow is active and no user is signed in. Any other user-requested batch
            // shows the unlocked toast in the centre of the screen.
            if(userRequested) {
                if (allSkus.contains(PremiumUtils.SKU_TWISTPASS)) {
                    // launch sign-in when no user is signed in yet
                    if(billingFlowActive && FirebaseAuth.getInstance().getCurrentUser() == null) {
                        launchSignIn();
                    }
                } else {
                    Toast toast = Toast.makeText(context, R.string.purchase_unlocked, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }

            onPurchasesHandled();
        }
    }

    public static void handlePurchases(@NonNull BaseActivity activity, @Nullable List<Purchase> purchases, boolean userRequested) {
        activity.processPurchases(purchases, userRequested);
    }

    /**
     * These static helpers read or write the instance fields directly and return the stored value,
     * with no further checks.
     */
    public static boolean setPurchaseFlowActive(@NonNull final BaseActivity activity, final boolean active) {
        activity.billingFlowActive = active;
        return active;
    }

    public static Runnable getPendingBillingRequest(@NonNull final BaseActivity activity) {
        return activity.pendingBillingRequest;
    }

    public static Runnable setPendingBillingRequest(@NonNull final BaseActivity activity, Runnable billingRequest) {
        activity.pendingBillingRequest = billingRequest;
        return billingRequest;
    }

    public static BillingClient getBillingClient(@NonNull final BaseActivity activity) {
        return activity.billingClient;
    }

    public static BillingClient setBillingClient(@NonNull final BaseActivity activity, BillingClient billingClient) {
        activity.billingClient = billingClient;
        return billingClient;
    }

    public static Runnable getEndConnectionRunnable(@NonNull final BaseActivity activity) {
        return activity.endConnectionRunnable;
    }

    public static Runnable getQueryPurchasesRunnable(@NonNull final BaseActivity activity) {
        return activity.queryPurchasesRunnable;
    }

    /**
     * Routes the task through executeBillingRequest, so it runs at once or waits for setup.
     */
    public static void runQueuedPurchaseTask(@NonNull final BaseActivity activity, final Runnable task) {
        activity.executeBillingRequest(task);
    }

    public static ConsentForm getConsentForm(@NonNull final BaseActivity activity) {
        return activity.consentForm;
    }

    public static ConsentForm setConsentForm(@NonNull final BaseActivity activity, ConsentForm form) {
        activity.consentForm = form;
        return form;
    }

    /**
     * Opens the sign-in screen with email, Google and phone providers. The result comes back to
     * onActivityResult under request code 111, which has to match the check there.
     */
    public void launchSignIn() {
        Context context = getApplicationContext();

        List<AuthUI.IdpConfig> providers = Arrays.asList(
                new AuthUI.IdpConfig.EmailBuilder().build(),
                new AuthUI.IdpConfig.GoogleBuilder().build(),
                new AuthUI.IdpConfig.PhoneBuilder().build()
        );

        startActivityForResult(
                AuthUI.getInstance()
                        .createSignInIntentBuilder()
                        .setAvailableProviders(providers)
                        .setLogo(R.drawable.ic_local_activity_black)
                        .setTosAndPrivacyPolicyUrls(
                                context.getString(R.string.terms_of_service_url),
                                context.getString(R.string.privacy_policy_url))
                        .setTheme(R.style.Theme_CloudPlayer_SignIn)
                        .build(),
                111);
    }

    /**
     * Its positive button opens this app's system settings page, built from the package name.
     * Nothing happens if the fragment is no longer attached to an activity.
     */
    static public class AppSettingsDialog extends AlertDialogFragment {
        @Override
        public void onPositiveClick() {
            Activity activity = (BaseActivity) getActivity();
            if (activity == null) {
                return;
            }

            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.parse("package:" + activity.getPackageName());
            intent.setData(uri);
            activity.startActivity(intent);
        }
    }

    /**
     * A storage error gets the settings dialog with open-settings and cancel buttons; any other
     * error gets a plain dialog with only OK. Both use the storage permission title.
     */
    public void showPermissionError(boolean storageError, int errMessage) {
        AlertDialogFragment errorDialog = storageError ? new AppSettingsDialog() : new AlertDialogFragment();
        errorDialog.setTitleId(R.string.storage_permission).setMessageId(errMessage);
        if (storageError) {
            errorDialog.setPositiveButtonTextId(R.string.open_settings).setNegativeButtonTextId(R.string.cancel);
        } else {
            errorDialog.setPositiveButtonTextId(R.string.ok);
        }
        errorDialog.show(getSupportFragmentManager(), "PermissionErrorDialog");
    }

    /**
     * Overridable close action, also used by the toolbar's navigation button.
     */
    public void finishActivity() {
        finish();
    }

    /**
     * The pop happens on a later pass of the main loop rather than immediately. Unlike
     * sendMessage, this does not remove earlier copies and does not wrap the reference in a Pair,
     * so msgCb leaves msg.obj null.
     */
    public void postPopBackStack() {
        Message msg = mainHandler.obtainMessage(589377378);
        msg.obj = new WeakReference<>(this);
        mainHandler.sendMessage(msg);
    }

    @SuppressWarnings("WeakerAccess")
    public void postRecreate() {
        // sendMessage first removes any queued message with the same code, so repeated calls
        // before the loop runs produce a single recreate.
        postToMain(407083231);
    }

    /**
     * The lookup goes through executeBillingRequest, so it waits for setup if needed. A null
     * details list is logged and the listener is never called; otherwise the listener gets the
     * result as it is, including error codes.
     */
    @SuppressWarnings("SameParameterValue")
    public void querySkuDetailsAsync(String skuType, List<String> skus, SkuDetailsResponseListener listener) {
        final SkuDetailsResponseListener callback = listener;
        final String type = skuType;
        final List<String>skuList = skus;
        executeBillingRequest(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(type);
                billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetails) {
                        if(skuDetails == null) {
                            Log.e(TAG, "onSkuDetailsResponse null list");
                        } else {
                            callback.onSkuDetailsResponse(result, skuDetails);
                        }
                    }
                });
            }
        });
    }

    /**
     * Below API 23 nothing changes. From API 23 on, the light status bar flag is set or cleared to
     * match the theme's windowLightStatusBar attribute.
     */
    public void updateStatusBarTint() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        if (isLightStatusBarEnabled()) {
            addSystemUiFlags(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else {
            clearSystemUiFlags(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    public boolean isBackStackEmpty() {
        return (getSupportFragmentManager().getBackStackEntryCount() == 0);
    }

    /**
     * Every post helper ends in sendMessage, with arg1 0 and no delay unless the overload passes
     * them.
     */
    public void postToBackground(int what) {
        sendMessage(what, null, 0, true, 0);
    }

    public void postToBackground(int what, Object obj) {
        sendMessage(what, obj, 0, true, 0);
    }

    public void postToBackground(int what, Object obj, int arg1) {
        sendMessage(what, obj, arg1, true, 0);
    }

    public void postToBackgroundDelayed(int what, long delay) {
        sendMessage(what, null, 0, true, delay);
    }

    public void postToMain(int what) {
        sendMessage(what, null, 0, false, 0);
    }

    public void postToMain(int what, Object obj) {
        sendMessage(what, obj, 0, false, 0);
    }

    public void postToMain(int what, Object obj, int arg1) {
        sendMessage(what, obj, arg1, false, 0);
    }

    public void postToMainDelayed(int what, long delay) {
        sendMessage(what, null, 0, false, delay);
    }

    public void postToMainDelayed(int what, Object obj, long delay) {
        sendMessage(what, obj, 0, false, delay);
    }

    /**
     * Before posting, queued messages with the same code are removed from the chosen handler, so
     * only the latest post of each code stays pending. mainHandler belongs to this instance, but
     * backgroundHandler is shared, so there another activity's pending message with that code is
     * removed too. A delay of 0 or less sends at once.
     */
    public void sendMessage(int what, Object obj, int arg1, boolean postToBackground, long delay) {
        Handler handler = postToBackground ? backgroundHandler : mainHandler;
        handler.removeMessages(what);
        Message msg = handler.obtainMessage(what);
        // Every message carries the weak reference so msgCb can find this activity on either
        // thread; obj itself may be null.
        msg.obj = new Pair<>(new WeakReference<>(this), obj);
        msg.arg1 = arg1;
        if (delay > 0) {
            handler.sendMessageDelayed(msg, delay);
        } else {
            handler.sendMessage(msg);
        }
    }

    /**
     * Same as sendMessage with arg1 0 and no delay; true selects the background handler.
     */
    public void postMessageFlagged(int what, Object obj, boolean postToBackground) {
        postMessageDelayedFlagged(what, obj, postToBackground, 0);
    }

    public void postMessageDelayedFlagged(int what, Object obj, boolean postToBackground, long delay) {
        sendMessage(what, obj, 0, postToBackground, delay);
    }

    public int getSystemUiFlags() {
        return decorView.getSystemUiVisibility();
    }

    /**
     * The visibility is written only when the bits actually change. Clearing a flag that is
     * already absent makes no call.
     */
    public void clearSystemUiFlags(int flags) {
        int old = decorView.getSystemUiVisibility();
        int now = old & ~flags;
        if (now != old) {
            decorView.setSystemUiVisibility(now);
        }
    }

    /**
     * Same approach with OR: setting a flag that is already present makes no call.
     */
    public void addSystemUiFlags(int flags) {
        int old = decorView.getSystemUiVisibility();
        int now = old | flags;
        if (now != old) {
            decorView.setSystemUiVisibility(now);
        }
    }

    public void setDarkStatusBar() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        clearSystemUiFlags(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    public void setLightStatusBar() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        addSystemUiFlags(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    /**
     * Reads the current decor flags rather than the theme, so it reflects changes made through the
     * helpers above.
     */
    public boolean isStatusBarLight() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        return (getSystemUiFlags() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0;
    }

    /**
     * Reads the theme attribute, false when unset. The TypedArray is recycled even though the
     * value is returned from inside the try.
     */
    public boolean isLightStatusBarEnabled() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        TypedArray a = getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowLightStatusBar});
        try {
            return a.getBoolean(0, false);
        } finally {
            a.recycle();
        }
    }

    /**
     * Does nothing below API 21; the matching getter returns black there.
     */
    public void setStatusBarColor2(@ColorInt int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(color);
        }
    }

    @ColorInt
    public int getStatusBarColor2() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return getWindow().getStatusBarColor();
        }
        return Color.BLACK;
    }

    public void setToolbarBackgroundColor(@ColorInt int color) {
        toolbar.setBackgroundColor(color);
    }

    public float getAppBarElevation() {
        return getResources().getDimensionPixelSize(com.google.android.material.R.dimen.design_appbar_elevation);
    }

    /**
     * With an app bar, the elevation goes on it and on the status bar dummy if one exists. With
     * only a toolbar it goes on the toolbar, and with neither nothing happens.
     */
    public void setToolbarElevation(float elevation) {
        if (appBarLayout != null) {
            if(statusBarDummy != null) {
                ViewCompat.setElevation(statusBarDummy, elevation);
            }
            ViewCompat.setElevation(appBarLayout, elevation);
        } else if(toolbar != null) {
            ViewCompat.setElevation(toolbar, elevation);
        }
    }

    /**
     * billingFlowActive is set before launching, so a result arriving through purchasesListener
     * sees it. A non-zero launch code is logged, but the flag stays set until purchasesListener
     * clears it.
     */
    public void launchBillingFlow(SkuDetails sku) {
        executeBillingRequest(new Runnable() {
            @Override
            public void run() {
                setPurchaseFlowActive(BaseActivity.this, true);
                BillingFlowParams billingParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(sku)
                        .build();
                BillingResult result = billingClient.launchBillingFlow(BaseActivity.this, billingParams);
                final int resultCode = result.getResponseCode();
                if (resultCode != 0) {
                    Log.e(TAG, "billing flow error "+resultCode);
                }
            }
        });
    }

    /**
     * Resolved from the toolbar's context, so toolbar must be non-null. Returns 0 if the attribute
     * is missing.
     */
    public int getActionBarSize() {
        TypedArray sizeStyle = toolbar.getContext().obtainStyledAttributes(
                new int[] { androidx.appcompat.R.attr.actionBarSize });
        try {
            // Retrieve the dimension from the style we retrieved
            return (int) sizeStyle.getDimension(0, 0);
        } finally {
            sizeStyle.recycle();
        }
    }

    @ColorInt
    public int getToolbarIconColor() {
        // Uses the framework attribute from API 21 and the AppCompat one below; black when unset.
        TypedArray a = toolbar.getContext().obtainStyledAttributes(new int[]{(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? android.R.attr.colorControlNormal : androidx.appcompat.R.attr.colorControlNormal});
        try {
            return a.getColor(0, Color.BLACK);
        } finally {
            a.recycle();
        }
    }

    /**
     * Mutating the wrapped drawable keeps the tint from spreading to other drawables that share
     * the same constant state.
     */
    public Drawable tintDrawable(Drawable drawable) {
        int color = getToolbarIconColor();
        Drawable wrapDrawable = DrawableCompat.wrap(drawable);
        wrapDrawable = wrapDrawable.mutate();
        DrawableCompat.setTint(wrapDrawable, color);
        return wrapDrawable;
    }

    @Override
    public void setTitle(CharSequence title) {
        // A non-null title passes through TextFormatter first; null goes straight to the
        // superclass.
        super.setTitle(title != null ? TextFormatter.format(this, title) : title);
    }

    public int getAlertDialogTheme() {
        boolean dark = SettingsUtils.isDarkTheme(getApplicationContext());
        return dark ? R.style.Theme_CloudPlayer_Dark_AlertDialog_Destructive : R.style.Theme_CloudPlayer_AlertDialog_Destructive;
    }

    /**
     * id1 is read from API 21 and id2 below, so getPrimaryDarkColor reads the framework
     * colorPrimaryDark on newer devices. Black when unset.
     */
    public final int readThemeColor(int id1, int id2) {
        boolean useLollipopId = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        int id = useLollipopId ? id1 : id2;
        TypedArray a = getTheme().obtainStyledAttributes(new int[]{ id });
        try {
            int color = a.getColor(0, Color.BLACK);
            return color;
        } finally {
            a.recycle();
        }
    }

    @ColorInt
    public int getPrimaryDarkColor() {
        return readThemeColor(android.R.attr.colorPrimaryDark, androidx.appcompat.R.attr.colorPrimaryDark);
    }

    @ColorInt
    public int readPrimaryColor() {
        return readThemeColor(android.R.attr.colorPrimary, androidx.appcompat.R.attr.colorPrimary);
    }

    @ColorInt
    public int getThemePrimaryColor() {
        return readPrimaryColor();
    }

    /**
     * 0 means no title, and onCreate sets a title only when this is non-zero.
     */
    public int getTitleResId() {
        return 0;
    }

    public Fragment getMainFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    public void showQuantityError(int title, int resId, int count) {
        showQuantityToast(title, resId, count, false);
    }

    /**
     * The plural string for count is formatted with count, and the result is inserted into the
     * title string. For example, count 3 picks the resource's plural form for 3 and fills in 3.
     */
    public final void showQuantityToast(int title, int resId, int count, boolean longDuration) {
        showToast(getString(title, String.format(getResources().getQuantityString(resId, count), Integer.valueOf(count))), longDuration);
    }

    public void showShortResourceToast(int resId) {
        showResourceToast(resId, false);
    }

    public void showLongResourceToast(int resId) {
        showResourceToast(resId, true);
    }

    public final void showResourceToast(int resId, boolean longDuration) {
        showToast(getString(resId), longDuration);
    }

    public void showShortToast(String e) {
        showToast(e, false);
    }

    /**
     * Always uses the application context and centres the toast.
     */
    public final void showToast(String text, boolean longDuration) {
        Context context = getApplicationContext();
        Toast toast = Toast.makeText(context, text, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Context context = getApplicationContext();

        // 111 is the code launchSignIn uses. A null response is logged and ends handling. On
        // success a non-empty email is saved; otherwise the error code is logged.
        if (requestCode == 111) {
            IdpResponse response = IdpResponse.fromResultIntent(data);

            if(response == null) {
                Log.e(TAG, "signIn error: IdpResponse is null");
                return;
            }

            if (resultCode == RESULT_OK) {
                String email = response.getEmail();
                if (!TextUtils.isEmpty(email)) {
                    SettingsUtils.setUserEmail(context, email);
                }
            } else {
                FirebaseUiException e = response.getError();
                if(e == null) {
                    Log.e(TAG, "signIn error: error is null");
                } else {
                    Log.e(TAG, "signIn error: code=" + e.getErrorCode());
                }
            }
        }
    }

    @Override
    public void setTheme(int resid) {
        // Keeps the first theme even when later calls change it, so getNewThemeIfChanged always
        // compares against the launch theme.
        super.setTheme(resid);
        originalThemeRes = (originalThemeRes == null) ? resid : originalThemeRes;
        currentThemeRes = resid;
    }

    /**
     * Returns the theme from settings only when the activity started with the base theme and that
     * setting differs from the theme in use. Null means keep the current theme, which includes the
     * case where settings return null.
     */
    public final Integer getNewThemeIfChanged(Context context) {
        Integer newTheme = null;
        if(originalThemeRes == R.style.Theme_CloudPlayer) {
            newTheme = SettingsUtils.getThemeStyleRes(context);
            if(newTheme != null && currentThemeRes == newTheme) {
                newTheme = null;
            }
        }
        return newTheme;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so the window and the
        // inflated views use it.
        Context context = getApplicationContext();
        Integer newThemeRes = getNewThemeIfChanged(context);
        if(newThemeRes != null) {
            setTheme(newThemeRes);
        }

        super.onCreate(savedInstanceState);
        decorView = getWindow().getDecorView();

        // Read before setContentView so the primary-dark status bar colour is applied only to the
        // default layout.
        int layout = getLayoutResId();

        // status bar tint
        if(layout == R.layout.activity_base) {
            setStatusBarColor2(getPrimaryDarkColor());
        }

        updateStatusBarTint();

        // setup content
        setContentView(layout);

        // These views are optional and each lookup may return null depending on the layout.
        // setToolbarElevation and onPrepareOptionsMenu check them for null.
        statusBarDummy = findViewById(R.id.status_bar_dummy);
        appBarLayout = (AppBarLayout) findViewById(R.id.appbar_container);
        collapsingToolbar = (CollapsingToolbarLayout)findViewById(R.id.collapsing_toolbar);

        // set up toolbar
        if((toolbar = (Toolbar) findViewById(R.id.appbar_toolbar)) != null) {
            // Elevation is applied before the toolbar becomes the action bar. The navigation arrow
            // calls finishActivity instead of the default up action.
            setToolbarElevation(getAppBarElevation());
            setSupportActionBar(toolbar);
            //noinspection ConstantConditions
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finishActivity();
                }
            });
        }

        // restore activity state
        String title = savedInstanceState != null ? savedInstanceState.getString("Title") : null;
        // A title saved by onSaveInstanceState wins over the resource title, so a title set while
        // fragments were on the back stack survives recreation.
        if(title != null) {
            setTitle(title);
        } else {
            int titleResId = getTitleResId();
            if (titleResId != 0) {
                setTitle(titleResId);
            }
        }
    }

    /**
     * After the client is built, a purchases query is queued through executeBillingRequest, which
     * starts setup if isReady() is false. If the builder throws, billingClient stays null and later
     * requests are dropped with a log.
     */
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        Context context = getApplicationContext();
        try {
            billingClient = BillingClient.newBuilder(context)
                    .setListener(purchasesListener)
                    .enablePendingPurchases()
                    .build();

            executeBillingRequest(queryPurchasesRunnable);
        } catch (Exception e) {
            Log.e(TAG, "error creating billing client", e);
        }
    }

    /**
     * Runs before super.onDestroy. If isReady() is false, ending the connection waits in the pending
     * slot.
     */
    @Override
    public void onDestroy() {
        // disconnect from billing service
        endConnectionRunnable.run();
        super.onDestroy();
    }

    /**
     * Default layout; only this layout gets the primary-dark status bar colour in onCreate.
     */
    public int getLayoutResId() {
        return R.layout.activity_base;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Captures whether onPause ran before this resume; the field is then reset for the next
        // cycle.
        boolean resumed = paused;
        paused = false;

        Context context = getApplicationContext();

        // A theme change in settings recreates the activity through the main handler and skips the
        // rest of onResume, including the orientation and billing work.
        Integer newThemeRes = getNewThemeIfChanged(context);
        if(newThemeRes != null) {
            postRecreate();
            return;
        }

        // On API 26 exactly, the portrait-lock setting is not applied.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            boolean nowLocked = SettingsUtils.isPortraitLock(context);
            if (nowLocked != orientationLocked) {
                orientationLocked = nowLocked;
                setRequestedOrientation(nowLocked ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        }

        // With no client, or a premium user, no receiver is registered and nothing is queried
        // again. Otherwise purchases are requeried only on a return from pause, since onPostCreate
        // already queries on first start.
        if (billingClient != null && !PremiumUtils.isPremium(context)) {
            if (!receiverRegistered) {
                IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                registerReceiver(purchaseReceiver, filter);
                receiverRegistered = true;
            }
            if (resumed) {
                executeBillingRequest(queryPurchasesRunnable);
            }
        }
    }

    /**
     * When isReady() is true the task runs now, and any exception is logged. Otherwise the task goes
     * into the single pending slot and startConnection(billingListener) is called, which runs it after a setup
     * result of 0. With a null client the task is dropped with a log.
     */
    public final void executeBillingRequest(Runnable task) {
        if (billingClient == null) {
            Log.e(TAG, "cannot execute billing request without client");
            return;
        }
        if (billingClient.isReady()) {
            try {
                task.run();
            } catch (Exception e) {
                Log.e(TAG, "error executing billing request", e);
            }
        } else {
            pendingBillingRequest = task;
            billingClient.startConnection(billingListener);
        }
    }

    @Override
    public void onPause() {
        // Mirrors onResume: it unregisters only if registered, then marks paused so the next
        // onResume queries purchases again.
        if (receiverRegistered) {
            unregisterReceiver(purchaseReceiver);
            receiverRegistered = false;
        }
        paused = true;
        super.onPause();
    }

    /**
     * Handles the code posted by postPopBackStack and the one posted by postRecreate. Returning
     * false for other codes lets an overriding subclass handle its own codes and fall back to this
     * version.
     */
    public boolean handleBillingMessage(Message msg) {
        switch(msg.what) {
            case 589377378: /* POP_BACK_STACK */ {
                //noinspection ConstantConditions
                getSupportFragmentManager().popBackStack();
                break;
            }
            case 407083231: /* RECREATE_ACTIVITY */ {
                recreate();
                break;
            }
            default: return false;
        }
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save activity state
        if(!isBackStackEmpty()) {
            // The title is saved only while fragments are on the back stack. At the root, onCreate
            // derives it from getTitleResId instead.
            CharSequence title = getTitle();
            if(title != null) {
                outState.putString("Title", title.toString());
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Returning false while finishing or without a toolbar keeps the menu from being
        // displayed.
        if(isFinishing()) {
            return false;
        }

        // toolbar colors
        if(toolbar == null) {
            return false;
        }

        @ColorInt int iconColor = getToolbarIconColor();
        toolbar.setTitleTextColor(iconColor);

        if (collapsingToolbar != null) {
            collapsingToolbar.setExpandedTitleColor(iconColor);
            collapsingToolbar.setCollapsedTitleTextColor(iconColor);
        }

        // toolbar collapse icon
        try {
            // Reads the toolbar's private collapse icon by field name. If the lookup fails, the
            // error is only logged and tinting goes on with the other icons.
            Field f = toolbar.getClass().getDeclaredField("mCollapseIcon");
            f.setAccessible(true);
            Drawable toolbarCollapseIcon = (Drawable) f.get(toolbar);
            if(toolbarCollapseIcon != null) {
                toolbarCollapseIcon = tintDrawable(toolbarCollapseIcon);
                f.set(toolbar, toolbarCollapseIcon);
            }
        } catch (Exception e) {
            Log.e(TAG, "reflect error", e);
        }

        // navigation icon in top-left
        Drawable drawable = toolbar.getNavigationIcon();
        if (drawable != null) {
            // The navigation icon is tinted in place with a colour filter rather than replaced.
            drawable.setColorFilter(new PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP));
        }

        // overflow button in toolbar
        if(toolbar instanceof ViewGroup) {
            // Walks the toolbar's children to the first ActionMenuView, then through its presenter
            // to the overflow button's image. The loop stops after that first menu view whether or
            // not tinting succeeded.
            final ViewGroup toolbarGroup = (ViewGroup) toolbar;
            for (int i = 0; i < toolbarGroup.getChildCount(); ++i) {
                View v1 = toolbarGroup.getChildAt(i);
                if (v1 instanceof ActionMenuView) {
                    try {
                        Field field = v1.getClass().getDeclaredField("mPresenter");
                        field.setAccessible(true);
                        Object presenter = field.get(v1);
                        field = presenter.getClass().getDeclaredField("mOverflowButton");
                        field.setAccessible(true);
                        View overflowButton = (View) field.get(presenter);
                        if (overflowButton instanceof ImageView) {
                            ImageView imgView = (ImageView) overflowButton;
                            Drawable d = imgView.getDrawable();
                            if (d != null) {
                                imgView.setImageDrawable(tintDrawable(d));
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "reflect error", e);
                    }
                    break;
                }
            }
        }

        // menu item icons
        for (int i = 0; i < menu.size(); ++i) {
            // Each menu icon is replaced by a tinted, mutated copy in the toolbar icon colour.
            MenuItem item = menu.getItem(i);
            drawable = item.getIcon();
            if (drawable != null) {
                item.setIcon(tintDrawable(drawable));
            }
        }
        return true;
    }

    /**
     * The checks run in order and the first match decides. Premium, a form in progress, an active
     * purchase flow, a stored outside-EEA flag and personalised consent each block the prompt.
     * Radio and podcast screens always prompt. Elsewhere it prompts when the last prompt time is
     * -1 or more than a day old: 25 hours ago gives true, 23 hours gives false.
     */
    public boolean shouldShowConsent(Context context) {
        if (PremiumUtils.isPremium(context) ||
                consentForm != null ||
                billingFlowActive) {
            return false;
        }

        // if we've detected a location outside of the EEA
        if(AppPreferences.getBoolean(context, "LocationNotInEEA", false)) {
            return false;
        }

        // if already consented to personalized ads
        if (ConsentInformation.getInstance(context).getConsentStatus() == ConsentStatus.PERSONALIZED ) {
            return false;
        }

        // always show in radio and podcast activities
        if (this instanceof RadioActivity ||
                this instanceof PodcastsActivity) {
            return true;
        }

        // otherwise only show once daily
        long lastShown = DebugFlags.getLastAdPromptTime(context);
        boolean show = ((lastShown == -1) || (System.currentTimeMillis() - lastShown) > AlarmManager.INTERVAL_DAY);
        return show;
    }

    /**
     * Non-null from builder.build() until the form closes or reports an error. shouldShowConsent
     * treats a non-null value as a prompt already in progress.
     */
    public ConsentForm consentForm = null;

    /**
     * The form is built only inside the consent-update callback, once the status is known. A
     * failure to update the status is only logged.
     */
    public void showConsentForm(boolean userInitiated) {
        Context context = getApplicationContext();

        ConsentInformation consentInformation = ConsentInformation.getInstance(context);

        String[] publisherIds = {"pub-0000000000000000"};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // An automatic prompt stops at personalized consent. When isRequestLocationInEeaOrUnknown() returns false the
                // preference is stored, and only a user-initiated call goes on to the form.
                if(!userInitiated && consentStatus == ConsentStatus.PERSONALIZED) {
                    return;
                }

                if(!consentInformation.isRequestLocationInEeaOrUnknown()) {
                    AppPreferences.putBoolean(context, "LocationNotInEEA", true);
                    if(!userInitiated) {
                        return;
                    }
                }

                URL privacyUrl = null;
                try {
                    privacyUrl = new URL("https://www.player-vendor.example/privacy");
                } catch (Exception e) {
                }
                ConsentForm.Builder builder = new ConsentForm.Builder(BaseActivity.this, privacyUrl)
                .withListener(new ConsentFormListener() {
                            @Override
                            public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersPaid) {
                                Log.d(TAG, "onConsentFormClosed: " + consentStatus);
                                // Picking the paid option starts the purchase flow for
                                // SKU_DEFAULT. Every close clears consentForm, so
                                // shouldShowConsent can prompt again.
                                if(userPrefersPaid != null && userPrefersPaid) {
                                    queryInAppSku(PremiumUtils.SKU_DEFAULT);
                                }
                                consentForm = null;
                            }
                            @Override
                            public void onConsentFormError(String errorDescription) {
                                Log.e(TAG, "onConsentFormError: " + errorDescription);
                                consentForm = null;
                            }
                            @Override
                            public void onConsentFormLoaded() {
                                Log.d(TAG, "onConsentFormLoaded");
                                try {
                                    // Relies on consentForm having been assigned from builder.build()
                                    // before load() started loading.
                                    consentForm.show();
                                } catch(Exception e) {
                                    Log.e(TAG, "error showing consent form", e);
                                }
                            }
                            @Override
                            public void onConsentFormOpened() {
                                Log.d(TAG, "onConsentFormOpened");
                            }
                        })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption();

                // build and load share one try, so an exception from either is logged and no form
                // is shown.
                try {
                    // load form
                    consentForm = builder.build();
                    consentForm.load();
                } catch(Exception e) {
                    Log.e(TAG, "error loading consent form", e);
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                Log.e(TAG, "onFailedToUpdateConsentInfo: " + errorDescription);
            }
        });
    }
}
