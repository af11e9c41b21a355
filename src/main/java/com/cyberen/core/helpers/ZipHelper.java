package com.cyberen.core.helpers;

import com.cyberen.core.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class ZipHelper {
    private static final String TAG = "ZipHelper";

    /**
     * Returns the number of entries that were extracted from the file. Returns zero if there was an error.
     * @param compressedFile
     * @param extractTo
     * @param saveDirectoryStructure
     * @param allowOverwrite
     * @return The number of entries that were extracted.
     */
    public static int extractZipFile(File compressedFile, File extractTo, boolean saveDirectoryStructure, boolean allowOverwrite, UnzipProgressListener unzipProgressListener)
    {
        if (!compressedFile.exists())
            return 0;

        if (!extractTo.exists())
            if (!extractTo.mkdirs())
                return 0;

        int unzipFileEntriesSuccessful = 0;

        FileInputStream fis = null;
        ZipInputStream zis = null;
        FileOutputStream fos = null;

		/**
         * Get the number of files in this zip
         */
		int numZipEntries = 0;

        try
        {
            /**
             * Get the number of entries in the zip file.
             */
            ZipFile zipFile = new ZipFile(compressedFile);
            numZipEntries = zipFile.size();
            zipFile.close();
            Log.v(TAG, "Unzipping " + compressedFile.getAbsolutePath() + " with " + numZipEntries);

			/**
			 * Callback to tell the listener the count of zip file entries
			 */
            if (unzipProgressListener != null)
                unzipProgressListener.unzipFileEntryCount(numZipEntries);

            fis = new FileInputStream(compressedFile);
            zis = new ZipInputStream(fis);

            int readSize = 0;
            byte[] buffer = new byte[20480];
            ZipEntry ze;
            String targetDirPath = extractTo.getCanonicalPath() + File.separator;

            // Entries are read in stream order, so the count from ZipFile above is only used for
            // progress and the final consistency check.
            while ((ze = zis.getNextEntry()) != null)
            {
                String zipEntryName = ze.getName();

                // Flattening keeps only the part after the last slash, so entries with the same
                // file name in different folders land on the same target.
                if (!saveDirectoryStructure && !ze.isDirectory() && zipEntryName.indexOf("/") >= 0)
                    zipEntryName = zipEntryName.substring(zipEntryName.lastIndexOf("/") + 1);

                File extractedFile = new File(extractTo.getAbsolutePath() + "/" + zipEntryName);

                // Refuse entries that would end up outside the target directory
                if (!extractedFile.getCanonicalPath().startsWith(targetDirPath))
                    throw new IOException("Zip entry outside of target directory: " + zipEntryName);

                if (saveDirectoryStructure && !extractedFile.getParentFile().exists())
                    extractedFile.getParentFile().mkdirs();

                if (ze.isDirectory() && saveDirectoryStructure)
                {
                    extractedFile.mkdirs();
                }
				/**
                 * Directories are counted but nothing is written for them
				 */
                else if (!ze.isDirectory())
                {
                    /**
                     * Skip if file exists and we don't allow overwriting
                     */
                    if (extractedFile.exists() && !allowOverwrite)
                    {
                        unzipFileEntriesSuccessful++;

                        if (unzipProgressListener != null)
                            unzipProgressListener.unzipFileEntryComplete(unzipFileEntriesSuccessful, numZipEntries);
                        continue;
                    }

                    if (extractedFile.exists())
                        extractedFile.delete();

                    extractedFile.createNewFile();

                    fos = new FileOutputStream(extractedFile);

                    try
                    {
                        while ((readSize = zis.read(buffer, 0, buffer.length)) > 0)
                            fos.write(buffer, 0, readSize);

                        fos.flush();
                    }
                    finally {
                        IOHelper.close(fos);
                    }

                    Log.v(TAG, "zip entry name = " + zipEntryName + ", target file = " + extractedFile.getAbsolutePath());
                }

                // Directory entries are counted here even when saveDirectoryStructure is false and
                // nothing is created for them.
                unzipFileEntriesSuccessful++;

                if (unzipProgressListener != null)
                    unzipProgressListener.unzipFileEntryComplete(unzipFileEntriesSuccessful, numZipEntries);
            }
        }
        catch (Exception e)
        {
            Log.d(TAG, "Error extracting zip file: " + compressedFile.getAbsolutePath(), e);
            // Any failure resets the count, but files already written stay on disk.
            unzipFileEntriesSuccessful = 0;
        }
        finally
        {
            IOHelper.close(zis);
            IOHelper.close(fis);
            // fos is closed again here because an exception may leave it open; closing an already
            // closed stream is harmless.
            IOHelper.close(fos);
        }

		/**
		 * Check the count. If it doesn't match the entries then we are in an inconsistent state on disk.
		 */
		if (unzipFileEntriesSuccessful != numZipEntries)
		{
			Log.v(TAG, String.format("Corrupt file, unzip count (%d) does not equal unzipped count (%d)", numZipEntries, unzipFileEntriesSuccessful));
			return 0;
		}

		return numZipEntries;
	}

	/**
	 * True only when every entry was extracted and the archive held at least one entry.
	 */
	public static boolean extractZipFile(File compressedFile, File extractTo, boolean saveDirectoryStructure, boolean allowOverwrite) {
        return extractZipFile(compressedFile, extractTo, saveDirectoryStructure, allowOverwrite, null) > 0;
    }

    /**
     * Callbacks run on the extracting thread; unzipFileEntryCount comes once before any
     * unzipFileEntryComplete call.
     */
    public interface UnzipProgressListener {
        public void unzipFileEntryCount(int numEntryCount);

        public void unzipFileEntryComplete(int numEntriesComplete, int totalEntryCount);
	}
}
