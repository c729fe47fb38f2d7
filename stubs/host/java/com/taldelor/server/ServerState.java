/*
 * STAND-IN for the chat service's back end (not the real service): the in-memory state that the
 * chat server stand-in and the HTTP API server stand-in share. Nothing is persisted.
 */
package com.taldelor.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ServerState {

    /** A user the servers know: made at first login or first mention. */
    public static final class User {
        public final String name;
        public final long id;
        public String nickname;
        public String icon;
        public int sex;
        public String extraInfo;

        User(String name, long id) {
            this.name = name;
            this.id = id;
        }
    }

    public static final class Room {
        public final long id;
        public String name;
        public int limit = 100;
        public final List<String> members = new ArrayList<String>();

        Room(long id) {
            this.id = id;
        }
    }

    public static final class Group {
        public final long id;
        public String name;
        public String info;
        public String head;
        public String owner;
        public int limit = 50;
        public int approval;
        public final List<String> members = new ArrayList<String>();

        Group(long id) {
            this.id = id;
        }
    }

    /**
     * A message as the chat server received it. targetType is 0 user, 1 room, 2 group (the
     * TaldelorTargetType ordinal); kind is the MessageContentType-like kind the chat server gives it.
     */
    public static final class StoredMessage {
        public String id;
        public long time;
        public String sender;
        public int targetType;
        public String target;
        public int kind;
        public String text;
        public byte[] extra;
        public byte[] payload;
        public long durationMs;
        public String voiceId;
    }

    public final Map<String, User> users = new LinkedHashMap<String, User>();
    public final Map<Long, Room> rooms = new LinkedHashMap<Long, Room>();
    public final Map<Long, Group> groups = new LinkedHashMap<Long, Group>();
    public final List<StoredMessage> messages = new ArrayList<StoredMessage>();
    /** Messages for users who were offline, by user name, handed out once. */
    public final Map<String, List<StoredMessage>> offline = new LinkedHashMap<String, List<StoredMessage>>();
    /** Voice frames of voice messages, by voice id, served on the HTTP side. */
    public final Map<String, byte[]> voices = new LinkedHashMap<String, byte[]>();
    /** Base of the download URLs of /res/ on the API server (a voice's is this + voice id); ApiServer.start sets it. */
    public String resourceBase = "http://127.0.0.1:6311/res/";
    /** Group heads and user icons, by resource id, served on /res/ beside the voices. */
    public final Map<String, byte[]> pictures = new LinkedHashMap<String, byte[]>();
    /** Each report's form fields, as the API server received them. */
    public final List<Map<String, String>> reports = new ArrayList<Map<String, String>>();
    /** Words the clients mask when their filter is on (handed out by Sync). */
    public final List<String> keywords = new ArrayList<String>();
    /** Customer services by name: the user who serves each. */
    public final Map<String, String> services = new LinkedHashMap<String, String>();
    /** Each device registration's query string (AppKey, PhoneType, Platform, SysVer, IMEI, UID). */
    public final List<String> devices = new ArrayList<String>();
    private long lastGroupId;

    {
        services.put("help", "service");
    }

    public synchronized Group newGroup() {
        Group group = new Group(++lastGroupId);
        groups.put(group.id, group);
        return group;
    }

    public synchronized User user(String name) {
        User user = users.get(name);
        if (user == null) {
            user = new User(name, users.size() + 1);
            user.nickname = name;
            users.put(name, user);
        }
        return user;
    }

    public synchronized Room room(long id) {
        Room room = rooms.get(id);
        if (room == null) {
            room = new Room(id);
            room.name = "room " + id;
            rooms.put(id, room);
        }
        return room;
    }
}
