package com.pelvera.android.script.runtimeobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.mozilla.javascript.NativeObject;

/** OAuth2: the JWT a login gives, parsed and checked by a script. */
public class AuthTest extends RuntimeObjectTestBase {

    private static String b64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    @Test
    public void oauth2ParsesAndVerifiesAnHmacJwt() throws Exception {
        String signed = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64("{\"sub\":\"ana\",\"exp\":4102444800}".getBytes(StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("secreto".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String token = signed + "." + b64(mac.doFinal(signed.getBytes(StandardCharsets.US_ASCII)));

        ScriptOauth2 oauth = create("OAuth2");
        NativeObject parsed = oauth.parseJwt(token);
        assertEquals("ana", ((NativeObject) parsed.get("claims")).get("sub"));
        assertTrue(oauth.verifyJwt(obj("token", token, "key", "secreto")));
        assertFalse(oauth.verifyJwt(obj("token", token, "key", "otra")));
    }
}
