/*
 * STAND-IN for the chat service's HTTP API (not the real service): answers the SDK's commands from
 * the in-memory ServerState, on 127.0.0.1.
 * - POST /api/<Command> (form params; AppKey and UID name the acting user) -> JSON {"status":...}:
 *   200 done, 403 not the owner's or own act, 404 unknown group/user/service, 402 group full,
 *   500 bad params. Groups, users, rooms go as {"id","name","info","head","owner","limit","approval"},
 *   {"name","id","nickname","icon","sex","extra"}, {"id","name","limit","count"}; messages as
 *   {"id","time","sender","targetType","target","kind","text","duration","url","payload","extra"}
 *   (payload and extra base64). Pages hold 16.
 * - GET /AppPortlet_V2/RegMachine?... -> {"status":200}, the query kept in state.devices.
 * - GET or POST /res/<id> -> the bytes of state.voices (or state.pictures), 404 when unknown.
 */
package com.taldelor.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class ApiServer {
    private static final int PAGE = 16;
    private final ServerState state;
    private HttpServer server;

    public ApiServer(ServerState state) {
        this.state = state;
    }

    /** Binds 127.0.0.1:port (0 = any free port) and returns the bound port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", this::api);
        server.createContext("/AppPortlet_V2/RegMachine", this::register);
        server.createContext("/res/", this::resource);
        server.start();
        int bound = server.getAddress().getPort();
        state.resourceBase = "http://127.0.0.1:" + bound + "/res/";
        return bound;
    }

    public void stop() {
        server.stop(0);
    }

    private void api(HttpExchange exchange) throws IOException {
        Map<String, String> params = params(exchange);
        String command = exchange.getRequestURI().getPath().substring("/api/".length());
        String answer;
        synchronized (state) {
            try {
                JSONObject json = answer(command, params);
                answer = json == null ? null : json.toString();
            } catch (RuntimeException | JSONException e) {
                answer = "{\"status\":500}";
            }
        }
        send(exchange, answer == null ? 404 : 200, answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject answer(String command, Map<String, String> p) throws JSONException {
        String uid = p.get("UID");
        ServerState.Group g = p.containsKey("GroupID") ? state.groups.get(Long.parseLong(p.get("GroupID"))) : null;
        if (p.containsKey("GroupID") && g == null) {
            return status(404);
        }
        switch (command) {
        case "CreateGroup":
            g = state.newGroup();
            g.owner = uid;
            g.members.add(uid);
            setGroup(g, p);
            return status(200).put("group", group(g));
        case "ModifyGroupInfo":
            if (!g.owner.equals(uid)) {
                return status(403);
            }
            setGroup(g, p);
            return status(200).put("group", group(g));
        case "DismissGroup":
            if (!g.owner.equals(uid)) {
                return status(403);
            }
            state.groups.remove(g.id);
            return status(200);
        case "JoinGroup":
            if (!g.members.contains(uid)) {
                if (g.members.size() >= g.limit) {
                    return status(402);
                }
                g.members.add(uid);
            }
            return status(200).put("group", group(g));
        case "LeaveGroup":
            g.members.remove(uid);
            return status(200);
        case "KickUser":
            if (!g.owner.equals(uid) || uid.equals(p.get("Account"))) {
                return status(403);
            }
            return status(g.members.remove(p.get("Account")) ? 200 : 404);
        case "ChangeGroupOwner":
            if (!g.owner.equals(uid)) {
                return status(403);
            }
            g.owner = p.get("Account");
            if (!g.members.contains(g.owner)) {
                g.members.add(g.owner);
            }
            return status(200);
        case "GetGroupDetail":
            return status(200).put("group", group(g));
        case "GetGroupList":
        case "SearchGroup": {
            List<ServerState.Group> found = new ArrayList<ServerState.Group>();
            for (ServerState.Group each : state.groups.values()) {
                if (command.equals("GetGroupList") ? each.members.contains(uid)
                        : each.name.toLowerCase().contains(p.get("Key").toLowerCase())) {
                    found.add(each);
                }
            }
            JSONArray groups = new JSONArray();
            for (ServerState.Group each : command.equals("GetGroupList") ? found : page(found, p, "PageIndex")) {
                groups.put(group(each));
            }
            return status(200).put("groups", groups);
        }
        case "GetGroupUserList": {
            JSONArray users = new JSONArray();
            for (String name : page(g.members, p, "PageIndex")) {
                users.put(user(state.user(name)));
            }
            return status(200).put("users", users);
        }
        case "GetRoomList": {
            JSONArray rooms = new JSONArray();
            List<ServerState.Room> all = new ArrayList<ServerState.Room>(new TreeMap<Long, ServerState.Room>(state.rooms).values());
            int start = Math.min(all.size(), Integer.parseInt(p.get("Start")));
            for (ServerState.Room r : all.subList(start, Math.min(all.size(), start + PAGE))) {
                rooms.put(new JSONObject().put("id", r.id).put("name", r.name).put("limit", r.limit).put("count", r.members.size()));
            }
            return status(200).put("rooms", rooms);
        }
        case "GetUserInfo": {
            ServerState.User u = state.users.get(p.get("Account"));
            return u == null ? status(404) : status(200).put("user", user(u));
        }
        case "ModifyUserInfo": {
            if (!uid.equals(p.get("Account"))) {
                return status(403);
            }
            ServerState.User u = state.user(uid);
            u.nickname = p.get("NickName");
            u.sex = Integer.parseInt(p.get("Sex"));
            u.extraInfo = p.get("ExtraInfo");
            if (!p.get("Head").isEmpty()) {
                u.icon = picture("user-" + u.id + ".png", p.get("Head"));
            }
            return status(200).put("user", user(u));
        }
        case "GetHistoryMessage": {
            int type = Integer.parseInt(p.get("TargetType"));
            String target = p.get("Target");
            List<ServerState.StoredMessage> found = new ArrayList<ServerState.StoredMessage>();
            for (ServerState.StoredMessage m : state.messages) {
                // Payloads (group applications and invitations) are no chat history.
                if (m.payload == null && m.targetType == type && (type != 0 ? m.target.equals(target)
                        : m.sender.equals(uid) && m.target.equals(target) || m.sender.equals(target) && m.target.equals(uid))) {
                    found.add(m);
                }
            }
            // The page ends before the message named by Condition (the newest page when none).
            int end = found.size();
            for (int i = 0; i < found.size(); i++) {
                if (found.get(i).id.equals(p.get("Condition"))) {
                    end = i;
                }
            }
            int size = Integer.parseInt(p.get("PageSize"));
            return status(200).put("messages", messages(found.subList(Math.min(end, Math.max(0, end - size)), end)));
        }
        case "GetOfflineMsg": {
            List<ServerState.StoredMessage> found = new ArrayList<ServerState.StoredMessage>();
            List<ServerState.StoredMessage> box = state.offline.get(uid);
            int size = Integer.parseInt(p.get("PageSize"));
            for (Iterator<ServerState.StoredMessage> it = box == null ? null : box.iterator(); it != null && it.hasNext() && found.size() < size;) {
                ServerState.StoredMessage m = it.next();
                if (p.get("TargetType").isEmpty() || m.targetType == Integer.parseInt(p.get("TargetType"))) {
                    found.add(m);
                    it.remove();
                }
            }
            return status(200).put("messages", messages(found));
        }
        case "Report":
            state.reports.add(p);
            return status(200);
        case "GetCustomerService": {
            String name = state.services.get(p.get("Service"));
            return name == null ? status(404) : status(200).put("user", user(state.user(name)));
        }
        case "Sync":
            return status(200).put("keywords", new JSONArray(state.keywords));
        default:
            return null;
        }
    }

    private void setGroup(ServerState.Group g, Map<String, String> p) {
        g.name = p.get("GroupName");
        g.info = p.get("GroupInfo");
        int limit = Integer.parseInt(p.get("Limit"));
        g.limit = limit > 0 ? limit : g.limit;
        g.approval = Integer.parseInt(p.get("Approval"));
        if (!p.get("Head").isEmpty()) {
            g.head = picture("group-" + g.id + ".png", p.get("Head"));
        }
    }

    /** Keeps a base64 picture under the id and gives its download URL. */
    private String picture(String id, String base64) {
        state.pictures.put(id, Base64.getDecoder().decode(base64));
        return state.resourceBase + id;
    }

    private static <T> List<T> page(List<T> all, Map<String, String> p, String key) {
        int start = Math.min(all.size(), Integer.parseInt(p.get(key)) * PAGE);
        return all.subList(start, Math.min(all.size(), start + PAGE));
    }

    private static JSONObject status(int status) throws JSONException {
        return new JSONObject().put("status", status);
    }

    private static JSONObject group(ServerState.Group g) throws JSONException {
        return new JSONObject().put("id", String.valueOf(g.id)).put("name", g.name).put("info", g.info).put("head", g.head)
                .put("owner", g.owner).put("limit", g.limit).put("approval", g.approval);
    }

    private static JSONObject user(ServerState.User u) throws JSONException {
        return new JSONObject().put("name", u.name).put("id", u.id).put("nickname", u.nickname).put("icon", u.icon)
                .put("sex", u.sex).put("extra", u.extraInfo);
    }

    private JSONArray messages(List<ServerState.StoredMessage> list) throws JSONException {
        JSONArray a = new JSONArray();
        for (ServerState.StoredMessage m : list) {
            JSONObject o = new JSONObject().put("id", m.id).put("time", m.time).put("sender", m.sender)
                    .put("targetType", m.targetType).put("target", m.target).put("kind", m.kind).put("text", m.text)
                    .put("duration", m.durationMs);
            if (m.voiceId != null) {
                o.put("url", state.resourceBase + m.voiceId);
            }
            if (m.payload != null) {
                o.put("payload", Base64.getEncoder().encodeToString(m.payload));
            }
            if (m.extra != null) {
                o.put("extra", Base64.getEncoder().encodeToString(m.extra));
            }
            a.put(o);
        }
        return a;
    }

    private void register(HttpExchange exchange) throws IOException {
        synchronized (state) {
            state.devices.add(exchange.getRequestURI().getRawQuery());
        }
        send(exchange, 200, "{\"status\":200}".getBytes(StandardCharsets.UTF_8));
    }

    private void resource(HttpExchange exchange) throws IOException {
        params(exchange);
        String id = exchange.getRequestURI().getPath().substring("/res/".length());
        byte[] data;
        synchronized (state) {
            data = state.voices.containsKey(id) ? state.voices.get(id) : state.pictures.get(id);
        }
        send(exchange, data == null ? 404 : 200, data == null ? new byte[0] : data);
    }

    /** The query's and the form body's parameters. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(body);
        }
        String query = exchange.getRequestURI().getRawQuery();
        String form = (query == null ? "" : query + "&") + body.toString("UTF-8");
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
