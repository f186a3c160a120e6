package org.cocos2dx.lib.iab;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import java.util.Arrays;
import java.util.Locale;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.stubs.Natives;
import org.cocos2dx.stubs.PlayBilling;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class IabTest {
    /**
     * Play product ids are the package name plus ".inapp." plus the short id given to addProduct.
     * Recorded calls use the full id, while setProductDetails uses the short one.
     */
    private static final String GOLD = "mobi.rjg.imperial.inapp.gold", GEMS = "mobi.rjg.imperial.inapp.gems", PKG = "mobi.rjg.imperial";
    private ActivityController<AppActivity> app;
    private Activity activity;

    @BeforeClass
    public static void products() {
        // Products are registered once for the whole class, so every test sees gold and gems.
        Iab.addProduct("gold");
        Iab.addProduct("gems");
    }

    @Before
    public void start() {
        app = Robolectric.buildActivity(AppActivity.class).setup();
        activity = app.get();
        // Clearing after setup leaves only the calls the test itself triggers.
        Natives.calls.clear();
    }

    @After
    public void stop() {
        app.pause().stop().destroy();
    }

    private PlayBilling play() {
        // Prices are in micros: 149000000 is 149 RUB, matching "149 ₽", and 990000 is 0.99 USD.
        return PlayBilling.bind().sell(GOLD, 149000000, "RUB", "149 ₽").sell(GEMS, 990000, "USD", "$0.99");
    }

    private void assertCalls(String... calls) {
        assertEquals(Arrays.asList(calls), Natives.calls);
    }

    @Test
    public void initializeVerifiesOwnedPurchaseThenFinishes() throws Exception {
        play().own(GOLD, "t1", PKG);
        Iab.startInitialize("uid", true);
        Natives.await("startVerifyPurchase");
        Iab.finishVerifyPurchase(GOLD, true, PKG, "t1");
        // The expected order is product details first, then the owned gold verified with a true
        // last argument. Finishing it gives error 0 before finishInitialize(true).
        assertCalls("setProductDetails(gold, 149000000, RUB, 149 ₽)", "setProductDetails(gems, 990000, USD, $0.99)",
                "startVerifyPurchase(" + GOLD + ", inapp, " + PKG + ", t1, true)", "finishPurchase(" + GOLD + ", 0)", "finishInitialize(true)");
    }

    @Test
    public void setupWithoutBillingServiceStillInitializes() throws Exception {
        Iab.startInitialize("uid", false);
        Natives.await("finishInitialize");
        assertCalls("finishInitialize(true)");
    }

    @Test
    public void purchaseCancelledThenPaid() throws Exception {
        PlayBilling play = play();
        Iab.startInitialize("uid", false);
        Natives.await("finishInitialize");
        Natives.calls.clear();
        Iab.startPurchase("gems");
        // Cancelling the Play screen is expected to give finishPurchase with error 1 and no
        // verification.
        play.answer(activity, false);
        Iab.startPurchase("gems");
        play.answer(activity, true);
        Iab.finishVerifyPurchase(GEMS, true, PKG, "token-0");
        // A second finishVerifyPurchase for the same token is expected to report error 8 instead
        // of 0.
        Iab.finishVerifyPurchase(GEMS, true, PKG, "token-0");
        assertCalls("finishPurchase(" + GEMS + ", 1)", "startVerifyPurchase(" + GEMS + ", inapp, " + PKG + ", token-0, false)",
                "finishPurchase(" + GEMS + ", 0)", "finishPurchase(" + GEMS + ", 8)");
    }

    @Test
    public void rejectedPurchaseFailsInitializationAndStaysOwned() throws Exception {
        play().own(GOLD, "t1", PKG);
        Iab.startInitialize("uid", false);
        Natives.await("startVerifyPurchase");
        Natives.calls.clear();
        Iab.finishVerifyPurchase(GOLD, false, PKG, "t1");
        Iab.startPurchase("gold");
        // A rejected verification gives -1 and fails initialization. Gold stays owned, so buying
        // it again re-verifies token t1 with a false last argument instead of opening Play.
        assertCalls("finishPurchase(" + GOLD + ", -1)", "finishInitialize(false)",
                "startVerifyPurchase(" + GOLD + ", inapp, " + PKG + ", t1, false)");
    }

    @Test
    public void broadcastVerifiesEveryOwnedPurchase() throws Exception {
        PlayBilling play = play();
        Iab.startInitialize("uid", false);
        Natives.await("finishInitialize");
        play.own(GOLD, "t1", PKG).own(GEMS, "t2", PKG);
        Natives.calls.clear();
        activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        // Waits for the gems verification, which the expected order puts after gold's.
        Natives.await("startVerifyPurchase(" + GEMS);
        assertCalls("startVerifyPurchase(" + GOLD + ", inapp, " + PKG + ", t1, true)", "startVerifyPurchase(" + GEMS + ", inapp, " + PKG + ", t2, true)");
    }

    @Test
    public void formatPrice() {
        Locale.setDefault(Locale.US);
        // In the US locale, RUB keeps its symbol after the grouped amount, and an unknown code
        // such as GEMS is appended as text.
        assertEquals("1,499 ₽", Iab.formatPrice(1499.0, "RUB"));
        assertEquals("$0.99", Iab.formatPrice(0.99, "USD"));
        assertEquals("1,234.5 GEMS", Iab.formatPrice(1234.5, "GEMS"));
    }
}
