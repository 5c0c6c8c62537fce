package stubserver;

import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import stubserver.StubServer.Req;

import static stubserver.StubServer.fail;
import static stubserver.StubServer.filter;

/**
 * Monitoring campaigns (tftz): a campaign watches drones, of any account, each over its own date
 * window; its sorties, statistics and charts are the sorties those drones flew in their windows.
 */
final class Fleets {
    static final class Fleet {
        long id, accountId, startDate, endDate;
        String name = "", address = "";
        int region, cropId, workType;
        boolean zfMonitor;
        final Map<String, Watch> drones = new LinkedHashMap<>();
    }

    static final class Watch {
        long from, to;
        boolean sure;
    }

    private final StubServer s;
    private final Map<Long, Fleet> fleets = new LinkedHashMap<>();

    Fleets(StubServer s) {
        this.s = s;
        s.route("POST", "tftz/tftzs", true, r -> save(r, null));
        s.route("PATCH", "tftz/tftzs/{}", true, r -> save(r, fleet(r)));
        s.route("GET", "tftz/tftzs", true, r -> s.operPage(r, filter(fleets.values(), f -> f.accountId == r.user.accountId), this::item));
        s.route("POST", "tftz/tftzs/{}/drones", true, this::addDrones);
        s.route("GET", "tftz/tftzs/{}/drones", true, this::drones);
        s.route("PUT", "tftz/tftzs/{}/drones/{}/dataDate", true, this::window);
        s.route("PUT", "tftz/tftzs/{}/drones/{}/sure", true, r -> { watch(fleet(r), r.arg(1)).sure = true; return null; });
        s.route("DELETE", "tftz/tftzs/{}/{}", true, r -> { watch(fleet(r), r.arg(1)); fleet(r).drones.remove(r.arg(1)); return null; });
        s.route("GET", "tftz/tftzs/{}/droneGroup", true, this::byAccount);
        s.route("GET", "tftz/tftzs/{}/yyAccountGroup", true, r -> accounts(fleet(r)).stream()
                .map(a -> s.obj("accountId", a, "accountName", s.accounts.accountName(a))).toList());
        s.route("GET", "tftz/tftzs/{}/sorties", true, r -> sorties(fleet(r), r).stream().map(x -> s.obj("id", x.recordId, "droneId", x.id)).toList());
        s.route("GET", "tftz/tftz-statistics/{}", true, this::statistics);
        s.route("GET", "tftz/tftz-charts/{}", true, this::charts);
    }

    private Fleet fleet(Req r) {
        Fleet f = fleets.get(r.argLong(0));
        if (f == null || f.accountId != r.user.accountId) throw fail(404, "campaign not found");
        return f;
    }

    private static Watch watch(Fleet f, String droneId) {
        Watch w = f.drones.get(droneId);
        if (w == null) throw fail(404, "drone not in campaign");
        return w;
    }

    private long accountOf(String droneId) {
        Drones.Drone d = s.drones.drones.get(droneId);
        return d == null ? 0 : d.accountId;
    }

    private List<Long> accounts(Fleet f) {
        return f.drones.keySet().stream().map(this::accountOf).distinct().toList();
    }

    /** AddTftz: POST makes a campaign, PATCH changes the fields given. */
    private Object save(Req r, Fleet f) {
        JsonObject in = r.body(JsonObject.class);
        if (f == null) {
            f = new Fleet();
            f.id = s.id();
            f.accountId = r.user.accountId;
        }
        if (has(in, "tftzName")) f.name = in.get("tftzName").getAsString();
        if (f.name.isBlank()) throw fail(400, "campaign name missing");
        if (has(in, "startDate")) f.startDate = in.get("startDate").getAsLong();
        if (has(in, "endDate")) f.endDate = in.get("endDate").getAsLong();
        if (has(in, "region")) f.region = in.get("region").getAsInt();
        if (has(in, "cropId")) f.cropId = in.get("cropId").getAsInt();
        if (has(in, "address")) f.address = in.get("address").getAsString();
        if (has(in, "workType")) f.workType = in.get("workType").getAsInt();
        if (has(in, "zfMonitor")) f.zfMonitor = in.get("zfMonitor").getAsBoolean();
        fleets.put(f.id, f);
        return null;
    }

    private static boolean has(JsonObject o, String key) { return o.has(key) && !o.get(key).isJsonNull(); }

    /** The sorties each watched drone flew in its window, narrowed by the request's droneIds, yyAccountIds and time range. */
    private List<Sorties.Sortie> sorties(Fleet f, Req r) {
        List<String> drones = r == null ? null : r.qList("droneIds"), accounts = r == null ? null : r.qList("yyAccountIds");
        Long from = r == null ? null : r.qLong("startTime"), to = r == null ? null : r.qLong("endTime");
        return filter(s.sorties.all(), x -> {
            Watch w = f.drones.get(x.id);
            return w != null && x.startTime >= w.from && x.startTime <= w.to && (drones == null || drones.contains(x.id))
                    && (accounts == null || accounts.contains(String.valueOf(accountOf(x.id))))
                    && (from == null || x.startTime >= from) && (to == null || x.startTime <= to);
        });
    }

