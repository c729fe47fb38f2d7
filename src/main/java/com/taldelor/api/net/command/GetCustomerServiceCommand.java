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
public class GetCustomerServiceCommand extends BaseCommand implements Command {
    public GetCustomerServiceCommand(TaldelorClient client, String service) {
        super("GetCustomerService");
    }

    public final void prepare(String appKey, String username, String password, String service) {
    }
}
