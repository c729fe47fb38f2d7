package com.taldelor.api.net.command;

import android.content.Context;
import android.content.SharedPreferences;

import com.taldelor.api.absl.AbsHandler;
import com.taldelor.api.absl.AbsHttpQueue;
import com.taldelor.api.bean.TaldelorTargetType;
import com.taldelor.api.net.json.JsonResponse;

import org.json.JSONArray;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Brings the keyword list after login and keeps it in the SharedPreferences "taldelor_keywords_filter"
 * (key "keywords"), beside the per-target-type flags that enableFilter writes there. Result: the
 * keywords, a Set<String>.
 */
public class SyncCommand extends JsonCommand {
    private static final String PREFERENCES = "taldelor_keywords_filter";
    private final Context context;

    public SyncCommand(Context context) {
        super("Sync");
        this.context = context;
    }

    public static void start(Context context, AbsHttpQueue httpQueue, AbsHandler handler) {
        SyncCommand command = new SyncCommand(context);
        synchronized (command) {
            command.setFuture(httpQueue.post(command));
        }
    }

    @Override
    protected Object read(JsonResponse response) throws Exception {
        JSONArray a = response.getJSONArray("keywords");
        Set<String> keywords = new HashSet<String>();
        for (int i = 0; i < a.length(); i++) {
            keywords.add(a.getString(i));
        }
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putStringSet("keywords", keywords).commit();
        return keywords;
    }

    /**
     * The text with each kept keyword, in any case, replaced by as many '*' when enableFilter(type,
     * true) is set; otherwise the text as it is.
     */
    public static String filter(Context context, TaldelorTargetType type, String text) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (type == null || text == null || !preferences.getBoolean(type.name(), false)) {
            return text;
        }
        for (String keyword : preferences.getStringSet("keywords", new HashSet<String>())) {
            if (!keyword.isEmpty()) {
                text = Pattern.compile(Pattern.quote(keyword), Pattern.CASE_INSENSITIVE).matcher(text)
                        .replaceAll(keyword.replaceAll(".", "*"));
            }
        }
        return text;
    }
}
