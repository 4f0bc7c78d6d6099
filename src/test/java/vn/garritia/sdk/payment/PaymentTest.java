/*
 * Robolectric tests of the SDK's in-app product list, purchase flow, purchase confirmation,
 * order-info prompt, top-up pages and the legacy PaymentPresenter, run against the fixture's
 * server. Play Billing finds no Play Store, so connections fail and launched purchases end as
 * failures. Purchases that billing would report are fed in by calling the captured
 * PurchasesUpdatedListener through reflection. Results the SDK hands the game are read from the
 * fixture by code. As these tests use them, 273 follows a profile fetch, 275 carries a delivered
 * purchase and 289 a failure. Messages to Unity are read from UnityPlayer. Before each test the
 * BillingService singleton and the payment callbacks are reset, so each test sees only its own
 * state.
 */
package vn.garritia.sdk.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.InAppMessageResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selvilia.moonlit.SEASDKManagerJava;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import vn.garritia.sdk.R;
import vn.garritia.sdk.VS;
import vn.garritia.sdk.data.local.PreferenceUtils;
import vn.garritia.sdk.data.model.IAPProductModel;
import vn.garritia.sdk.helpers.TopUpHelper;
import vn.garritia.sdk.testing.SdkFixture;
import vn.garritia.sdk.ui.account.activity.CustomConfirmActivity;
import vn.garritia.sdk.ui.account.activity.CustomOtpActivity;
import vn.garritia.sdk.ui.account.activity.UpdatePaymentInfoActivity;
import vn.garritia.sdk.ui.payment.BillingService;
import vn.garritia.sdk.ui.payment.BillingServiceKt;
import vn.garritia.sdk.ui.payment.CallbackManager;
import vn.garritia.sdk.ui.payment.PaymentPresenter;
import vn.garritia.sdk.ui.payment.WebViewActivity;

