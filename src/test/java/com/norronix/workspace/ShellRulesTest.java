/*
 * Checks the shell's helpers on their own, without opening any screen. The ID mask is tried both
 * as a pure function and as a watcher on a live EditText. AbstractCallback is fed fake Retrofit
 * responses built by answer() and a network failure, to see which hook each one reaches. The JSON
 * store is run through a full save and load round trip, and the Retrofit builders are checked for
 * their redirect settings and base URLs.
 */
package com.norronix.workspace;

import android.content.Context;
import android.widget.EditText;

import com.google.gson.reflect.TypeToken;
import com.norronix.workspace.core.DataStore;
import com.norronix.workspace.login.network.AbstractCallback;
import com.norronix.workspace.login.network.ApiClient;
import com.norronix.workspace.ui.widgets.MaskWatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.ResponseBody;
import retrofit2.Response;
import retrofit2.Retrofit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Rules of the shell's helpers: the ID mask, the callback routing, the store and the API clients. */
@RunWith(RobolectricTestRunner.class)
public class ShellRulesTest {

    @Test
    public void maskPutsDigitsInSlotsAndSeparatorsBetween() {
        assertEquals("123-456-789", MaskWatcher.format("###-###-###", "123456789"));
        // A separator is written only once a digit follows it, so four digits give "123-4" and
        // exactly three give no trailing dash.
        assertEquals("123-4", MaskWatcher.format("###-###-###", "1234"));
        assertEquals("123", MaskWatcher.format("###-###-###", "123"));
        // Non-digits in the input are skipped, and digits beyond the last mask slot are dropped
        // ("000").
        assertEquals("123-456-789", MaskWatcher.format("###-###-###", "12a3-45 6789000"));

        EditText edit = new EditText(RuntimeEnvironment.getApplication());
        edit.addTextChangedListener(new MaskWatcher("###-###-###"));
        edit.setText("987654");
        assertEquals("987-654", edit.getText().toString());
        edit.getText().append("3");
        assertEquals("987-654-3", edit.getText().toString());
        // Removes "4-3" (indices 6 to 8) from "987-654-3"; the watcher does not re-insert a
        // separator after a deletion.
        edit.getText().delete(6, 9);  // deleting is left alone
        assertEquals("987-65", edit.getText().toString());
    }

    /** Records which side of AbstractCallback an answer reaches. */
    private static class Probe extends AbstractCallback<String> {
        final List<String> calls = new ArrayList<>();

        @Override
        protected void onResultOK(Response<String> response) {
            calls.add("ok " + response.code());
        }

        @Override
        protected void onFail(String errorMessage) {
            calls.add("fail " + errorMessage);
        }
    }

    /**
     * Codes below 300 become successful responses with body "x" and all others become error
     * responses with an empty body; the status message "M" shows up in the failure text.
     */
    private static Response<String> answer(int code) {
        okhttp3.Response raw = new okhttp3.Response.Builder().code(code).message("M").protocol(Protocol.HTTP_1_1)
                .request(new Request.Builder().url("http://localhost/").build()).build();
        ResponseBody body = ResponseBody.create(MediaType.parse("text/plain"), "");
        return code < 300 ? Response.success("x", raw) : Response.error(body, raw);
    }

    @Test
    public void callbackPassesSuccessUnauthorizedAndRedirectsOnAndFailsTheRest() {
        Probe probe = new Probe();
        // 302 and 401 come in as error responses, yet the expected list shows them reaching
        // onResultOK; the Call argument is never needed, so null is passed.
        for (int code : new int[]{200, 201, 302, 401, 404, 500}) probe.onResponse(null, answer(code));
        probe.onFailure(null, new IOException("refused"));
        assertEquals(Arrays.asList("ok 200", "ok 201", "ok 302", "ok 401", "fail Error 404 M", "fail Error 500 M", "fail refused"), probe.calls);
    }

    @Test
    public void dataStoreKeepsObjectsAsJson() {
        Context context = RuntimeEnvironment.getApplication();
        // An absent key loads as null rather than as an empty list.
        assertNull(DataStore.load(context, "KEY_TEST", new TypeToken<List<String>>() {}.getType()));
        DataStore.save(context, "KEY_TEST", Arrays.asList("http://a/", "http://b/"));
        List<String> urls = DataStore.load(context, "KEY_TEST", new TypeToken<List<String>>() {}.getType());
        assertEquals(Arrays.asList("http://a/", "http://b/"), urls);
    }

    @Test
    public void linkClientKeepsRedirectsAndBaseUrlsEndInSlash() {
        Retrofit link = ApiClient.getRetrofitLink("http://localhost:5000");
        // The link client must report 3xx responses itself instead of following them, while the
        // login client keeps following them.
        assertFalse(((OkHttpClient) link.callFactory()).followRedirects());
        assertTrue(((OkHttpClient) ApiClient.getRetrofitLogin("http://localhost:5000").callFactory()).followRedirects());
        // A base URL given without a trailing slash comes back with one.
        assertEquals("http://localhost:5000/", link.baseUrl().toString());
        assertEquals(ApiClient.DEFAULT_SERVER_URL, ApiClient.getRetrofitUserOAuth().baseUrl().toString());
        // A null server argument falls back to DEFAULT_SERVER_URL.
        assertEquals(ApiClient.DEFAULT_SERVER_URL, ApiClient.getRetrofitMeeting(null).baseUrl().toString());
    }
}
