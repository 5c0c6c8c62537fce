package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import stubserver.Accounts.User;
import stubserver.StubServer.Req;

import static stubserver.StubServer.fail;
import static stubserver.StubServer.filter;

/**
 * Tasks (blocks, teams and monitor accounts to work them) and works: a work is the spraying of one
 * block, opened by the first sortie flown over it and closed when its sorties have covered the
 * block's area; it belongs to the task that held the block then, or to the one it is related to.
 * Also the reference lists (crops, work types, countries), which no endpoint fills.
 */
final class Tasks {
    static final class Task {
        long id, accountId, creatorId, startTime;
        String taskNum, name = "", address = "", cropIds = "", workTypeIds = "";
        int region;
        float estimateArea;
        boolean complete;
        final Set<Long> blocks = new LinkedHashSet<>(), groups = new LinkedHashSet<>();
        final List<JsonObject> monitors = new ArrayList<>();
    }

    static final class Work {
        long id, accountId, blockId, taskId, groupId, createTime;
        String num;
    }

    private final StubServer s;
    private final Map<Long, Task> tasks = new LinkedHashMap<>();
    private final Map<Long, Work> works = new LinkedHashMap<>();
    private final Map<Integer, String> crops = new LinkedHashMap<>(), workTypes = new LinkedHashMap<>();
    private final List<JsonObject> countries = new ArrayList<>();

    Tasks(StubServer s) {
        this.s = s;
        s.route("POST", "oper/tasks", true, r -> save(r, true));
        s.route("PUT", "oper/tasks", true, r -> save(r, false));
        s.route("GET", "oper/tasks", true, this::list);
        s.route("GET", "oper/tasks/{}", true, r -> detail(task(r.user, r.argLong(0)).id));
        s.route("GET", "oper/works-tasks/{}", true, r -> taskList(task(r.user, r.argLong(0))));
        s.route("POST", "oper/blocks-tasks", true, r -> blocks(r, true));
        s.route("DELETE", "oper/blocks-tasks", true, r -> blocks(r, false));
        s.route("GET", "oper/blocks-tasks/{}", true, this::taskBlocks);
        s.route("POST", "oper/groups-tasks", true, r -> groups(r, true));
        s.route("DELETE", "oper/groups-tasks", true, r -> groups(r, false));
        s.route("GET", "oper/groups-tasks/{}", true, this::taskGroups);
        s.route("POST", "oper/monitors-tasks", true, r -> monitors(r, true));
        s.route("DELETE", "oper/monitors-tasks", true, r -> monitors(r, false));
        s.route("GET", "oper/monitors-tasks/{}", true, r -> { Task t = task(r.user, r.argLong(0)); return s.obj("taskId", t.id, "users", t.monitors); });
        s.route("PUT", "oper/works/{}/{}", true, this::relate);
        s.route("GET", "oper/blocks-works", true, this::workList);
        s.route("GET", "oper/blocks-works/{}", true, r -> workDetail(work(r.user, r.argLong(0))));
        s.route("GET", "oper/crops", true, r -> s.operPage(r, crops.entrySet(), e -> s.obj("cropId", e.getKey(), "cropName", e.getValue())));
        s.route("GET", "oper/worktypes", true, r -> named(workTypes, "workTypeId", "workTypeName", null));
        s.route("GET", "oper/regions/allCountries", true, r -> countries);
    }

    int addCrop(String name) { crops.put(crops.size() + 1, name); return crops.size(); }

    int addWorkType(String name) { workTypes.put(workTypes.size() + 1, name); return workTypes.size(); }

    String cropName(int id) { return crops.getOrDefault(id, ""); }

    void addCountry(int code, String name, int parentCode) { countries.add(s.obj("c", code, "n", name, "p", parentCode)); }

    /** A region's name as the region picker writes it: the names from the outermost region down to it, joined. */
    String regionName(int code) {
        StringBuilder name = new StringBuilder();
        for (JsonObject c = country(code); c != null; c = country(c.get("p").getAsInt())) name.insert(0, c.get("n").getAsString());
        return name.toString();
    }

