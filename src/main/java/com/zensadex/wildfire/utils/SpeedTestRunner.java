/*
 * Measures download and then upload throughput against a speed-test server using a private,
 * cache-less Volley queue, and reports the results as local broadcasts. runTest queues the first
 * download. Each DownloadListener either queues the next larger file or averages the speeds and
 * starts uploading the files it saved, reusing the same positions. UploadListener chains in the
 * same way and broadcasts the final figures. The queue, broadcast manager, files directory and
 * running speed sums are static and shared, so initialize or runTest must run before any request,
 * and overlapping runs would mix the sums. Any request error cancels everything, broadcasts a
 * cancelled completion and deletes the saved files.
 */
package com.zensadex.wildfire.utils;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.zensadex.wildfire.App;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SpeedTestRunner {

    private static String TAG = SpeedTestRunner.class.getSimpleName();
    /**
     * The base URL comes from the wildfire.speedtest.url system property with a fallback, read
     * once when the class loads.
     */
    private static final String uploadUrl = System.getProperty("wildfire.speedtest.url", "http://speedtest.example") + "/upload/uploadfile";
    /**
     * One value per position, sent as the x-amz-content-sha256 header with the upload of that
     * position's file. headers, sizes, downloadUrls and filenames are parallel arrays and must
     * keep the same length and order.
     */
    private static final String[] headers = new String[]{
            "ee45f4b8e7ed84b466e8567803ebba7e9b15b176e8f81c871ac8ca67424af16f",
            "2a476d0f3b06b171f9a83218e86887b69d751934e8e0201f89a0caf7d7dd6df6",
            "3fb751040b4dcd4cef513fd5f75495cecc5e9045ad6781867abbba7c9779caf0",
            "4e5c9c9146c02b4e576a40031b244149fcfb3eac72851ce8e09613d49fcbe06a"};
    /**
     * Byte counts of 1, 5, 10 and 25 MiB (1048576 = 1024 × 1024), used both as the upload buffer
     * length and as the numerator of each speed.
     */
    private static final int[] sizes = new int[]{1048576, 5242880, 10485760, 26214400};
    private static final int nFiles = sizes.length;
    private static final String[] downloadUrls = new String[]{System.getProperty("wildfire.speedtest.url", "http://speedtest.example") + "/download/download1Mb.txt",
            System.getProperty("wildfire.speedtest.url", "http://speedtest.example") + "/download/download5Mb.txt",
            System.getProperty("wildfire.speedtest.url", "http://speedtest.example") + "/download/download10Mb.txt",
            System.getProperty("wildfire.speedtest.url", "http://speedtest.example") + "/download/download25Mb.txt"};
    private static final String[] filenames = {"speedtest1Mb.bin",
            "speedtest5Mb.bin",
            "speedtest10Mb.bin",
            "speedtest25Mb.bin"};
    private static RequestQueue queue = null;
    private static LocalBroadcastManager localBroadcastManager = null;
    private static File filesDir = null;
    private static double downloadSpeed = 0.0;
    private static double uploadSpeed = 0.0;
    /**
     * Stays true until initialize runs, and while true it caps downloads at the first three files.
     */
    private static boolean isLowMemoryDevice = true;

    /**
     * Refreshes the low-memory flag, broadcast manager and files directory on every call, but
     * builds the queue only once.
     */
    public static void initialize(Context context) {
        isLowMemoryDevice = Util.isLowRamDevice(context);
        VolleyLog.DEBUG = false;
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
        filesDir = context.getFilesDir();

        if (queue == null) {

            // NoCache makes every file really cross the network, so the timings reflect transfer
            // rather than cache hits.
            queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
        }
    }

    /**
     * The sums are reset and the queue is started on every run, because cancelAllRequests stops
     * the queue but leaves it non-null.
     */
    public static void runTest() {
        if (queue == null) {
            initialize(App.mContext);
        }
        downloadSpeed = 0.0;
        uploadSpeed = 0.0;
        queue.start();
        queue.add(new DownloadRequest(0));
    }

    /**
     * A filter that accepts every request cancels all pending ones; stopping afterwards halts the
     * dispatchers until runTest starts them again.
     */
    public static void cancelAllRequests() {
        if (queue != null) {
            queue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
            queue.stop();
        }
    }

    /**
     * Returns bytes per second: 1048576 bytes in 500 ms gives 1048576 / 0.5 = 2097152. A time of 0
     * gives Infinity under double division.
     */
    private static double calculateSpeed(int size, long timeMs) {
        return size / (timeMs / 1000.0D);
    }

    /**
     * Shared by every upload and download request, so a failure at any stage ends the whole test.
     */
    private final static Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.e(TAG, error.toString());
            error.printStackTrace();
            cancelAllRequests();
            Intent intent = new Intent("broadcast_speedtest_complete");
            intent.putExtra("cancelled", true);
            localBroadcastManager.sendBroadcast(intent);

            // All four names are attempted whether or not the files exist; File.delete simply
            // returns false for missing ones.
            for (String filename : filenames) {
                File file = new File(filesDir, filename);
                file.delete();
            }
        }
    };

    /**
     * position is the file being uploaded; maxPosition is the last index the download phase
     * reached, so only files that exist on disk are uploaded.
     */
    private static class UploadListener implements Response.Listener<Long> {

        int position;
        int maxPosition;

        public UploadListener(int position, int maxPosition) {
            this.position = position;
            this.maxPosition = maxPosition;
        }

        @Override
        public void onResponse(final Long response) {
            uploadSpeed += calculateSpeed(sizes[position], response);
            // Chains only while a transfer took under 5000 ms and downloaded files remain. For
            // example, downloads that stopped at position 2 lead to uploads 0, 1 and 2, provided
            // each is fast.
            if (response < 5000L && position < maxPosition) {
                queue.add(new UploadRequest(position + 1, maxPosition));
            } else {
                // Averages the per-file speeds rather than dividing total bytes by total time;
                // positions 0..position give position + 1 samples.
                uploadSpeed = uploadSpeed / (position + 1);

                // Uses the same action as the download-phase broadcast, but this one carries both
                // download and upload extras.
                Intent intent = new Intent("broadcast_speedtest_complete");
                intent.putExtra("download", downloadSpeed);
                intent.putExtra("upload", uploadSpeed);

                localBroadcastManager.sendBroadcast(intent);
            }
            // Each uploaded file is deleted whether the chain continues or ends.
            File file = new File(filesDir, filenames[position]);
            file.delete();
        }
    }

    private static class UploadRequest extends Request<Long> {

        int position;
        int maxPosition;

        public UploadRequest(int position, int maxPosition) {
            super(Method.PUT, uploadUrl, errorListener);
            setShouldCache(false);
            // A 15 s timeout with zero retries, so a slow transfer fails through errorListener
            // instead of repeating.
            final DefaultRetryPolicy policy = new DefaultRetryPolicy(15000, 0, 1.0f);
            setRetryPolicy(policy);
            Log.d(TAG, "Queueing PUT to " + uploadUrl);
            this.position = position;
            this.maxPosition = maxPosition;
        }

        /**
         * Priority values. Requests will be processed from higher priorities to
         * lower priorities, in FIFO order.
         */
        @Override
        public Priority getPriority() {
            return Priority.IMMEDIATE;
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            Map<String, String> params = new HashMap<>();
            params.put("x-amz-content-sha256", headers[position]);
            return params;
        }

        @Override
        public byte[] getBody() throws AuthFailureError {
            // The buffer is sized to the expected file length and filled from the file the
            // download at the same position saved.
            byte[] bytes = new byte[sizes[position]];
            File file = new File(filesDir, filenames[position]);
            try {
                FileInputStream fis = new FileInputStream(file);
                fis.read(bytes);
                fis.close();


            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                // A missing file cancels the request and routes an error to errorListener; the
                // zero-filled buffer is still returned.
                cancel();
                deliverError(new VolleyError("Could not find file at position " + String.valueOf(position)));
            }
            return bytes;
        }

        @Override
        public String getBodyContentType() {
            return "text/plain";
        }

        @Override
        protected Response<Long> parseNetworkResponse(NetworkResponse response) {
            // Volley's measured network time is the duration that UploadListener turns into a
            // speed.
            long networkTimeMs = response.networkTimeMs;
            int statusCode = response.statusCode;
            Log.d(TAG, "Received PUT response " + statusCode + " from " + uploadUrl + " in " + networkTimeMs);
            return Response.success(networkTimeMs, HttpHeaderParser.parseCacheHeaders(response));
        }

        @Override
        protected void deliverResponse(Long response) {
            // Responses that arrive after cancelAllRequests are dropped, so no further request is
            // chained.
            if (!isCanceled()) {
                new UploadListener(position, maxPosition).onResponse(response);
            }
        }
    }


    private static class DownloadListener implements Response.Listener<Long> {

        int position;

        public DownloadListener(int position) {
            this.position = position;
        }

        @Override
        public void onResponse(final Long response) {
            downloadSpeed += calculateSpeed(sizes[position], response);
            // Moves on only if the file took under 5000 ms, it is not the last file, and it is not
            // the third file on a low-memory device. For example, a fast position 2 on a
            // low-memory device stops here, averages 3 samples and uploads positions 0 to 2.
            if (response < 5000L && position < nFiles - 1 && !(isLowMemoryDevice && position == 2)) {
                queue.add(new DownloadRequest(position + 1));
            } else {
                downloadSpeed = downloadSpeed / (position + 1);
                // Passing position as maxPosition limits the uploads to files that were actually
                // downloaded.
                queue.add(new UploadRequest(0, position));
                // This first completion broadcast carries only download; receivers tell it apart
                // from the final one by the missing upload extra.
                Intent intent = new Intent("broadcast_speedtest_complete");
                intent.putExtra("download", downloadSpeed);
                localBroadcastManager.sendBroadcast(intent);
            }
        }
    }

    private static class DownloadRequest extends Request<Long> {

        int position;

        public DownloadRequest(int position) {
            // position must be in 0..3 because it indexes the parallel arrays directly.
            super(Method.GET, downloadUrls[position], errorListener);
            setShouldCache(false);
            final DefaultRetryPolicy policy = new DefaultRetryPolicy(15000, 0, 1.0f);
            setRetryPolicy(policy);
            Log.d(TAG, "Queueing GET to " + downloadUrls[position]);
            this.position = position;
        }

        /**
         * Priority values.  Requests will be processed from higher priorities to
         * lower priorities, in FIFO order.
         */
        @Override
        public Priority getPriority() {
            return Priority.IMMEDIATE;
        }

        @Override
        protected Response<Long> parseNetworkResponse(NetworkResponse response) {
            long networkTimeMs = response.networkTimeMs;
            int statusCode = response.statusCode;
            Log.d(TAG, "Received GET response " + statusCode + " from " + downloadUrls[position] + " in " + networkTimeMs + " size " + response.data.length);
            // Saves the body on Volley's worker thread so the upload phase can send it; a write
            // failure is only logged, and if the file is then missing, getBody reports an error.
            File file = new File(filesDir, filenames[position]);
            try {
                FileOutputStream fos = new FileOutputStream(file);
                try {
                    fos.write(response.data);
                    fos.flush();
                } finally {
                    fos.close();
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
            return Response.success(networkTimeMs, HttpHeaderParser.parseCacheHeaders(response));
        }

        @Override
        protected void deliverResponse(Long response) {
            if (!isCanceled()) {
                new DownloadListener(position).onResponse(response);
            }
        }
    }
}
