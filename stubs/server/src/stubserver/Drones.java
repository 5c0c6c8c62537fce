package stubserver;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.Accounts.User;
import stubserver.StubServer.Req;

import static stubserver.Accounts.str;
import static stubserver.StubServer.fail;
import static stubserver.StubServer.filter;
import static stubserver.StubServer.found;

/**
 * Drones of an account (made by activation or by their first upload), their names, locks, live
 * state and parameters; RTK account records by device; pay orders. drone/device/*, drone/param*,
 * oper/drones/*, rtk/*, oper/payOrders.
 */
final class Drones {
    static final class Drone {
        String id, name, zzNum;
        long accountId, userId, activeTime, rtkStart, liveTime;
        Long rtkEnd;
        /** 0 not activated, 1 activating, 2 activated (DroneStatus). */
        int status;
        int droneLock, zzLock, yyLock;
        JsonObject live;
    }

    static final class Rtk {
        int id;
        String device, qxak, qxas, qxdsk, qxdss, qxid, user, pass;
        long accountId, start, expired, heartbeat;
        boolean active;
    }

    private final StubServer s;
    final Map<String, Drone> drones = new LinkedHashMap<>();
    private final Map<Long, JsonObject> params = new LinkedHashMap<>();
    private final Map<Integer, Rtk> rtks = new LinkedHashMap<>();
    private final List<JsonObject> orders = new java.util.ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    /** How long after its last sortie or live state a drone counts as working or online. */
    private static final long RECENT = 5 * 60_000L;

    Drones(StubServer s) {
        this.s = s;
        s.route("PUT", "oper/drones/active/{}", true, this::activate);
        s.route("GET", "drone/device/manage/getDroneList", true, this::list);
        s.route("GET", "drone/device/manage/getDroneDetail", true, this::detail);
        s.route("GET", "drone/device/manage/getDroneStatus", true, this::status);
        s.route("PUT", "drone/device/manage/lockOpr", true, this::lock);
        s.route("PUT", "drone/device/manage/{}/zzDroneNum", true, r -> { own(r.user, r.arg(0)).zzNum = str(r.body(JsonObject.class), "zzDroneNum"); return null; });
        s.route("PUT", "oper/drones/updateDroneName", true, this::rename);
        s.route("PUT", "oper/drones/transferDrone", true, this::transfer);
        s.route("GET", "oper/drones/{}/groups", true, r -> flownBy(r, true));
        s.route("GET", "oper/drones/{}/users", true, r -> flownBy(r, false));
        s.route("POST", "drone/param", true, this::addParam);
        s.route("GET", "drone/param/{}", true, r -> found(params.get(r.argLong(0)), "parameter"));
        s.route("GET", "drone/paramNames/0", true, r -> List.copyOf(params.values()));
        s.route("PUT", "rtk/device/{}/active", true, this::activateRtk);
        s.route("GET", "rtk/device/{}", true, r -> qx(rtks.values().stream().filter(x -> x.device.equals(r.arg(0))).findFirst().orElse(null)));
        s.route("GET", "rtk/account", true, r -> qx(rtks.values().stream().filter(x -> x.accountId == r.user.accountId).reduce((a, b) -> b).orElse(null)));
        s.route("GET", "rtk/pool/{}", true, r -> qx(rtks.get((int) r.argLong(0))));
        s.route("POST", "rtk/hb/{}", true, r -> { rtk(rtks.get((int) r.argLong(0))).heartbeat = System.currentTimeMillis(); return null; });
        s.route("POST", "oper/payOrders/app", true, this::payOrder);
    }

    /** A drone the caller's account runs. */
    Drone own(User u, String id) {
        Drone d = drones.get(id);
        if (d == null || d.accountId != u.accountId) throw fail(404, "drone not found");
        return d;
    }

    /** A sortie or live state from a drone not yet known enters it into the uploader's account, not activated. */
    Drone seen(User u, String id) {
        return drones.computeIfAbsent(id, k -> {
            Drone d = new Drone();
            d.id = k;
            d.accountId = u.accountId;
            d.userId = u.id;
            return d;
        });
    }

    String droneName(String id) {
        Drone d = id == null ? null : drones.get(id);
        return d == null || d.name == null ? "" : d.name;
    }

    String operatorName(String id) {
        Drone d = id == null ? null : drones.get(id);
        User u = d == null ? null : s.accounts.users.get(d.userId);
        return u == null ? "" : u.name;
    }