    private JsonObject country(int code) {
        return code == 0 ? null : countries.stream().filter(c -> c.get("c").getAsInt() == code).findFirst().orElse(null);
    }

    /** Species or WorkType entries for the ids in a comma-joined list (all entries when ids is null). */
    private List<JsonObject> named(Map<Integer, String> table, String idKey, String nameKey, String ids) {
        List<String> wanted = ids == null ? null : Arrays.asList(ids.split(","));
        return table.entrySet().stream().filter(e -> wanted == null || wanted.contains(String.valueOf(e.getKey())))
                .map(e -> s.obj(idKey, e.getKey(), nameKey, e.getValue())).toList();
    }

    private Task task(User u, long id) {
        Task t = tasks.get(id);
        if (t == null || t.accountId != u.accountId) throw fail(404, "task not found");
        return t;
    }

    private Work work(User u, long id) {
        Work w = works.get(id);
        if (w == null || w.accountId != u.accountId) throw fail(404, "work not found");
        return w;
    }

    List<Task> tasksOfGroup(long groupId) { return filter(tasks.values(), t -> t.groups.contains(groupId)); }

    void forgetGroup(long groupId) { tasks.values().forEach(t -> t.groups.remove(groupId)); }

    boolean holdsBlock(long blockId) { return tasks.values().stream().anyMatch(t -> t.blocks.contains(blockId)); }

    void forgetBlock(long blockId) { tasks.values().forEach(t -> t.blocks.remove(blockId)); }

    long taskOfWork(long workId) {
        Work w = works.get(workId);
        return w == null ? 0 : w.taskId;
    }

    // ---- works ----

    private List<Sorties.Sortie> sortiesOf(Work w) { return filter(s.sorties.all(), x -> x.workId == w.id); }

    int percent(long workId) {
        Work w = works.get(workId);
        Fields.Block b = w == null ? null : s.fields.get(w.blockId);
        if (b == null || b.area <= 0) return 0;
        return (int) Math.min(100, Math.round(Sorties.area(sortiesOf(w)) * 100.0 / b.area));
    }

    /** The block's work still open, 0 if none. */
    long openWork(long blockId) {
        return works.values().stream().filter(w -> w.blockId == blockId && percent(w.id) < 100).map(w -> w.id).reduce((a, b) -> b).orElse(0L);
    }

    /** The work a sortie over a block counts toward: the block's open work, or a new one. */
    long workFor(User u, Sorties.Sortie x) {
        if (x.block() == 0 || s.fields.get(x.block()) == null) return 0;
        long open = openWork(x.block());
        if (open != 0) return open;
        Work w = new Work();
        w.id = s.id();
        w.accountId = u.accountId;
        w.blockId = x.block();
        w.groupId = x.groupId;
        w.createTime = System.currentTimeMillis();
        w.num = "W" + w.id;
        w.taskId = tasks.values().stream().filter(t -> !t.complete && t.blocks.contains(w.blockId)).map(t -> t.id).findFirst().orElse(0L);
        works.put(w.id, w);
        return w.id;
    }

    private long updateTime(Work w) {
        return sortiesOf(w).stream().mapToLong(x -> x.createTime).max().orElse(w.createTime);
    }

    private List<String> operators(Work w) {
        return sortiesOf(w).stream().map(x -> s.accounts.users.get(x.userId)).filter(u -> u != null).map(u -> u.name).distinct().toList();
    }

    private String taskName(long taskId) {
        Task t = tasks.get(taskId);
        return t == null ? null : t.name;
    }

