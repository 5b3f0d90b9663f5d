/*
 * Checks that BasicConfigLoader gets the service phone from the server and keeps using its saved
 * copy while the config version from the handshake stays the same. It fetches again once
 * ProtocolManager.release forces a new handshake. servicePhone turns the callback into a "code
 * data" string by pumping the main looper until the answer arrives.
 */
package com.baidu.platformsdk.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.baidu.platformsdk.ICallback;
import com.baidu.platformsdk.protocol.ProtocolManager;
import com.baidu.platformsdk.server.StandInServer;
import com.baidu.platformsdk.server.StandInSetup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class BasicConfigLoaderTest
{
    @Rule
    public final StandInSetup s = new StandInSetup();
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void configComesFromTheServerAndIsReusedWhileItsVersionHolds() throws Exception
    {
        // "0 400-000-0000" is result code 0 followed by the phone number the server starts with.
        assertEquals("0 400-000-0000", servicePhone());

        // a new config version on the server: fetched again after the next handshake
        s.session.setBasicConfig("BaiduServicePhone", "400-111-1111");
        // Changing the value on the server is not enough, because the loader still holds the
        // version from the last handshake. Only the release on the next line changes the answer.
        assertEquals("0 400-000-0000", servicePhone());
        ProtocolManager.release(context);
        assertEquals("0 400-111-1111", servicePhone());

        // the saved copy of this version serves the item without the server
        s.server.register(3, request -> StandInServer.Reply.fail(StandInServer.STATUS_SESSION_INVALID, "会话无效"));
        assertEquals("0 400-111-1111", servicePhone());

        // a new version the server then fails to send gives its error
        s.session.setBasicConfig("BaiduServicePhone", "400-222-2222");
        ProtocolManager.release(context);
        // With a new version and command 3 still failing, the callback gets STATUS_SESSION_INVALID
        // with null data, which prints as "<code> null".
        assertEquals(StandInServer.STATUS_SESSION_INVALID + " null", servicePhone());
    }

    private String servicePhone() throws Exception
    {
        final AtomicReference<String> result = new AtomicReference<String>();
        new BasicConfigLoader().getBaiduServicePhone(context, new ICallback<String>()
        {
            @Override
            public void onCallback(int resultCode, String resultDesc, String data)
            {
                result.set(resultCode + " " + data);
            }
        });
        // Polls up to 1000 times, 10 ms apart (about ten seconds), idling the main looper each
        // time so callbacks posted there can run. If no answer arrives, it returns null.
        for (int i = 0; i < 1000 && result.get() == null; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result.get();
    }
}
