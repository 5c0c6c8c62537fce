/*
 * Keeps accounts, their users, verify codes, login sessions and bulletins in in-memory maps, and
 * registers a handler with the StubServer for each user endpoint and for the user statistic
 * endpoint. Verify codes are four random digits, stored under "address/codeType" and printed to
 * standard output. Register, SMS login and bind consume a code, while checkCode validates one
 * without consuming it and records the pair in checked; resetPassword then removes that pair, so
 * one check allows one reset. Each registration, login or refresh makes a Session with a token
 * that expires after two hours and a refresh token that expires after thirty days. Refresh removes
 * the old pair, and resetting a password, disabling a user through updateUser or deleting a user
 * drops all of that user's sessions. Bulletins are per-account notices or drone warnings, each
 * with a set of users who have read it. Handlers report errors by throwing what fail returns.
 */
package stubserver;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubserver.StubServer.Req;

import static stubserver.StubServer.fail;
import static stubserver.StubServer.filter;
import static stubserver.StubServer.found;

/**
 * Accounts (companies) and their users, verify codes, tokens, employees and bulletins: the user/*
 * endpoints and drone/datastat. Registering creates an account whose first user (userType 1) holds
 * every right ("ALL"); employees added by addUser have no password until they set one.
 */
final class Accounts {
    static final long TOKEN_LIFE = 2 * 3600_000L;
    static final long REFRESH_LIFE = 30 * 24 * 3600_000L;

    static final class User {
        long id, accountId, createTime;
        String phone, email, password, name, headUrl = "", concatPhone;
        int userType, status = 1, dataAuth = 1, personStatus;
    }

    static final class Account {
        long id;
        String name;
        boolean serviceProvider;
    }

    private static final class Session {
        long userId, expires, refreshExpires;
        String token, refresh;
    }

    private static final class Bulletin {
        long id, accountId, time, publisherId;
        boolean warning;
        String title, content, droneId, oddType, place;
        final Set<Long> readBy = new HashSet<>();
    }

    private final StubServer s;
    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<Long, Account> accounts = new HashMap<>();
    /** Issued codes by "address/codeType"; lastCode by address alone, for tests. */
    private final Map<String, String> codes = new HashMap<>();
    final Map<String, String> lastCode = new HashMap<>();
    /** "address/codeType" pairs whose code checkVerifyCode accepted, for resetPassword. */
    private final Set<String> checked = new HashSet<>();
    private final Map<String, Session> byToken = new HashMap<>();
    private final Map<String, Session> byRefresh = new HashMap<>();
    private final Map<Long, Bulletin> bulletins = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();

    Accounts(StubServer s) {
        this.s = s;
        s.route("GET", "user/baseaccount/getVerifyCode", false, this::sendCode);
        s.route("GET", "user/baseaccount/checkVerifyCode", false, this::checkCode);
        s.route("POST", "user/baseaccount/reg", false, this::register);
        s.route("POST", "user/baseaccount/loginPdApp", false, this::login);
        s.route("POST", "user/baseaccount/loginSmS", false, this::loginSms);
        s.route("POST", "user/baseaccount/refreshToken", false, this::refresh);
        s.route("PUT", "user/baseaccount/resetPassword", false, this::resetPassword);
        s.route("PUT", "user/user/manage/phone/email", true, this::bind);
        s.route("GET", "user/account/manage/getOwnAccountDetail", true, this::company);
        s.route("POST", "user/user/manage/addUser", true, this::addUser);
        s.route("GET", "user/user/manage/getUserList", true, r -> s.userPage(r, accountUsers(r.user), this::simpleEmployee));
        s.route("GET", "user/user/manage/getUserDetail", true, this::userDetail);
        s.route("PUT", "user/user/manage/updateUser", true, this::updateUser);
        s.route("DELETE", "user/user/manage/deleteUser/{}", true, this::deleteUser);
        s.route("PUT", "user/user/manage/updateConcatPhone", true, r -> { r.user.concatPhone = r.body(JsonObject.class).get("concatPhone").getAsString(); return null; });
        s.route("PUT", "user/user/manage/updateUserHeadPhoto", true, r -> { r.user.headUrl = r.body(JsonObject.class).get("userHeadUrl").getAsString(); return null; });
        s.route("PUT", "user/user/manage/updateUserPassword", true, this::changePassword);
        s.route("GET", "user/bulletin/manage/getBulletinList", true, r -> bulletinPage(r, false));
        s.route("GET", "user/bulletin/manage/getOddBulletinList", true, r -> bulletinPage(r, true));
        s.route("GET", "user/bulletin/manage/getUnReadCount", true, r -> s.obj("count1", unread(r.user, true), "count2", unread(r.user, false)));
        s.route("PUT", "user/bulletin/manage/markAllRead/{}", true, this::markAllRead);
        s.route("GET", "drone/datastat/manage/getUserStatistic", true, this::userStatistic);
    }

