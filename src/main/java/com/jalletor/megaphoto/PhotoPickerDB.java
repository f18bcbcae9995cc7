/*
 * Keeps a numbered store of images, GIFs and movies in one folder under the app's private files
 * directory, each paired with a thumbnail named "thumb" plus the same base name. The constructor
 * scans the folder for the highest number, and the next-name methods count up from it, so saved
 * files get fresh nine-digit names. Listing sorts files by the digits in their names, and a lazily
 * built list of ThumbnailTexture objects mirrors that order until a save or delete clears it.
 * Three shared instances cover the "Images", "Backgrounds" and "Stickers" folders.
 */
package com.jalletor.megaphoto;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.jalletor.megaphoto.texture.ThumbnailTexture;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PhotoPickerDB {
    private Context context;
    private String dirPrefix; // "Images", for instance
    // stored as 000000001.jpg, thumbnail stored as thumb000000001.jpg
    private int maxFileNumber;
    /**
     * One instance per folder, created on first request by the static accessors below.
     */
    private static PhotoPickerDB thePhotoDB;
    private static PhotoPickerDB theBackgroundPhotoDB;
    private static PhotoPickerDB theStickerPhotoDB;
    /**
     * Textures in the same order as getFiles(); null means stale, and the next getInfo() call
     * rebuilds it.
     */
    private List<ThumbnailTexture> textureCache;
    private boolean alwaysUseCamera;
    public int sequenceNumber; // incremented whenever we re-read

    /**
     * Clears the cache of each shared instance created so far, so their next count or texture
     * lookup re-reads the folder.
     */
    static void forceReload() {
        if (thePhotoDB != null)
            thePhotoDB.textureCache = null;
        if (theBackgroundPhotoDB != null)
            theBackgroundPhotoDB.textureCache = null;
        if (theStickerPhotoDB != null)
            theStickerPhotoDB.textureCache = null;
    }

    /**
     * Returns the text after the last dot in lower case, or "" when there is no dot; "a.b.JPG"
     * gives "jpg".
     */
    private String getFileExtension(String fileName) {
        String ext = "";
        int i = fileName.lastIndexOf('.');

        if (i != -1) {
            ext = fileName.substring(i + 1).toLowerCase();
        }

        return ext;
    }

    public PhotoPickerDB(Context c, String dirPath) {
        // Holds the application context rather than the one passed in, so a long-lived shared
        // instance does not keep an activity alive.
        context = c.getApplicationContext();
        dirPrefix = dirPath;
        // Finds the largest numeric base among jpg, png, mov and gif files; "000000012.jpg" yields
        // 12. Names that do not parse, such as "IMG.jpg", are skipped, as is "5.JPG", because the
        // lower-cased ".jpg" is not found in it and the base stays "5.JPG".
        for (File f : getFiles()) {
            String extension = getFileExtension(f.getName());
            if (!extension.equals("jpg") && !extension.equals("png") && !extension.equals("mov") && !extension.equals("gif"))
                continue;
            String base = f.getName().replace("." + extension, "");
            try {
                int n = Integer.parseInt(base);
                if (n > maxFileNumber) {
                    maxFileNumber = n;
                }
            } catch (NumberFormatException nfe) {
            }
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
        alwaysUseCamera = pref.getBoolean("alwaysUseCamera", false);
    }

    public boolean alwaysUseCamera() {
        return alwaysUseCamera;
    }

    /**
     * Builds the cache if needed, so the count matches the entries textureForIndex can reach.
     */
    public int count() {
        getInfo();
        return textureCache.size();
    }

    public boolean deleteAll() {
        File d = new File(getDirectory());
        File[] files = d.listFiles();
        if (files == null)
            return false;
        boolean ret = true;
        // Every file in the folder is removed, thumbnails included; one failed delete makes the
        // result false.
        for (File f : files)
            if (!f.delete())
                ret = false;
        textureCache = null;
        // The counter is reset only when everything was deleted, so names handed out later cannot
        // clash with files still present.
        if (ret)
            maxFileNumber = 1;
        return ret;
    }

    public void deleteFile(String fname) {
        File d = new File(getDirectory());
        File datafile = new File(d, fname);
        File thumbfile = new File(d, fname.substring(5));
        if (datafile.exists())
            datafile.delete();
        if (thumbfile.exists())
            thumbfile.delete();
        textureCache = null;
    }

    public String getDirectory() {
        File dir = new File(context.getFilesDir(), dirPrefix);
        // Creates the folder on first use, so callers can write into the returned path without
        // checking.
        if (!dir.exists())
            dir.mkdirs();
        String dirname = dir.getAbsolutePath();
        return dirname;
    }

    /**
     * Returns null for an index outside the sorted list, instead of throwing.
     */
    public String getFileAtIndex(int n) {
        File[] files = getFiles();
        if (n < 0 || n >= files.length)
            return null;
        return files[n].getName();
    }

    public List<String> getFilenameList() {
        File dir = new File(getDirectory());
        FilenameFilter filter = (d, s) -> !s.startsWith("thumb");
        File[] files = dir.listFiles(filter);

        List<String> fileList = new ArrayList<>();
        if (files != null) {
            for (File file : files)
                fileList.add(file.getName());
            // Orders by the digits in each name, so "000000002.jpg" comes before "000000010.jpg";
            // a name with no digits counts as 0.
            Collections.sort(fileList, (a, b) -> {
                // Extract numbers from filenames, handle single-digit or multi-digit
                String aNumber = new File(a).getName().replaceAll("[^0-9]", "");
                String bNumber = new File(b).getName().replaceAll("[^0-9]", "");
                int aValue = aNumber.isEmpty() ? 0 : Integer.parseInt(aNumber);
                int bValue = bNumber.isEmpty() ? 0 : Integer.parseInt(bNumber);
                return Integer.compare(aValue, bValue);
            });
        }
        return fileList;
    }

    public File[] getFiles() {
        // Get only non-thumb files
        File dir = new File(getDirectory());
        FilenameFilter filter = (d, s) -> !s.startsWith("thumb");
        File[] files = dir.listFiles(filter);
        // listFiles gives null when the folder cannot be read, and an empty array is returned
        // then, so callers can loop without a null check.
        if (files != null) {
            Arrays.sort(files, (a, b) -> {
                // Extract numbers from filenames, handle single-digit or multi-digit
                String aNumber = a.getName().replaceAll("[^0-9]", "");
                String bNumber = b.getName().replaceAll("[^0-9]", "");
                int aValue = aNumber.isEmpty() ? 0 : Integer.parseInt(aNumber);
                int bValue = bNumber.isEmpty() ? 0 : Integer.parseInt(bNumber);
                return Integer.compare(aValue, bValue);
            });
        }
        return files != null ? files : new File[0];
    }

    /**
     * Creates one texture per data file, pairing it with the thumbnail path derived from its name,
     * in the order of getFiles().
     */
    private void getInfo() {
        if (textureCache != null) {
            return;
        }
        textureCache = new ArrayList<ThumbnailTexture>();
        File[] files = getFiles();
        for (File f : files) {
            String thumb = getThumbnailPathForFile(f.getAbsolutePath());
            ThumbnailTexture th = ThumbnailTexture.textureWithThumbnailFile(thumb, f.getAbsolutePath());
            textureCache.add(th);
        }
        // Counts rebuilds, so a caller holding an old value can tell that the list changed.
        sequenceNumber++;
    }

    /**
     * Last in numeric order, that is the highest-numbered file.
     */
    public Bitmap getLastImageThumbnail() {
        File[] files = getFiles();
        if (files.length == 0)
            return null;
        return getThumbnailForFile(files[files.length - 1].getName());
    }

    public synchronized String getNextFileName() {
        return getNextFileNameWithExtension("jpg");
    }

    /**
     * Increments before formatting, so with maxFileNumber at 12 this returns the path ending
     * "000000013.jpg" for "jpg".
     */
    public synchronized String getNextFileNameWithExtension(String ext) {
        maxFileNumber++;
        String f = String.format("%09d.%s", maxFileNumber, ext);
        File df = new File(getDirectory(), f);
        return df.getAbsolutePath();
    }

    /**
     * Uses the same counter as image names, so movies and images share one number sequence.
     */
    public Uri getNextMovieURL() {
        maxFileNumber++;
        String f = String.format("%09d.mov", maxFileNumber);
        File df = new File(getDirectory(), f);
        return Uri.fromFile(df);
    }

    public synchronized String getNextThumbName() {
        return getNextThumbNameWithExtension("png");
    }

    /**
     * Does not increment: it reuses the number just handed out, so it must be called right after
     * the matching data-file name to get "thumb000000013.png".
     */
    public synchronized String getNextThumbNameWithExtension(String ext) {
        String f = String.format("thumb%09d.%s", maxFileNumber, ext);
        File df = new File(getDirectory(), f);
        return df.getAbsolutePath();
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public Bitmap getThumbnailForFile(String fileName) {
        File file = new File(getDirectory(), fileName);
        String thumbnailFilename = getThumbnailPathForFile(file.getAbsolutePath());
        // Falls back to decoding the full file when no thumbnail exists.
        if (new File(thumbnailFilename).exists())
            return BitmapFactory.decodeFile(thumbnailFilename);
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    /**
     * Always places the result in this instance's folder: "/x/000000013.jpg" maps to
     * "thumb000000013.jpg" here, keeping the data file's extension.
     */
    public String getThumbnailPathForFile(String file) {
        String extension = getFileExtension(file);
        String justFile = new File(file).getName();
        String base = justFile.replace("." + extension, "");
        File file2 = new File(getDirectory(), "thumb" + base + "." + extension);
        return file2.getAbsolutePath();
    }

    public String getThumbnailPathForURL(Uri url) {
        return getThumbnailPathForFile(url.getPath());
    }

    public File[] getThumbs() {
        File dir = new File(getDirectory());
        FilenameFilter filter = (d, s) -> s.startsWith("thumb");
        File[] files = dir.listFiles(filter);
        if (files != null) {
            Arrays.sort(files, (a, b) -> {
                // Extract numbers from filenames, handle single-digit or multi-digit
                String aNumber = a.getName().replaceAll("[^0-9]", "");
                String bNumber = b.getName().replaceAll("[^0-9]", "");
                int aValue = aNumber.isEmpty() ? 0 : Integer.parseInt(aNumber);
                int bValue = bNumber.isEmpty() ? 0 : Integer.parseInt(bNumber);
                return Integer.compare(aValue, bValue);
            });
        }
        return files != null ? files : new File[0];
    }

    /**
     * Lists the folder again, so the index lines up with the cache only while no file was added or
     * removed since getInfo() built it.
     */
    private int indexOfFile(String fileName) {
        File[] files = getFiles();
        for (int i = 0; i < files.length; i++)
            if (files[i].getName().equals(fileName))
                return i;
        return -1;
    }

    public boolean isMovieForFile(String fileName) {
        return getFileExtension(fileName).equals("mov");
    }

    /**
     * JPEG at quality 100; PNG is lossless, so the quality value has no effect there.
     */
    private void saveBitmapToFile(Bitmap image, String filename, String ext) throws IOException {
        FileOutputStream out = new FileOutputStream(filename);
        if (ext.equals("jpg"))
            image.compress(Bitmap.CompressFormat.JPEG, 100, out);
        else
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    public void saveImage(Bitmap image, Bitmap thumbImage) {
        saveImage(image, thumbImage, "jpg");
    }

    public void saveImage(Bitmap image, Bitmap thumbImage, String ext) {
        // Data name first, because the thumbnail name reuses the number it just reserved.
        String s = getNextFileNameWithExtension(ext);
        String t = getNextThumbNameWithExtension(ext);

        try {
            saveBitmapToFile(image, s, ext);
            saveBitmapToFile(thumbImage, t, ext);
            // Cleared only after both writes succeed; on an IOException the cache is kept and the
            // number stays used.
            textureCache = null;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void saveImage(Bitmap image, byte[] gifData, Bitmap thumbImage) {
        if (gifData != null) {
            String s = getNextFileNameWithExtension("gif");
            // The thumbnail gets a ".gif" name so getThumbnailPathForFile finds it from the GIF's
            // name, even though PNG data is written to it; BitmapFactory decodes by content.
            String t = getNextThumbNameWithExtension("gif");
            try {
                FileOutputStream out = new FileOutputStream(s);
                out.write(gifData);
                out.close();
                saveBitmapToFile(thumbImage, t, "png");
                textureCache = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // Without GIF data, the still image is stored as a JPEG.
            saveImage(image, thumbImage, "jpg");
        }
    }

    public void setAlwaysUseCamera(boolean b) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // apply() writes in the background; the field is set at once so alwaysUseCamera() reflects
        // the change right away.
        pref.edit().putBoolean("alwaysUseCamera", b).apply();
        alwaysUseCamera = b;
    }

    public ThumbnailTexture textureForFile(String file) {
        getInfo();
        int x = indexOfFile(file);
        // Returns null when the name is not among the current data files.
        return x != -1 ? textureCache.get(x) : null;
    }

    public ThumbnailTexture textureForIndex(int n) {
        getInfo();
        // n must be in 0 to count() - 1; ArrayList.get throws otherwise.
        return textureCache.get(n);
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; the context is used
     * only on that first call.
     */
    public static synchronized PhotoPickerDB thePhotoDB(Context c) {
        if (thePhotoDB == null)
            thePhotoDB = new PhotoPickerDB(c, "Images");
        return thePhotoDB;
    }

    public static synchronized PhotoPickerDB thePhotoDB() {
        return thePhotoDB(MainActivity.mainContext);
    }

    public static synchronized PhotoPickerDB theBackgroundPhotoDB() {
        if (theBackgroundPhotoDB == null)
            theBackgroundPhotoDB = new PhotoPickerDB(MainActivity.mainContext,
                    "Backgrounds");
        return theBackgroundPhotoDB;
    }

    public static synchronized PhotoPickerDB theStickerPhotoDB() {
        if (theStickerPhotoDB == null)
            theStickerPhotoDB = new PhotoPickerDB(MainActivity.mainContext,
                    "Stickers");
        return theStickerPhotoDB;
    }

}
