// Stand-in for the SDK backend's identity service: accounts, tokens, codes, OTPs, social links, captcha.
package vn.garritia.stub.server;

import static vn.garritia.stub.server.StubServer.blank;
import static vn.garritia.stub.server.StubServer.fail;
import static vn.garritia.stub.server.StubServer.ok;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Function;

import vn.garritia.stub.server.StubServer.Req;

/**
 * Error codes: 1 bad input, 2 locked (sign-in), 3 locked (signed-in call), 4 e-mail not verified,
 * 5 wrong password, 7 not found, 8 wrong code, 15 wrong password (block-account), 19 under age,
 * 20 OTP sent, 401 token not valid, 404 not linked, 409 taken or already linked.
 */
final class Identity {

    static final int LOCK_AFTER_WRONG_PASSWORDS = 5;
    static final List<String> SOCIAL_TYPES = List.of("FACEBOOK", "GOOGLE", "APPLE");
    private static final DateTimeFormatter DOB = DateTimeFormatter.ofPattern("dd/MM/uuuu");
    private static final SecureRandom RANDOM = new SecureRandom();

    static final class Account {
        final String id = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
        String email, username, password, phone, fullName, dob, address, idCard, avatar, language, countryCode, deviceId;
        boolean mustVerify, emailVerified, phoneVerified, billVerified, locked;
        int wrongPasswords;
        final Map<String, String> socials = new LinkedHashMap<>(); // type -> social user id
    }

    private static final class Token {
        final Account account;
        final long expiresAt;
        final String pair; // the other token of the pair

        Token(Account account, long ttlSeconds, String pair) {
            this.account = account;
            this.expiresAt = System.currentTimeMillis() + ttlSeconds * 1000;
            this.pair = pair;
        }
    }

    /** A change waiting for its OTP: the fields of the request that asked for it. */
    private static final class Pending {
        final String code;
        final Map<String, String> params;

        Pending(String code, Map<String, String> params) {
            this.code = code;
            this.params = params;
        }
    }

    private final StubServer server;
    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, Token> accessTokens = new HashMap<>();
    private final Map<String, Token> refreshTokens = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();     // purpose|address -> code
    private final Map<String, String> lastCodes = new HashMap<>(); // address -> last code sent
    private final Map<String, Pending> pending = new HashMap<>();  // account id|purpose -> change
    final Map<String, String> captchas = new HashMap<>();         // captcha id -> text
    String lastCaptchaId;
    long accessTtl = 3600;
    long refreshTtl = 30L * 24 * 3600;

    Identity(StubServer server) {
        this.server = server;
    }

    void register() {
        server.route("POST v1/sdk/sign-in", this::signIn);
        server.route("POST v1/sdk/play-now", this::playNow);
        server.route("POST v1/sdk/sign-in-social", this::signInSocial);
        server.route("POST v1/auth/sign-up", this::signUp);
        server.route("POST v1/auth/verify", this::verifyEmail);
        server.route("POST v1/auth/resend-verify-code", this::resendVerifyCode);
        server.route("POST v1/auth/forgot-password", this::forgotPassword);
        server.route("POST v1/auth/forgot-password/change-password", this::resetPassword);
        server.route("POST v1/auth/resend-unblock-code", this::resendUnblockCode);
        server.route("POST v1/auth/unblock", this::unblock);
        server.route("POST v1/auth/refresh-token", this::refresh);
        server.route("POST v1/auth/captcha", this::captcha);
        server.route("POST v1/auth/verify-captcha", this::verifyCaptcha);
        server.route("POST v1/auth/logout", signedIn(this::logout));
        server.route("POST v1/auth/profile", signedIn((r, a) -> ok(profile(a))));
        server.route("POST v1/auth/update-optional-profile", signedIn(this::updateOptionalProfile));
        server.route("POST v1/auth/update-profile", signedIn(this::updateProfile));
        server.route("POST v1/auth/check-password", signedIn((r, a) ->
                ok(new JsonPrimitive(a.password != null && a.password.equals(r.param("password"))))));
        server.route("POST v1/auth/change-password", signedIn(this::changePassword));
        server.route("POST v1/account/renewal", signedIn(this::renewal));
        server.route("POST v1/account/verify", signedIn(this::verifyContact));
        server.route("POST v1/account/renewal-billing", signedIn(this::renewalBilling));
        server.route("POST v1/sdk/link-social", signedIn(this::link));
        server.route("POST v1/link-social/unlink", signedIn(this::unlink));
        server.route("POST v1/sdk/verify/username-password", signedIn((r, a) -> ok(new JsonPrimitive(a.password != null))));
        server.route("POST v1/sdk/block-account", signedIn(this::blockAccount));
    }