    /** BlockWorks. */
    private Object blockWorks(Work w) {
        Fields.Block b = s.fields.get(w.blockId);
        return s.obj("workId", w.id, "blockId", w.blockId, "accountId", w.accountId, "groupId", w.groupId, "updateTime", updateTime(w),
                "workPercent", percent(w.id), "sprayArea", Sorties.area(sortiesOf(w)), "blockName", b == null ? "" : b.blockName,
                "area", b == null ? 0f : b.area, "groupName", s.teams.name(w.groupId), "taskName", taskName(w.taskId),
                "region", b == null ? 0 : b.region, "regionName", b == null ? "" : b.regionName, "isComplete", percent(w.id) >= 100,
                "search", b == null ? "" : b.blockName, "blockNum", b == null ? "" : b.blockNum, "operUserNames", operators(w),
                "farmerName", b == null ? null : b.farmerName);
    }

    /** Page<BlockWorks>, newest first; noTask (true or 1) keeps only works no task holds. */
    private Object workList(Req r) {
        String search = r.q("search") == null ? "" : r.q("search");
        List<String> groups = r.qList("groupIds");
        Long from = r.qLong("startTime"), to = r.qLong("endTime"), taskId = r.qLong("taskId");
        boolean noTask = "true".equals(r.q("noTask")) || "1".equals(r.q("noTask"));
        List<Work> list = filter(works.values(), w -> {
            Fields.Block b = s.fields.get(w.blockId);
            String text = b == null ? "" : b.blockName + " " + b.blockNum + " " + b.farmerName;
            long t = updateTime(w);
            return w.accountId == r.user.accountId && text.contains(search) && (groups == null || groups.contains(String.valueOf(w.groupId)))
                    && (from == null || t >= from) && (to == null || t <= to) && (taskId == null || w.taskId == taskId)
                    && (!noTask || w.taskId == 0);
        });
        list.sort(Comparator.comparingLong(this::updateTime).reversed());
        return s.operPage(r, list, this::blockWorks);
    }

    /** BlockWorksDetail. */
    private Object workDetail(Work w) {
        Fields.Block b = s.fields.get(w.blockId);
        Task t = tasks.get(w.taskId);
        List<Sorties.Sortie> list = sortiesOf(w);
        return s.obj("workId", w.id, "blockId", w.blockId, "taskId", w.taskId, "updateTime", updateTime(w), "workPercent", percent(w.id),
                "sprayArea", Sorties.area(list), "boundary", b == null ? new double[0][] : b.boundary,
                "calibPoints", b == null ? new double[0] : b.calibPoints, "blockName", b == null ? "" : b.blockName, "area", b == null ? 0f : b.area,
                "groupName", s.teams.name(w.groupId), "groupId", w.groupId, "taskName", taskName(w.taskId), "isComplete", percent(w.id) >= 100,
                "region", b == null ? 0 : b.region, "regionName", b == null ? "" : b.regionName, "drugQuantity", Sorties.drug(list),
                "flightCount", list.size(), "createTime", w.createTime, "workNum", w.num,
                "cropNames", t == null ? List.of() : names(crops, t.cropIds), "workTypeNames", t == null ? List.of() : names(workTypes, t.workTypeIds),
                "operUserNames", operators(w), "farmerName", b == null ? null : b.farmerName, "farmerPhone", b == null ? null : b.farmerPhone);
    }

    /** Relates works (comma-joined ids) to a task, whose blocks they then join; task 0 unrelates them. */
    private Object relate(Req r) {
        long taskId = r.argLong(0);
        Task t = taskId == 0 ? null : task(r.user, taskId);
        for (String id : r.arg(1).split(",")) {
            Work w = work(r.user, Long.parseLong(id.trim()));
            w.taskId = taskId;
            if (t != null) t.blocks.add(w.blockId);
        }
        return null;
    }

    // ---- tasks ----

