/*
 * Extracts a zip archive into a folder on a background task, either every entry or one named
 * entry, and reports progress, success and failure to a caller-supplied callback. doInBackground
 * runs unzipFile, which picks the single-entry or all-entries path. Both paths resolve each entry
 * name through getUnzipFilePath and stream its bytes through copyInputStream. copyInputStream adds
 * to a running byte count shared across entries, and reportProgress turns that count into a
 * whole-archive percentage that is published only when it rises. Exceptions are stored in fields
 * rather than thrown, and onPostExecute reads those fields to choose the failure or success
 * callback.
 */
package com.tortafen.downloadmanager.utility.unzip;

import android.os.AsyncTask;

import com.tortafen.downloadmanager.utility.FileApi;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * The task result is the target folder path, and progress values are whole percentages.
 */
public class UnZipUtils extends AsyncTask<Void, Integer, String> {

    private static String TAG = "UnZip";
    String mZipSourcePath;
    String mUnzipFolderPath;
    String mTargetFileName;
    String mExceptionMessage;
    boolean bHasUnzipException;
    static final int BUFFER_SIZE = 1024 * 4;
    static final int HANDLER_UNZIP_FAIL = 0;
    static final int HANDLER_NO_SUCH_FILE = 1;
    /**
     * Highest percentage published so far; it starts at 0, so the first update published is 1
     * percent or more.
     */
    long mReportPercentage = 0;
    /**
     * Bytes written during this run, never reset between entries, so the percentage covers the
     * whole archive.
     */
    long mCurrentUnZipSize = 0;
    /**
     * Progress denominator: the size of the one target entry, or the sum of all file entries.
     */
    long mEntryAllSize = 0;
    private UnZipCallBack mUnZipCallBack;

    /**
     * Extracts every entry, because a null target name selects the all-entries path in unzipFile.
     */
    public UnZipUtils(
            String zipSourcePath,
            String unzipFolderPath,
            UnZipCallBack unZipCallBack) {
        this(zipSourcePath, unzipFolderPath, null, unZipCallBack);
    }

    public UnZipUtils(
            String zipSourcePath,
            String unzipFolderPath,
            String targetFileName,
            UnZipCallBack unZipCallBack
            ) {
        this.mZipSourcePath = zipSourcePath;
        this.mUnzipFolderPath = unzipFolderPath;
        this.mTargetFileName = targetFileName;
        this.mUnZipCallBack = unZipCallBack;
        this.bHasUnzipException = false;
    }

    /**
     * Any exception is recorded instead of propagated, and the folder path is returned either way,
     * so onPostExecute decides success only from bHasUnzipException.
     */
    @Override
    protected String doInBackground(Void... voids) {

        try {
            this.unzipFile();
        } catch (IOException ex) {
            this.bHasUnzipException = true;
            ex.printStackTrace();
            this.mExceptionMessage = ex.toString() + "; mZipSourcePath:" + mZipSourcePath + ", mUnzipFolderPath:" + mUnzipFolderPath;
        }catch (Exception ex) {
            this.bHasUnzipException = true;
            ex.printStackTrace();
            this.mExceptionMessage = ex.toString() + "; mZipSourcePath:" + mZipSourcePath + ", mUnzipFolderPath:" + mUnzipFolderPath;
        }

        return this.mUnzipFolderPath;
    }

    public boolean unzipFile() throws Exception {

        ZipFile zipFile = new ZipFile(this.mZipSourcePath);

        // A null target name means every entry is extracted. The archive is closed on an error too.
        try {
            if(this.mTargetFileName != null){
                unzipTargetFile(zipFile);
            }else{
                unzipMultipleFile(zipFile);
            }
        } finally {
            zipFile.close();
        }


        return true;
    }

    private void unzipTargetFile(ZipFile zipFile) throws ZipException, FileNotFoundException, IOException {
        // getEntry returns null for a name not in the archive; then nothing is written and the run
        // still counts as successful.
        ZipEntry entry = zipFile.getEntry(this.mTargetFileName);

        if(entry != null){
            String filePath = getUnzipFilePath( entry.getName());
            mEntryAllSize = entry.getSize();

            FileApi.createParentFolderIfNotExist(filePath);
            BufferedInputStream in = new BufferedInputStream(zipFile.getInputStream(entry));
            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(filePath));
            copyInputStream(in, out);
        }

