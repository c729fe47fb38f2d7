/*
 * Asks the server which user serves a named customer service, and turns the "user" object of a
 * status-200 answer into that user.
 */
package com.taldelor.api.net.command;

import com.taldelor.api.core.TaldelorClient;
import com.taldelor.api.net.json.JsonResponse;

/**
 * Result: the TaldelorUser who serves the named customer service.
 */
public class GetCustomerServiceCommand extends JsonCommand {
    public GetCustomerServiceCommand(TaldelorClient client, String service) {
        super("GetCustomerService", client);
    }

    /**
     * Only the service name goes into the request. The acting user went in earlier, as AppKey and
     * UID, in the JsonCommand constructor.
     */
    public final void prepare(String appKey, String username, String password, String service) {
        addParam("Service", service);
    }

    @Override
    protected Object read(JsonResponse response) throws Exception {
        return toUser(response.getJSONObject("user"));
    }
}