    // ---- codes, register, login, tokens ----

    private User byAddress(String address) {
        if (address == null || address.isEmpty()) return null;
        return users.values().stream().filter(u -> address.equals(u.phone) || address.equalsIgnoreCase(String.valueOf(u.email))).findFirst().orElse(null);
    }

    /** codeType 1 SMS login, 2 register, 3 reset password, 8 bind (VerifyCodeInfo). */
    private Object sendCode(Req r) {
        String address = r.q("phoneNum");
        int type = r.qInt("codeType", 0);
        if (address == null || address.isBlank()) throw fail(400, "phone number or e-mail missing");
        User user = byAddress(address);
        if ((type == 2 || type == 8) && user != null) throw fail(400, "account already registered");
        if ((type == 1 || type == 3) && user == null) throw fail(400, "account not registered");
        String code = String.format("%04d", random.nextInt(10_000));
        codes.put(address + "/" + type, code);
        lastCode.put(address, code);
        System.out.println("verify code for " + address + " (type " + type + "): " + code);
        return null;
    }

    private void useCode(String address, int type, String code, boolean consume) {
        String key = address + "/" + type;
        if (code == null || !code.equals(codes.get(key))) throw fail(400, "wrong verify code");
        if (consume) codes.remove(key);
    }

    private Object checkCode(Req r) {
        String address = r.q("phoneNum");
        int type = r.qInt("checkOpr", 0);
        useCode(address, type, r.q("code"), false);
        checked.add(address + "/" + type);
        return null;
    }

    private Object register(Req r) {
        JsonObject in = r.body(JsonObject.class);
        String phone = str(in, "phoneNum"), email = str(in, "email");
        String address = phone.isEmpty() ? email : phone;
        if (address.isEmpty()) throw fail(400, "phone number or e-mail missing");
        if (byAddress(phone) != null || byAddress(email) != null) throw fail(400, "account already registered");
        useCode(address, 2, str(in, "verifyCode"), true);
        String password = str(in, "password");
        if (password.isEmpty()) throw fail(400, "password missing");
        Account account = new Account();
        account.id = s.id();
        account.name = str(in, "contactName").isEmpty() ? address : str(in, "contactName");
        accounts.put(account.id, account);
        User u = newUser(account.id, phone.isEmpty() ? null : phone, account.name, 1);
        u.email = email.isEmpty() ? null : email;
        u.password = password;
        return userInfo(u, newSession(u));
    }

    User newUser(long accountId, String phone, String name, int userType) {
        User u = new User();
        u.id = s.id();
        u.accountId = accountId;
        u.phone = phone;
        u.name = name;
        u.userType = userType;
        u.createTime = System.currentTimeMillis();
        users.put(u.id, u);
        return u;
    }

    private Object login(Req r) {
        JsonObject in = r.body(JsonObject.class);
        User u = byAddress(str(in, "phoneNum"));
        if (u == null) throw fail(400, "account not registered");
        if (u.password == null || !u.password.equals(str(in, "password"))) throw fail(400, "wrong password");
        return loggedIn(u);
    }

    private Object loginSms(Req r) {
        JsonObject in = r.body(JsonObject.class);
        String address = str(in, "phoneNum");
        User u = byAddress(address);
        if (u == null) throw fail(400, "account not registered");
        useCode(address, 1, str(in, "verifyCode"), true);
        return loggedIn(u);
    }

    private JsonObject loggedIn(User u) {
        if (u.status != 1) throw fail(403, "account disabled");
        return userInfo(u, newSession(u));
    }

    private Object refresh(Req r) {
        Session old = byRefresh.remove(str(r.body(JsonObject.class), "refreshToken"));
        if (old == null || old.refreshExpires < System.currentTimeMillis() || !users.containsKey(old.userId)) throw fail(401, "refresh token expired");
        byToken.remove(old.token);
        User u = users.get(old.userId);
        return userInfo(u, newSession(u));
    }

    private Session newSession(User u) {
        Session session = new Session();
        session.userId = u.id;
        session.token = token();
        session.refresh = token();
        long now = System.currentTimeMillis();
        session.expires = now + TOKEN_LIFE;
        session.refreshExpires = now + REFRESH_LIFE;
        byToken.put(session.token, session);
        byRefresh.put(session.refresh, session);
        return session;
    }

