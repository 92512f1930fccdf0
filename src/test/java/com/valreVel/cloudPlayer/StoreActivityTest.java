/*
 * Drives StoreActivity against the PlayStore billing class to check which products are listed,
 * what a purchase unlocks and what a restore brings back. open() starts the store the way the app
 * does: a plain host activity calls StoreActivity.Companion.launch, and the intent it starts is
 * used to build the store. list() finds the product list inside the main container, rows() renders
 * each adapter position as "title|price", and click() clicks a row and then drains the main
 * looper. Each test builds on those helpers, and the billing state is cleared after every test.
 */
package com.valreVel.cloudPlayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.PlayStore;
import com.valreVel.androidPlayerPro.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import unnamed.PremiumUtils;

@RunWith(RobolectricTestRunner.class)
public class StoreActivityTest {

    @After
    public void clearStore() {
        // PlayStore keeps its purchases in static state, so without this a purchase added in one
        // test would unlock products in the next.
        PlayStore.clear();
    }

    /** Opened as StoreActivity.launch opens it. */
    private static StoreActivity open() {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        StoreActivity.Companion.launch(home);
        // The store is built from the intent launch actually started, so it gets whatever extras
        // launch puts there.
        Intent intent = shadowOf(home).getNextStartedActivity();
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class, intent).setup().get();
        // Idling lets work the store posted during setup run, so the rows already carry the
        // billing service's prices when a test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return store;
    }

    private static ListView list(StoreActivity store) {
        // The list is taken to be the first child of the main container; the cast fails if another
        // view comes first.
        return (ListView) ((android.view.ViewGroup) store.findViewById(R.id.main_container)).getChildAt(0);
    }

    /** Each row as "title|price". */
    private static List<String> rows(StoreActivity store) {
        ListView list = list(store);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter inflate a fresh row for each position, so every
            // product is read even if it was never laid out on screen.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.title)).getText() + "|" + ((TextView) row.findViewById(R.id.price)).getText());
        }
        return rows;
    }

    private static void click(StoreActivity store, int position) {
        ListView list = list(store);
        // The position is passed as both position and id; idling afterwards lets the billing
        // flow's result be handled before the caller asserts.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The products the rules offer an unpaid user, with the billing service's prices, none bought. */
    @Test
    public void listsProductsWithPricesNothingBought() {
        StoreActivity store = open();
        assertEquals(store.getString(R.string.add_features), store.getSupportActionBar().getTitle().toString());
        // Three rows are expected for an unpaid user, and only the first carries a price, the
        // billing service's list price; the other two show an empty price.
        assertEquals(List.of("Pro|" + PlayStore.LIST_PRICE, "Pro key|", "Twistpass|"), rows(store));
    }

    /** A purchase goes to the billing service: unpaid nothing unlocks; a purchase the store holds unlocks Pro. */
    @Test
    public void purchaseUnlocksOnlyWhenTheStoreHoldsIt() {
        StoreActivity store = open();
        // With no purchase held, the click starts the flow for sku "pro", yet nothing unlocks and
        // the first row still shows the list price.
        click(store, 0);
        assertEquals("pro", PlayStore.getLastPurchaseFlowSku());
        assertFalse(PremiumUtils.isPremium(store));
        assertEquals("Pro|" + PlayStore.LIST_PRICE, rows(store).get(0));

        // Once the billing class holds a "pro" purchase, a second click unlocks premium, shows the
        // unlock toast and narrows the list to one row marked purchased.
        PlayStore.addPurchase("pro", System.currentTimeMillis());
        click(store, 0);
        assertTrue(PremiumUtils.isPremium(store));
        assertEquals(store.getString(R.string.purchase_unlocked), ShadowToast.getTextOfLatestToast());
        // Pro is bought; the key app and the Twistpass offer are gone; the store stays open in this flavour
        assertEquals(List.of("Pro|" + store.getString(R.string.purchased)), rows(store));
        assertFalse(store.isFinishing());
    }

    /** Restore asks the billing service for the account's purchases and shows what came back. */
    @Test
    public void restoreAppliesWhatTheStoreReturns() {
        StoreActivity store = open();
        ShadowActivity shadow = shadowOf(store);
        // The result carries an account name as the account chooser would return it.
        Intent data = new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "user@example.com");

        assertTrue(shadow.clickMenuItem(R.id.refresh_menu_item));
        ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
        // Comparing components with a chooser built for "com.google" accounts confirms the refresh
        // item opened the account chooser.
        assertEquals(AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, false, null, null, null, null).getComponent(),
                chooser.intent.getComponent());
        shadow.receiveResult(chooser.intent, Activity.RESULT_OK, data);
        shadowOf(Looper.getMainLooper()).idle();
        // With no purchases held the restore reports zero products, and the chosen account name is
        // still saved as the user's email.
        assertEquals(store.getString(R.string.restore_products_zero), ShadowToast.getTextOfLatestToast());
        assertEquals("user@example.com", SettingsUtils.getUserEmail(store));

        // A second product held by the billing service turns the same restore into a success toast
        // and marks that product's row purchased.
        PlayStore.addPurchase("chromecast", System.currentTimeMillis());
        shadow.clickMenuItem(R.id.refresh_menu_item);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(store.getString(R.string.restore_products_done), ShadowToast.getTextOfLatestToast());
        assertTrue(rows(store).contains("Chromecast|" + store.getString(R.string.purchased)));
    }
}
