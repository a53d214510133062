/*
 * Downloads a sticker pack's tray image and all of its sticker images into a per-pack folder under
 * the app's external "Sticker" directory, then writes the pack JSON and asks WhatsApp to add the
 * pack. download() starts a TrayDownloadTask, which shows a progress dialog, empties the pack
 * folder and fetches the tray image. Its onPostExecute then starts one StickerImageDownloadTask
 * per sticker, passing each its list index as a string. The sticker tasks share the progress
 * counter, the downloadFailed flag and the dialog, and the task that brings progress up to the
 * sticker count runs the completion step. Base URLs come from the "RemoteConfig" shared preference
 * api_static_storage, falling back to the string resource of the same name.
 */
package com.welriren.stickers.external.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.welriren.stickers.R;
import com.welriren.stickers.external.activity.WhatsAppIntentHelper;
import com.welriren.stickers.external.helpers.StickerPackJsonWriter;
import com.welriren.stickers.external.helpers.StickerUtils;
import com.welriren.stickers.external.model.StickerItem;
import com.welriren.stickers.external.model.StickerPack;
import com.welriren.stickers.external.provider.StickerPackProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import tasks.PendingTask;

import org.json.JSONException;

public class StickerPackDownloader {
    private static final String TAG = "StickersDownloadTask";
    public static final String API_STATIC_STORAGE = "api_static_storage";
    /**
     * Counts finished sticker tasks, failed ones included. It is only changed in onPostExecute,
     * and completion runs when it equals the sticker count.
     */
    private int progress=0;
    /**
     * Set by the tray download or by any sticker download that throws. It is read once at
     * completion to decide between a failure toast and adding the pack.
     */
    private boolean downloadFailed=false;
    /**
     * Created in TrayDownloadTask.onPreExecute, so it exists before any sticker task can increment
     * or dismiss it.
     */
    private ProgressDialog downloadProgressDialoag;
    private final StickerPack stickerPack;
    private final Activity context;
    /**
     * True for sample downloads, which switch the tray and sticker URLs to the sample locations.
     */
    private final boolean isStickerDownload;
    @SuppressWarnings({"CanBeFinal", "unused"})
    private final List<PendingTask<?>> tasks = new java.util.ArrayList<>();

    public StickerPackDownloader(StickerPack stickerPack, Activity context, boolean isStickerDownlaod) {
        this.stickerPack = stickerPack;
        this.context = context;
        this.isStickerDownload=isStickerDownlaod;
    }

    /**
     * Canonicalises both paths and requires the child to lie strictly below base. For example,
     * base /x/Sticker with name "../a" resolves to /x/a, which lacks the prefix "/x/Sticker/", so
     * an IOException is thrown. The name "." resolves to base itself and is rejected too.
     */
    private static File resolveInside(File base, String name) throws IOException {
        File file = new File(base, name);
        String basePath = base.getCanonicalPath();
        if (!file.getCanonicalPath().startsWith(basePath + File.separator)) {
            throw new IOException("Invalid file name: " + name);
        }
        return file;
    }

