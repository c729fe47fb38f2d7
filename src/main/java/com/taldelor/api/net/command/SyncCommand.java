package com.taldelor.api.net.command;

import android.content.Context;

import com.taldelor.api.absl.AbsHandler;
import com.taldelor.api.absl.AbsHttpQueue;
import com.taldelor.api.bean.TaldelorTargetType;

/**
 * SKELETON: filled by the keyword filter issue.
 */
public class SyncCommand extends BaseCommand implements Command {
    public SyncCommand() {
        super("Sync");
    }

    public static void start(Context context, AbsHttpQueue httpQueue, AbsHandler handler) {
    }

    /** Unfiltered until the keyword filter issue fills it (called by TaldelorConnection). */
    public static String filter(Context context, TaldelorTargetType type, String text) {
        return text;
    }
}
