/*
 * Reads bundled Android assets through AssetManager and returns them as text, raw bytes or a
 * decoded Bitmap, or copies them to a file path. Every path opens the asset through
 * getAssetStream, and getAssetBitmap builds on getAssetBytes before handing the bytes to
 * BitmapHelper. Failures reach callers wrapped in RuntimeException, and the streams are closed in
 * finally blocks through IOHelper.
 */
package com.cyberen.core.helpers;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetHelper {

    /**
     * The int is an AssetManager access mode (ACCESS_BUFFER or ACCESS_STREAMING) passed to open,
     * not a buffer size.
     */
    public static InputStream getAssetStream(Context context, String filename, int buffer) {
        try {
            return context.getAssets().open(filename, buffer);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String getAssetAsString(Context context, String filename) {
        InputStream inputStream = null;
        try {
            // Buffer mode suits this call because the whole asset is read into memory at once.
            inputStream = getAssetStream(context, filename, AssetManager.ACCESS_BUFFER);
            return DataHelper.getTextFromStream(inputStream);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        finally {
            // Runs on success and on failure; inputStream is still null here if opening the asset
            // threw.
            IOHelper.close(inputStream);
        }
    }

    public static Bitmap getAssetBitmap(Context context, String filename) {
        byte[] assetBytes = getAssetBytes(context, filename);

        return BitmapHelper.decodeByteArray(assetBytes);
    }

    public static byte[] getAssetBytes(Context context, String filename) {
        InputStream inputStream = null;
        ByteArrayOutputStream outputStream = null;
        // copy asset
        try {
            byte[] buffer = new byte[1024];
            inputStream = getAssetStream(context, filename, AssetManager.ACCESS_BUFFER);

            outputStream = new ByteArrayOutputStream();

            int byteCount;
            // read returns -1 at end of stream, which stops the loop; a 2500-byte asset is copied
            // as 1024, 1024 and 452 bytes.
            while ((byteCount = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, byteCount);
            }

            outputStream.flush();

            byte[] byteArray = outputStream.toByteArray();

            return byteArray;
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        finally {
            IOHelper.close(inputStream);
            IOHelper.close(outputStream);
        }
    }

    public static void copyAssetToPath(Context context, String assetPath, String destinationPath) {

        // copy asset
        InputStream inputStream = null;
        FileOutputStream fop = null;
        try {
            // Streaming mode suits this call because the asset is copied in chunks rather than
            // held whole.
            inputStream = getAssetStream(context, assetPath, AssetManager.ACCESS_STREAMING);

            // Creates the destination file, or truncates it if it already exists.
            fop = new FileOutputStream(destinationPath);

            int byteCount = 0;
            // A 160 KB chunk keeps the number of read and write calls low for large assets.
            byte[] buffer = new byte[1024 * 160];
            while ((byteCount = inputStream.read(buffer)) > 0) {
                fop.write(buffer, 0, byteCount);
            }
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
        finally {
            IOHelper.close(inputStream);
            IOHelper.close(fop);
        }
    }
}