    void live(User u, JsonObject state) {
        Drone d = seen(u, str(state, "droneId"));
        d.live = state;
        d.liveTime = System.currentTimeMillis();
    }

    /** The list's status (FlyStatus): 3 locked, 2 working (a sortie ended in the last minutes), 1 online (a live state as recent), else 0 offline. */
    private int flyStatus(Drone d) {
        long recent = System.currentTimeMillis() - RECENT;
        if (d.droneLock == 1 || d.zzLock == 1 || d.yyLock == 1) return 3;
        if (s.sorties.all().stream().anyMatch(x -> x.id.equals(d.id) && x.endTime() >= recent)) return 2;
        return d.liveTime >= recent ? 1 : 0;
    }

    private Object activate(Req r) {
        Drone d = drones.get(r.arg(0));
        if (d != null && d.accountId != r.user.accountId && d.status == 2) throw fail(400, "drone activated by another account");
        d = seen(r.user, r.arg(0));
        d.accountId = r.user.accountId;
        d.status = 2;
        d.activeTime = System.currentTimeMillis();
        return null;
    }

    /** DroneDevice. */
    private Object device(Drone d) {
        User u = s.accounts.users.get(d.userId);
        String account = s.accounts.accountName(d.accountId);
        Rtk rtk = rtks.values().stream().filter(x -> x.device.equals(d.id)).findFirst().orElse(null);
        JsonObject o = s.obj("droneId", d.id, "droneName", d.name, "zzDroneNum", d.zzNum, "modelName", "", "oprName", account,
                "oprUserName", u == null ? null : u.name, "status", flyStatus(d), "pictureUrl", "", "auth", d.status == 2 ? 1 : 0,
                "activeTime", d.activeTime == 0 ? "" : new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(d.activeTime)),
                "zzAccountName", account, "droneIsLock", d.droneLock, "zzIsLock", d.zzLock, "yyIsLock", d.yyLock,
                "rtkStartTime", rtk == null ? 0 : rtk.start, "rtkEndTime", rtk == null ? null : rtk.expired, "rtkPrice", null, "rackNo", "");
        o.addProperty("userId", d.userId);
        return o;
    }

    private List<Sorties.Sortie> sortiesOf(User u, String droneId) {
        return s.sorties.mine(u, x -> x.id.equals(droneId));
    }

    /** DroneList: a page of the account's drones (droneId filters by part of the id or name) and stat over their sorties (flight time in whole hours). */
    private Object list(Req r) {
        String part = r.q("droneId") == null ? "" : r.q("droneId");
        List<Drone> list = filter(drones.values(), d -> d.accountId == r.user.accountId
                && (d.id.contains(part) || (d.name != null && d.name.contains(part))));
        List<Sorties.Sortie> flown = s.sorties.mine(r.user, x -> list.stream().anyMatch(d -> d.id.equals(x.id)));
        JsonObject page = s.userPage(r, list, this::device);
        page.add("stat", s.obj("workArea", Sorties.area(flown), "sortieCount", flown.size(), "flightTime", Sorties.seconds(flown) / 3600));
        return page;
    }

    private Object detail(Req r) {
        Drone d = own(r.user, r.q("droneId"));
        List<Sorties.Sortie> flown = sortiesOf(r.user, d.id);
        return s.obj("staticInfo", device(d),
                "dynamicInfo", s.obj("allSprayMu", Sorties.area(flown), "allFlyNum", flown.size(), "allFlyTime", Sorties.hours(flown)));
    }

    /** DroneStatus for each id asked; an unknown drone reports 0 (not activated). */
    private Object status(Req r) {
        List<String> ids = r.qList("droneIds");
        return (ids == null ? List.<String>of() : ids).stream().map(id -> {
            Drone d = drones.get(id);
            User owner = d == null ? null : s.accounts.users.values().stream()
                    .filter(u -> u.accountId == d.accountId && u.userType == 1).findFirst().orElse(null);
            return s.obj("droneId", id, "activeStatus", d == null ? 0 : d.status,
                    "yyAccountName", d == null ? "" : s.accounts.accountName(d.accountId), "yyAccountPhone", owner == null ? "" : owner.phone);
        }).toList();
    }

    /** DroneLockInfo opr: 1 unlock, 2 lock, 3 lock from the app. Each change warns the account. */
    private Object lock(Req r) {
        JsonObject in = r.body(JsonObject.class);
        Drone d = own(r.user, str(in, "droneId"));
        int opr = in.get("opr").getAsInt();
        switch (opr) {
            case 1 -> { d.droneLock = 0; d.yyLock = 0; }
            case 2 -> d.droneLock = 1;
            case 3 -> d.yyLock = 1;
            default -> throw fail(400, "unknown lock operation " + opr);
        }
        s.accounts.warn(d.accountId, d.id, opr, "", opr == 1 ? "drone unlocked" : "drone locked");
        return null;
    }

    private Object rename(Req r) {
        JsonObject in = r.body(JsonObject.class);
        own(r.user, str(in, "droneId")).name = str(in, "droneName");
        return null;
    }

    /** TransferDroneInfo: hands the drone to another user of the account. */
    private Object transfer(Req r) {
        JsonObject in = r.body(JsonObject.class);
        Drone d = own(r.user, str(in, "droneId"));
        User to = s.accounts.colleague(r.user, in.get("userId").getAsLong());
        d.userId = to.id;
        s.accounts.publishNotice(r.user, "drone " + d.id, "drone " + d.id + " handed to " + to.name);
        return null;
    }

    /** The teams (SelectTeam) or users (SelectOper) that flew the drone. */
    private Object flownBy(Req r, boolean teams) {
        List<Sorties.Sortie> flown = sortiesOf(r.user, r.arg(0));
        if (teams) {
            return flown.stream().map(x -> x.groupId).filter(g -> g != 0).distinct()
                    .map(g -> s.obj("groupId", g, "groupName", s.teams.name(g))).toList();
        }
        return flown.stream().map(x -> x.userId).distinct().filter(s.accounts.users::containsKey)
                .map(u -> s.obj("userId", u, "username", s.accounts.users.get(u).name)).toList();
    }

    private Object addParam(Req r) {
        JsonObject in = r.body(JsonObject.class);
        long id = s.id();
        in.addProperty("paramId", id);
        params.put(id, in);
        return null;
    }

    // ---- RTK ----

    /** A device's RTK account: made on first activation, then valid for a year from each activation. */
    private Object activateRtk(Req r) {
        Rtk x = rtks.values().stream().filter(k -> k.device.equals(r.arg(0))).findFirst().orElseGet(() -> {
            Rtk k = new Rtk();
            k.id = (int) s.id();
            k.device = r.arg(0);
            k.qxak = secret();
            k.qxas = secret();
            k.qxdsk = secret();
            k.qxdss = secret();
            k.qxid = "qx" + k.id;
            k.user = "rtk" + k.id;
            k.pass = secret();
            rtks.put(k.id, k);
            return k;
        });
        x.accountId = r.user.accountId;
        x.start = System.currentTimeMillis();
        x.expired = x.start + 365L * 24 * 3600_000;
        x.active = true;
        return null;
    }

    private String secret() {
        byte[] b = new byte[8];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    /** An unknown RTK account answers "404", the text the app looks for. */
    private static Rtk rtk(Rtk x) {
        if (x == null) throw fail(404, "404");
        return x;
    }

    /** QxInfo of a qx account (type 1); host and mount name this server, which keeps no caster. */
    private Object qx(Rtk x) {
        rtk(x);
        return s.obj("id", x.id, "start", x.start, "qxak", x.qxak, "qxas", x.qxas, "qxdsk", x.qxdsk, "qxdss", x.qxdss, "qxid", x.qxid,
                "devtype", "", "host", "127.0.0.1", "mount", "", "user", x.user, "pass", x.pass, "expired", x.expired,
                "active", x.active && x.expired > System.currentTimeMillis(), "type", 1, "error", null);
    }

    /** PayOrder for AddPayOrder: an order id and a signature over its fields. */
    private Object payOrder(Req r) {
        JsonObject in = r.body(JsonObject.class);
        own(r.user, str(in, "droneId"));
        String prepay = "order" + s.id();
        String time = String.valueOf(System.currentTimeMillis() / 1000);
        String nonce = secret();
        String sign = Integer.toHexString((prepay + time + nonce + in).hashCode());
        JsonObject order = s.obj("appid", "stub", "partnerid", String.valueOf(r.user.accountId), "prepayid", prepay, "noncestr", nonce,
                "timestamp", time, "sign", sign);
        orders.add(order);
        return order;
    }
}
