/*
 * Downloads a video from a web page link in two stages while a progress dialog is shown.
 * doInBackground asks a resolver service for JSON about the page and takes the direct media URL,
 * the title and the extension to build a file name in the Movies directory. onPostExecute then
 * passes that URL to AndroidNetworking, whose progress callbacks drive the dialog's bar.
 * Completion, a download error, an unresolvable link or the dialog button each dismiss the dialog
 * and call the listener with the saved path or null. The cancel path also deletes the partial
 * file. The constructor also sets up an optional banner ad in the dialog.
 */
package com.media.zatashima.studio.controller;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;

import android.net.Uri;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.media.zatashima.studio.R;
import com.media.zatashima.studio.utils.AppUtils;
import com.media.zatashima.studio.view.NumberProgressBar;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.Scanner;
import java.util.TimeZone;

import org.json.JSONObject;

public class VideoDownloadTask extends AsyncTask<Void, Integer, String> {
    /**
     * Link-resolver hosts, the first used up to 12:59 UTC and the second after; a setting so that
     * runs and tests can point them at a local server (system properties studio.resolver.url1/2).
     */
    public static String[] resolverHosts = {System.getProperty("studio.resolver.url1", "http://fetch55.media.example"),
            System.getProperty("studio.resolver.url2", "http://fetch99.media.example")};

    /**
     * filePath is set only after the link resolves, so a cancel before then has no file to delete.
     */
    private String filePath = null, fileName;
    public interface DownloadListener{
        void onDownloaded(String filepath);
    }

    private final NumberProgressBar progressBar;
    private final String url, downloadDir;
    private final Dialog dialog;
    private final DownloadListener callback;

    public VideoDownloadTask(Context context, ExportDialogs dialogs, String videoPageUrl, DownloadListener callback) {
        // The resolver is picked by the UTC hour: 12:45 UTC gives hour 12 and index 0, while 13:00
        // gives index 1.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Date date = new Date();
        c.setTime(date);

        // the lookup server is picked by the UTC hour
        url = resolverHosts[c.get(Calendar.HOUR_OF_DAY)<=12 ? 0 : 1]+
                "/api/info?url="+Uri.encode(videoPageUrl);

        // The dialog button is routed to cancelDownload.
        dialog = dialogs.createDownloadLinkDialog(this::onDialogButtonClick);

        progressBar = dialog.findViewById(R.id.download_progress);

        AdView mAdView = dialog.findViewById(R.id.adView);
        if(AppUtils.showAds) {

            // The ad width in dp is the shorter screen side times the dialog_width percent,
            // divided by density. For example, 1080 px at 90 percent and density 3 gives 972 px,
            // or 324 dp.
            float sc = context.getResources().getDisplayMetrics().density;
            int wid_max = Math.min(context.getResources().getDisplayMetrics().widthPixels,
                    context.getResources().getDisplayMetrics().heightPixels);
            int wid = (int) (wid_max * (context.getResources().getInteger(R.integer.dialog_width) / 100f));

            // The size is set only when the view has none yet.
            if (mAdView.getAdSize() == null)
                mAdView.setAdSize(new AdSize((int) ((wid) / sc),
                        context.getResources().getInteger(R.integer.ads_size)));


        AppUtils.setAdUnitIdIfChanged(mAdView, AppUtils.getBannerAdUnitId(context, 0));

        AdRequest adRequest = new AdRequest.Builder().build();
        // Hides the banner when it fails to load or closes, and shows it once it loads.
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                mAdView.setVisibility(View.GONE);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError p0) {
                super.onAdFailedToLoad(p0);
                mAdView.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                mAdView.setVisibility(View.VISIBLE);
            }
        });
        mAdView.loadAd(adRequest);

            AppUtils.handleAdLoad(context, this, mAdView);

    }else mAdView.setVisibility(View.GONE);
        downloadDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
               + Environment.DIRECTORY_MOVIES;
        this.callback = callback;

    }

    /**
     * Stops both stages, the AsyncTask and the tagged network request, and then runs the shared
     * cleanup.
     */
    private void cancelDownload(){
        cancel(true);
        AndroidNetworking.cancel("downloadVideo");
        onDownloadCancelled();
    }

    /**
     * Shared cleanup for every failure path. The listener gets null so the caller can tell there
     * is no file.
     */
    private void onDownloadCancelled(){
        dialog.dismiss();
        if(filePath!=null) {
            File f_temp = new File(filePath);
            if (f_temp.isFile())
                f_temp.delete();
        }
        if(callback!=null) callback.onDownloaded(null);
    }

    private String readStream(InputStream is) {
        // The \A delimiter matches only at the start of input, so the whole body is read as one
        // token. An empty body gives an empty string.
        Scanner s = new Scanner(is).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    private void onDialogButtonClick(DialogInterface dialogInterface, int which){
        cancelDownload();
    }

    private void updateProgress(long downloadedBytes,
                                long totalBytes){
        // Percent done as a whole number: 5 MB of 20 MB gives 25.
        int progress = (int) ( (downloadedBytes * 100) / totalBytes );

        progressBar.setProgress(progress);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Void... voids) {

        HttpURLConnection urlConnection = null;
            try {
                urlConnection = (HttpURLConnection) new URL(url).openConnection();

                // Only HTTP 500 is handled here. Other error codes make getInputStream throw, and
                // the catch below returns null.
                int code = urlConnection.getResponseCode();
                if (code == 500) {
                    AppUtils.logException(new Exception("Server returned HTTP " + urlConnection.getResponseCode() + " " + urlConnection.getResponseMessage()));
                    return null;
                }
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                String result = readStream(in);
                in.close();
                JSONObject jobj = new JSONObject(result);

                String video_url = jobj.getJSONObject("info").get("url").toString();

                // Characters other than word characters, whitespace, dots and hyphens are removed.
                // For example, title "My: Clip?" with extension "mp4" becomes "My Clip.mp4".
                fileName = (jobj.getJSONObject("info").get("title").toString()
                      + "."+jobj.getJSONObject("info").get("ext").toString()).replaceAll("[^\\w\\s.-]","");
                filePath = downloadDir+"/"+fileName;
                return video_url;

            } catch (Exception e) {
                AppUtils.logException(e);
                return null;
            } finally {
                // The connection is closed on both the success path and the error path.
                if(urlConnection!=null) urlConnection.disconnect();
            }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if(result!=null){
            startDownload(result);
        }else{

            // a link that cannot be resolved ends like a failed download: the caller is told
            onDownloadCancelled();
        }
    }

    /**
     * The request carries the tag "downloadVideo" so that cancelDownload can stop it by name.
     */
    public void startDownload(String url){
        AndroidNetworking
                .download(url, downloadDir, fileName)
                .setTag("downloadVideo")
                .setPriority(Priority.HIGH)
                .build()
                .setDownloadProgressListener(this::updateProgress)
                .startDownload(new com.androidnetworking.interfaces.DownloadListener() {
                    @Override
                    public void onError(ANError anError) {
                        onDownloadCancelled();
                    }

                    @Override
                    public void onDownloadComplete() {
                        // The bar is forced to 100 before the dialog closes, in case the last
                        // progress callback fell short.
                        progressBar.setProgress(100);
                        dialog.dismiss();
                        if(callback!=null) callback.onDownloaded(filePath);
                    }
                });
    }

}
