package stubserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import stubserver.Accounts.User;
import stubserver.StubServer.Part;
import stubserver.StubServer.Req;

import static stubserver.StubServer.fail;
import static stubserver.StubServer.filter;

/**
 * Sorties uploaded by the app, their tracks, pictures and logs, and every sortie list and statistic
 * (per drone, user, team, member, task and work), all computed from the uploaded sorties.
 */
final class Sorties {
    /** The Sortie body as the app sends it; the transient fields are the server's own. */
    static final class Sortie {
        String id = "", crop = "", pos = "", additional = "";
        int sortie, height, percent, odometer;
        float sprayWidth, drug, workArea;
        double area;
        List<String> track = new ArrayList<>(), routes = new ArrayList<>();
        long startTime, planId, localPlanId, localBlockId, flightime, groupId, userId;
        Long blockId;
        transient long recordId, accountId, createTime, workId;
        transient boolean simulated;
        transient final List<String> pictures = new ArrayList<>();

        long endTime() { return startTime + flightime * 1000; }
        long block() { return blockId == null ? 0 : blockId; }
    }

    private final StubServer s;
    private final Map<Long, Sortie> sorties = new LinkedHashMap<>();
    private final List<JsonObject> logs = new ArrayList<>();

    Sorties(StubServer s) {
        this.s = s;
        s.route("POST", "oper/sorties", true, r -> upload(r, false));
        s.route("POST", "oper/sorties/simulate", true, r -> upload(r, true));
        s.route("POST", "oper/sortie/pictures", true, this::picture);
        s.route("POST", "oper/trackData", true, r -> { s.drones.live(r.user, r.body(JsonObject.class)); return null; });
        s.route("POST", "oper/droneFiles", true, r -> { logs.add(r.body(JsonObject.class)); return null; });
        s.route("POST", "oper/appLog", true, r -> { logs.add(r.body(JsonObject.class)); return null; });
        s.route("GET", "oper/drones-sorties/{}", true, r -> s.operPage(r, droneSorties(r), this::item));
        s.route("GET", "oper/drones-sorties/statistics/{}", true, r -> flyStatic(droneSorties(r)));
        s.route("GET", "oper/user-sorties", true, r -> s.operPage(r, inTime(r, mine(r.user, x -> x.userId == r.user.id)), this::item));
        s.route("GET", "oper/user-sorties/statistics", true, r -> flyStatic(inTime(r, mine(r.user, x -> x.userId == r.user.id))));
        s.route("GET", "oper/groups-sorties/{}", true, r -> s.operPage(r, groupSorties(r), this::item));
        s.route("GET", "oper/groups-sorties/statistics/{}", true, r -> flyStatic(groupSorties(r)));
        s.route("GET", "oper/users-sorties/{}/{}", true, r -> s.operPage(r, memberSorties(r), this::memberItem));
        s.route("GET", "oper/users-sorties/statistics/{}/{}", true, this::memberStatic);
        s.route("GET", "oper/tasks-sorties/{}", true, r -> s.operPage(r, mine(r.user, x -> s.tasks.taskOfWork(x.workId) == r.argLong(0)), this::workItem));
        s.route("GET", "oper/works-sorties/{}", true, r -> s.operPage(r, mine(r.user, x -> x.workId == r.argLong(0)), this::workItem));
        s.route("GET", "oper/sorties/{}/{}", true, this::detail);
        s.route("GET", "oper/sorties-tracks/{}/{}", true, this::track);
        s.route("GET", "drone/device/manage/sorties", true, r -> byIds(r).stream().map(this::info).toList());
        s.route("GET", "drone/device/manage/tracks", true, r -> byIds(r).stream().map(x -> s.obj("id", x.recordId, "droneInfos", droneInfos(x))).toList());
    }

    Collection<Sortie> all() { return filter(sorties.values(), x -> !x.simulated); }

    /** The caller's account's sorties, newest first. */
    List<Sortie> mine(User u, Predicate<Sortie> keep) {
        List<Sortie> list = filter(all(), x -> x.accountId == u.accountId && keep.test(x));
        list.sort(Comparator.comparingLong((Sortie x) -> x.startTime).reversed());
        return list;
    }

    private static List<Sortie> inTime(Req r, List<Sortie> list) {
        Long from = r.qLong("startTime"), to = r.qLong("endTime");
        return filter(list, x -> (from == null || x.startTime >= from) && (to == null || x.startTime <= to));
    }

