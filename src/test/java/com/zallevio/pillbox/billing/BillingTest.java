/*
 * Checks the donate menu action of the pill list against the billing stub, whose purchase flow
 * fails unless a test arms it. An unpaid flow leaves the action shown and stores nothing. A paid
 * flow sets the "donation" preference and hides the action. A purchase whose payload differs from
 * the one Billing sent is refused.
 */
package com.zallevio.pillbox.billing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.Menu;

import com.zallevio.pillbox.Host;
import com.zallevio.pillbox.R;
import com.zallevio.pillbox.base.Global;
import com.zallevio.pillbox.list.PillListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private PillListActivity activity;

    @Before
    public void openTheList() {
        Host.startPillService();
        activity = Robolectric.setupActivity(PillListActivity.class);
        Host.idle();
    }

    private boolean donateShows() {
        // A fresh menu is built on each call and run through create, then prepare, so the result
        // follows the donation state at that moment.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(R.id.action_donate).isVisible();
    }

    private boolean donationStored() {
        return PreferenceManager.getDefaultSharedPreferences(Host.app()).getBoolean("donation", false);
    }

    @Test
    public void donatingWithoutPayingStoresNothing() {
        assertTrue(donateShows());
        // When not armed, the IabHelper stub ends the flow as cancelled, with a null purchase.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_donate));
        assertFalse(donationStored());
        assertFalse(Global.hasDonated());
        assertTrue(donateShows());
    }

    @Test
    public void aPaidDonationIsStoredAndHidesTheAction() {
        // Arms the stub for one purchase: the next flow succeeds and carries the payload Billing
        // passed, then the flag resets.
        IabHelper.succeedNextPurchase();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_donate));
        assertTrue(donationStored());
        assertTrue(Global.hasDonated());
        assertFalse(donateShows());
    }

    @Test
    public void aPurchaseWithAnotherPayloadIsRefused() {
        Billing billing = new Billing(activity);
        billing.onDonateButtonClicked();
        // The result is OK and the SKU is the right one, so only the foreign payload can cause the
        // refusal.
        billing.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "OK"),
                new Purchase(Billing.SKU_DONATION, "order", "another payload"));
        assertFalse(donationStored());
        assertFalse(Global.hasDonated());
    }
}