    private void downloadFileWithBuffer(URLConnection connection,File file) throws IOException {

        // Try-with-resources closes both streams even when a read or write throws, though a partly
        // written file is left in place.
        try(BufferedInputStream inputStream = new BufferedInputStream(connection.getInputStream()); BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file))
        ) {

            int i = 0;

            byte[] bufferBytes = new byte[1024];

            // read returns -1 at end of stream, and with a 1024-byte buffer it otherwise returns
            // at least 1, so the loop copies every chunk.
            while((i = inputStream.read(bufferBytes)) > 0) {

                outputStream.write(bufferBytes, 0, i);

                outputStream.flush();

            }

        }

    }


    public void download(){
        // The cast needs getStickers() to return an ArrayList; any other List type throws
        // ClassCastException here.
        ArrayList<StickerItem> list = (ArrayList<StickerItem>) stickerPack.getStickers();
        new TrayDownloadTask().execute(list.toArray(new StickerItem[list.size()]));

    }
    public class TrayDownloadTask extends AsyncTask<StickerItem,Integer,String>{
        /**
         * Any exception is recorded and sets downloadFailed rather than propagating, so the
         * sticker downloads still start afterwards.
         */
        private void downloadTrayFileNew(String stickerUrl,File imageFile){
            try {
                URL url1 = new URL(stickerUrl + stickerPack.getTrayImageFile());

                // In sample mode the fixed name tray_Single.png is fetched from the given base
                // URL, but the image is still saved under the pack's own tray file name.
                URLConnection connection = (URLConnection) FirebasePerfUrlConnection.instrument(isStickerDownload?new URL(stickerUrl+"tray_Single.png").openConnection():url1.openConnection());
                File file = resolveInside(imageFile, stickerPack.getTrayImageFile());
                // An old tray file is removed before the new one is written.
                if (file.exists()) {
                    if (file.delete()) {
                        Log.d(TAG, "tray Image deleted");
                    }
                }
                downloadFileWithBuffer(connection, file);
            }catch (Exception e){
                downloadFailed=true;
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        private void setDownloadProgressDialoag(){
            downloadProgressDialoag =new ProgressDialog(context, R.style.PackLoaderDialog);
            downloadProgressDialoag.setTitle(context.getString(R.string.downloading));
            // The maximum equals the sticker count because each sticker task adds exactly one
            // step.
            downloadProgressDialoag.setMax(stickerPack.getStickers().size());
            downloadProgressDialoag.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            downloadProgressDialoag.setCancelable(false);
            // The negative button closes only the dialog. The download tasks keep running, and
            // completion still writes and adds the pack.
            downloadProgressDialoag.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.download_in_background), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    downloadProgressDialoag.dismiss();
                    Toast.makeText(context,R.string.completed_in_background,Toast.LENGTH_LONG).show();
                }
            });

            downloadProgressDialoag.show();
        }

        @Override
        protected String doInBackground(StickerItem... stickerItems) {
            // Uses mkdir rather than mkdirs, so each step creates one level and relies on its
            // parent already existing.
            File stickercDir =new File(context.getExternalFilesDir(null),"Sticker");
            if(!stickercDir.exists()){
                if(stickercDir.mkdir()){
                    Log.d(TAG, "Sticker dir created");
                }
            }
            File stickerFileStoreDir;
            try {
                // If the identifier would resolve outside the Sticker folder, the method returns
                // without fetching the tray. The sticker tasks still start afterwards, and each
                // one fails the same check, sets downloadFailed and is counted.
                stickerFileStoreDir = resolveInside(stickercDir, stickerPack.getIdentifier());
            } catch (IOException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                return null;
            }
            if(!stickerFileStoreDir.exists()){
                if(stickerFileStoreDir.mkdir()){
                    Log.d(TAG, "identifier dir created");
                }
            }
            // Clears files from an earlier download. A non-empty subfolder would fail to delete
            // and stay.
            final File[] files = stickerFileStoreDir.listFiles();
            if (files != null) {
                for (final File file : files) {
                    if(file.delete()){
                        Log.d(TAG,"sticker file deleted"+file.getPath());
                    }

                }
            }
            SharedPreferences sharedPreferences = context.getSharedPreferences("RemoteConfig", Context.MODE_PRIVATE);

            String STATIC_API_STR = sharedPreferences.getString("api_static_storage", context.getResources().getString(R.string.api_static_storage));
            String stickerUrl = STATIC_API_STR + "/stickers/whatsapp/" + stickerPack.getIdentifier() + "/";
            // Three tray sources are possible: the pack's own folder normally, samples/ for a
            // static sample, and animated-samples/ for an animated sample.
            if(isStickerDownload&&!stickerPack.isAnimatedStickerPack()){
                stickerUrl = STATIC_API_STR + "/stickers/whatsapp/samples/";
            }
            downloadTrayFileNew(isStickerDownload&&stickerPack.isAnimatedStickerPack()?STATIC_API_STR + "/stickers/whatsapp/animated-samples/":stickerUrl,stickerFileStoreDir);
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // The thread pool lets the sticker downloads run in parallel instead of one after
            // another on AsyncTask's default serial executor.
            for(int i=0;i<stickerPack.getStickers().size();i++){
                new StickerImageDownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,String.valueOf(i));
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setDownloadProgressDialoag();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            downloadProgressDialoag.incrementProgressBy(1);
        }
    }
    /**
     * Downloads the sticker whose index arrives as a decimal string in strings[0].
     */
    class StickerImageDownloadTask extends AsyncTask<String,Integer,String>{

        private void writeToJsonAndAddStickerPack(){
            // The dialog is not dismissed while the activity is finishing.
            if(!context.isFinishing()){
                downloadProgressDialoag.dismiss();
            }
            // A pack with a missing image is neither written nor handed on.
            if(downloadFailed){
                Toast.makeText(context,R.string.no_response_from_server,Toast.LENGTH_LONG).show();
                return;
            }
            // A JSON write error is recorded, but the pack is still logged and handed to WhatsApp.
            StickerPackJsonWriter jsonWriter =new StickerPackJsonWriter(stickerPack,context);
            try {
                jsonWriter.makeJsonFile();
            }catch (JSONException|IOException e){
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            Bundle bundle=new Bundle();
            bundle.putString("sticker_pack_name",stickerPack.getName());
            bundle.putString("sticker_pack_identifier",stickerPack.getIdentifier());
            StickerUtils.logEvents("sticker_pack_downloaded",bundle,context);
            StickerPackProvider.setMATCHER(stickerPack);
            WhatsAppIntentHelper whatsAppIntentHelper=new WhatsAppIntentHelper(context);
            whatsAppIntentHelper.addToWhatsApp.addStickerPackToWhatsApp(stickerPack.getIdentifier(), stickerPack.getName());

        }
        @Override
        protected String doInBackground(String... strings) {
            try {
                StickerItem stickerItem= stickerPack.getStickers().get(Integer.parseInt(strings[0]));
                SharedPreferences sharedPreferences = context.getSharedPreferences("RemoteConfig", Context.MODE_PRIVATE);

                String STATIC_API_STR = sharedPreferences.getString("api_static_storage", context.getResources().getString(R.string.api_static_storage));
                String stickerUrl = STATIC_API_STR + "/stickers/whatsapp/" + stickerPack.getIdentifier() + "/";
                // In sample mode the URL uses the sticker item's own pack identifier, while the
                // file still goes into the outer pack's folder.
                if(isStickerDownload){
                    stickerUrl = STATIC_API_STR + "/stickers/whatsapp/"+stickerItem.getPackIdentifier()+"/";
                }
                URL url = new URL(stickerUrl+stickerItem.getImageFile());
                URLConnection connection = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                File stickerDir=new File(context.getExternalFilesDir(null),"Sticker");
                File stickerIdentifierDirectory = resolveInside(stickerDir,stickerPack.getIdentifier());
                File file = resolveInside(stickerIdentifierDirectory,stickerItem.getImageFile());
                if(file.exists()){
                    if(file.delete()){
                        Log.d(TAG,"sticker file deleted");
                    }
                }
               downloadFileWithBuffer(connection, file);
                // The value passed is ignored, because onProgressUpdate always advances the dialog
                // by one.
                publishProgress(progress);
            }catch (Exception e){
                downloadFailed=true;
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // This runs on the main thread, so the shared counter needs no locking. Failed
            // downloads count too, so the completion step fires once all sticker tasks have ended,
            // and then reports a failure instead of adding the pack.
            progress++;
            // An exact equality check, so the completion step runs only when the last task to
            // finish brings the count up to the sticker count.
            if(progress==stickerPack.getStickers().size()){
                Log.d(TAG,String.valueOf(progress));
                writeToJsonAndAddStickerPack();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            downloadProgressDialoag.incrementProgressBy(1);
        }
    }

}