        zipFile.close();
    }

    /**
     * Example: with folder /data/maps, entry ../x resolves to /data/x, fails the prefix test and
     * throws. Appending the separator keeps a sibling path such as /data/maps2 from passing. With
     * a null folder the name is resolved on its own and not checked.
     */
    private String getUnzipFilePath(String entryFileName) throws IOException {
        File fullFilePath = new File(mUnzipFolderPath, entryFileName);
        // Reject entries whose names resolve outside the target folder
        if (mUnzipFolderPath != null) {
            String folderPath = new File(mUnzipFolderPath).getCanonicalPath();
            String fullPath = fullFilePath.getCanonicalPath();
            if (!fullPath.equals(folderPath) && !fullPath.startsWith(folderPath + File.separator)) {
                throw new IOException("Zip entry outside target folder: " + entryFileName);
            }
        }
        return fullFilePath.getAbsolutePath();
    }

    private void unzipMultipleFile(ZipFile zipFile) throws ZipException, FileNotFoundException, IOException {
        Enumeration<? extends ZipEntry> enumeration = zipFile.entries();

        mEntryAllSize = getEntriesSize(enumeration);
        // getEntriesSize consumed the first enumeration, so a fresh one is needed for extraction.
        enumeration = zipFile.entries();

        while (enumeration.hasMoreElements()) {
            ZipEntry entry = enumeration.nextElement();

            if (entry != null) {
                String filePath = this.getUnzipFilePath(entry.getName());
                if (entry.isDirectory()) {
                    FileApi.makeDir(filePath);
                } else {
                    FileApi.createParentFolderIfNotExist(filePath);
                    BufferedInputStream in = new BufferedInputStream(zipFile.getInputStream(entry));
                    BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(filePath));
                    copyInputStream(in, out);
                }
            }

            // Cancellation is checked after each entry, as well as after each buffer inside
            // copyInputStream.
            if(this.isCancelled()){
                break;
            }
        }

        zipFile.close();
    }

    /**
     * Directory entries are skipped, so only file bytes count toward the total that the running
     * byte count is compared against.
     */
    long getEntriesSize(Enumeration<? extends ZipEntry> enumeration){
        long size = 0;

        while (enumeration.hasMoreElements()) {
            ZipEntry entry = enumeration.nextElement();

            if (entry != null) {
                if(!entry.isDirectory()){
                    size += entry.getSize();
                }
            }
        }

        return size;
    }

    public void copyInputStream(BufferedInputStream in, BufferedOutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int len;

        // read returns -1 only at end of stream. Both streams are closed on an error too.
        try {
            while ((len = in.read(buffer, 0, BUFFER_SIZE)) >= 0) {
                out.write(buffer, 0, len);

                this.mCurrentUnZipSize += len;
                reportProgress(mCurrentUnZipSize, mEntryAllSize);

                if(this.isCancelled()){
                    break;
                }
            }

            out.flush();
        } finally {
            out.close();
            in.close();
        }
    }

    /**
     * Example: 4096 of 10000 bytes gives 40. It is published only if it is above the last
     * published value, so repeated 40s across buffers produce one update. Integer division rounds
     * down, so 99.9 percent is reported as 99.
     */
    void reportProgress(long currentUnzipSize, long allSize) {
        long percent = currentUnzipSize * 100 / allSize;

        if (percent > mReportPercentage) {
            this.mReportPercentage = percent;
            if (mUnZipCallBack != null) {
                this.publishProgress((int) percent);

            }
        }
    }

    /**
     * filePath is always the unzip folder path returned by doInBackground. On failure the callback
     * also receives that path's length, or -1 when the path does not exist.
     */
    @Override
    protected void onPostExecute(String filePath) {
        super.onPostExecute(filePath);
        if(this.bHasUnzipException){
            mUnZipCallBack.onUnZipFailed(filePath, mExceptionMessage, getFileSize(filePath));
        }else{
            mUnZipCallBack.onPostExecute(filePath);
        }
    }

    public static long getFileSize(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            return file.length();
        } else {
            return -1;
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (this.mUnZipCallBack != null) {
            mUnZipCallBack.onPreExecute();
        }
    }

    /**
     * Runs on the UI thread with the single percent value passed to publishProgress.
     */
    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        if (this.mUnZipCallBack != null) {
            mUnZipCallBack.onProgressUpdate(progress[0]);
        }
    }

    /**
     * The callbacks are called from the AsyncTask methods onPreExecute, onProgressUpdate and
     * onPostExecute, which run on the UI thread.
     */
    public interface UnZipCallBack {

        public void onPreExecute();

        public void onPostExecute(String unZipFolderPath);

        public void onUnZipFailed(String filePath, String exceptionMessage, long fileSize);

        public void onStorageSizeNotEnough();

        public void onProgressUpdate(Integer progress);
    }
}