    private String token() {
        byte[] b = new byte[24];
        random.nextBytes(b);
        return java.util.HexFormat.of().formatHex(b);
    }

    User authenticate(String token) {
        Session session = token == null ? null : byToken.get(token);
        if (session == null || session.expires < System.currentTimeMillis()) throw fail(401, "token expired");
        User u = users.get(session.userId);
        if (u == null) throw fail(401, "token expired");
        return u;
    }

    void expireTokens() { byToken.values().forEach(x -> x.expires = 0); }

    private Object resetPassword(Req r) {
        JsonObject in = r.body(JsonObject.class);
        String address = str(in, "phoneNum");
        User u = found(byAddress(address), "account");
        if (!checked.remove(address + "/3")) throw fail(400, "verify code not checked");
        codes.remove(address + "/3");
        u.password = str(in, "password");
        dropSessions(u.id);
        return null;
    }

    private void dropSessions(long userId) {
        byToken.values().removeIf(x -> x.userId == userId);
        byRefresh.values().removeIf(x -> x.userId == userId);
    }

    /** BindInfo: type 1 binds a phone, 2 an e-mail address, with a code of type 8 sent there. */
    private Object bind(Req r) {
        JsonObject in = r.body(JsonObject.class);
        String address = str(in, "phoneEmail");
        if (byAddress(address) != null) throw fail(400, "account already registered");
        useCode(address, 8, str(in, "verifyCode"), true);
        if (in.get("type").getAsInt() == 2) r.user.email = address;
        else r.user.phone = address;
        return userInfo(r.user, byToken.get(r.token));
    }

    /** UserInfo as the app keeps it after login. */
    JsonObject userInfo(User u, Session session) {
        boolean inTeam = s.teams.groupsOf(u.id).findAny().isPresent();
        return s.obj("userId", u.id, "userName", u.name, "userHeadUrl", u.headUrl, "userPhone", u.phone, "email", u.email,
                "concatPhone", u.concatPhone, "accountId", u.accountId, "accountType", 4, "userType", u.userType,
                "userAuth", auth(u), "hasPwd", u.password == null ? 0 : 1, "personStatus", u.personStatus,
                "teamType", inTeam ? 1 : 0, "isTop", u.userType == 1, "isMaker", false, "isServiceProvider", accounts.get(u.accountId).serviceProvider,
                "token", session.token, "refreshToken", session.refresh);
    }

    /** The account's own user holds every right; others none beyond their role. */
    static String auth(User u) { return u.userType == 1 ? "ALL" : ""; }

    // ---- company and employees ----

    User user(long id) { return found(users.get(id), "user"); }

    String accountName(long accountId) {
        Account a = accounts.get(accountId);
        return a == null ? "" : a.name;
    }

    List<User> accountUsers(User caller) { return filter(users.values(), u -> u.accountId == caller.accountId); }

    /** A user of the caller's own account. */
    User colleague(User caller, long id) {
        User u = users.get(id);
        if (u == null || u.accountId != caller.accountId) throw fail(404, "user not found");
        return u;
    }

    private Object company(Req r) {
        return s.obj("creditCode", "", "province", "", "city", "", "county", "", "contactAddress", "", "accountName", accountName(r.user.accountId));
    }

    private Object addUser(Req r) {
        JsonObject in = r.body(JsonObject.class);
        String phone = str(in, "userPhone");
        if (phone.isEmpty()) throw fail(400, "phone number missing");
        if (byAddress(phone) != null) throw fail(400, "account already registered");
        User u = newUser(r.user.accountId, phone, str(in, "userName"), in.has("userType") ? in.get("userType").getAsInt() : 3);
        u.status = in.has("isEnable") && in.get("isEnable").getAsInt() == 1 ? 1 : 2;
        if (in.has("dataAuth")) u.dataAuth = in.get("dataAuth").getAsInt();
        return null;
    }

    private Object simpleEmployee(User u) {
        return s.obj("auth", auth(u), "userId", String.valueOf(u.id), "userName", u.name, "userPhone", u.phone,
                "userStatus", u.status, "userType", u.userType, "userHeadUrl", u.headUrl);
    }

    private Object userDetail(Req r) {
        User u = colleague(r.user, Long.parseLong(r.q("userId")));
        return s.obj("userId", String.valueOf(u.id), "userName", u.name, "userPhone", u.phone, "isEnable", u.status == 1 ? 1 : 0,
                "userHeadUrl", u.headUrl, "userType", u.userType, "dataAuth", u.dataAuth);
    }