/** In-app products and purchases against the stand-in; Play Billing finds no Play Store here. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    /**
     * The JUnit rule wraps every test and supplies the game activity, the server, the results the
     * SDK reports and the wait helpers.
     */
    @Rule
    public SdkFixture sdk = new SdkFixture();

    @Before
    public void startClean() throws Exception {
        // BillingService is a process-wide singleton bound to the first Activity and server it saw
        Field instance = BillingService.class.getDeclaredField("instance");
        // Setting the static field to null through reflection makes the next
        // BillingService.Companion.getInstance build a fresh service for this test's activity.
        // Without this, an earlier test's instance would survive in the shared process.
        instance.setAccessible(true);
        instance.set(null, null);
        // Drops any payment callback a previous test registered, so its results cannot be reported
        // into this one.
        CallbackManager.clearCallback();
    }

    @Test
    public void packageListIsLoadedAfterLoginAndReachesTheGame() {
        // With no packages on the server, the product list loads as an empty data array, and the
        // non-empty string marks the load as finished.
        sdk.server.clearPackages();
        signIn();
        sdk.await(() -> !VS.Companion.doGetIAPProducts().isEmpty());
        assertEquals("{data: []}", VS.Companion.doGetIAPProducts());
        new SEASDKManagerJava(sdk.game).OnGetIAPProducts();
        // With no products priced and stored, OnGetIAPProducts sends Unity nothing at all rather
        // than an empty list.
        assertTrue(unity("SEAOnGetIAPProductsCallBack").isEmpty());
    }

    @Test
    public void storedCatalogueReachesUnityWithEveryFieldAsText() {
        sdk.startGame();
        // what ProductStoreHelper stores once the Play Store has priced the server's packages
        VS.Companion.getInstance().getPref().saveString("iap_products", new Gson().toJson(Collections.singletonList(
                new IAPProductModel("gems_100", "100 gems", 22000.0, "vn.garritia.gems100", "VND", "₫22,000"))));
        // The IAPProductModel arguments are code, name, price, product id, currency and display
        // price, in the order the assertions below read them back.
        new SEASDKManagerJava(sdk.game).OnGetIAPProducts();
        List<UnityPlayer.Message> sent = unity("SEAOnGetIAPProductsCallBack");
        assertEquals(1, sent.size());
        JsonObject item = JsonParser.parseString(sent.get(0).message).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("gems_100", item.get("code").getAsString());
        assertEquals("100 gems", item.get("name").getAsString());
        // The double 22000.0 reaches Unity as the text "22000.0", since every field is sent as
        // text.
        assertEquals("22000.0", item.get("price").getAsString());
        assertEquals("vn.garritia.gems100", item.get("productId").getAsString());
        assertEquals("VND", item.get("currency").getAsString());
        assertEquals("₫22,000", item.get("displayPricing").getAsString());
    }

    @Test
    public void unityPaymentCreatesTheTransactionAndEndsUnpaid() {
        signIn();
        SEASDKManagerJava bridge = new SEASDKManagerJava(sdk.game);
        // OnInit sets up the SDK for the bridge before onPayment is called.
        bridge.OnInit("en", false, false, false);
        // The test values match the order keys below: order-1 is the order id, char-1 the
        // character id and srv-1 the server id.
        bridge.onPayment("gems_100", "vn.garritia.gems100", "order-1", "100 gems", "Hero", "char-1", "S1", "srv-1", "22000", "VND");
        sdk.await(() -> !unity("SEAOnPayCallback").isEmpty());
        // The server has created the transaction but Play Billing never completes it, so it stays
        // CREATED and Unity receives the text "1".
        assertEquals("1", unity("SEAOnPayCallback").get(0).message);
        JsonObject tx = sdk.server.transactions().get(0);
        assertEquals("order-1", tx.get("order_id").getAsString());
        assertEquals("char-1", tx.get("character_id").getAsString());
        assertEquals("srv-1", tx.get("server_id").getAsString());
        assertEquals("CREATED", tx.get("state").getAsString());
        // a game's own event, sent after the failure, marks that the failure's tracking has arrived
        bridge.OnAFCustomTracking("level_up", "{\"level\":5}");
        sdk.await(() -> !events("level_up").isEmpty());
        // The single purchase failure event was tracked, and the checkout event carries the same
        // transaction id the server created.
        assertEquals(1, events("af_purchase_fail").size());
        assertEquals(tx.get("transaction_id").getAsString(),
                events("af_initiated_checkout").get(0).getAsJsonObject("event_data").get("af_transaction_id").getAsString());
    }

    @Test
    public void purchaseFromBillingIsConfirmedThenConsumedOrAcknowledgedByType() throws Exception {
        // The second package's product id contains "ncs", which returnTypeProduct classes as
        // non-consumable.
        sdk.server.addPackage("vip", "VIP pass", "vn.garritia.ncs_vip", 50000, "VND");
        signIn();
        // Swapped in before any purchase is fed, so every consume and acknowledge call below is
        // recorded.
        RecordingBillingClient billing = recordBilling();
        String gems = buyUnpaid("gems_100", "vn.garritia.gems100");
        String vip = buyUnpaid("vip", "vn.garritia.ncs_vip");
        // The service's own listener, reached by reflection, is the one Play Billing would call
        // when a purchase completes.
        PurchasesUpdatedListener listener = field(BillingService.Companion.getInstance(sdk.game), "purchasesUpdatedListener");
        listener.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK),
                Collections.singletonList(purchase("vn.garritia.gems100", gems, "token-gems")));
        listener.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK),
                Collections.singletonList(purchase("vn.garritia.ncs_vip", vip, "token-vip")));
        // Confirmation runs asynchronously, so the test waits for both deliveries before checking
        // how each was finished.
        sdk.await(() -> results(275).size() == 2);
        assertTrue(results(275).containsAll(List.of("Restore: vn.garritia.gems100", "Restore: vn.garritia.ncs_vip")));
        // The consumable gems purchase is consumed and the non-consumable VIP purchase is only
        // acknowledged, each by its own token.
        assertEquals(List.of("token-gems"), billing.consumed);
        assertEquals(List.of("token-vip"), billing.acknowledged);
        assertTrue(sdk.server.transactions().stream().allMatch(t -> t.get("state").getAsString().equals("PAID")));
    }

    @Test
    public void cancelledOrUnconfirmedPurchaseReportsFailureAndStaysOwned() throws Exception {
        signIn();
        RecordingBillingClient billing = recordBilling();
        PurchasesUpdatedListener listener = field(BillingService.Companion.getInstance(sdk.game), "purchasesUpdatedListener");
        // A cancelled purchase arrives with no purchase list and is reported synchronously under
        // 289 as USER_CANCELED.
        listener.onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED), null);
        assertEquals(List.of("USER_CANCELED"), results(289));
        // the server knows no such transaction: nothing is granted and the purchase is not consumed
        listener.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK),
                Collections.singletonList(purchase("vn.garritia.gems100", "TX-unknown", "token-x")));
        // The failure is tracked as af_purchase_fail, and its text includes "IPN failed" once the
        // server rejects the transaction id.
        sdk.await(() -> events("af_purchase_fail").stream().anyMatch(e -> e.toString().contains("IPN failed")));
        assertTrue(results(275).isEmpty());
        assertTrue(billing.consumed.isEmpty());
    }

    // A purchase with its confirmation and the payment info screen
    @Test
    public void invoiceInfoIsVerifiedByOtpThenThePurchaseGoesOn() {
        // This setting plus the order-info request, for a player who has not signed up or verified
        // billing, picks the first confirmation message, as in the first row of
        // accountAndInvoiceFlagsPickTheConfirmation.
        sdk.server.settings().addProperty("showRequestAdvancedAccount", true);
        Activity confirm = orderInfoPrompt();
        assertEquals(confirm.getString(R.string.msg_update_payment_th1),
                ((TextView) confirm.findViewById(R.id.dialog_content)).getText().toString());
        confirm.findViewById(R.id.btn_ok).performClick();

        // The info screen is built from the intent the confirmation started when OK was tapped.
        Activity info = Robolectric.buildActivity(UpdatePaymentInfoActivity.class, next(confirm)).setup().get();
        sdk.idle();
        setText(info, R.id.edt_email, "buyer@example.com");
        setText(info, R.id.edt_password, "s3cret!");
        setText(info, R.id.edt_fullName, "Nguyen Van A");
        setText(info, R.id.edt_address, "1 Le Loi, Hanoi");
        setText(info, R.id.edt_identify_id, "012345678901");
        info.findViewById(R.id.btn_save).performClick();
        // Saving the form asks the server to send a code and starts the OTP screen; the test waits
        // for that start.
        Intent otpRequest = sdk.awaitStarted(info, CustomOtpActivity.class);

        Activity otp = Robolectric.buildActivity(CustomOtpActivity.class, otpRequest).setup().get();
        sdk.idle();
        // The code is the last one the server issued for this email.
        setText(otp, R.id.edt_otp, sdk.server.lastCode("buyer@example.com"));
        otp.findViewById(R.id.btn_continue).performClick();
        sdk.await(otp::isFinishing);
        // Activities built separately by Robolectric do not pass results to each other, so the OTP
        // screen's result is delivered to the info screen by hand.
        shadowOf(info).receiveResult(otpRequest, shadowOf(otp).getResultCode(), shadowOf(otp).getResultIntent());

        // Once verified, the purchase continues into billing and ends as a failure, since no Play
        // Store is present.
        sdk.awaitResult(289);
        assertTrue(info.isFinishing());
        assertEquals("CREATED", sdk.server.transactions().get(0).get("state").getAsString());
        // A profile result (273) with the verified email shows the profile was refreshed after the
        // OTP.
        assertTrue(results(273).stream().anyMatch(p -> p.contains("buyer@example.com")));
    }

    @Test
    public void orderInfoCanBeSkippedWithoutAServerCall() {
        Activity confirm = orderInfoPrompt();
        confirm.findViewById(R.id.btn_ok).performClick();
        Activity info = Robolectric.buildActivity(UpdatePaymentInfoActivity.class, next(confirm)).setup().get();
        sdk.idle();
        // The skip button's container is shown on this prompt, so the player can go on without
        // filling the form.
        assertEquals(View.VISIBLE, info.findViewById(R.id.btn_skip_container).getVisibility());
        info.findViewById(R.id.btn_skip).performClick();
        sdk.awaitResult(289);
        // Skipping still creates the purchase's transaction but never sends the renewal-billing
        // request.
        assertEquals(1, sdk.server.transactions().size());
        assertTrue(sdk.server.requests().stream().noneMatch(r -> r.endsWith("renewal-billing")));
    }

    @Test
    public void accountAndInvoiceFlagsPickTheConfirmation() {
        sdk.startGame();
        // is_sign_up, is_bill_verified, show_request_order_info, show_request_advanced_account -> message or none
        Object[][] cases = {
                {"false", "false", "true", "true", R.string.msg_update_payment_th1},
                {"true", "false", "true", "true", R.string.msg_update_payment_th2},
                {"false", "false", "true", "false", R.string.msg_update_payment_th2},
                {"false", "true", "true", "true", R.string.msg_update_payment_th3},
                {"false", "true", "false", "true", R.string.msg_update_payment_th3},
                {"true", "true", "true", "true", null},
                {"false", "false", "false", "false", null},
        };
        PreferenceUtils pref = VS.Companion.getInstance().getPref();
        for (Object[] c : cases) {
            pref.saveString("is_sign_up", (String) c[0]);
            pref.saveString("is_bill_verified", (String) c[1]);
            pref.saveString("show_request_order_info", (String) c[2]);
            pref.saveString("show_request_advanced_account", (String) c[3]);
            // The failure count is taken before the purchase, so a prompt-free row waits for a new
            // failure, not an old one.
            int failures = results(289).size();
            VS.Companion.doProcessIAP(sdk.game, order("gems_100", "vn.garritia.gems100"));
            // getNextStartedActivity removes the intent it returns, so each row sees only the
            // activity its own purchase started.
            Intent started = shadowOf(sdk.game).getNextStartedActivity();
            if (c[4] == null) {
                assertNull(started);
                // With no prompt the purchase goes straight to billing and ends in a failure
                // result.
                sdk.await(() -> results(289).size() > failures);
            } else {
                assertEquals(sdk.game.getString((Integer) c[4]), started.getStringExtra("msg"));
            }
        }
    }

    @Test
    public void productIdMarkersPickTheProductType() {
        // As the cases show, a product id containing "ncs" in any case is non-consumable, and one
        // starting with "sub_" in any case is a subscription, even if it also contains "ncs".
        // "subscription" has no underscore after "sub", so it falls back to consumable like plain
        // ids.
        assertEquals("CONSUMABLE", BillingServiceKt.returnTypeProduct("vn.garritia.gems100"));
        assertEquals("NON_CONSUMABLE", BillingServiceKt.returnTypeProduct("vn.garritia.NCS_vip"));
        assertEquals("SUBSCRIPTION", BillingServiceKt.returnTypeProduct("Sub_monthly"));
        assertEquals("SUBSCRIPTION", BillingServiceKt.returnTypeProduct("sub_ncs_pass"));
        assertEquals("CONSUMABLE", BillingServiceKt.returnTypeProduct("subscription"));
    }

    @Test
    public void restoreWithoutPlayStoreDeliversNothing() {
        signIn();
        // Without a Play Store there are no owned purchases to find, so the restore delivers no
        // 275 result and makes no ipn/google request.
        VS.Companion.doAutoConsumeIAP(sdk.game, new HashMap<>());
        sdk.idle();
        assertTrue(results(275).isEmpty());
        assertTrue(sdk.server.requests().stream().noneMatch(r -> r.endsWith("ipn/google")));
    }

    @Test
    public void topUpOpensThePaymentPageTheServerReturns() {
        signIn();
        // topUpViXu creates a transaction on the server and opens WebViewActivity on the URL
        // returned with it.
        new TopUpHelper(sdk.game).topUpViXu("gems_100");
        Intent page = next(sdk.game);
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(sdk.server.transactions().get(0).get("url").getAsString(), page.getStringExtra("url"));
        // The page activity stays open once set up, so the URL was accepted.
        assertFalse(Robolectric.buildActivity(WebViewActivity.class, page).setup().get().isFinishing());

        Map<String, Object> game = order("gems_100", "vn.garritia.gems100");
        // topUpGame sends the game's order, which becomes the second transaction with order-1 as
        // its order id.
        new TopUpHelper(sdk.game).topUpGame(game);
        page = next(sdk.game);
        assertEquals(sdk.server.transactions().get(1).get("url").getAsString(), page.getStringExtra("url"));
        assertEquals("order-1", sdk.server.transactions().get(1).get("order_id").getAsString());
    }

    @Test
    public void topUpKeepsItsLoadingDialogUntilASlowAnswerArrives() throws Exception {
        signIn();
        // a slow network: the answer comes 1.5 s after the request
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", exchange -> {
            byte[] body = "{\"status\":true,\"data\":\"https://pay.example/slow\"}".getBytes(StandardCharsets.UTF_8);
            try {
                Thread.sleep(1_500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        slow.start();
        // The system property sends the SDK's requests to this slow server for the rest of the
        // test.
        System.setProperty("sdk.server.url", "http://127.0.0.1:" + slow.getAddress().getPort());
        try {
            new TopUpHelper(sdk.game).topUpViXu("gems_100");
            // The latest dialog is the loading dialog topUpViXu shows while its request is
            // pending.
            Dialog loading = ShadowDialog.getLatestDialog();
            // 1.2 s is shorter than the server's 1.5 s delay, so the answer cannot have arrived
            // when the dialog is checked.
            Thread.sleep(1_200);
            sdk.idle();
            assertTrue(loading.isShowing()); // the player cannot tap again while it is on its way
            // next waits until the answer arrives and the page opens with the URL from the slow
            // server's body.
            assertEquals("https://pay.example/slow", next(sdk.game).getStringExtra("url"));
            sdk.await(() -> !loading.isShowing());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            slow.stop(0);
        }
    }

    @Test
    public void legacyPresenterReportsUnpaidAndConfirmsAHandedPurchase() throws Exception {
        signIn();
        Map<String, Object> order = order("gems_100", "vn.garritia.gems100");
        // With false as the third argument, constructing the presenter reports BILLING_UNAVAILABLE
        // at once, since the result is checked without waiting.
        PaymentPresenter presenter = new PaymentPresenter(sdk.game, order, false);
        assertEquals(List.of("BILLING_UNAVAILABLE"), results(289));
        presenter.createTransaction(order);
        sdk.await(() -> !sdk.server.transactions().isEmpty());
        String tx = sdk.server.transactions().get(0).get("transaction_id").getAsString();
        // The presenter keeps its own listener, separate from BillingService's, so a purchase is
        // handed to it directly.
        PurchasesUpdatedListener listener = field(presenter, "purchasesUpdatedListener");
        listener.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK),
                Collections.singletonList(purchase("vn.garritia.gems100", tx, "token-legacy")));
        // A confirmed transaction is delivered as "Payment success" and the server marks it PAID.
        assertEquals("Payment success", sdk.awaitResult(275).data);
        assertEquals("PAID", sdk.server.transactions().get(0).get("state").getAsString());
    }

    // Without a Play Store the product query fails, and the game hears of it
    @Test
    public void legacyPresenterReportsAFailedProductQuery() {
        sdk.startGame();
        PaymentPresenter presenter = new PaymentPresenter(sdk.game, order("gems_100", "vn.garritia.gems100"), true);
        presenter.queryAndPurchaseProduct("vn.garritia.gems100", "CONSUMABLE", "order-1", "TX-1", "vn.garritia.gems100");
        // Two failures in order: BILLING_UNAVAILABLE from the presenter's connection attempt, then
        // SERVICE_DISCONNECTED from the product query.
        sdk.await(() -> results(289).size() == 2);
        assertEquals(List.of("BILLING_UNAVAILABLE", "SERVICE_DISCONNECTED"), results(289));
    }

    // ---- helpers ----

    private void signIn() {
        // Waiting for the profile result (273) means the player's profile is stored before any
        // purchase flow reads it.
        sdk.startGame();
        sdk.signInGuest("device-pay");
        VS.Companion.doGetProfile();
        sdk.awaitResult(273);
    }

    /**
     * Order map with the keys the purchase and top-up flows read; order id, character and server
     * values match what the tests assert on transactions.
     */
    private static Map<String, Object> order(String packageCode, String productId) {
        Map<String, Object> order = new HashMap<>();
        order.put("package_code", packageCode);
        order.put("product_id", productId);
        order.put("order_id", "order-1");
        order.put("order_info", packageCode);
        order.put("character_id", "char-1");
        order.put("character_name", "Hero");
        order.put("server_id", "srv-1");
        order.put("server_name", "S1");
        order.put("price", "22000");
        order.put("currency", "VND");
        return order;
    }

    /** A purchase through VS that ends unpaid here; returns the transaction the stand-in made for it. */
    private String buyUnpaid(String packageCode, String productId) {
        // Failures are counted first so the wait ends on this purchase's failure; the newest
        // transaction on the server is the one this purchase created.
        int failures = results(289).size();
        VS.Companion.doProcessIAP(sdk.game, order(packageCode, productId));
        sdk.await(() -> results(289).size() > failures);
        List<JsonObject> txs = sdk.server.transactions();
        return txs.get(txs.size() - 1).get("transaction_id").getAsString();
    }

    /** A purchase as Play Billing reports it: the transaction id travels as the obfuscated account id. */
    private Purchase purchase(String productId, String transactionId, String token) throws Exception {
        // The order id is built from the token, purchaseState 0 and acknowledged false. The
        // transaction id goes in the account id field, which the SDK matches against the server.
        JSONObject json = new JSONObject()
                .put("orderId", "GPA." + token).put("packageName", sdk.game.getPackageName())
                .put("productId", productId).put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0).put("purchaseToken", token).put("quantity", 1)
                .put("acknowledged", false).put("obfuscatedAccountId", transactionId);
        return new Purchase(json.toString(), "signature");
    }

    private static BillingResult result(int code) {
        // Only the response code is set; these tests use no debug message.
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    private RecordingBillingClient recordBilling() throws Exception {
        BillingService service = BillingService.Companion.getInstance(sdk.game);
        // The service's current client is wrapped and written back into the same field, so later
        // consume and acknowledge calls go through the recorder.
        RecordingBillingClient recording = new RecordingBillingClient(field(service, "billingClient"));
        Field client = BillingService.class.getDeclaredField("billingClient");
        client.setAccessible(true);
        client.set(service, recording);
        return recording;
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField sees only fields declared on the runtime class itself, not inherited
        // ones, and a wrong T only fails with a ClassCastException at the caller.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    /** Settings that ask for order info, a signed-in player, and the prompt a purchase then opens. */
    private Activity orderInfoPrompt() {
        // Waiting for show_request_order_info to read "true" makes sure the settings are stored
        // before the purchase decides whether to prompt.
        sdk.server.settings().addProperty("updateInvoiceInfomation", true);
        signIn();
        PreferenceUtils pref = VS.Companion.getInstance().getPref();
        sdk.await(() -> "true".equals(pref.getString("show_request_order_info", "")));
        VS.Companion.doProcessIAP(sdk.game, order("gems_100", "vn.garritia.gems100"));
        Activity confirm = Robolectric.buildActivity(CustomConfirmActivity.class, next(sdk.game)).setup().get();
        sdk.idle();
        return confirm;
    }

    private Intent next(Activity from) {
        // Waits for an activity to be started from the given one, then takes its intent off the
        // queue so the next call sees the following start.
        sdk.await(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    private static void setText(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private List<String> results(int code) {
        // Data is turned to text with String.valueOf, so a null result reads as "null".
        return sdk.results.stream().filter(r -> r.code == code).map(r -> String.valueOf(r.data)).collect(Collectors.toList());
    }

    private static List<UnityPlayer.Message> unity(String method) {
        // Filters Unity messages by the receiving method name.
        return UnityPlayer.getMessages().stream().filter(m -> m.method.equals(method)).collect(Collectors.toList());
    }

    private List<JsonObject> events(String name) {
        // Each recorded event must carry event_name, or getAsString fails on the missing member.
        return sdk.server.events().stream().filter(e -> e.get("event_name").getAsString().equals(name)).collect(Collectors.toList());
    }

    /** The real (here disconnected) billing client, noting which purchase tokens it is asked to consume or acknowledge. */
    static final class RecordingBillingClient extends BillingClient {
        /**
         * The disconnected client every call is forwarded to, so behaviour stays that of Play
         * Billing without a Play Store.
         */
        final BillingClient real;
        /**
         * Copy-on-write lists let the test thread read the recorded tokens while billing callbacks
         * add to them from other threads, with no ConcurrentModificationException.
         */
        final List<String> consumed = new CopyOnWriteArrayList<>();
        final List<String> acknowledged = new CopyOnWriteArrayList<>();

        RecordingBillingClient(BillingClient real) {
            this.real = real;
        }

        @Override public void consumeAsync(ConsumeParams p, ConsumeResponseListener l) {
            // The token is recorded before forwarding, so the call is noted even though the
            // disconnected client fails it.
            consumed.add(p.getPurchaseToken());
            real.consumeAsync(p, l);
        }

        @Override public void acknowledgePurchase(AcknowledgePurchaseParams p, AcknowledgePurchaseResponseListener l) {
            acknowledged.add(p.getPurchaseToken());
            real.acknowledgePurchase(p, l);
        }

        /**
         * The remaining methods forward unchanged; only consuming and acknowledging are recorded.
         */
        @Override public int getConnectionState() { return real.getConnectionState(); }
        @Override public BillingResult isFeatureSupported(String f) { return real.isFeatureSupported(f); }
        @Override public BillingResult launchBillingFlow(Activity a, BillingFlowParams p) { return real.launchBillingFlow(a, p); }
        @Override public BillingResult showInAppMessages(Activity a, InAppMessageParams p, InAppMessageResponseListener l) { return real.showInAppMessages(a, p, l); }
        @Override public void endConnection() { real.endConnection(); }
        @Override public void launchPriceChangeConfirmationFlow(Activity a, PriceChangeFlowParams p, PriceChangeConfirmationListener l) { real.launchPriceChangeConfirmationFlow(a, p, l); }
        @Override public void queryProductDetailsAsync(QueryProductDetailsParams p, ProductDetailsResponseListener l) { real.queryProductDetailsAsync(p, l); }
        @Override public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams p, PurchaseHistoryResponseListener l) { real.queryPurchaseHistoryAsync(p, l); }
        @Override public void queryPurchaseHistoryAsync(String t, PurchaseHistoryResponseListener l) { real.queryPurchaseHistoryAsync(t, l); }
        @Override public void queryPurchasesAsync(QueryPurchasesParams p, PurchasesResponseListener l) { real.queryPurchasesAsync(p, l); }
        @Override public void queryPurchasesAsync(String t, PurchasesResponseListener l) { real.queryPurchasesAsync(t, l); }
        @Override public void querySkuDetailsAsync(SkuDetailsParams p, SkuDetailsResponseListener l) { real.querySkuDetailsAsync(p, l); }
        @Override public void startConnection(BillingClientStateListener l) { real.startConnection(l); }
        @Override public boolean isReady() { return real.isReady(); }
    }
}