    /** AddTask: POST makes a task, PUT changes the fields given of an existing one. blockIds is comma-joined. */
    private Object save(Req r, boolean create) {
        JsonObject in = r.body(JsonObject.class);
        Task t;
        if (create) {
            t = new Task();
            t.id = s.id();
            t.accountId = r.user.accountId;
            t.creatorId = r.user.id;
            t.taskNum = String.format("T%06d", t.id);
            t.startTime = System.currentTimeMillis();
        } else {
            t = task(r.user, has(in, "taskId") ? in.get("taskId").getAsLong() : 0);
        }
        if (has(in, "taskName")) t.name = in.get("taskName").getAsString();
        if (t.name.isBlank()) throw fail(400, "task name missing");
        if (has(in, "startTime")) t.startTime = in.get("startTime").getAsLong();
        if (has(in, "region")) t.region = in.get("region").getAsInt();
        if (has(in, "cropIds")) t.cropIds = in.get("cropIds").getAsString();
        if (has(in, "estimateArea")) t.estimateArea = in.get("estimateArea").getAsFloat();
        if (has(in, "address")) t.address = in.get("address").getAsString();
        if (has(in, "workTypeIds")) t.workTypeIds = in.get("workTypeIds").getAsString();
        if (has(in, "isComplete")) t.complete = in.get("isComplete").getAsBoolean();
        if (has(in, "blockIds")) {
            Set<Long> ids = new LinkedHashSet<>();
            for (String id : in.get("blockIds").getAsString().split(",")) {
                if (!id.isBlank()) ids.add(s.fields.visible(r.user, Long.parseLong(id.trim())).blockId);
            }
            t.blocks.clear();
            t.blocks.addAll(ids);
        }
        tasks.put(t.id, t);
        return null;
    }

    private static boolean has(JsonObject o, String key) { return o.has(key) && !o.get(key).isJsonNull(); }

    private List<String> names(Map<Integer, String> table, String ids) {
        return Arrays.stream(ids.split(",")).filter(x -> !x.isBlank()).map(x -> table.getOrDefault(Integer.parseInt(x.trim()), x)).toList();
    }

    private Map<String, String> nameMap(Map<Integer, String> table, String ids) {
        return Arrays.stream(ids.split(",")).filter(x -> !x.isBlank()).collect(Collectors.toMap(String::trim,
                x -> table.getOrDefault(Integer.parseInt(x.trim()), x), (a, b) -> a, LinkedHashMap::new));
    }

    private List<Work> worksOf(Task t) { return filter(works.values(), w -> w.taskId == t.id); }

    /** The share of the task's blocks covered: each block counts with the percent of its best work. */
    private int taskPercent(Task t) {
        if (t.blocks.isEmpty()) return 0;
        List<Work> list = worksOf(t);
        return (int) t.blocks.stream().mapToInt(b -> list.stream().filter(w -> w.blockId == b).mapToInt(w -> percent(w.id)).max().orElse(0))
                .average().orElse(0);
    }

    /** TaskList. */
    private Object taskList(Task t) {
        Map<String, String> groups = new LinkedHashMap<>();
        t.groups.forEach(g -> groups.put(String.valueOf(g), s.teams.name(g)));
        return s.obj("taskId", t.id, "taskName", t.name, "taskPercent", taskPercent(t), "groupNames", new ArrayList<>(groups.values()),
                "startTime", t.startTime, "cropNames", names(crops, t.cropIds), "estimateArea", t.estimateArea, "isComplete", t.complete,
                "groups", groups, "crops", nameMap(crops, t.cropIds));
    }

    /** Page<TaskList>, newest first; groupIds keeps tasks assigned to any of those teams. */
    private Object list(Req r) {
        List<String> groups = r.qList("groupIds");
        List<Task> list = filter(tasks.values(), t -> t.accountId == r.user.accountId
                && (groups == null || t.groups.stream().anyMatch(g -> groups.contains(String.valueOf(g)))));
        list.sort(Comparator.comparingLong((Task t) -> t.id).reversed());
        return s.operPage(r, list, this::taskList);
    }