    // ---- sessions ------------------------------------------------------------------------------

    /** The account whose valid access token the request carries, or null. */
    Account caller(Req r) {
        Token t = r.bearer() == null ? null : accessTokens.get(r.bearer());
        return t == null || t.expiresAt < System.currentTimeMillis() ? null : t.account;
    }

    /** Wraps a handler that needs a signed-in, unlocked account. */
    Function<Req, JsonObject> signedIn(BiFunction<Req, Account, JsonObject> handler) {
        return r -> {
            Account a = caller(r);
            if (a == null) return fail(401, "The access token is missing, expired or not valid");
            if (a.locked) return fail(3, "This account is locked");
            return handler.apply(r, a);
        };
    }

    private JsonObject tokens(Account a, String method) {
        String access = randomToken(), refresh = randomToken();
        accessTokens.put(access, new Token(a, accessTtl, refresh));
        refreshTokens.put(refresh, new Token(a, refreshTtl, access));
        JsonObject d = new JsonObject();
        d.addProperty("access_token", access);
        d.addProperty("token_type", "Bearer");
        d.addProperty("refresh_token", refresh);
        d.addProperty("expires_in", accessTtl);
        d.addProperty("refresh_expires_in", refreshTtl);
        if (method != null) {
            d.addProperty("method", method);
            d.addProperty("email", a.email);
            d.addProperty("username", a.username);
        }
        return d;
    }

    private void revokeAll(Account a) {
        accessTokens.values().removeIf(t -> t.account == a);
        refreshTokens.values().removeIf(t -> t.account == a);
    }

    private JsonObject signIn(Req r) {
        String login = r.param("email"), password = r.param("password");
        if (blank(login) || blank(password)) return fail(1, "Email and password are required");
        Account a = find(login);
        if (a == null || a.password == null) return fail(5, "Email or password is incorrect");
        if (a.locked) return fail(2, "This account is locked. Unlock it with the code sent to its e-mail");
        if (!a.password.equals(password)) {
            if (++a.wrongPasswords >= LOCK_AFTER_WRONG_PASSWORDS) {
                a.locked = true;
                return fail(2, "Too many wrong passwords: this account is now locked");
            }
            return fail(5, "Email or password is incorrect");
        }
        a.wrongPasswords = 0;
        if (a.mustVerify && !a.emailVerified) {
            JsonObject d = new JsonObject();
            d.addProperty("email", a.email);
            return fail(4, "Verify your e-mail address first", d);
        }
        return underAge(a) ? fail(19, "This game is not open to your age") : ok(tokens(a, "LOGIN"));
    }

    private JsonObject playNow(Req r) {
        String deviceId = r.param("device_id");
        if (blank(deviceId)) return fail(1, "device_id is required");
        Account a = null;
        for (Account each : accounts) if (deviceId.equals(each.deviceId)) a = each;
        String method = "LOGIN";
        if (a == null) {
            a = newAccount(r);
            a.deviceId = deviceId;
            a.username = "guest_" + a.id.substring(0, 8);
            method = "REGISTER";
        }
        if (a.locked) return fail(2, "This account is locked");
        return underAge(a) ? fail(19, "This game is not open to your age") : ok(tokens(a, method));
    }

    /** The token stands for the social identity: it is taken as the social user id. */
    private JsonObject signInSocial(Req r) {
        String type = r.param("type"), token = r.param("token");
        if (!SOCIAL_TYPES.contains(type) || blank(token)) return fail(1, "type and token are required");
        Account a = socialOwner(type, token);
        String method = "LOGIN";
        if (a == null) {
            a = newAccount(r);
            a.username = type.toLowerCase(Locale.ROOT) + "_" + a.id.substring(0, 8);
            a.socials.put(type, token);
            method = "REGISTER";
        }
        if (a.locked) return fail(2, "This account is locked");
        return underAge(a) ? fail(19, "This game is not open to your age") : ok(tokens(a, method));
    }

    private JsonObject refresh(Req r) {
        String given = r.header("refresh-token") != null ? r.header("refresh-token") : r.header("refresh_token");
        Token t = given == null ? null : refreshTokens.get(given);
        if (t == null || t.expiresAt < System.currentTimeMillis()) return fail(401, "The refresh token is not valid");
        if (t.account.locked) return fail(3, "This account is locked");
        refreshTokens.remove(given);
        accessTokens.remove(t.pair);
        return ok(tokens(t.account, null));
    }

