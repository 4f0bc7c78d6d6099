// Stand-in for the SDK backend's application, payment, control-center and tracking endpoints.
package vn.garritia.stub.server;

import static vn.garritia.stub.server.StubServer.blank;
import static vn.garritia.stub.server.StubServer.fail;
import static vn.garritia.stub.server.StubServer.ok;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import vn.garritia.stub.server.StubServer.Req;

/**
 * Settings, versions, announcements and the IAP catalogue are this server's own configuration
 * (settable through StubServer). Error codes: 1 bad input, 7 not found, 10 gift code already used.
 */
final class Content {

    private final StubServer server;
    private final Identity identity;
    final JsonObject settings = defaultSettings();
    String minVersion, maxVersion, updateUrl, updateText, sdkMode = "PROD";
    private final JsonArray announcements = new JsonArray();
    private final JsonArray packages = new JsonArray();
    final Map<String, JsonObject> transactions = new LinkedHashMap<>();
    final List<JsonObject> events = new ArrayList<>();
    private final Set<String> redeemed = new HashSet<>();
    final List<JsonObject> redemptions = new ArrayList<>();

    Content(StubServer server, Identity identity) {
        this.server = server;
        this.identity = identity;
        addPackage("gems_100", "100 gems", "vn.garritia.gems100", 22000, "VND");
    }

    void register() {
        server.route("GET v1/application/config/detail", this::settings);
        server.route("POST v1/application/config/check-version", this::checkVersion);
        server.route("GET v1/application/announcement", r -> ok(announcements.deepCopy()));
        server.route("POST v1/application/text-translation", this::translate);
        server.route("POST v1/promotion/giftcode/redeem", identity.signedIn(this::redeem));
        server.route("POST api/payment/inapp-purchase/package-list", identity.signedIn((r, a) -> ok(packages.deepCopy())));
        server.route("POST api/payment/inapp-purchase/create-transaction", identity.signedIn(this::createTransaction));
        server.route("POST api/payment/ipn/google", identity.signedIn(this::ipnGoogle));
        server.route("POST v1/recharge/create-link", identity.signedIn(this::topUpLink));
        server.route("POST api/payment/create-url", identity.signedIn(this::topUpUrl));
        server.route("GET sdk-mode", this::sdkMode);
        server.route("POST v1/tracking", this::track);
    }

    /** Every flag the SDK stores is present: a missing one would be stored as the text "null". */
    private static JsonObject defaultSettings() {
        return JsonParser.parseString("{app:'garritia-game', appLogo:'', appName:'Garritia Game', isVihubEnabled:true,"
                + " ageClassification:0, showPlayerUpdate:false, checkAgeOnLogin:false,"
                + " allowFacebookLogin:false, allowGoogleLogin:false, allowAppleLogin:false, allowAuthenPhone:false,"
                + " allowBasicLogin:true, allowLoginPlayFast:true, allowAuthenEmail:true, showRegisterForm:true,"
                + " showCommitEnough18:false, showCheckAgreeTAndCAndPP:false, urlCheckAgreeTAndCAndPP:'',"
                + " showRequestAdvancedAccount:false, urlRequestCloseAccount:'', onesignalAppId:'',"
                + " trackingFirebase:false, trackingAppsflyer:false, trackingForbiddenWords:false, companyCode:'',"
                + " showLinkCSKH:false, urlLinkCSKH:'', showLinkMiniGame:false, urlLinkMiniGame:'',"
                + " updateInvoiceInfomation:false, warningMessage:'', showWarningAgeAndPlayTime:false}").getAsJsonObject();
    }

    private JsonObject settings(Req r) {
        if (!r.has("clientId")) return fail(1, "clientId is required");
        JsonObject data = settings.deepCopy();
        data.addProperty("clientId", r.param("clientId"));
        return ok(data);
    }

    private JsonObject checkVersion(Req r) {
        String version = r.param("version");
        JsonObject d = new JsonObject();
        boolean force = minVersion != null && compare(version, minVersion) < 0;
        d.addProperty("thereIsNewVersion", force || maxVersion != null && compare(version, maxVersion) < 0);
        d.addProperty("isForceUpgrade", force);
        d.addProperty("platform", r.param("platform"));
        d.addProperty("url", updateUrl);
        d.addProperty("updateType", force ? "FORCE" : "OPTIONAL");
        d.addProperty("text", updateText);
        d.addProperty("minVersion", minVersion);
        d.addProperty("maxVersion", maxVersion);
        return ok(d);
    }

