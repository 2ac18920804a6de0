/*
 * Posts a text body to an HTTP or HTTPS server and passes the reply to callbacks, either as a
 * string (sendJSON) or written into a file (downloadFile). Both paths run inside an AsyncTask and
 * share openConnection, which issues a POST and writes the body. The reply is read on the worker
 * thread, so listener callbacks run off the UI thread. Downloads are tracked by target path in a
 * synchronized map, so a repeated request for the same path joins the running task instead of
 * starting another.
 */
package com.so.network;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 发送JSON字符串 到 服务器
 */
public class SOHttp {

    /**
     * Encoding used for the request body bytes and named in the JSON content types below.
     */
    private static String charset = "UTF-8";
    /**
     * When true, the content type, body, target server and each reply are printed to standard
     * output.
     */
    public static boolean printJson = false;
    public static String BH_POST_CONTENT_TYPE = "application/x-www-form-urlencoded";
    public static String DEFAULT_JSON_CONTENT_TYPE = "application/x-javascript; charset=" + charset;
    /**
     * Within this class content_type is only printed; the Content-Type header actually sent is
     * BH_POST_CONTENT_TYPE.
     */
    public static String content_type = "application/x-javascript; charset=" + charset;

    /**
     * Opens a plain HTTP connection for the address; the context is not used. Opening does not
     * connect yet, so callers can still set the method and headers.
     */
    protected static HttpURLConnection genConn(Context context, String server) throws IOException {
        HttpURLConnection conn;
        URL url = new URL(server);
        conn = (HttpURLConnection) url.openConnection();
        return conn;
    }

    /**
     * Builds a POST connection that is ready to read. Flags and method are set before the body is
     * written, because they cannot change once the output stream is open. Returns null if opening,
     * configuring or writing fails, and callers treat null as a network error.
     */
    private static HttpURLConnection openConnection(Context context, String bodyToSend, String server) {
        HttpURLConnection conn = null;
        try {
            if(printJson) {
                System.out.println("CONTENT_TYEP ==>\n" + content_type);
                System.out.println("BODY SENT ==>\n" + bodyToSend);
                System.out.println("TO SERVER ==>\n" + server);
            }

            // https addresses get SOHttps's two-way connection; static genConn is not overridden.
            conn = server.startsWith("https:") ? SOHttps.genConn(context, server) : genConn(context, server);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);

            // A null or empty body sends a POST with no body and no length header. Content-Length
            // counts encoded bytes, not characters, so two Chinese characters count as 6 in UTF-8.
            if (bodyToSend != null && bodyToSend.length() > 0) {

                byte[] data = bodyToSend.getBytes(charset);
                conn.setRequestProperty("Content-Type", BH_POST_CONTENT_TYPE);
                conn.setRequestProperty("Content-Length",
                        String.valueOf(data.length));
                OutputStream out = conn.getOutputStream();
                out.write(data);
                out.flush();
                out.close();
            }

            return conn;

        } catch (IOException e1) {
            e1.printStackTrace();

        } catch (Exception e) {
            e.printStackTrace();

        }

