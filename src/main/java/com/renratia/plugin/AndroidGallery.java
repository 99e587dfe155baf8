package com.renratia.plugin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.renratia.Logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AndroidGallery {
    private static final String TAG = AndroidGallery.class.getSimpleName();
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

    /**
     * Copies a file into the public pictures directory as a time-stamped PNG and asks the
     * media scanner to pick it up.
     * @param activity The calling activity.
     * @param readPath The file path to be read.
     * @param filename The prefix of the destination file name.
     * @param folderName Optional album folder inside the pictures directory, or null.
     */
    public static void SavePhoto(Activity activity, String readPath, String filename, String folderName) {
        Logging.log(TAG, String.format("SavePhoto(%s, %s, %s, %s) called.",
                activity.getClass().getSimpleName(), readPath, filename, (folderName != null) ? folderName : "null"));

        File photosFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File src = new File(readPath);
        if (folderName != null) {
            photosFolder = new File(photosFolder, folderName);
        }
        Date now = new Date();
        String timeStamp = dateFormat.format(now);
        // The name has one-second resolution. A second save with the same prefix in the same
        // second overwrites the earlier file. The bytes are copied unchanged, whatever the source
        // format.
        File dest = new File(photosFolder, filename + " " + timeStamp + ".png");

        // A failed mkdirs is only logged. The copy then fails opening dest, and that IOException
        // is caught below.
        if (!photosFolder.exists()) {
            if (!photosFolder.mkdirs()) {
                Logging.logWarning(TAG, "Failed to create album folder");
            }
        }

        Logging.log(TAG, String.format("Copying file: %s to: %s", readPath, dest.getAbsolutePath()));
        FileInputStream fIn = null;
        FileOutputStream fOut = null;
        try {
            fIn = new FileInputStream(src);
            fOut = new FileOutputStream(dest);

            byte[] buffer = new byte[1024];
            int len;
            // read returns -1 only at end of file. Only len bytes of each chunk are valid.
            while ((len = fIn.read(buffer)) != -1){
                fOut.write(buffer, 0, len);
            }
            fOut.flush();

            // The broadcast is sent only after the whole copy succeeds, so a partly written file
            // is never scanned.
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(dest);
            mediaScanIntent.setData(contentUri);
            activity.getApplicationContext().sendBroadcast(mediaScanIntent);

        } catch (IOException e) {
            Logging.logError(TAG, "Exception while saving image to album", e);
        } finally {
            // Each stream is closed in its own try, so a failure closing the input still lets the
            // output close.
            try{
                if (fIn != null){
                    fIn.close();
                }
            }catch(IOException e){/*Ignore*/}
            try{
                if (fOut != null){
                    fOut.close();
                }
            }catch(IOException e){/*Ignore*/}
        }

    }
}