    /** Compares dotted version numbers; a missing version counts as oldest. */
    private static int compare(String a, String b) {
        String[] x = blank(a) ? new String[0] : a.split("\\D+"), y = b.split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
            long q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (p != q) return Long.compare(p, q);
        }
        return blank(a) ? -1 : 0;
    }

    void addAnnouncement(String title, String text) {
        JsonObject o = new JsonObject();
        o.addProperty("id", UUID.randomUUID().toString());
        o.addProperty("title", title);
        o.addProperty("content", text);
        o.addProperty("publishedDate", LocalDate.now().toString());
        announcements.add(o);
    }

    /** No translation service can be had: the text comes back tagged with the target language. */
    private JsonObject translate(Req r) {
        String text = r.param("text"), target = r.param("targetLang");
        if (blank(text) || blank(target)) return fail(1, "text and targetLang are required");
        JsonObject d = new JsonObject();
        d.addProperty("originalText", text);
        d.addProperty("translatedText", "[" + target + "] " + text);
        d.addProperty("sourceLanguage", "auto");
        d.addProperty("targetLanguage", target);
        d.addProperty("standIn", true);
        JsonObject answer = ok(d);
        answer.addProperty("sourceLanguage", "auto");
        return answer;
    }

    /**
     * The code is RSA-encrypted and this server holds no private key: it checks the field is one
     * 2048-bit block (256 bytes in Base64). The encryption is randomised, so the same code never
     * arrives twice alike: a character on a server redeems once.
     */
    private JsonObject redeem(Req r, Identity.Account a) {
        String character = r.param("character_id"), serverId = r.param("server_id"), code = r.param("giftcode");
        if (!present(character) || !present(serverId)) return fail(1, "character_id and server_id are required");
        byte[] block;
        try {
            block = Base64.getDecoder().decode(code == null ? "" : code);
        } catch (IllegalArgumentException e) {
            block = new byte[0];
        }
        if (block.length != 256) return fail(1, "The gift code is not valid");
        if (!redeemed.add(character + "|" + serverId)) {
            return fail(10, "This gift code was already redeemed for this character");
        }
        JsonObject done = new JsonObject();
        done.addProperty("account_id", a.id);
        done.addProperty("character_id", character);
        done.addProperty("server_id", serverId);
        redemptions.add(done);
        return ok(new JsonPrimitive("Gift code redeemed"));
    }

    void addPackage(String code, String name, String productId, double price, String currency) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("name", name);
        o.addProperty("productId", productId);
        o.addProperty("price", price);
        o.addProperty("currency", currency);
        packages.add(o);
    }

    void clearPackages() {
        packages.asList().clear();
    }

    /** Web top-up: a transaction for package_code and the link to its payment page (a page this server does not serve). */
    private JsonObject topUpLink(Req r, Identity.Account a) {
        JsonObject tx = webTransaction(r, a);
        return tx == null ? fail(7, "No such package") : ok(tx.get("url"), "Transaction created");
    }

    /** The same from the payment family, for the caller's own fields; transurl and transaction_id sit beside status. */
    private JsonObject topUpUrl(Req r, Identity.Account a) {
        JsonObject tx = webTransaction(r, a);
        if (tx == null) return fail(7, "No such package");
        JsonObject answer = ok(null, "Transaction created");
        answer.add("transurl", tx.get("url"));
        answer.add("transaction_id", tx.get("transaction_id"));
        return answer;
    }

    private JsonObject webTransaction(Req r, Identity.Account a) {
        for (JsonElement el : packages) {
            JsonObject p = el.getAsJsonObject();
            if (!p.get("code").getAsString().equals(r.param("package_code"))) continue;
            String id = "TX" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            JsonObject tx = new JsonObject();
            r.params().forEach(tx::addProperty);
            tx.addProperty("transaction_id", id);
            tx.addProperty("product_id", p.get("productId").getAsString());
            tx.addProperty("price", p.get("price").getAsDouble());
            tx.addProperty("currency", p.get("currency").getAsString());
            tx.addProperty("account_id", a.id);
            tx.addProperty("method", "WEB");
            tx.addProperty("state", "CREATED");
            tx.addProperty("url", server.baseUrl() + "/topup/" + id);
            transactions.put(id, tx);
            return tx;
        }
        return null;
    }

    /** The package is looked up by package_code, else product_id; price and currency are the catalogue's. */
    private JsonObject createTransaction(Req r, Identity.Account a) {
        JsonObject pkg = null;
        for (JsonElement el : packages) {
            JsonObject p = el.getAsJsonObject();
            if (present(r.param("package_code")) ? r.param("package_code").equals(p.get("code").getAsString())
                    : p.get("productId").getAsString().equals(r.param("product_id"))) pkg = p;
        }
        if (pkg == null) return fail(7, "No such package");
        JsonObject tx = new JsonObject();
        tx.addProperty("transaction_id", "TX" + UUID.randomUUID().toString().replace("-", "").substring(0, 16));
        tx.addProperty("product_id", pkg.get("productId").getAsString());
        tx.addProperty("price", pkg.get("price").getAsDouble());
        tx.addProperty("currency", pkg.get("currency").getAsString());
        tx.addProperty("message", "Transaction created");
        JsonObject stored = tx.deepCopy();
        stored.addProperty("account_id", a.id);
        stored.addProperty("package_code", pkg.get("code").getAsString());
        for (String key : List.of("order_id", "server_id", "server_name", "character_id", "character_name", "order_info")) {
            stored.addProperty(key, r.param(key));
        }
        stored.addProperty("state", "CREATED");
        transactions.put(tx.get("transaction_id").getAsString(), stored);
        return ok(tx, "Transaction created");
    }

    /** Google is not asked: the purchase is matched to its transaction and marked paid. */
    private JsonObject ipnGoogle(Req r, Identity.Account a) {
        JsonObject tx = transactions.get(r.param("transaction_id"));
        if (tx == null || !tx.get("account_id").getAsString().equals(a.id)) return fail(7, "No such transaction");
        if (!tx.get("product_id").getAsString().equals(r.param("productId"))) {
            return fail(1, "The product does not match the transaction");
        }
        if (!"1".equals(r.param("purchaseState"))) return fail(1, "The purchase is not completed");
        String token = r.param("purchaseToken");
        if (blank(token)) return fail(1, "purchaseToken is required");
        if (tx.get("state").getAsString().equals("PAID") && !token.equals(tx.get("purchase_token").getAsString())) {
            return fail(1, "This transaction is already paid");
        }
        tx.addProperty("state", "PAID");
        tx.addProperty("purchase_token", token);
        tx.addProperty("google_order_id", r.param("orderId"));
        tx.addProperty("purchase_time", r.param("purchaseTime"));
        JsonObject d = new JsonObject();
        for (String key : List.of("transaction_id", "product_id", "price", "currency")) d.add(key, tx.get(key));
        d.addProperty("message", "Payment confirmed");
        return ok(d, "Payment confirmed");
    }

    private JsonObject sdkMode(Req r) {
        if (!r.has("clientId")) return fail(1, "clientId is required");
        JsonObject d = new JsonObject();
        d.addProperty("clientId", r.param("clientId"));
        d.addProperty("version", r.param("version"));
        d.addProperty("platform", r.param("platform"));
        d.addProperty("sdkMode", sdkMode);
        d.addProperty("apiVersion", "v1");
        return ok(d);
    }

    /** Stores the event with the signed-in account's id when the token is valid. */
    private JsonObject track(Req r) {
        if (!r.has("event_name")) throw new IllegalArgumentException("event_name is required");
        JsonObject e = new JsonObject();
        e.addProperty("client_id", r.param("client_id"));
        e.addProperty("event_name", r.param("event_name"));
        e.add("event_data", r.json.has("event_data") ? r.json.get("event_data") : new JsonObject());
        Identity.Account a = identity.caller(r);
        e.addProperty("user_id", a == null ? null : a.id);
        events.add(e);
        return ok(null);
    }

    /** Absent inputs reach the server as the text "null". */
    private static boolean present(String s) {
        return !blank(s) && !s.equals("null");
    }
}