        return null;
    }

    /**
     * Same as the five-argument form, with no response filter.
     */
    public static void sendJSON(final Context context, String server, final String json,
                                 final JSonResponse listener) {

        sendJSON(context, server, json, listener, null);
    }

    /**
     * On success err is null and json is the (optionally filtered) reply. An empty reply gives an
     * error text with an empty json, and a failed connection or read gives the network error text
     * with a null json.
     */
    public static void sendJSON(final Context context, final String server, final String json,
                                 final JSonResponse listener, final JSonFilter responseFilter) {

        new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(String... params) {

                HttpURLConnection conn = openConnection(context, json, server);
                if (conn != null) {
                    try {
                        BufferedReader reader = new BufferedReader(
                                new InputStreamReader(
                                        conn.getInputStream()));

                        // Lines are joined without their line breaks, so a reply "{\n\"a\":1\n}"
                        // arrives as "{\"a\":1}". The reader decodes with the platform default
                        // charset.
                        StringBuffer sb = new StringBuffer();
                        String line = "";
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }
                        if(printJson) {

                            System.out.println("JSON BACK ==>\n" + sb);
                        }

                        if(sb.length() == 0) {

                            listener.response("服务器出错，请联系管理员[返回为空]", "");
                        }
                        else {

                            if(responseFilter == null) {

                                listener.response(null, sb.toString());
                            }
                            else {

                                listener.response(null, responseFilter.filterJSON(sb.toString()));
                            }
                        }

                        // The connection is disconnected only on the success path, after the
                        // listener has run.
                        conn.disconnect();

                        return sb.toString();

                    } catch (IOException e1) {
                        e1.printStackTrace();

                    } catch (Exception e) {
                        e.printStackTrace();

                    }

                }

                // Reached when openConnection returned null or reading threw.
                listener.response("网络错误", null);

                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);


            }

        }.execute();
    }


    /**
     * Running downloads keyed by target file path. Entries are removed when a task finishes or
     * fails, so a later call for the same path starts a fresh download.
     */
    private static Map<String, MyDownloadTask> downloadTasks = Collections.synchronizedMap(new HashMap<String, MyDownloadTask>());
    public static void downloadFile(final Context context, final String server, final String json,
                                    final String fullPath, final FileDownloadListener listener) {

        // A repeat request for a path that is already downloading keeps the first task's server
        // and body and only swaps the listener.
        if(downloadTasks.containsKey(fullPath)) {
            MyDownloadTask task = downloadTasks.get(fullPath);
            task.setListener(listener);
        }
        else {
            MyDownloadTask task = new MyDownloadTask(json, server, fullPath, listener, context);
            downloadTasks.put(fullPath, task);
            task.execute();
        }
    }
    static private class MyDownloadTask extends AsyncTask<String, Void, String> {

        String json;
        String server;
        String fileFullPath;
        FileDownloadListener listener;
        Context context;

        /**
         * Bytes written so far and the total declared by the server, kept on the task so a
         * listener that joins late can be caught up.
         */
        int currentP;
        int totalP;

        public MyDownloadTask(String json, String server, String fileFullPath, FileDownloadListener listener, Context context) {
            this.json = json;
            this.server = server;
            this.fileFullPath = fileFullPath;
            this.listener = listener;
            this.context = context;
        }

        /**
         * The new listener replaces the old one and is told the current counts at once, for
         * example (2048, 5000) when 2048 bytes of a 5000-byte file have been written.
         */
        public void setListener(FileDownloadListener listener) {
            this.listener = listener;

            listener.onProgress(currentP, totalP);
        }

        @Override
        protected String doInBackground(String... params) {

            HttpURLConnection conn = openConnection(context, json, server);
            if (conn != null) {
                try {
                    InputStream is = conn.getInputStream();

                    // Only a positive Content-Length is downloaded; an unknown length (-1) or 0
                    // falls through to onError.
                    totalP = conn.getContentLength();
                    if(totalP > 0) {

                        int nRead;
                        FileOutputStream fos;
                        byte[] bytes = new byte[1024];
                        currentP =0;

                        File file = new File(fileFullPath);
                        // Missing parent folders are created first. An existing file is truncated
                        // and rewritten by the new FileOutputStream.
                        if(!file.exists()) {
                            File folder = file.getParentFile();
                            if(!folder.exists()) {
                                folder.mkdirs();
                            }
                            file.createNewFile();
                        }

                        fos = new FileOutputStream(file);
                        while ((nRead = is.read(bytes)) != -1) {
                            fos.write(bytes, 0, nRead);

                            // Progress is reported after every read of up to 1024 bytes. For
                            // example, a 2500-byte file reports 1024, 2048 and 2500 against a
                            // total of 2500.
                            currentP += nRead;
                            listener.onProgress(currentP, totalP);
                        }

                        // onDownloadDone is called before the stream is closed and before the task
                        // leaves downloadTasks.
                        listener.onDownloadDone(fileFullPath);
                        fos.close();

                        conn.disconnect();

                        downloadTasks.remove(fileFullPath);
                        return fileFullPath;
                    }
                    is.close();
                    conn.disconnect();

                } catch (IOException e1) {
                    e1.printStackTrace();

                } catch (Exception e) {
                    e.printStackTrace();

                }

            }

            listener.onError("网络错误");

            downloadTasks.remove(fileFullPath);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);


        }

    }
}