    /** One sortie per drone and sortie number: a second upload replaces the first. */
    private Object upload(Req r, boolean simulated) {
        Sortie in = r.body(Sortie.class);
        if (in.id == null || in.id.isBlank()) throw fail(400, "drone id missing");
        Sortie old = sorties.values().stream().filter(x -> x.id.equals(in.id) && x.sortie == in.sortie && x.simulated == simulated).findFirst().orElse(null);
        in.recordId = old == null ? s.id() : old.recordId;
        in.accountId = r.user.accountId;
        in.createTime = System.currentTimeMillis();
        in.simulated = simulated;
        if (in.userId == 0) in.userId = r.user.id;
        if (old != null) in.pictures.addAll(old.pictures);
        sorties.put(in.recordId, in);
        s.drones.seen(r.user, in.id);
        if (!simulated) in.workId = s.tasks.workFor(r.user, in);
        return null;
    }

    /** A picture taken during a sortie: kept as an upload and linked to the drone's sortie of that time. */
    private Object picture(Req r) {
        Map<String, Part> parts = r.parts();
        String url = ((JsonObject) s.upload(r)).get("url").getAsString();
        String droneId = text(parts, "droneId");
        long time = text(parts, "timestamp").isEmpty() ? 0 : Long.parseLong(text(parts, "timestamp"));
        sorties.values().stream().filter(x -> x.id.equals(droneId) && x.startTime <= time && time <= x.endTime())
                .forEach(x -> x.pictures.add(url + "|" + text(parts, "lat") + "," + text(parts, "lng")));
        return null;
    }

    private static String text(Map<String, Part> parts, String name) {
        return parts.containsKey(name) ? parts.get(name).text().trim() : "";
    }

    private List<Sortie> droneSorties(Req r) {
        Long group = r.qLong("groupId"), user = r.qLong("userId"), region = r.qLong("region");
        return inTime(r, mine(r.user, x -> x.id.equals(r.arg(0)) && (group == null || x.groupId == group)
                && (user == null || x.userId == user) && (region == null || s.fields.region(x.block()) == region)));
    }

    private List<Sortie> groupSorties(Req r) {
        long group = s.teams.group(r.user, r.argLong(0)).id;
        List<String> users = r.qList("userIds");
        return inTime(r, mine(r.user, x -> x.groupId == group && (users == null || users.contains(String.valueOf(x.userId)))));
    }

    private List<Sortie> memberSorties(Req r) {
        long group = r.argLong(0), user = r.argLong(1);
        return inTime(r, mine(r.user, x -> x.groupId == group && x.userId == user));
    }

    static float area(Collection<Sortie> list) {
        return (float) list.stream().mapToDouble(x -> x.workArea).sum();
    }

    static long seconds(Collection<Sortie> list) {
        return list.stream().mapToLong(x -> x.flightime).sum();
    }

    /** Flight time in hours, the unit of the screens' flight-hours totals. */
    static float hours(Collection<Sortie> list) {
        return seconds(list) / 3600f;
    }

    static float drug(Collection<Sortie> list) {
        return (float) list.stream().mapToDouble(x -> x.drug).sum();
    }

    /** FlyHistoryStatic: area, count and flight time (h). */
    private Object flyStatic(List<Sortie> list) {
        return s.obj("sprayRange", area(list), "sortieCount", list.size(), "flightTime", hours(list));
    }

    private Object memberStatic(Req r) {
        List<Sortie> list = memberSorties(r);
        return s.obj("sortieCount", list.size(), "flightTime", hours(list), "sprayRange", area(list),
                "sprayCapacity", drug(list), "mileage", (float) list.stream().mapToInt(x -> x.odometer).sum());
    }

    private String userName(long id) {
        User u = s.accounts.users.get(id);
        return u == null ? "" : u.name;
    }

    /** SortieItem (and TeamWorkReport): sortieId is the drone's sortie number, id the record; createTime is the sortie's start. */
    private JsonObject item(Sortie x) {
        JsonObject o = s.obj("droneId", x.id, "startTime", x.startTime, "stopTime", x.endTime(), "operName", userName(x.userId),
                "isFinished", true, "regionName", s.fields.regionName(x.block()), "sprayArea", x.workArea);
        o.add("id", s.gson.toJsonTree(x.recordId));
        o.add("sortieId", s.gson.toJsonTree(x.sortie));
        o.add("createTime", s.gson.toJsonTree(x.startTime));
        o.add("isAuto", s.gson.toJsonTree(x.percent == 100));
        o.add("operUserName", s.gson.toJsonTree(userName(x.userId)));
        o.add("sprayRange", s.gson.toJsonTree(x.workArea));
        return o;
    }

