/*
 * Compresses and decompresses whole byte arrays in gzip format in memory, copying data through an
 * 8 KiB buffer. The two methods are independent and share only the buffer size and log tag.
 * Failures are logged rather than thrown: compress still returns its output, while decompress
 * returns null.
 */
package com.alvonia.insight.compression;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GZip
{
    private static final String TAG = GZip.class.getSimpleName();
    /**
     * A 20000-byte input is copied in three reads: 8192, 8192 and 3616 bytes.
     */
    private static final int CHUNK_SIZE = 1024 * 8;

    /**
     * A null argument throws NullPointerException when the input stream is built, outside the try
     * block.
     */
    public static byte[] compress(byte[] bytesToCompress)
    {
        ByteArrayInputStream inputStream = new ByteArrayInputStream(bytesToCompress);

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try
        {
            GZIPOutputStream gzipStream = new GZIPOutputStream(outputStream);

            int size = 0;
            byte[] temp = new byte[CHUNK_SIZE];

            while ((size = inputStream.read(temp)) != -1)
            {
                gzipStream.write(temp, 0, size);
            }
            gzipStream.flush();
            // finish writes the gzip trailer, without which decompress would fail on the result.
            gzipStream.finish();
            gzipStream.close();
        } catch (IOException e)
        {
            Log.e(TAG, "compress: " + e.getMessage());
            e.printStackTrace();
        }


        // Taken after close, so the trailer is included; on an IOException the bytes written so
        // far are returned.
        return outputStream.toByteArray();
    }


    public static byte[] decompress(byte[] bytesToDecompress)
    {
        ByteArrayInputStream inputStream = new ByteArrayInputStream(bytesToDecompress);

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try
        {
            // The constructor reads the gzip header at once, so input that is not gzip fails here
            // and null is returned, as for truncated or corrupt data.
            GZIPInputStream gzipStream = new GZIPInputStream(inputStream);

            int size = 0;
            byte[] temp = new byte[CHUNK_SIZE];

            while ((size = gzipStream.read(temp)) != -1)
            {
                outputStream.write(temp, 0, size);
            }
            gzipStream.close();
        } catch (IOException e)
        {
            Log.e(TAG, "decompress: " + e.getMessage());
            e.printStackTrace();
            return null;
        }

        return outputStream.toByteArray();
    }
}
