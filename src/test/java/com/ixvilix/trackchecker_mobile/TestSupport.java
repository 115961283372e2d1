package com.ixvilix.trackchecker_mobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stubs.StubServer;

/** Shared steps of the tests: the stand-in server, tracks in the database, the message bus */
public final class TestSupport {
    private TestSupport() {
    }

    public static TC_Application app() {
        return (TC_Application) RuntimeEnvironment.getApplication();
    }

    /** Starts the stand-in server on a free port serving dir, and points the app at it */
    public static HttpServer startStub(File dir) throws IOException {
        HttpServer server = StubServer.start(0, dir);
        Prefs.putString(Prefs.KEY_SERVER_OVERRIDE, "http://127.0.0.1:" + server.getAddress().getPort());
        return server;
    }

    public static long addTrack(String trackNos, String sids) {
        ContentValues values = new ContentValues();
        values.put("title", "Parcel " + trackNos);
        values.put("tracknos", trackNos);
        values.put("sids", sids);
        return app().dbHelper.getWritableDatabase().insertOrThrow("tracks", null, values);
    }

    /** Records the messages of the application's message bus */
    public static List<Message> recordMessages() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        List<Message> messages = new CopyOnWriteArrayList<>();
        app().registerHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(Message.obtain(msg));
            }
        });
        return messages;
    }

    public static boolean has(List<Message> messages, int what) {
        return messages.stream().anyMatch(m -> m.what == what);
    }

    /** Runs the main looper while background threads work, until the condition holds */
    public static void runUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(10);
        }
        fail("timed out");
    }
}
