package stubserver;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import stubserver.Accounts.User;
import stubserver.StubServer.Req;

import static stubserver.Accounts.str;
import static stubserver.StubServer.fail;
import static stubserver.StubServer.filter;

/** Teams (groups) of an account, their leader and members: the oper/groups* endpoints but the sortie reports. */
final class Teams {
    static final class Group {
        long id, accountId, leaderId;
        String name;
        /** Members by user id, with the time each joined; the leader is one of them. */
        final Map<Long, Long> members = new LinkedHashMap<>();
    }

    private final StubServer s;
    final Map<Long, Group> groups = new LinkedHashMap<>();

    Teams(StubServer s) {
        this.s = s;
        s.route("POST", "oper/groups", true, this::create);
        s.route("GET", "oper/groups", true, r -> s.operPage(r, accountGroups(r.user), g -> team(g, r.user)));
        s.route("GET", "oper/groups/{}", true, this::detail);
        s.route("DELETE", "oper/groups/{}", true, r -> { groups.remove(own(r).id); s.tasks.forgetGroup(r.argLong(0)); return null; });
        s.route("PUT", "oper/groups/updateName", true, this::rename);
        s.route("PUT", "oper/groups/transferLeader", true, this::transferLeader);
        s.route("DELETE", "oper/groups/leaveGroup/{}", true, this::leave);
        s.route("GET", "oper/groups/userList/{}", true, r -> s.operPage(r, group(r.user, r.argLong(0)).members.entrySet(), e -> member(group(r.user, r.argLong(0)), e.getKey(), e.getValue())));
        s.route("GET", "oper/groups/addableUserList/{}", true, this::addable);
        s.route("POST", "oper/groups-users", true, this::addMembers);
        s.route("DELETE", "oper/groups-users/{}/{}", true, this::removeMember);
    }

    Stream<Group> groupsOf(long userId) { return groups.values().stream().filter(g -> g.members.containsKey(userId)); }

    List<Group> accountGroups(User u) { return filter(groups.values(), g -> g.accountId == u.accountId); }

    Group group(User caller, long id) {
        Group g = groups.get(id);
        if (g == null || g.accountId != caller.accountId) throw fail(404, "team not found");
        return g;
    }

    String name(long id) {
        Group g = groups.get(id);
        return g == null ? "" : g.name;
    }

    /** The leader and the account's own user may manage a team. */
    private boolean manages(Group g, User u) { return g.leaderId == u.id || u.userType == 1; }

    private Group own(Req r) {
        Group g = group(r.user, r.argLong(0));
        if (!manages(g, r.user)) throw fail(403, "only the team leader may do this");
        return g;
    }

    void forget(long userId) {
        for (Group g : groups.values()) {
            g.members.remove(userId);
            if (g.leaderId == userId) g.leaderId = g.members.keySet().stream().findFirst().orElse(0L);
        }
    }

    private Object create(Req r) {
        String name = str(r.body(JsonObject.class), "groupName").trim();
        if (name.isEmpty()) throw fail(400, "team name missing");
        if (accountGroups(r.user).stream().anyMatch(g -> g.name.equals(name))) throw fail(400, "team name already used");
        Group g = new Group();
        g.id = s.id();
        g.accountId = r.user.accountId;
        g.leaderId = r.user.id;
        g.name = name;
        g.members.put(r.user.id, System.currentTimeMillis());
        groups.put(g.id, g);
        return null;
    }

    /** Team: identity 0 for the leader, 1 for a member (and for a manager outside the team). */
    private Object team(Group g, User u) {
        return s.obj("groupId", g.id, "groupName", g.name, "hasAuth", manages(g, u), "inGroup", g.members.containsKey(u.id),
                "identity", g.leaderId == u.id ? 0 : 1);
    }

    private Object detail(Req r) {
        Group g = group(r.user, r.argLong(0));
        return s.obj("groupId", g.id, "groupName", g.name, "leaderUserId", g.leaderId, "hasAuth", manages(g, r.user),
                "inGroup", g.members.containsKey(r.user.id), "userCount", g.members.size(),
                "taskCount", s.tasks.tasksOfGroup(g.id).size(), "sprayArea", Sorties.area(filter(s.sorties.all(), x -> x.groupId == g.id)));
    }

    private Object rename(Req r) {
        JsonObject in = r.body(JsonObject.class);
        Group g = group(r.user, in.get("groupId").getAsLong());
        if (!manages(g, r.user)) throw fail(403, "only the team leader may do this");
        String name = str(in, "groupName").trim();
        if (name.isEmpty()) throw fail(400, "team name missing");
        g.name = name;
        return null;
    }

    private Object transferLeader(Req r) {
        JsonObject in = r.body(JsonObject.class);
        Group g = group(r.user, in.get("groupId").getAsLong());
        if (!manages(g, r.user)) throw fail(403, "only the team leader may do this");
        long to = in.get("userId").getAsLong();
        if (!g.members.containsKey(to)) throw fail(400, "not a member of the team");
        g.leaderId = to;
        return null;
    }

    private Object leave(Req r) {
        Group g = group(r.user, r.argLong(0));
        if (!g.members.containsKey(r.user.id)) throw fail(400, "not a member of the team");
        if (g.leaderId == r.user.id && g.members.size() > 1) throw fail(400, "hand the team to another leader first");
        g.members.remove(r.user.id);
        if (g.members.isEmpty()) groups.remove(g.id);
        return null;
    }

    private Object member(Group g, long userId, long joined) {
        User u = s.accounts.users.get(userId);
        return s.obj("userId", userId, "userHeadUrl", u.headUrl, "username", u.name, "identify", g.leaderId == userId ? 0 : 1,
                "userphone", u.phone, "addToGroupTime", joined);
    }

    private Object addable(Req r) {
        Group g = group(r.user, r.argLong(0));
        return s.operPage(r, filter(s.accounts.accountUsers(r.user), u -> !g.members.containsKey(u.id)),
                u -> s.obj("userId", u.id, "username", u.name, "userHeadUrl", u.headUrl));
    }

    /** AddGroupMemberInfo: users of the account named by comma-joined ids or phone numbers. */
    private Object addMembers(Req r) {
        JsonObject in = r.body(JsonObject.class);
        Group g = group(r.user, in.get("groupId").getAsLong());
        if (!manages(g, r.user)) throw fail(403, "only the team leader may do this");
        long now = System.currentTimeMillis();
        for (String id : str(in, "userIds").split(",")) {
            if (!id.isBlank()) g.members.putIfAbsent(s.accounts.colleague(r.user, Long.parseLong(id.trim())).id, now);
        }
        for (String phone : str(in, "phones").split(",")) {
            if (phone.isBlank()) continue;
            User u = s.accounts.accountUsers(r.user).stream().filter(x -> phone.trim().equals(x.phone)).findFirst()
                    .orElseThrow(() -> fail(404, "no employee with phone " + phone.trim()));
            g.members.putIfAbsent(u.id, now);
        }
        return null;
    }

    private Object removeMember(Req r) {
        Group g = own(r);
        long userId = r.argLong(1);
        if (userId == g.leaderId) throw fail(400, "the leader cannot be removed");
        if (g.members.remove(userId) == null) throw fail(404, "not a member of the team");
        return null;
    }
}