    /** TaskDetail. */
    JsonObject detail(long id) {
        Task t = tasks.get(id);
        List<Work> list = worksOf(t);
        List<Sorties.Sortie> flown = filter(s.sorties.all(), x -> list.stream().anyMatch(w -> w.id == x.workId));
        User creator = s.accounts.users.get(t.creatorId);
        return s.obj("taskId", t.id, "taskNum", t.taskNum, "taskName", t.name, "startTime", t.startTime, "region", t.region,
                "regionName", regionName(t.region), "address", t.address, "estimateArea", t.estimateArea, "sprayArea", Sorties.area(flown),
                "drugQuantity", Sorties.drug(flown), "taskPercent", taskPercent(t), "blockCount", t.blocks.size(),
                "workBlockCount", list.stream().map(w -> w.blockId).filter(t.blocks::contains).distinct().count(),
                "groupCount", t.groups.size(), "monitorUserCount", t.monitors.size(), "sortieCount", flown.size(), "isComplete", t.complete,
                "userName", creator == null ? "" : creator.name, "cropIds", t.cropIds, "cropNames", names(crops, t.cropIds),
                "workTypeIds", t.workTypeIds, "workTypeNames", names(workTypes, t.workTypeIds),
                "workIds", list.isEmpty() ? null : list.stream().map(w -> String.valueOf(w.id)).collect(Collectors.joining(",")),
                "crops", named(crops, "cropId", "cropName", t.cropIds), "workTypes", named(workTypes, "workTypeId", "workTypeName", t.workTypeIds));
    }

    /** BlockIdList {taskId, blocks [{blockId}]}: adds blocks to, or takes them from, a task. */
    private Object blocks(Req r, boolean add) {
        JsonObject in = r.body(JsonObject.class);
        Task t = task(r.user, in.get("taskId").getAsLong());
        for (JsonElement e : in.getAsJsonArray("blocks")) {
            long id = e.getAsJsonObject().get("blockId").getAsLong();
            if (add) t.blocks.add(s.fields.visible(r.user, id).blockId);
            else t.blocks.remove(id);
        }
        return null;
    }

    private Object taskBlocks(Req r) {
        Task t = task(r.user, r.argLong(0));
        List<Object> list = new ArrayList<>();
        for (long id : t.blocks) list.add(s.gson.toJsonTree(s.fields.get(id)));
        return s.obj("taskId", t.id, "blocks", list);
    }

    /** GroupList {taskId, groups [{groupId, groupName}]}. */
    private Object groups(Req r, boolean add) {
        JsonObject in = r.body(JsonObject.class);
        Task t = task(r.user, in.get("taskId").getAsLong());
        for (JsonElement e : in.getAsJsonArray("groups")) {
            long id = e.getAsJsonObject().get("groupId").getAsLong();
            if (add) t.groups.add(s.teams.group(r.user, id).id);
            else t.groups.remove(id);
        }
        return null;
    }

    private Object taskGroups(Req r) {
        Task t = task(r.user, r.argLong(0));
        return s.obj("taskId", t.id, "groups", t.groups.stream().map(g -> s.obj("groupId", g, "groupName", s.teams.name(g))).toList());
    }

    /** AccountList {taskId, users [{id, userName, userphone}]}: monitor accounts, known by id or phone number. */
    private Object monitors(Req r, boolean add) {
        JsonObject in = r.body(JsonObject.class);
        Task t = task(r.user, in.get("taskId").getAsLong());
        JsonArray users = in.getAsJsonArray("users");
        for (JsonElement e : users) {
            JsonObject u = e.getAsJsonObject();
            String phone = Accounts.str(u, "userphone");
            User known = has(u, "id") ? s.accounts.users.get(u.get("id").getAsLong())
                    : s.accounts.users.values().stream().filter(x -> phone.equals(x.phone)).findFirst().orElse(null);
            if (known != null) u = s.obj("id", known.id, "userName", known.name, "userphone", known.phone);
            JsonObject m = u;
            t.monitors.removeIf(x -> x.get("userphone").equals(m.get("userphone")) || (has(m, "id") && m.get("id").equals(x.get("id"))));
            if (add) t.monitors.add(m);
        }
        return null;
    }
}