    private JsonObject logout(Req r, Account a) {
        Token t = accessTokens.remove(r.bearer());
        refreshTokens.remove(t.pair);
        return ok(new JsonPrimitive("Logged out"));
    }

    // ---- sign-up, verification, recovery -------------------------------------------------------

    private JsonObject signUp(Req r) {
        String email = lower(r.param("email")), password = r.param("password");
        if (blank(email) || !email.contains("@")) return fail(1, "A valid e-mail address is required");
        if (blank(password)) return fail(1, "A password is required");
        JsonObject settings = server.settings();
        if (flag(settings, "showCheckAgreeTAndCAndPP") && !"true".equals(r.param("is_terms_accepted")))
            return fail(1, "The terms must be accepted");
        if (flag(settings, "showCommitEnough18") && !"true".equals(r.param("is_18age_accepted")))
            return fail(1, "You must confirm you are 18 or older");
        if (find(email) != null) return fail(409, "This e-mail address is already registered");
        Account a = newAccount(r);
        a.email = email;
        a.username = email;
        a.password = password;
        a.mustVerify = flag(settings, "allowAuthenEmail");
        if (a.mustVerify) sendCode("verify", email);
        JsonObject d = new JsonObject();
        d.addProperty("_id", a.id);
        d.addProperty("email", email);
        return ok(d, "Account created");
    }

    private JsonObject verifyEmail(Req r) {
        Account a = find(r.param("email"));
        if (a == null) return fail(7, "No account with this e-mail address");
        if (!useCode("verify", a.email, r.param("code"))) return fail(8, "The code is wrong");
        a.emailVerified = true;
        return ok(validity(a), "E-mail address verified");
    }

    private JsonObject resendVerifyCode(Req r) {
        Account a = find(r.param("email"));
        if (a == null || a.email == null) return fail(7, "No account with this e-mail address");
        if (a.emailVerified) return fail(1, "This e-mail address is already verified");
        sendCode("verify", a.email);
        return ok(null, "A new code was sent");
    }

    private JsonObject forgotPassword(Req r) {
        Account a = find(r.param("email"));
        if (a == null || a.email == null) return fail(7, "No account with this e-mail address");
        sendCode("reset", a.email);
        return ok(null, "A code was sent to your e-mail address");
    }

    private JsonObject resetPassword(Req r) {
        Account a = find(r.param("email"));
        if (a == null || a.email == null) return fail(7, "No account with this e-mail address");
        if (blank(r.param("password"))) return fail(1, "A password is required");
        if (!useCode("reset", a.email, r.param("code"))) return fail(8, "The code is wrong");
        a.password = r.param("password");
        a.wrongPasswords = 0;
        a.emailVerified = true;
        return ok(validity(a), "Password changed");
    }

    private JsonObject resendUnblockCode(Req r) {
        Account a = find(r.param("email"));
        if (a == null || a.email == null) return fail(7, "No account with this e-mail address");
        if (!a.locked) return fail(1, "This account is not locked");
        sendCode("unblock", a.email);
        return ok(null, "An unlock code was sent to your e-mail address");
    }

    private JsonObject unblock(Req r) {
        Account a = find(r.param("email"));
        if (a == null || a.email == null) return fail(7, "No account with this e-mail address");
        if (!useCode("unblock", a.email, r.param("code"))) return fail(8, "The code is wrong");
        a.locked = false;
        a.wrongPasswords = 0;
        a.emailVerified = true;
        return ok(validity(a), "Account unlocked");
    }

    // ---- signed-in account changes -------------------------------------------------------------

    private JsonObject updateOptionalProfile(Req r, Account a) {
        if (!r.has("language") && !r.has("avatar")) return fail(1, "language or avatar is required");
        if (r.has("language")) a.language = r.param("language");
        if (r.has("avatar")) a.avatar = r.param("avatar");
        return ok(null, "Saved");
    }

