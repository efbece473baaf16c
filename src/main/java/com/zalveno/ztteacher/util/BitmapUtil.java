package com.zalveno.ztteacher.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The photo picker's shared state (the chosen files, their decoded thumbnails and captions, and
 * counters and positions) kept in static fields, plus bitmap decoding.
 * The screens name one list under several names; those names start out as the same list object.
 */
public class BitmapUtil {
    private static final int MAX_SIDE = 1000;

    private static final List<Bitmap> BITMAPS = new ArrayList<Bitmap>();
    private static final List<String> PATHS = new ArrayList<String>();
    private static final List<String> CAPTIONS = new ArrayList<String>();

    /** Decoded thumbnails, index-aligned with the paths. */
    public static List<Bitmap> bitmaps = BITMAPS, thumbnails = BITMAPS, bitmapList = BITMAPS,
            selectedBitmaps = BITMAPS, thumbnailList = BITMAPS;
    /** Chosen files (photos and videos). */
    public static List<String> imagePaths = PATHS, paths = PATHS, selectedPaths = PATHS, photoPaths = PATHS,
            pathList = PATHS, selectedImages = PATHS, selectedVideoPaths = PATHS, videoPaths = PATHS,
            uploadPaths = PATHS, imageList = PATHS, itemList = PATHS, extraItems = PATHS, tempList = PATHS,
            fileNames = PATHS, mediaTypeList = PATHS;
    /** Captions of the chosen files. */
    public static List<String> descriptions = CAPTIONS, remarks = CAPTIONS, remarkList = CAPTIONS,
            pathTags = CAPTIONS, selectedVideoNames = CAPTIONS, placeholders = CAPTIONS, placeholderList = CAPTIONS;

    /** How many of the paths have been decoded into bitmaps. */
    public static int loadedCount, loadIndex, counter, totalCount, selectionCount, selectedCount;
    /** Positions in the lists (the one being replaced, the cover, ...). */
    public static int selectedIndex, selectedPosition, currentIndex, insertPosition, galleryIndex,
            coverIndex, coverPosition;
    public static boolean replaceMode, replacing, isReplacing, pickingPhotos, openShare, fromAlbum,
            photoListOpened;

    /** Decoded bitmaps kept by key. */
    public static final Map<String, Bitmap> cache = new HashMap<String, Bitmap>();

    /** Decodes the image behind a content or file Uri. */
    public static Bitmap decodeBitmap(Context context, Uri uri) throws FileNotFoundException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static Bitmap decodeUri(Context context, Uri uri) throws FileNotFoundException {
        return decodeBitmap(context, uri);
    }

    public static Bitmap getBitmapFromUri(Context context, Uri uri) throws FileNotFoundException {
        return decodeBitmap(context, uri);
    }

    /** Decodes a file scaled down by powers of two until both sides are at most 1000 px. */
    public static Bitmap loadBitmap(String path) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream in = new BufferedInputStream(new FileInputStream(path));
        BitmapFactory.decodeStream(in, null, options);
        in.close();
        int sample = 1;
        while ((options.outWidth / sample) > MAX_SIDE || (options.outHeight / sample) > MAX_SIDE) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        in = new BufferedInputStream(new FileInputStream(path));
        Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
        in.close();
        return bitmap;
    }
}
