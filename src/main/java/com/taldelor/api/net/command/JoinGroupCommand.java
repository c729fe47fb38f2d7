package com.taldelor.api.net.command;

import android.graphics.Bitmap;

import com.taldelor.api.TaldelorGroupListener;
import com.taldelor.api.absl.AbsBundle;
import com.taldelor.api.absl.AbsContext;
import com.taldelor.api.absl.AbsHandler;
import com.taldelor.api.absl.AbsHttpQueue;
import com.taldelor.api.bean.TaldelorGroup;
import com.taldelor.api.bean.TaldelorTargetType;
import com.taldelor.api.bean.TaldelorTargetable;
import com.taldelor.api.bean.TaldelorUser;
import com.taldelor.api.core.TaldelorClient;

import java.util.List;

/**
 * SKELETON: filled by the HTTP command issue.
 */
public class JoinGroupCommand extends BaseCommand implements Command {
    public JoinGroupCommand(TaldelorClient client) {
        super("JoinGroup");
    }

    public final void prepare(TaldelorGroup group) {
    }
}
