/*
 * Implements the activation transport over the HTTP API. enroll posts the device id, request id,
 * device name and a fixed android device type, and poll fetches one job under the device's path.
 * Both go through send, which attaches a bearer header derived from the license plus the device
 * secret header, maps a 2xx body into an Activation.Job, and turns other statuses into
 * YottaFailure codes.
 */
package com.lorrenia.vpn.android;

import android.content.Context;

import com.lorrenia.vpn.core.Activation;
import com.lorrenia.vpn.core.Identity;
import com.lorrenia.vpn.core.YottaFailure;

import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

final class ApiTransport implements Activation.Transport {
    private final Context context;
    private final Http http = new Http();

    ApiTransport(Context context) { this.context = context; }

    @Override
    public Activation.Job enroll(
            String license,
            Identity identity,
            UUID requestId,
            String deviceName
    ) throws Exception {
        // The UUIDs are sent as their string forms, and device_type is always the literal android.
        return send("enroll", license, identity, new JSONObject()
                .put("device_id", identity.id().toString())
                .put("request_id", requestId.toString())
                .put("device_name", deviceName)
                .put("device_type", "android"));
    }

    @Override
    public Activation.Job poll(String license, Identity identity, UUID job) throws Exception {
        // Poll sends a null body, and the path nests the job under the device, as devices/<device
        // id>/jobs/<job id>.
        return send("devices/" + identity.id() + "/jobs/" + job, license, identity, null);
    }

    private Activation.Job send(
            String command,
            String license,
            Identity identity,
            JSONObject body
    ) throws Exception {
        // command is appended to Http.API to form the endpoint, and the network found for this
        // context is passed with each request.
        Http.Result result = http.request(
                Http.API + command,
                body,
                Map.of(
                        "Authorization", "Bearer " + Identity.license(license),
                        "X-Yotta-Device-Key", identity.secret()
                ),
                UnderlyingNetwork.find(context),
                32_768
        );
        if (result.status >= 200 && result.status < 300) {
            try {
                JSONObject data = result.json.getJSONObject("data");
                // id, profile_id, action and status are required, so a missing one or a malformed
                // id throws. error_code and configuration fall back to null and revision to 0.
                return new Activation.Job(
                        UUID.fromString(data.getString("id")),
                        data.getString("profile_id"),
                        data.getString("action"),
                        data.getString("status"),
                        data.optString("error_code", null),
                        data.optString("configuration", null),
                        data.optInt("revision", 0)
                );
            } catch (Exception error) {
                // Any problem parsing a success body surfaces as the single invalid_response code,
                // without the underlying exception.
                throw new YottaFailure("invalid_response");
            }
        }
        // 422 has its own code, and any other status uses the body's code field, or unavailable
        // when it is absent.
        if (result.status == 422) throw new YottaFailure("platform_not_available");
        throw new YottaFailure(result.json.optString("code", "unavailable"));
    }

    /**
     * Cancel goes to the one Http instance that enroll and poll share.
     */
    @Override
    public void cancel() { http.cancel(); }
}
