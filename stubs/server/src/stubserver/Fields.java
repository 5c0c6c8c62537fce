package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubserver.Accounts.User;
import stubserver.StubServer.Req;

import static stubserver.Accounts.str;
import static stubserver.StubServer.fail;
import static stubserver.StubServer.filter;
import static stubserver.StubServer.found;

/**
 * Blocks (fields) with their shares, the plans made over them and their routes, the box query the
 * map uses and heights from the blocks' altitudes (dsm). oper/blocks*, oper/plans*, oper/block/route,
 * oper/square-blocks, dsm/dsm.
 */
final class Fields {
    /** The Block body as the app sends it; boundary rings are flat lat,lng pairs, altitude one height per vertex. */
    static final class Block {
        int blockType, tool, region;
        String blockName = "", farmerName, farmerPhone, regionName = "", blockNum = "";
        double[][] boundary = new double[0][];
        double[] calibPoints = new double[0];
        double[][] altitude;
        float area;
        Long groupId;
        long blockId, createTime, updateTime, userId;
        boolean updateAuth;
        transient long accountId;
        transient final Set<Long> sharedWith = new HashSet<>();
    }

    private final StubServer s;
    private final Map<Long, Block> blocks = new LinkedHashMap<>();
    private final Map<Long, JsonObject> plans = new LinkedHashMap<>();

    Fields(StubServer s) {
        this.s = s;
        s.route("POST", "oper/blocks", true, this::add);
        s.route("PUT", "oper/blocks", true, this::update);
        s.route("GET", "oper/blocks", true, this::list);
        s.route("GET", "oper/blocks/{}", true, r -> view(visible(r.user, r.argLong(0)), r.user));
        s.route("DELETE", "oper/blocks/{}", true, r -> delete(r, false));
        s.route("DELETE", "oper/blocks/{}/force", true, r -> delete(r, true));
        s.route("POST", "oper/blocks-share/{}", true, this::share);
        s.route("POST", "oper/plans", true, r -> savePlan(r, true));
        s.route("PUT", "oper/plans", true, r -> savePlan(r, false));
        s.route("GET", "oper/plans/{}", true, r -> plan(r.user, r.argLong(0)));
        s.route("GET", "oper/block/route/{}", true, this::route);
        s.route("GET", "oper/square-blocks", true, this::inBox);
        s.route("POST", "dsm/dsm", true, this::heights);
    }

    private boolean sees(User u, Block b) { return b.accountId == u.accountId || b.sharedWith.contains(u.id); }

    Block visible(User u, long id) {
        Block b = blocks.get(id);
        if (b == null || !sees(u, b)) throw fail(404, "block not found");
        return b;
    }

    private Block editable(User u, long id) {
        Block b = visible(u, id);
        if (!canEdit(u, b)) throw fail(403, "no right to change this block");
        return b;
    }

    private static boolean canEdit(User u, Block b) { return b.userId == u.id || (b.accountId == u.accountId && u.userType == 1); }

    private JsonObject view(Block b, User u) {
        b.updateAuth = canEdit(u, b);
        return (JsonObject) s.gson.toJsonTree(b);
    }

    Block get(long id) { return blocks.get(id); }

    int region(long blockId) {
        Block b = blocks.get(blockId);
        return b == null ? 0 : b.region;
    }

    String regionName(long blockId) {
        Block b = blocks.get(blockId);
        return b == null ? "" : b.regionName;
    }

    String blockNum(long blockId) {
        Block b = blocks.get(blockId);
        return b == null ? null : b.blockNum;
    }

    /** New blocks get ids, times, owner and a number within the account; the ids come back in order. */
    private Object add(Req r) {
        Block[] in = r.body(Block[].class);
        List<Long> ids = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (Block b : in) {
            b.blockId = s.id();
            b.accountId = r.user.accountId;
            b.userId = r.user.id;
            b.createTime = now;
            b.updateTime = now;
            if (b.blockNum == null || b.blockNum.isEmpty()) {
                b.blockNum = String.format("%06d", blocks.values().stream().filter(x -> x.accountId == b.accountId).count() + 1);
            }
            if (b.regionName == null) b.regionName = "";
            blocks.put(b.blockId, b);
            ids.add(b.blockId);
        }
        return ids;
    }