    private Object workItem(Sortie x) {
        JsonObject o = item(x);
        o.add("endTime", s.gson.toJsonTree(x.endTime()));
        o.add("drugQuantity", s.gson.toJsonTree(x.drug));
        return o;
    }

    private Object memberItem(Sortie x) {
        return s.obj("droneId", x.id, "sortieId", x.sortie, "createTime", x.startTime, "operUserName", userName(x.userId),
                "isAuto", x.percent == 100, "regionName", s.fields.regionName(x.block()), "sprayRange", x.workArea);
    }

    /** The sortie of a drone by number; startTime (when not 0, the start the app lists) picks among repeated numbers. */
    private Sortie find(Req r) {
        long number = r.argLong(1);
        Long start = r.qLong("startTime");
        return mine(r.user, x -> x.id.equals(r.arg(0)) && x.sortie == number).stream()
                .filter(x -> start == null || start == 0 || x.startTime == start).findFirst().orElse(null);
    }

    /** FlyHistoryDetail. */
    private Object detail(Req r) {
        Sortie x = StubServer.found(find(r), "sortie");
        User u = s.accounts.users.get(x.userId);
        long taskId = s.tasks.taskOfWork(x.workId);
        String regionName = s.fields.regionName(x.block());
        return s.obj("workId", x.workId, "startTime", x.startTime, "endTime", x.endTime(), "isAuto", x.percent == 100,
                "region", s.obj("regionName", regionName, "cityName", "", "provinceName", "", "detailName", regionName),
                "blockId", x.block(), "blockNum", s.fields.blockNum(x.block()), "sprayRange", x.workArea, "sprayCapacity", x.drug,
                "accountName", s.accounts.accountName(x.accountId), "groupName", s.teams.name(x.groupId),
                "operUserName", userName(x.userId), "concatPhone", u == null ? null : u.concatPhone,
                "task", taskId == 0 ? null : s.tasks.detail(taskId));
    }

    /** FlyHistoryLocusWarper {sortie: FlyHistoryLocus}, sortie null when the drone has no such sortie. */
    private Object track(Req r) {
        Sortie x = find(r);
        return s.obj("sortie", x == null ? null : s.obj("sprayWidth", x.sprayWidth, "timeLength", x.flightime,
                "sprayCapacity", x.drug, "droneInfos", droneInfos(x), "posData", x.pos.isEmpty() ? List.of() : List.of(x.pos)));
    }

    /**
     * DroneInfo points read from the uploaded track: each entry "lat,lng[,height]" (numbers separated by
     * commas, spaces or colons), timed evenly over the flight.
     */
    private List<JsonObject> droneInfos(Sortie x) {
        List<JsonObject> out = new ArrayList<>();
        int n = x.track.size();
        for (int i = 0; i < n; i++) {
            String[] v = x.track.get(i).trim().split("[,\\s:]+");
            try {
                double lat = Double.parseDouble(v[0]), lng = Double.parseDouble(v[1]);
                float height = v.length > 2 ? Float.parseFloat(v[2]) : x.height;
                out.add(s.obj("lng", lng, "lat", lat, "mha", 0f, "flowSpeed", 0f, "xspeed", 0f, "height", height,
                        "recordTime", x.startTime + (n > 1 ? x.flightime * 1000 * i / (n - 1) : 0)));
            } catch (RuntimeException e) {
                // not a point: left out
            }
        }
        return out;
    }

    private List<Sortie> byIds(Req r) {
        List<String> ids = r.qList("ids");
        return ids == null ? List.of() : mine(r.user, x -> ids.contains(String.valueOf(x.recordId)));
    }

    /** SortieInfo for the export. */
    private Object info(Sortie x) {
        User u = s.accounts.users.get(x.userId);
        return s.obj("id", x.recordId, "droneId", x.id, "startTime", x.startTime, "endTime", x.endTime(), "sprayArea", x.workArea,
                "userName", u == null ? null : u.name, "userPhone", u == null ? null : u.phone,
                "yyAccountName", s.accounts.accountName(x.accountId), "address", s.fields.regionName(x.block()));
    }
}
