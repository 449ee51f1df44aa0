// Replacement for the maker's com.pidc.communication.beans, which no registry serves: called members only.
package com.pidc.communication.beans;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * A message to the server, sent as JSON.
 */
public class Request {

    private static final Set<String> SECRET_NAMES = new HashSet<>(Arrays.asList(
            "otp", "publicKey", "password", "encryptedCounterAndRegId", "encryptedRegistrationId"));

    public String toJsonString() {
        return new Gson().toJson(this);
    }

    /** The same JSON with OTPs, keys and encrypted values masked, for the log. */
    public String toFilteredJsonString() {
        JsonElement tree = new Gson().toJsonTree(this);
        mask(tree);
        return tree.toString();
    }

    private static void mask(JsonElement element) {
        if (!element.isJsonObject()) {
            return;
        }
        JsonObject object = element.getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            if (SECRET_NAMES.contains(entry.getKey())) {
                entry.setValue(new com.google.gson.JsonPrimitive("***"));
            } else {
                mask(entry.getValue());
            }
        }
    }
}
