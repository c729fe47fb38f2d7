/*
 * Requests the rooms from a given start index on. It builds TaldelorRoom objects from the "rooms"
 * array of a status-200 answer, in the server's order.
 */
package com.taldelor.api.net.command;

import com.taldelor.api.bean.TaldelorRoom;
import com.taldelor.api.core.TaldelorClient;
import com.taldelor.api.net.json.JsonResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Result: List<TaldelorRoom>, the 16 rooms from the start index on, each with its member count.
 */
public class GetRoomListCommand extends JsonCommand {
    public GetRoomListCommand(TaldelorClient client, String username, int pageIndex) {
        super("GetRoomList", client);
    }

    public final void prepare(int start) {
        // Start is sent as a decimal string and counts rooms from the start of the list.
        addParam("Start", String.valueOf(start));
    }

    @Override
    protected Object read(JsonResponse response) throws Exception {
        JSONArray a = response.getJSONArray("rooms");
        List<TaldelorRoom> rooms = new ArrayList<TaldelorRoom>();
        for (int i = 0; i < a.length(); i++) {
            JSONObject r = a.getJSONObject(i);
            // id is required: getLong throws when it is absent, and the answer then ends as 304.
            // Name, limit and count fall back to the optString and optInt defaults when they are
            // missing.
            TaldelorRoom room = new TaldelorRoom(r.getLong("id"));
            room.setRoomName(r.optString("name"));
            room.setUserLimit(r.optInt("limit"));
            room.setCurUerCount(r.optInt("count"));
            rooms.add(room);
        }
        return rooms;
    }
}
