/*
 * Downloads ad icons and interstitial media into the app's files directory, and reports when a
 * placement has enough cached elements. queueDownloads fills pendingDownloads with
 * identifier-to-URL entries. startDownload hands one entry at a time to DownloadService (before
 * Lollipop) or DownloadJobService (Lollipop and later). onReceiveResult removes finished entries,
 * picks the next one and retries later with a growing delay. The static helpers read the context
 * of the shared instance, so setContext must run before any of them. A one-shot NativeCallback
 * fires once the placement given to setNativeCallback has its required count of cached elements.
 */
package com.garsavex.gpcpkit;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

class FileManager implements DownloadResultReceiver.Receiver {

    public enum FileType {
        ICON,
        MEDIA
    }

    public interface NativeCallback {
        void kick();
    }

    private int state = -1; // last result code received from the download service, -1 before any
    /**
     * Position of the current entry within a snapshot of pendingDownloads' keys; the snapshot
     * order stays the same while the map is unchanged, so index+1 names the next key after a
     * failure.
     */
    private int currentIndex;
    /**
     * Milliseconds before onReceiveResult restarts the chain; queueDownloads resets it to 10, and
     * each delayed restart doubles it up to five minutes, e.g. 10, 20, 40 ... 300000.
     */
    private int retryDelay = 10;
    private ArrayList<PlacementElement> placementElements = null;
    private DownloadResultReceiver receiver;
    private String currentUrl;
    private String currentIdentifier;
    /**
     * Maps an identifier (the cache name without its last extension) to the URL string still to
     * fetch; an entry leaves the map when its file is written or a success result arrives.
     */
    private HashMap<String, String> pendingDownloads = new HashMap<>();
    /**
     * Number of cached elements isPlacementReady needs; it is read through the shared instance and
     * reset to 0 after the callback fires.
     */
    private int requiredCount = 0;
    private NativeCallback callback = null;
    /**
     * Shared instance whose context every static helper uses for paths.
     */
    public static FileManager instance = new FileManager();
    private Context context;
    private GPCPPlacement placement = null;

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Stores the context used for every file path and creates the result receiver; Handler() binds
     * it to the looper of the calling thread.
     */
    public void setContext(Context ctx) {
        context = ctx;
        receiver = new DownloadResultReceiver(new Handler());
        receiver.setReceiver(this);
    }

    /**
     * Arms a one-shot notification: after a later successful download, onReceiveResult calls kick
     * once the placement has requiredCount cached elements, then clears all three values.
     */
    public void setNativeCallback(NativeCallback callback, int requiredCount, GPCPPlacement placement) {
        this.requiredCount = requiredCount;
        this.callback = callback;
        this.placement = placement;
    }

