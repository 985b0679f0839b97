/*
 * Uploads one file as a hand-written HTTP POST over a plain socket on an AsyncTask worker thread.
 * The request header is built from the login's cookies and from a host, port and path taken from
 * urlheader plus the stored user URL. The file follows in 5120-byte chunks, and each chunk's size
 * is posted to the handler as progress. The response body is parsed as JSON, and the outcome text
 * is sent as a final message. stop() asks the chunk loop to end early.
 */
package com.dorvaza.network;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dorvaza.pem.UserBaseInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadHelper extends AsyncTask<File, Integer, String> {
    Handler handler;
    private String ret = null;
    /**
     * Volatile because stop() writes it from another thread while the worker loop reads it before
     * every chunk.
     */
    private volatile boolean cancle = false;
    private boolean process = false;
    private UserBaseInfo mUserBaseInfo;

    public UploadHelper(Handler handler, UserBaseInfo userBaseInfo) {
        this.handler = handler;
        mUserBaseInfo = userBaseInfo;
    }

    public void stop() {
        cancle = true;
    }

    public boolean isUploading() {
        return process;
    }

    @Override
    protected String doInBackground(File... params) {
        process = true;
        Socket s = null;
        FileInputStream fstStream = null;
        try {
            // Built as name=value pairs, each ending in ';', e.g. 'sid=ab;lang=zh;'. An empty
            // store leaves the Cookie header empty.
            String cookies = "";
            CookieStore cs = mUserBaseInfo.mNetOperationLoader.getCookieStore();
            List<Cookie> cslist = cs.getCookies();
            for (Cookie c : cslist) {
                cookies += (c.getName() + "=" + c.getValue() + ";");
            }
            Uri uri = Uri.parse(NetOperationLoader.urlheader + mUserBaseInfo.userInfo.getUrl());

            int port;
            // Uri.getPort() gives -1 when the URL names no port, so port 80 is used.
            if (uri.getPort() == -1) {
                port = 80;
            } else {
                port = uri.getPort();
            }

            String host = uri.getHost();
            // A URL with no host ends the task with null, so onPostExecute sends no result
            // message.
            if (host == null) {
                return null;
            }
            // The URL's path becomes the prefix of the upload endpoint, e.g. path '/site' gives
            // 'POST /site/index.php?r=api/upload'.
            String st = uri.getPath();
            s = new Socket(host, port);
            OutputStream out = s.getOutputStream();
            BufferedReader is = new BufferedReader(new InputStreamReader(s.getInputStream()));

            fstStream = new FileInputStream(params[0]);

            out.write(("POST " + st + "/index.php?r=api/upload HTTP/1.1\r\n" +
                    "Connection: close\r\n" +
                    "Host: " + host + "\r\n" +
                    "Content-Length: " + params[0].length() + "\r\n" +
                    "Content-Type: image/jpg\r\n" +
                    "Cookie: " + cookies + "\r\n" +
                    "\r\n").getBytes());
            out.flush();

            byte[] buffer = new byte[5120];
            int length = -1;
            while ((length = fstStream.read(buffer)) != -1) {
                if (cancle == true) {
                    break;
                }
                out.write(buffer, 0, length);
                out.flush();
                // Progress reports only this chunk's byte count, at most 5120, not a running
                // total; the receiver adds them up.
                publishProgress(length);
            }

            if (cancle == true) {
                s.close();
                out.close();
                return null;
            }

            String tmp;
            // Header lines are only logged. The body after the blank line, up to the end of the
            // connection that the request asks the server to close, is kept as the response; the
            // socket is closed below.
            while ((tmp = is.readLine()) != null) {
                Log.v("socket", "2" + tmp);
                // an empty line ends the response headers; the rest is the body
                if (tmp.equals("")) {
                    int len;
                    ByteArrayBuffer byteBuffer = new ByteArrayBuffer(1024);
                    char[] readbuffer = new char[1024];
                    while ((len = is.read(readbuffer)) != -1) {
                        byteBuffer.append(readbuffer, 0, len);
                        // Rebuilt after every read, so ret holds the whole body read so far.
                        ret = new String(byteBuffer.toByteArray());
                    }
                }
            }
            Log.v("socket", "中3");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Close errors are swallowed so they cannot change the result computed below.
            try {
                if (fstStream != null)
                    fstStream.close();
                if (s != null)
                    s.close();
            } catch (IOException e) {
            }
        }
        // Stays a failure when the connection failed, no body arrived or the body is not JSON. A
        // JSON body succeeds when its error field is 0 or absent, so {"error":0} and {} succeed
        // and {"error":3} fails.
        String error = "上传失败";

        if (ret != null) {
            try {
                JSONObject j = new JSONObject(ret);
                if (j.optInt("error", 0) == 0) {
                    error = "上传成功";
                }
            } catch (JSONException e) {

            }
        }
        return error;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Message 4660 carries one chunk's byte count in arg1.
        Message m = handler.obtainMessage(4660);
        m.arg1 = values[0];
        m.sendToTarget();
    }

    @Override
    protected void onPostExecute(String result) {
        // Cancelled or hostless uploads (null) report nothing, but every upload ends here.
        if (result != null) {
            // Message 4661 carries the success or failure text in obj.
            Message m = handler.obtainMessage(4661);
            m.obj = result;
            m.sendToTarget();
        }
        process = false;
    }
}
