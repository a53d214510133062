/*
 * Builds WhatsApp's add-sticker-pack intent from a pack identifier, name and provider authority,
 * and starts it from the held activity to get a result.
 */
package com.welriren.stickers.external.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.widget.Toast;

import com.welriren.stickers.external.provider.StickerPackProvider;

/**
 * Asks WhatsApp to add a pack that the given provider authority serves.
 */
public class WhatsAppIntentHelper {
    /**
     * Request code under which the answer reaches the activity's onActivityResult.
     */
    public static final int ADD_PACK = 200;
    private final Activity context;
    private final String authority;

    public interface AddToWhatsApp {
        void addStickerPackToWhatsApp(String identifier, String stickerPackName);
    }

    public WhatsAppIntentHelper(Activity activity) {
        // Defaults to this app's own provider authority.
        this(activity, StickerPackProvider.AUTHORITY);
    }

    public WhatsAppIntentHelper(Activity activity, String authority) {
        this.context = activity;
        this.authority = authority;
    }

    public AddToWhatsApp addToWhatsApp = new AddToWhatsApp() {
        @Override
        public void addStickerPackToWhatsApp(String identifier, String stickerPackName) {
            // The action and extra names are the ones WhatsApp's sticker intent expects; the
            // authority tells WhatsApp which provider to query for the pack.
            Intent intent = new Intent("com.whatsapp.intent.action.ENABLE_STICKER_PACK");
            intent.putExtra("sticker_pack_id", identifier);
            intent.putExtra("sticker_pack_authority", authority);
            intent.putExtra("sticker_pack_name", stickerPackName);
            try {
                context.startActivityForResult(intent, ADD_PACK);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, "WhatsApp is not installed", Toast.LENGTH_LONG).show();
            }
        }
    };
}
