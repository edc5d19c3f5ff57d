/*
 * Writes an OkHttp response body into the given file in 8 KB chunks, reporting percent steps to an
 * optional Progress and the outcome to Done. A failed request or an IO error gives code -1. A
 * non-2xx status or a missing body gives that status with a null file.
 */
package com.belmerix.gp920beta.networks.callbacks;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Saves a downloaded file, telling the progress in percent when the size is known. Done gets the
 * file, or null with the HTTP status (-1 when no answer came).
 */
public class DownloadCallback implements Callback {

    /**
     * Optional: a null Progress skips all reporting, while Done is called without a null check and
     * must be set.
     */
    public interface Progress {
        void onProgress(int percent);
    }

    public interface Done {
        void onDone(File file, int code);
    }

    private final File file;
    private final Progress progress;
    private final Done done;

    public DownloadCallback(File file, Progress progress, Done done) {
        this.file = file;
        this.progress = progress;
        this.done = done;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        done.onDone(null, -1);
    }

    @Override
    public void onResponse(Call call, Response response) {
        // The try-with-resources closes the body on every path, including the early return for a
        // bad status.
        try (ResponseBody body = response.body()) {
            if (!response.isSuccessful() || body == null) {
                done.onDone(null, response.code());
                return;
            }
            // OkHttp gives -1 when the size is unknown, so the length > 0 check below then
            // suppresses progress.
            long length = body.contentLength();
            long read = 0;
            // Starting at -1 makes the first chunk always report, even when it rounds to 0%.
            int percent = -1;
            byte[] buffer = new byte[8192];
            try (InputStream in = body.byteStream(); OutputStream out = Files.newOutputStream(file.toPath())) {
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    read += n;
                    // Reports only when the integer percent changes. With a length of 20000 and
                    // 8192-byte reads, the reports are 40, 81 and 100.
                    if (progress != null && length > 0 && read * 100 / length != percent) {
                        percent = (int) (read * 100 / length);
                        progress.onProgress(percent);
                    }
                }
            }
            done.onDone(file, response.code());
        } catch (IOException e) {
            // Removes a partly written file so a truncated download is not left behind.
            file.delete();
            done.onDone(null, -1);
        }
    }
}
