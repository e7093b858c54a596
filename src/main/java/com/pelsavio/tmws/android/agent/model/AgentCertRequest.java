/*
 * Request body for an agent certificate that carries the user, the device and a token, and turns
 * itself into a JSON object for sending.
 */
package com.pelsavio.tmws.android.agent.model;

import org.json.JSONException;
import org.json.JSONObject;

public class AgentCertRequest {

    public String user_id;
    public String device_id;
    public String token;
    public String device_type;

    public AgentCertRequest(String user_id, String device_id, String token) {
        this.user_id = user_id;
        this.device_id = device_id;
        this.token = token;
        // The constructor always sets device_type to "mobile", so every request built here sends
        // that value unless the public field is changed afterwards.
        this.device_type = "mobile";
    }

    /**
     * Builds a new JSONObject on each call, keyed by the field names. A null field is left out,
     * because org.json's put with a null value removes the key.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("user_id", user_id);
        jsonObj.put("device_id", device_id);
        jsonObj.put("token", token);
        jsonObj.put("device_type", device_type);
        return jsonObj;
    }

}
