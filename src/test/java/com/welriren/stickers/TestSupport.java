package com.welriren.stickers;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import catalog.CatalogServer;

/**
 * Starts the stand-in catalog server on a free port and points the app's "RemoteConfig" at it.
 */
public final class TestSupport {
    private TestSupport() {
    }

    public static CatalogServer startCatalog() throws IOException {
        CatalogServer server = CatalogServer.start(0, new File("stubs/catalog"));
        String base = "http://127.0.0.1:" + server.getPort();
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("RemoteConfig", Context.MODE_PRIVATE).edit()
                .putString("api_sticker_babai", base + "/api/")
                .putString("api_static_storage", base)
                .commit();
        return server;
    }

    /** Runs the main looper until the condition holds, for 10 seconds at most. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("condition not met in 10 s");
    }

    /** The texts of every TextView under view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