    /**
     * An ad counts as cached when its icon file exists, and an interstitial when either its
     * portrait or its landscape media file exists; the interstitial's icon is not checked, and any
     * other element type is never cached.
     */
    public static boolean isElementCached(PlacementElement elmt) {
        if (elmt instanceof PlacementElementAd) {
            URL url = ((PlacementElementAd)elmt).ad.iconUrl;
            String fileName = mediaFileName(url, FileType.ICON);
            return isFileCached(fileName);
        }
        if (elmt instanceof PlacementElementInterstitial) {
            PlacementElementInterstitial interstitial = ((PlacementElementInterstitial)elmt);
            if (interstitial.getMedia().portrait != null) {
                String fileName = mediaFileName(interstitial.getMedia().portrait, FileType.MEDIA);
                if (isFileCached(fileName)) {
                    return true;
                }
            }
            if (interstitial.getMedia().landscape != null) {
                String fileName = mediaFileName(interstitial.getMedia().landscape, FileType.MEDIA);
                if (isFileCached(fileName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Counts cached elements in order and returns true as soon as the count reaches requiredCount;
     * with requiredCount 0 any non-empty list is ready at its first element, and an empty list is
     * never ready.
     */
    private static boolean isPlacementReady(GPCPPlacement placement) {
        ArrayList<PlacementElement> elements = PlacementManager.instance.getElements(placement);
        int nbReady = 0;
        for(PlacementElement elem : elements) {
            if (isElementCached(elem)) {
                ++nbReady;
            }
            if (nbReady >= instance.requiredCount) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null name, which mediaFileName gives for a null URL, counts as not cached.
     */
    public static boolean isFileCached(String fileName) {
        if (fileName != null) {
            File file = new File(resolveFile(FileManager.instance.context, "media"), fileName);
            return file.exists();
        }
        return false;
    }

    /**
     * Decodes the cached file under its mediaFileName name; BitmapFactory returns null when the
     * file is missing or cannot be decoded.
     */
    public static Bitmap loadBitmapFromUrl(URL url, FileType fileType) {
        File file = new File(resolveFile(FileManager.instance.context, "media"), mediaFileName(url, fileType));
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    public static Bitmap loadBitmap(String fileName) {
        File file = new File(resolveFile(FileManager.instance.context, "media"), fileName);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    /**
     * Returns the absolute path when the cached name for the orientation's URL ends in "mp4", and
     * a decoded Bitmap otherwise, so callers must check the returned type.
     */
    public static Object loadMedia(PlacementElementInterstitial interstitial, int orientation) {
        URL url = interstitial.getMedia().getFileUrl(orientation);
        File file = new File(resolveFile(FileManager.instance.context, "media"), mediaFileName(url, FileType.MEDIA));
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        FileManager.listFilesRecursive(new File(resolveFile(FileManager.instance.context, "media"), "media/"), 0);
        if (file.getName().endsWith("mp4")) {
            return file.getAbsolutePath();
        }
        else {
            return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        }
    }

    public static void listFilesRecursive(File root, int tabIndex) {
        String tabStr = "";
        for(int i = 0; i < tabIndex; ++i) {
            tabStr += " ";
        }
        if(root.listFiles() != null && root.listFiles().length > 0) {
            for(int i = 0; i < root.listFiles().length; ++i) {
                listFilesRecursive(root.listFiles()[i], tabIndex+1);
            }
        }
    }

    /**
     * Builds a path directly under the app's private files directory; "media" gives the base that
     * holds every cached file here.
     */
    public static File resolveFile(Context context, String fileName) {
        String rootDir = context.getFilesDir().getPath();
        return new File(rootDir + File.separator + fileName);
    }

    /**
     * Uses the URL's path plus query: for a path /a/b.png an icon becomes "logo_/a/b.png" and
     * media "media/a/b.png", so icons and media sit in separate subdirectories of the media base.
     */
    public static String mediaFileName(URL url, FileType fileType) {
        if (url != null) {
            String urlpath = url.getFile();
            return fileType == FileType.ICON ? "logo_" + urlpath : "media" + urlpath;
        }
        return null;
    }

    /**
     * Rejects any name whose canonical path leaves the media base; a URL path of /../../x gives
     * media/../../x, which resolves outside the base and throws IOException.
     */
    private static File mediaFileInBase(Context context, URL url, FileType fileType) throws IOException {
        File base = resolveFile(context, "media");
        File file = new File(base, mediaFileName(url, fileType));
        String basePath = base.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Invalid media path: " + url);
        }
        return file;
    }

    /**
     * Creates each directory prefix of the cache name, skipping segments that contain a dot, which
     * are taken as file names; "media/a/b.png" creates media/ and then media/a/. A dotted
     * directory segment is still created through mkdirs when a later segment has no dot.
     */
    private static void createMediaDirs(Context context, URL url, FileType fileType) {
        String filename = mediaFileName(url, fileType);
        String[] pathElem = filename.split("/");
        for(int i = 0; i < pathElem.length; ++i) {
            if (pathElem[i].contains(".") == false) {
                String dir = "";
                for(int j = 0; j <= i; ++j) {
                    dir += pathElem[j] + "/";
                }
                File dirPath = new File(resolveFile(context, "media"), dir);
                if (!dirPath.exists()) {
                    dirPath.mkdirs();
                }
            }
        }
    }

    /**
     * Writes the bitmap as PNG at quality 100 under its cache name; if the file already exists
     * nothing is written and neither callback runs, and a path outside the media base runs
     * onError.
     */
    public void saveBitmap(URL url, Bitmap bitmap, FileType fileType, Runnable onSave, Runnable onError) {
        File file;
        try {
            file = mediaFileInBase(context, url, fileType);
        } catch (IOException e) {
            e.printStackTrace();
            if (onError != null) {
                onError.run();
            }
            return;
        }
        createMediaDirs(context, url, fileType);
        if (!file.exists()) {
            try {
                FileOutputStream out = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();
                if (onSave != null) {
                    onSave.run();
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (onError != null) {
                    onError.run();
                }
            }
        }
    }

    /**
     * Image media gives key "image" with the decoded bitmap, and video gives "video" with the file
     * path and "icon" with the ad's decoded icon; both add "object" with the ad. A null URL or
     * another media type returns null.
     */
    public static HashMap<String, Object> buildMediaMap(PlacementElementInterstitial interstitial, int orientation) {
        PlacementElementInterstitial.MediaType type = interstitial.getMedia().mediaTypeFor(orientation);
        URL url = interstitial.getMedia().getFileUrl(orientation);
        HashMap<String, Object> result = new HashMap<>();
        if (url != null) {
            if (type == PlacementElementInterstitial.MediaType.image) {
                File file = new File(resolveFile(FileManager.instance.context, "media"), mediaFileName(url, FileType.MEDIA));
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                result.put("image", BitmapFactory.decodeFile(file.getAbsolutePath(), options));
            } else if (type == PlacementElementInterstitial.MediaType.video) {
                String fileName = mediaFileName(url, FileType.MEDIA);
                File file = new File(resolveFile(FileManager.instance.context, "media"), fileName);
                String fileBanner = mediaFileName(interstitial.ad.iconUrl, FileType.ICON);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                result.put("video", file.getAbsolutePath());
                result.put("icon", BitmapFactory.decodeFile(new File(resolveFile(FileManager.instance.context, "media"), fileBanner).getAbsolutePath(), options));
            } else {
                return null;
            }
            result.put("object", interstitial.ad);
            return result;
        }
        return null;
    }

    /**
     * Fetches url into its cache file, choosing ICON or MEDIA naming from the "logo_" prefix that
     * queueFile's names carry for icons. An existing file is left as it is and no callback runs. A
     * failure while writing deletes the partial file and runs onError without moving on, while an
     * earlier failure (invalid path, connection) runs onError and starts the entry after curIndex.
     */
    public void downloadFile(URL url, String identifier, int curIndex, Runnable onSave, Runnable onError) {
        HttpURLConnection connection;
        try {
            // Icons are queued under their ICON name ("logo_..."), media under their MEDIA name.
            FileType fileType = identifier.startsWith("logo_") ? FileType.ICON : FileType.MEDIA;
            File file = mediaFileInBase(context, url, fileType);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.connect();

            createMediaDirs(context, url, fileType);

            if (!file.exists()) {
                try (FileOutputStream out = new FileOutputStream(file)) {
                    connection.getResponseCode();
                    InputStream inputStream = connection.getInputStream();
                    byte[] buffer = new byte[1024];
                    int bufferLength = 0;
                    while((bufferLength = inputStream.read(buffer)) != -1) {
                        out.write(buffer, 0, bufferLength);
                    }
                    out.close();
                    inputStream.close();
                    GPCPLogs.log("File downloaded : " + url,  GPCPLogs.LogLevel.HIGH);
                    pendingDownloads.remove(identifier);
                    if (onSave != null) {
                        onSave.run();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    GPCPLogs.log("Failed to download file " + url.toString(), GPCPLogs.LogLevel.HIGH);
                    // A partial file would count as cached and never be downloaded again.
                    file.delete();
                    if (onError != null) {
                        onError.run();
                    }
                }
            }
            connection.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
            GPCPLogs.log("Failed to download file " + url.toString(), GPCPLogs.LogLevel.HIGH);
            if (onError != null) {
                onError.run();
            }
            startDownload(curIndex+1);
        }
    }

    /**
     * Replaces the element list and queues every uncached file the elements need; the chain starts
     * only if nothing was pending before this call, otherwise the running chain sees the new
     * entries because startDownload snapshots the map on each call.
     */
    public void queueDownloads(ArrayList<PlacementElement> elements) {
        placementElements = elements;
        ArrayList<String> fileToPick = new ArrayList<>();
        retryDelay = 10;
        // Checked before queueing, since the loop below adds entries.
        Boolean alreadyRunning = pendingDownloads.size() != 0;
        for(int i = 0; i < elements.size(); ++i) {
            PlacementElement elem = elements.get(i);
            if (elem instanceof PlacementElementAd) {
                PlacementElementAd ad = (PlacementElementAd) elem;
                fileToPick.add(queueFile(ad.ad.iconUrl, FileType.ICON));
            } else if (elem instanceof PlacementElementInterstitial) {
                PlacementElementInterstitial interstitial = (PlacementElementInterstitial) elem;
                // Both file URLs of the interstitial are queued, portrait and landscape.
                URL url = interstitial.getMedia().getFileUrl(Configuration.ORIENTATION_PORTRAIT);
                if (url != null) {
                    fileToPick.add(queueFile(url, FileType.MEDIA));
                }
                url = interstitial.getMedia().getFileUrl(Configuration.ORIENTATION_LANDSCAPE);
                if (url != null) {
                    fileToPick.add(queueFile(url, FileType.MEDIA));
                }
                // The app page shows the promoted app's icon beside the media.
                queueFile(interstitial.ad.iconUrl, FileType.ICON);
            }
        }
        if (alreadyRunning == false) {
            startQueue();
        }
    }

    /**
     * Queues the file at url under its name without extension, unless it is cached or already
     * pending, and returns its file name.
     */
    private String queueFile(URL url, FileType type) {
        // Strips the last extension to form the key: "media/a/b.png" becomes "media/a/b". Two URLs
        // that differ only in extension share one entry, and the URL queued first is kept.
        String fileName = mediaFileName(url, type);
        String identifier = fileName.replaceFirst("\\.[^./]*$", "");
        if (!isFileCached(fileName) && !pendingDownloads.containsKey(identifier)) {
            pendingDownloads.put(identifier, url.toString());
        }
        return fileName;
    }

    /**
     * Stamps DownloadService.originTime, then starts from the first key unless state is already 0,
     * which both this method and a result code 0 set.
     */
    private void startQueue() {
        DownloadService.originTime = System.currentTimeMillis();
        if (state != 0) {
            state = 0;
            startDownload(0);
        }
    }

    public String getCurrentIdentifier() {
        return currentIdentifier;
    }

    public String getCurrentUrl() {
        return currentUrl;
    }

    public DownloadResultReceiver getReceiver() {
        return receiver;
    }

    /**
     * Fetches the key at index in a fresh snapshot of the pending keys; an empty map returns at
     * once.
     */
    private void startDownload(int index) {
        if (pendingDownloads.size() == 0) {
            return ;
        }

        ArrayList<String> keys = new ArrayList<String>(pendingDownloads.keySet());
        // An index past the end (every remaining download failed) ends the chain. The failed
        // entries are dropped so the next queueDownloads queues them again and restarts it.
        if (keys.size() <= index) {
            pendingDownloads.clear();
            return ;
        }
        // The job built below carries no extras, unlike the intent; the current URL, identifier
        // and receiver stay readable through the getters.
        currentIndex = index;
        currentIdentifier = keys.get(index);
        currentUrl = pendingDownloads.get(currentIdentifier);
        try {
            // throws if the URL is malformed
            new URL(currentUrl);
            GPCPLogs.log("-------------------", GPCPLogs.LogLevel.HIGH);
            GPCPLogs.log("-------------------", GPCPLogs.LogLevel.HIGH);
            GPCPLogs.log("Try to download: " + currentIdentifier + " - " + pendingDownloads.get(currentIdentifier), GPCPLogs.LogLevel.HIGH);

            // A new receiver per download, bound to the calling thread's looper, replaces the one
            // from setContext.
            receiver = new DownloadResultReceiver(new Handler());
            receiver.setReceiver(this);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                // A fixed job id means each schedule call replaces any job from an earlier
                // download still waiting.
                int id = 1235;
                JobScheduler jobScheduler = (JobScheduler)context
                        .getSystemService(Context.JOB_SCHEDULER_SERVICE);
                if (jobScheduler != null) {
                    JobInfo.Builder builder = new JobInfo.Builder(id, new ComponentName(context,
                            DownloadJobService.class));
                    builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                    jobScheduler.schedule(builder.build());
                }
            } else {
                // Before Lollipop the service gets everything in the intent: URL, receiver, index
                // and identifier.
                final Intent intent = new Intent(Intent.ACTION_SYNC, null, context,
                        DownloadService.class);
                intent.putExtra("url", currentUrl);
                intent.putExtra("receiver", receiver);
                intent.putExtra("index", index);
                intent.putExtra("identifier", currentIdentifier);
                context.startService(intent);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Result codes: 0 marks the chain running, 1 is a finished entry, 2 is a failure that moves on
     * to index+1; other codes are ignored.
     */
    @Override
    public void onReceiveResult(int resultCode, Bundle result) {
        switch (resultCode) {
            case 0:
                    state = 0;
                    break;
            case 1:
                    state = 1;
                    int index = result.getInt("index");
                    String identifier = result.getString("identifier");
                    pendingDownloads.remove(identifier);
                    // Snapshot taken after the removal, so keys holds only the entries still
                    // pending.
                    ArrayList keys = new ArrayList<String>(pendingDownloads.keySet());
                    // Only checked while setNativeCallback has armed it; clearing the values
                    // afterwards makes kick run at most once per arming.
                    if (placement != null && callback != null) {
                        boolean isReady = isPlacementReady(placement);
                        if (isReady) {
                            callback.kick();
                            callback = null;
                            placement = null;
                            requiredCount = 0;
                        }
                    }

                    // Compares the finished index with the remaining count: with {a, b} pending
                    // and a at 0 done, one entry is left and 0 == 0, so the chain restarts after
                    // retryDelay; with {a, b, c} and c at 2 done, two are left, 2 != 1, and
                    // startDownload(0) runs at once.
                    if (index == keys.size()-1) {
                        if (pendingDownloads.size() > 0) {
                            long delay = retryDelay;
                            // Posted on the main looper, so the restart runs on the main thread
                            // whichever thread delivered the result.
                            new android.os.Handler(context.getMainLooper()).postDelayed(
                                    new Runnable() {
                                        public void run() {
                                            startDownload(0);
                                        }
                                    },
                                    delay);
                            retryDelay = (int) Math.min(delay * 2, 5 * 60000);
                        } else {
                            GPCPLogs.log("Finish to download files", GPCPLogs.LogLevel.HIGH);
                        }
                    } else {
                        if (pendingDownloads.size() > 0) {
                            startDownload(0);
                        }
                    }
                    break;
            // The failed entry stays pending and the next key is tried; past the last key
            // startDownload clears the map.
            case 2:
                    state = 2;
                    startDownload(result.getInt("index")+1);
                break;
        }
    }
}