    /** Name, birth date and phone: confirmed by an OTP sent to the new phone or the account's contact. */
    private JsonObject updateProfile(Req r, Account a) {
        Map<String, String> p = withPending(r, a, "profile");
        String phone = p.get("phone_number"), dob = p.get("dob");
        if (!blank(phone) && taken(phone, a)) return fail(409, "This phone number belongs to another account");
        if (!blank(dob) && birthDate(dob) == null) return fail(1, "The date of birth must be dd/MM/yyyy");
        if (!r.has("otp")) return sendOtp(a, "profile", blank(phone) ? contact(a) : phone, p);
        if (!useOtp(a, "profile", r.param("otp"))) return fail(8, "The OTP is wrong");
        if (p.containsKey("full_name")) a.fullName = blank(p.get("full_name")) ? null : p.get("full_name");
        if (p.containsKey("dob")) a.dob = blank(dob) ? null : dob;
        if (!blank(phone)) {
            a.phone = phone;
            a.phoneVerified = true;
        }
        return ok(null, "Profile saved");
    }

    private JsonObject changePassword(Req r, Account a) {
        if (a.password == null) return fail(1, "This account has no password yet");
        if (!a.password.equals(r.param("old_password"))) return fail(5, "The current password is incorrect");
        if (blank(r.param("new_password"))) return fail(1, "A new password is required");
        a.password = r.param("new_password");
        return ok(null, "Password changed");
    }

    /** A guest (or social) account gets an e-mail address and a password, confirmed by an OTP to that address. */
    private JsonObject renewal(Req r, Account a) {
        Map<String, String> p = withPending(r, a, "renewal");
        String email = lower(p.get("email")), password = p.get("password");
        if (a.password != null) return fail(1, "This account already has a password");
        if (blank(email) || !email.contains("@")) return fail(1, "A valid e-mail address is required");
        if (blank(password)) return fail(1, "A password is required");
        if (taken(email, a)) return fail(409, "This e-mail address is already registered");
        if (!r.has("otp")) return sendOtp(a, "renewal", email, p);
        if (!useOtp(a, "renewal", r.param("otp"))) return fail(8, "The OTP is wrong");
        upgrade(a, email, password);
        return ok(null, "Account upgraded");
    }

    /** Adds or confirms an e-mail address or phone number with an OTP sent to it. */
    private JsonObject verifyContact(Req r, Account a) {
        Map<String, String> p = withPending(r, a, "verify");
        String email = lower(p.get("email")), phone = p.get("phone_number");
        String target = !blank(email) ? email : phone;
        if (blank(target)) return fail(1, "email or phone_number is required");
        if (taken(target, a)) return fail(409, "This address belongs to another account");
        if (!r.has("otp")) return sendOtp(a, "verify", target, p);
        if (!useOtp(a, "verify", r.param("otp"))) return fail(8, "The OTP is wrong");
        if (!blank(email)) {
            a.email = email;
            a.emailVerified = true;
        } else {
            a.phone = phone;
            a.phoneVerified = true;
        }
        return ok(null, "Verified");
    }

    /** Invoice details (and, for an account without a password, e-mail and password) before a purchase. */
    private JsonObject renewalBilling(Req r, Account a) {
        Map<String, String> p = withPending(r, a, "billing");
        String email = lower(p.get("email")), password = p.get("password");
        if (!blank(email) && taken(email, a)) return fail(409, "This e-mail address is already registered");
        if (!blank(password) && a.password != null && !a.password.equals(password)) return fail(5, "The password is incorrect");
        if (!r.has("otp")) return sendOtp(a, "billing", blank(email) ? contact(a) : email, p);
        if (!useOtp(a, "billing", r.param("otp"))) return fail(8, "The OTP is wrong");
        if (!blank(email) && !blank(password) && a.password == null) {
            upgrade(a, email, password);
        } else if (!blank(email) && a.email == null) {
            a.email = email;
            a.emailVerified = true;
        }
        if (!blank(p.get("full_name"))) a.fullName = p.get("full_name");
        if (!blank(p.get("address"))) a.address = p.get("address");
        if (!blank(p.get("indentity_card_number"))) a.idCard = p.get("indentity_card_number");
        a.billVerified = !blank(a.fullName) && !blank(a.address) && !blank(a.idCard);
        return ok(null, "Saved");
    }

    private JsonObject link(Req r, Account a) {
        String type = r.param("type"), token = r.param("token");
        if (!SOCIAL_TYPES.contains(type) || blank(token)) return fail(1, "type and token are required");
        Account owner = socialOwner(type, token);
        if (owner != null && owner != a) return fail(409, "This " + type + " account is linked to another account");
        if (a.socials.containsKey(type)) return fail(409, "A " + type + " account is already linked");
        a.socials.put(type, token);
        JsonObject d = new JsonObject();
        d.addProperty("sns", type);
        d.addProperty("sns_user_id", token);
        return ok(d, "Linked");
    }