    /** TftzList. */
    private Object item(Fleet f) {
        String crop = s.tasks.cropName(f.cropId);
        return s.obj("tftzId", f.id, "tftzName", f.name, "startDate", f.startDate, "endDate", f.endDate, "region", f.region,
                "regionName", s.tasks.regionName(f.region), "cropId", f.cropId, "cropName", crop, "workType", f.workType, "zfMonitor", f.zfMonitor,
                "droneCount", f.drones.size(), "noSureDroneCount", f.drones.values().stream().filter(w -> !w.sure).count(),
                "sprayArea", Sorties.area(sorties(f, null)));
    }

    /** TftzAddDrone {droneIds, dataStartDate, dataEndDate}: drones this server knows, watched over that window. */
    private Object addDrones(Req r) {
        Fleet f = fleet(r);
        JsonObject in = r.body(JsonObject.class);
        if (!has(in, "droneIds")) throw fail(400, "drone ids missing");
        for (var e : in.getAsJsonArray("droneIds")) {
            String id = e.getAsString();
            if (!s.drones.drones.containsKey(id)) throw fail(404, "drone " + id + " not found");
            Watch w = f.drones.computeIfAbsent(id, k -> new Watch());
            w.from = in.get("dataStartDate").getAsLong();
            w.to = in.get("dataEndDate").getAsLong();
        }
        return null;
    }

    private Object window(Req r) {
        Watch w = watch(fleet(r), r.arg(1));
        JsonObject in = r.body(JsonObject.class);
        w.from = in.get("dataStartDate").getAsLong();
        w.to = in.get("dataEndDate").getAsLong();
        return null;
    }

    /** Page<TftzDrone> of every watched drone. */
    private Object drones(Req r) {
        Fleet f = fleet(r);
        List<Sorties.Sortie> flown = sorties(f, null);
        return s.page(f.drones.entrySet(), 1, 0, e -> {
            long account = accountOf(e.getKey());
            return s.obj("droneId", e.getKey(), "droneName", s.drones.droneName(e.getKey()), "yyAccountId", account,
                    "accountName", s.accounts.accountName(account), "dataStartDate", e.getValue().from, "dataEndDate", e.getValue().to,
                    "sprayArea", Sorties.area(filter(flown, x -> x.id.equals(e.getKey()))), "sure", e.getValue().sure);
        });
    }

    /** TftzDroneBrief: the watched drones grouped by the account that runs them. */
    private Object byAccount(Req r) {
        Fleet f = fleet(r);
        return accounts(f).stream().map(a -> s.obj("accountId", a, "drones", f.drones.keySet().stream().filter(d -> accountOf(d) == a)
                .map(d -> s.obj("droneId", d, "droneName", s.drones.droneName(d))).toList())).toList();
    }

    /** TftzStatic over the narrowed sorties; sub is the part flown by confirmed drones. */
    private Object statistics(Req r) {
        Fleet f = fleet(r);
        List<Sorties.Sortie> list = sorties(f, r);
        long today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        return s.obj("sprayArea", Sorties.area(list), "todaySprayArea", Sorties.area(filter(list, x -> x.startTime >= today)),
                "subSprayArea", Sorties.area(filter(list, x -> f.drones.get(x.id).sure)), "flightTime", Sorties.seconds(list),
                "droneCount", list.stream().map(x -> x.id).distinct().count(), "flightCount", list.size(), "sprayCapacity", Sorties.drug(list));
    }

    /** Chart points (day start, area that day) per drone id; with showItem false, one line "all". */
    private Object charts(Req r) {
        Fleet f = fleet(r);
        boolean perDrone = !"false".equals(r.q("showItem"));
        Map<String, List<Sorties.Sortie>> lines = sorties(f, r).stream()
                .collect(Collectors.groupingBy(x -> perDrone ? x.id : "all", LinkedHashMap::new, Collectors.toList()));
        Map<String, List<JsonObject>> out = new LinkedHashMap<>();
        lines.forEach((key, list) -> {
            Map<Long, Float> days = new TreeMap<>();
            for (Sorties.Sortie x : list) {
                long day = java.time.Instant.ofEpochMilli(x.startTime).atZone(ZoneId.systemDefault()).toLocalDate()
                        .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
                days.merge(day, x.workArea, Float::sum);
            }
            List<JsonObject> points = new ArrayList<>();
            days.forEach((day, area) -> points.add(s.obj("xdata", day, "ydata", area)));
            out.put(key, points);
        });
        return out;
    }
}
