package com.taldelor.api.net.command;

import android.graphics.Bitmap;

import com.taldelor.api.TaldelorGroupListener;
import com.taldelor.api.absl.AbsBundle;
import com.taldelor.api.absl.AbsContext;
import com.taldelor.api.absl.AbsHandler;
import com.taldelor.api.absl.AbsHttpQueue;
import com.taldelor.api.bean.TaldelorGroup;
import com.taldelor.api.bean.TaldelorMessage;
import com.taldelor.api.bean.TaldelorTargetType;
import com.taldelor.api.bean.TaldelorTargetable;
import com.taldelor.api.bean.TaldelorUser;
import com.taldelor.api.core.TaldelorClient;

import java.util.List;

/**
 * SKELETON: filled by the HTTP command issue.
 */
public class GetHistoryMessageCommand extends BaseCommand implements Command {
    public GetHistoryMessageCommand(TaldelorClient client, TaldelorTargetable target, String condition, boolean onlyLocal) {
        super("GetHistoryMessage");
    }

    public final void prepare(AbsContext context, TaldelorTargetable target, String condition, int pageSize, boolean onlyLocal, AbsBundle bundle) {
    }

    /** No-op until the HTTP command issue keeps local history (called by TaldelorConnection). */
    public static void keepLocal(String username, TaldelorMessage message) {
    }
}