    private JsonObject unlink(Req r, Account a) {
        String type = r.param("type");
        if (!a.socials.containsKey(type)) return fail(404, "No " + type + " account is linked");
        if (a.password == null && a.deviceId == null && a.socials.size() == 1)
            return fail(1, "This is the account's only way to sign in");
        a.socials.remove(type);
        return ok(new JsonPrimitive(type), "Unlinked");
    }

    private JsonObject blockAccount(Req r, Account a) {
        if (a.password != null && !a.password.equals(r.param("password"))) {
            return fail(15, "The password is incorrect");
        }
        a.locked = true;
        revokeAll(a);
        return ok(null, "Account locked");
    }

    // ---- captcha -------------------------------------------------------------------------------

    private JsonObject captcha(Req r) {
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 5; i++) text.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        StringBuilder svg = new StringBuilder(
                "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"150\" height=\"50\" viewBox=\"0 0 150 50\">"
                        + "<rect width=\"150\" height=\"50\" fill=\"#f2f2f2\"/>");
        for (int i = 0; i < 4; i++) {
            svg.append(String.format(Locale.ROOT, "<line x1=\"%d\" y1=\"%d\" x2=\"%d\" y2=\"%d\" stroke=\"#9e9e9e\"/>",
                    RANDOM.nextInt(150), RANDOM.nextInt(50), RANDOM.nextInt(150), RANDOM.nextInt(50)));
        }
        for (int i = 0; i < text.length(); i++) {
            int x = 15 + i * 26, y = 33 + RANDOM.nextInt(8), angle = RANDOM.nextInt(41) - 20;
            svg.append(String.format(Locale.ROOT,
                    "<text x=\"%d\" y=\"%d\" font-family=\"monospace\" font-size=\"26\" fill=\"#263238\" "
                            + "transform=\"rotate(%d %d %d)\">%c</text>", x, y, angle, x, y, text.charAt(i)));
        }
        svg.append("</svg>");
        String id = UUID.randomUUID().toString();
        captchas.put(id, text.toString());
        lastCaptchaId = id;
        JsonObject d = new JsonObject();
        d.addProperty("captcha", Base64.getEncoder().encodeToString(svg.toString().getBytes(StandardCharsets.UTF_8)));
        d.addProperty("captchaId", id);
        return ok(d);
    }

    /** Answers data:true when the text matches (case aside); a matched captcha is used up. */
    private JsonObject verifyCaptcha(Req r) {
        String id = r.param("captchaId"), expected = id == null ? null : captchas.get(id);
        boolean match = expected != null && expected.equalsIgnoreCase(r.param("captcha"));
        if (match) captchas.remove(id);
        return ok(new JsonPrimitive(match));
    }

    // ---- profile -------------------------------------------------------------------------------

    JsonObject profile(Account a) {
        JsonObject d = new JsonObject();
        d.addProperty("_id", a.id);
        d.addProperty("username", a.username);
        d.addProperty("region", a.countryCode);
        d.addProperty("country_code", a.countryCode);
        d.addProperty("email", a.email);
        JsonArray social = new JsonArray();
        for (String type : SOCIAL_TYPES) {
            JsonObject s = new JsonObject();
            s.addProperty("type", type);
            s.addProperty("name", a.socials.get(type));
            s.addProperty("connected", a.socials.containsKey(type));
            social.add(s);
        }
        d.add("socialInfo", social);
        d.addProperty("phone_number", a.phone);
        d.addProperty("full_name", a.fullName);
        d.addProperty("avatar", a.avatar);
        d.addProperty("dob", a.dob);
        d.addProperty("address", a.address);
        d.addProperty("indentity_card_number", a.idCard);
        d.addProperty("balance", 0);
        d.addProperty("point", 0);
        d.addProperty("valid_status", a.emailVerified || a.phoneVerified ? "VERIFIED" : "UNVERIFIED");
        d.addProperty("is_allow_payment", true);
        d.addProperty("is_quick_play", a.deviceId != null);
        d.addProperty("is_sign_up", a.password != null);
        d.addProperty("is_fb_verified", a.socials.containsKey("FACEBOOK"));
        d.addProperty("is_gg_verified", a.socials.containsKey("GOOGLE"));
        d.addProperty("is_apple_verified", a.socials.containsKey("APPLE"));
        d.addProperty("is_email_verified", a.emailVerified);
        d.addProperty("is_phone_verified", a.phoneVerified);
        d.addProperty("is_bill_verified", a.billVerified);
        d.addProperty("is_default_pw", a.password == null);
        d.addProperty("hasPaymentPassword", false);
        d.addProperty("is_receive_app", false);
        d.addProperty("is_receive_email", false);
        d.addProperty("language", a.language);
        return d;
    }

    /** data{sub_valid_status: [...]} as the change-password and unlock answers carry it. */
    private static JsonObject validity(Account a) {
        JsonArray list = new JsonArray();
        if (a.emailVerified) list.add("EMAIL_VERIFIED");
        if (a.phoneVerified) list.add("PHONE_VERIFIED");
        if (a.billVerified) list.add("BILL_VERIFIED");
        JsonObject d = new JsonObject();
        d.add("sub_valid_status", list);
        return d;
    }

    // ---- helpers -------------------------------------------------------------------------------

    private Account newAccount(Req r) {
        Account a = new Account();
        String lang = r.header("Accept-Language"); // e.g. vi-VN
        a.countryCode = lang != null && lang.length() >= 5 ? lang.substring(3, 5).toUpperCase(Locale.ROOT) : null;
        accounts.add(a);
        return a;
    }

    private void upgrade(Account a, String email, String password) {
        a.email = email;
        a.username = email;
        a.password = password;
        a.emailVerified = true;
        a.deviceId = null; // play-now on that device makes a new guest from now on
    }

    /** By e-mail address (case aside) or username. */
    Account find(String login) {
        if (blank(login)) return null;
        for (Account a : accounts) {
            if (login.equalsIgnoreCase(a.email) || login.equals(a.username)) return a;
        }
        return null;
    }

    private Account socialOwner(String type, String socialId) {
        for (Account a : accounts) if (socialId.equals(a.socials.get(type))) return a;
        return null;
    }

    private boolean taken(String emailOrPhone, Account self) {
        for (Account a : accounts) {
            if (a != self && (emailOrPhone.equalsIgnoreCase(a.email) || emailOrPhone.equals(a.phone))) return true;
        }
        return false;
    }

    void lock(String login) {
        Account a = find(login);
        if (a == null) throw new IllegalArgumentException("no account " + login);
        a.locked = true;
    }

    private boolean underAge(Account a) {
        int minAge = server.settings().has("ageClassification") ? server.settings().get("ageClassification").getAsInt() : 0;
        LocalDate born = a.dob == null ? null : birthDate(a.dob);
        return minAge > 0 && born != null && Period.between(born, LocalDate.now()).getYears() < minAge;
    }

    private static LocalDate birthDate(String dob) {
        try {
            return LocalDate.parse(dob, DOB);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static boolean flag(JsonObject settings, String name) {
        JsonElement el = settings.get(name);
        return el != null && el.isJsonPrimitive() && el.getAsBoolean();
    }

    private static String contact(Account a) {
        return a.email != null ? a.email : a.phone != null ? a.phone : a.username;
    }

    private static String lower(String s) {
        return s == null ? null : s.trim().toLowerCase(Locale.ROOT);
    }

    private static String randomToken() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** "Sends" a fresh 6-digit code to an address: only lastCode can read it there. */
    private String send(String address) {
        String code = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1_000_000));
        lastCodes.put(lower(address), code);
        return code;
    }

    private void sendCode(String purpose, String address) {
        codes.put(purpose + "|" + address, send(address));
    }

    private boolean useCode(String purpose, String address, String code) {
        String key = purpose + "|" + address;
        if (code == null || !code.equals(codes.get(key))) return false;
        codes.remove(key);
        return true;
    }

    String lastCode(String address) {
        return lastCodes.get(lower(address));
    }

    /** The fields of this request over those of the request that asked for the OTP being confirmed. */
    private Map<String, String> withPending(Req r, Account a, String purpose) {
        Map<String, String> p = new LinkedHashMap<>();
        Pending waiting = pending.get(a.id + "|" + purpose);
        if (r.has("otp") && waiting != null) p.putAll(waiting.params);
        p.putAll(r.params());
        p.remove("otp");
        return p;
    }

    private JsonObject sendOtp(Account a, String purpose, String address, Map<String, String> params) {
        pending.put(a.id + "|" + purpose, new Pending(send(address), params));
        return fail(20, "An OTP was sent to " + address);
    }

    private boolean useOtp(Account a, String purpose, String otp) {
        Pending waiting = pending.get(a.id + "|" + purpose);
        if (waiting == null || !waiting.code.equals(otp)) return false;
        pending.remove(a.id + "|" + purpose);
        return true;
    }
}
