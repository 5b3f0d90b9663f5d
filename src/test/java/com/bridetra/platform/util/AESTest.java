package com.bridetra.platform.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AESTest {

    /** The page's side: Base64 of IV (16 bytes) + AES/CBC/PKCS5 cipher text under the shared key. */
    private static String pageDecrypt(String text) throws Exception {
        byte[] all = Base64.getDecoder().decode(text);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("BDPlatformH5Key1".getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(Arrays.copyOf(all, 16)));
        return new String(cipher.doFinal(Arrays.copyOfRange(all, 16, all.length)), StandardCharsets.UTF_8);
    }

    @Test
    public void publicParametersRoundTrip() throws Exception {
        String json = "{\"Uid\":\"1001\",\"Name\":\"玩家\"}";
        String first = new AES().aesEncrypt(json);
        String second = new AES().aesEncrypt(json);
        assertNotEquals(first, second);
        assertEquals(json, pageDecrypt(first));
        assertEquals(json, pageDecrypt(second));
        assertEquals("", pageDecrypt(new AES().aesEncrypt("")));
        assertNull(new AES().aesEncrypt(null));
    }
}