    private Object updateUser(Req r) {
        JsonObject in = r.body(JsonObject.class);
        User u = colleague(r.user, Long.parseLong(str(in, "userId")));
        String phone = str(in, "userPhone");
        User other = byAddress(phone);
        if (other != null && other != u) throw fail(400, "account already registered");
        u.name = str(in, "userName");
        u.phone = phone;
        u.status = in.get("userStatus").getAsInt();
        u.userType = in.get("userType").getAsInt();
        u.dataAuth = in.get("dataAuth").getAsInt();
        if (in.has("userHeadUrl") && !in.get("userHeadUrl").isJsonNull()) u.headUrl = in.get("userHeadUrl").getAsString();
        if (u.status != 1) dropSessions(u.id);
        return null;
    }

    private Object deleteUser(Req r) {
        User u = colleague(r.user, r.argLong(0));
        users.remove(u.id);
        dropSessions(u.id);
        s.teams.forget(u.id);
        return null;
    }

    private Object changePassword(Req r) {
        JsonObject in = r.body(JsonObject.class);
        if (r.user.password != null && !r.user.password.equals(str(in, "oldPassword"))) throw fail(400, "wrong password");
        String password = str(in, "newPassword");
        if (password.isEmpty()) throw fail(400, "password missing");
        r.user.password = password;
        return null;
    }

    // ---- bulletins: notices (count2, markAllRead/2) and warnings (count1, markAllRead/1) ----

    long publishNotice(User publisher, String title, String content) {
        Bulletin b = bulletin(publisher.accountId, false);
        b.publisherId = publisher.id;
        b.title = title;
        b.content = content;
        return b.id;
    }

    /** A warning about a drone, for the users of the account that runs it. */
    void warn(long accountId, String droneId, int oddType, String place, String text) {
        Bulletin b = bulletin(accountId, true);
        b.droneId = droneId;
        b.oddType = String.valueOf(oddType);
        b.place = place;
        b.content = text;
    }

    private Bulletin bulletin(long accountId, boolean warning) {
        Bulletin b = new Bulletin();
        b.id = s.id();
        b.accountId = accountId;
        b.warning = warning;
        b.time = System.currentTimeMillis();
        bulletins.put(b.id, b);
        return b;
    }

    private List<Bulletin> bulletinsFor(User u, boolean warning, int order) {
        List<Bulletin> list = filter(bulletins.values(), b -> b.accountId == u.accountId && b.warning == warning);
        if (order != 1) java.util.Collections.reverse(list);
        return list;
    }

    /** order 1 lists oldest first, anything else newest first. */
    private Object bulletinPage(Req r, boolean warning) {
        User u = r.user;
        return s.userPage(r, bulletinsFor(u, warning, r.qInt("order", 0)), b -> warning
                ? s.obj("createTime", time(b.time), "droneId", b.droneId, "zzAccountName", accountName(b.accountId),
                        "oddType", b.oddType, "oddPlace", b.place, "oddDes", b.content, "isRead", b.readBy.contains(u.id) ? 1 : 0,
                        "droneName", s.drones.droneName(b.droneId), "oprUserName", s.drones.operatorName(b.droneId),
                        "yyAccountName", accountName(b.accountId), "oddBulletinId", b.id)
                : s.obj("publishTime", time(b.time), "bulletinContent", b.content, "publishAccountName", accountName(b.accountId),
                        "isRead", b.readBy.contains(u.id), "bulletinId", b.id,
                        "publishUserName", users.containsKey(b.publisherId) ? users.get(b.publisherId).name : "", "bulletinTitle", b.title));
    }

    private int unread(User u, boolean warning) {
        return (int) bulletinsFor(u, warning, 1).stream().filter(b -> !b.readBy.contains(u.id)).count();
    }

    private Object markAllRead(Req r) {
        int type = (int) r.argLong(0);
        if (type != 1 && type != 2) throw fail(400, "unknown bulletin type " + type);
        bulletinsFor(r.user, type == 1, 1).forEach(b -> b.readBy.add(r.user.id));
        return null;
    }

    private static String time(long t) {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(t));
    }

    /** UserStatistic of the caller, or of userId from the caller's account, over their sorties. */
    private Object userStatistic(Req r) {
        Long id = r.qLong("userId");
        User u = id == null ? r.user : colleague(r.user, id);
        List<Sorties.Sortie> list = filter(s.sorties.all(), x -> x.userId == u.id);
        return s.obj("allSprayMu", Sorties.area(list), "allFlyNum", list.size(), "allFlyTime", Sorties.hours(list));
    }

    /** A phone number without the "+code-" country prefix the app's phone fields put before it. */
    static String bare(String phone) { return phone == null ? null : phone.replaceFirst("^\\+?\\d+-", ""); }

    static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

}
