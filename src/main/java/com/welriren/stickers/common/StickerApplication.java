/*
 * Sets up the image library at start and builds the catalog API on first request. The one
 * Application object sits in a static field so other classes reach the API through
 * getInstance().getStickerApi().
 */
package com.welriren.stickers.common;

import android.app.Application;
import android.content.Context;

import androidx.core.content.ContextCompat;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.welriren.stickers.R;
import com.welriren.stickers.external.fragment.StickerListFragment;

import api.StickerEngine;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds the one catalog API of the app. Its base URL is the "RemoteConfig" value
 * api_sticker_babai, else the bundled string.
 */
public class StickerApplication extends Application {
    /**
     * Set in onCreate; getInstance returns null before the application has been created.
     */
    private static StickerApplication instance;
    private StickerEngine stickerApi;

    public static StickerApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Java heap memory chunks: the default native ones need Fresco's native library.
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY).build());
    }

    public StickerEngine getStickerApi() {
        // The API is built once and cached, so the base URL is read only on this first call; a
        // later change to the stored value takes effect only in a new process.
        if (stickerApi == null) {
            String baseUrl = getSharedPreferences("RemoteConfig", Context.MODE_PRIVATE)
                    .getString(StickerListFragment.API_STICKER_BABAI, getString(R.string.api_sticker_babai));
            // Retrofit rejects a base URL without a trailing slash, so "base/api" becomes
            // "base/api/" and "groups" resolves to "base/api/groups". The main executor makes
            // enqueued callbacks run on the main thread, where they may touch views.
            stickerApi = new Retrofit.Builder()
                    .baseUrl(baseUrl.endsWith("/") ? baseUrl : baseUrl + "/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(ContextCompat.getMainExecutor(this))
                    .build()
                    .create(StickerEngine.class);
        }
        return stickerApi;
    }
}
