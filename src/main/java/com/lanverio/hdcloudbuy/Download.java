/*
 * Copies the contents of a URL into a file or any output stream. requestDownload opens the file,
 * hands the stream to download and closes it. download opens the URL and pumps bytes through dump.
 * Failures are reported as false, not thrown.
 */
package com.lanverio.hdcloudbuy;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * This class represents a function to download files.
 *
 */
public class Download {

    private static final String TAG = "DownloadService";

    public static boolean requestDownload(URL url, File file) {
        FileOutputStream fos = null;
        try {
            // Open output stream.
            fos = new FileOutputStream(file);
            // Any Throwable from opening the file or from the download ends in false. The file
            // stream is closed in the finally block in every case.
            return download(url, fos);
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void dump(InputStream is, OutputStream os) throws IOException {
        int rc = 0;
        // The bytes are copied in 4096-byte chunks until read returns 0 or less, which happens at
        // the end of the stream (-1).
        byte[] buf = new byte[0x1000];
        rc = is.read(buf, 0, buf.length);
        while (rc > 0) {
            os.write(buf, 0, rc);
            rc = is.read(buf, 0, buf.length);
        }
    	
        // clean interrupt state
        Thread.interrupted(); 
    }

    public static boolean download(URL url, OutputStream output) {
        InputStream input = null;
        try {
            // Only the URL's input stream is closed here. The output stream belongs to the caller
            // and is left open.
            input = url.openStream();
            Download.dump(input, output);
            // True is returned only after dump has copied the whole stream without throwing.
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "fail to download", t);
            return false;
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