    /** BlockInfo. mergeWhenExistPhone: take farmer name from another of the account's blocks with the same farmer phone. */
    private Object update(Req r) {
        JsonObject in = r.body(JsonObject.class);
        Block b = editable(r.user, in.get("blockId").getAsLong());
        Block given = s.gson.fromJson(in, Block.class);
        b.blockName = given.blockName;
        b.boundary = given.boundary;
        b.calibPoints = given.calibPoints;
        b.area = given.area;
        b.altitude = given.altitude;
        b.farmerPhone = given.farmerPhone;
        b.farmerName = given.farmerName;
        if (in.has("mergeWhenExistPhone") && !in.get("mergeWhenExistPhone").isJsonNull() && in.get("mergeWhenExistPhone").getAsBoolean()) {
            blocks.values().stream().filter(x -> x != b && x.accountId == b.accountId && x.farmerPhone != null
                    && x.farmerPhone.equals(b.farmerPhone)).findFirst().ifPresent(x -> b.farmerName = x.farmerName);
        }
        b.updateTime = System.currentTimeMillis();
        return null;
    }

    /** Page<Block>, newest change first; filters: update time, region, and search in name, number and farmer. */
    private Object list(Req r) {
        Long from = r.qLong("startTime"), to = r.qLong("endTime"), region = r.qLong("region");
        String search = r.q("search") == null ? "" : r.q("search");
        List<Block> list = filter(blocks.values(), b -> sees(r.user, b) && (from == null || b.updateTime >= from)
                && (to == null || b.updateTime <= to) && (region == null || b.region == region)
                && (b.blockName.contains(search) || b.blockNum.contains(search) || String.valueOf(b.farmerName).contains(search)));
        list.sort(Comparator.comparingLong((Block b) -> b.updateTime).reversed());
        return s.operPage(r, list, b -> view(b, r.user));
    }

    /** Deletes comma-joined ids; a block some task holds answers "599" unless forced, which frees it from its tasks. */
    private Object delete(Req r, boolean force) {
        List<Block> list = new ArrayList<>();
        for (String id : r.arg(0).split(",")) list.add(editable(r.user, Long.parseLong(id.trim())));
        if (!force && list.stream().anyMatch(b -> s.tasks.holdsBlock(b.blockId))) throw fail(599, "599");
        for (Block b : list) {
            blocks.remove(b.blockId);
            plans.values().removeIf(p -> p.get("blockId").getAsLong() == b.blockId);
            s.tasks.forgetBlock(b.blockId);
        }
        return null;
    }

    /** UserPhone: shares the block with a user named by id or phone number, with or without its country prefix. */
    private Object share(Req r) {
        Block b = editable(r.user, Long.parseLong(r.arg(0)));
        JsonObject in = r.body(JsonObject.class);
        String phone = str(in, "phone");
        User to = in.has("userId") && !in.get("userId").isJsonNull() ? s.accounts.users.get(in.get("userId").getAsLong())
                : s.accounts.users.values().stream().filter(u -> Accounts.bare(phone).equals(Accounts.bare(u.phone))).findFirst().orElse(null);
        b.sharedWith.add(found(to, "user").id);
        return null;
    }

    /** Plan: stored as sent, with the planId the server gives it; a PUT replaces a plan it knows. */
    private Object savePlan(Req r, boolean create) {
        JsonObject p = r.body(JsonObject.class);
        long blockId = p.has("blockId") ? p.get("blockId").getAsLong() : 0;
        if (blockId != 0) visible(r.user, blockId);
        if (create) {
            p.addProperty("planId", s.id());
        } else {
            JsonObject old = plan(r.user, p.has("planId") ? p.get("planId").getAsLong() : 0);
            p.addProperty("planId", old.get("planId").getAsLong());
        }
        p.addProperty("accountId", r.user.accountId);
        plans.put(p.get("planId").getAsLong(), p);
        JsonObject reply = p.deepCopy();
        reply.remove("accountId");
        return reply;
    }

    private JsonObject plan(User u, long id) {
        JsonObject p = plans.get(id);
        if (p == null || p.get("accountId").getAsLong() != u.accountId) throw fail(404, "plan not found");
        JsonObject reply = p.deepCopy();
        reply.remove("accountId");
        return reply;
    }

