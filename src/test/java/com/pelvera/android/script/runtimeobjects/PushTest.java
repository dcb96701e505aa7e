package com.pelvera.android.script.runtimeobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.standin.LoopbackServers;

import org.json.JSONObject;
import org.junit.Test;

/** pushMessage against a stand-in push server on 127.0.0.1. */
public class PushTest extends RuntimeObjectTestBase {

    @Test
    public void pushMessageSendsTheDataToTheServerAndReportsItsErrors() throws Exception {
        try (LoopbackServers.HttpEcho fcm = new LoopbackServers.HttpEcho("{\"results\":[{\"message_id\":\"m1\"}]}")) {
            PushMessage push = (PushMessage) app.findObject("pushMessage");
            push.sendMessageFirebase(obj("sendUrl", fcm.url("/fcm/send"), "apiKey", "k", "token", "device-1",
                    "data", obj("texto", "hola")));
            JSONObject request = new JSONObject(fcm.lastBody);
            assertEquals("device-1", request.getJSONArray("registration_ids").getString(0));
            assertEquals("hola", request.getJSONObject("data").getString("texto"));
        }
        try (LoopbackServers.HttpEcho fcm = new LoopbackServers.HttpEcho("{\"results\":[{\"error\":\"NotRegistered\"}]}")) {
            PushMessage push = (PushMessage) app.findObject("pushMessage");
            try {
                push.sendMessageFirebase(obj("sendUrl", fcm.url("/fcm/send"), "token", "gone", "data", obj("a", "b")));
                throw new AssertionError("an error answer must fail the call");
            } catch (Exception e) {
                assertTrue(String.valueOf(e.getMessage()).contains("NotRegistered"));
            }
        }
    }
}