    private JsonObject latestPlan(long blockId) {
        return plans.values().stream().filter(p -> p.get("blockId").getAsLong() == blockId).reduce((a, b) -> b).orElse(null);
    }

    private Sorties.Sortie latestSortie(User u, long blockId) {
        return s.sorties.mine(u, x -> x.block() == blockId).stream().findFirst().orElse(null);
    }

    /** SortieRoute: the route last flown over the block, else the track of its last plan. */
    private Object route(Req r) {
        Block b = visible(r.user, r.argLong(0));
        Sorties.Sortie x = latestSortie(r.user, b.blockId);
        if (x != null && !x.routes.isEmpty()) return s.obj("route", x.routes);
        JsonObject p = latestPlan(b.blockId);
        JsonElement track = p == null ? null : p.get("track");
        return s.obj("route", track == null || track.isJsonNull() ? new JsonArray() : track);
    }

    /** BlockPlan for the visible blocks whose outline meets the box and that changed in the time range (an end of 0: no end). */
    private Object inBox(Req r) {
        double maxLat = Double.parseDouble(r.q("maxLat")), minLat = Double.parseDouble(r.q("minLat"));
        double maxLng = Double.parseDouble(r.q("maxLng")), minLng = Double.parseDouble(r.q("minLng"));
        long from = r.qLong("startTime"), to = r.qLong("endTime");
        return filter(blocks.values(), b -> sees(r.user, b) && b.updateTime >= from && (to == 0 || b.updateTime <= to) && meets(b, minLat, maxLat, minLng, maxLng))
                .stream().map(b -> {
                    JsonObject p = latestPlan(b.blockId);
                    Sorties.Sortie x = latestSortie(r.user, b.blockId);
                    long workId = s.tasks.openWork(b.blockId);
                    JsonObject o = s.obj("blockId", b.blockId, "blockType", b.blockType, "tool", b.tool, "blockName", b.blockName,
                            "boundary", b.boundary, "calibPoints", b.calibPoints, "area", b.area, "blockNum", b.blockNum,
                            "createTime", b.createTime, "workPercent", s.tasks.percent(workId), "planId", p == null ? 0 : p.get("planId").getAsLong(),
                            "workId", workId, "additional", x == null ? null : x.additional, "altitude", b.altitude);
                    o.addProperty("farmerName", b.farmerName);
                    o.addProperty("farmerPhone", b.farmerPhone);
                    return o;
                }).toList();
    }

    private static boolean meets(Block b, double minLat, double maxLat, double minLng, double maxLng) {
        double loLat = Double.MAX_VALUE, hiLat = -Double.MAX_VALUE, loLng = Double.MAX_VALUE, hiLng = -Double.MAX_VALUE;
        for (double[] ring : b.boundary) {
            for (int i = 0; i + 1 < ring.length; i += 2) {
                loLat = Math.min(loLat, ring[i]);
                hiLat = Math.max(hiLat, ring[i]);
                loLng = Math.min(loLng, ring[i + 1]);
                hiLng = Math.max(hiLng, ring[i + 1]);
            }
        }
        return loLat <= maxLat && hiLat >= minLat && loLng <= maxLng && hiLng >= minLng;
    }

    /** dsm: for each lat,lng pair the height of the nearest block vertex whose altitude is known. */
    private Object heights(Req r) {
        double[] in = r.body(double[].class);
        List<double[]> known = new ArrayList<>();
        for (Block b : blocks.values()) {
            if (b.altitude == null || !sees(r.user, b)) continue;
            for (int i = 0; i < b.boundary.length && i < b.altitude.length; i++) {
                double[] ring = b.boundary[i], alt = b.altitude[i];
                for (int j = 0; j + 1 < ring.length && j / 2 < alt.length; j += 2) known.add(new double[]{ring[j], ring[j + 1], alt[j / 2]});
            }
        }
        if (known.isEmpty()) throw fail(404, "no height data");
        float[] out = new float[in.length / 2];
        for (int k = 0; k < out.length; k++) {
            double lat = in[2 * k], lng = in[2 * k + 1];
            out[k] = (float) known.stream().min(Comparator.comparingDouble(p -> Math.hypot(p[0] - lat, p[1] - lng))).get()[2];
        }
        return out;
    }
}
