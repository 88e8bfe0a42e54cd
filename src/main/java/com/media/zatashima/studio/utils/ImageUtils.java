/*
 * Bitmap helpers that decode assets, decode files downsampled toward a target width and turned
 * upright, resolve content URIs to file paths, and read EXIF orientation. getBitmapFromPath uses
 * getExifRotation unless the file name itself carries a rotation.
 */
package com.media.zatashima.studio.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {

    public static Bitmap loadAssetBitmap(Context context, String path) {
        AssetManager assetManager = context.getAssets();
        // Strips the asset prefix so AssetManager gets a path relative to the assets root, e.g.
        // "/android_asset/frames/a.png" becomes "frames/a.png".
        path = path.replace("/android_asset/", "");

        InputStream istr;
        Bitmap bitmap = null;
        try {
            istr = assetManager.open(path);
            bitmap = BitmapFactory.decodeStream(istr);
            istr.close();
        } catch (IOException e) {
            AppUtils.logException(e);
        }
        // Null when the asset cannot be opened or decoded.
        return bitmap;
    }

    public static Bitmap getBitmapFromPath(String path, int destWidth, boolean inSampleSize) {
        AppUtils.logDebug("TAG1234", "getBitmapFromPath: " + path);

        if(path == null) {
            return null;
        }

        Bitmap bitmap;
        //pattern TEMP_FRAME_{rotation}
        int rotation = 0;
        boolean processRotation = false;
        try {
            String name = new File(path).getName();
            if(name.startsWith("TEMP_FRAME_")) {
                // Splitting "TEMP_FRAME_90_3.png" on underscores gives 90 as the third part.
                // processRotation is set only after a successful parse, so a bad name falls back
                // to EXIF.
                rotation = Integer.parseInt(name.split("_")[2].trim());
                processRotation = true;
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This first decode reads only the dimensions, without allocating pixels, so tiny
            // images can be rejected and a sample size picked.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);

            int width = options.outWidth;
            int height = options.outHeight;

            // Images 10 px or smaller on either side are never decoded. This also covers
            // undecodable files, whose outWidth and outHeight are -1.
            if(height <= 10 || width <= 10) {
                return null;
            }

            int sampleSize = AppUtils.computeSampleSize(width, height, destWidth);
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inMutable = true;
            options.inDither = true;

            bitmap = BitmapFactory.decodeFile(path, options);
            if(bitmap == null || bitmap.isRecycled()) {
                return null;
            }

            if(!bitmap.hasAlpha()) {
                // A bitmap reported without alpha is copied into a mutable ARGB_8888 bitmap and
                // the decoded one is recycled; the copy can be null, which the next check catches.
                Bitmap temp = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                bitmap.recycle();
                bitmap = temp;
            }

            if (bitmap == null) {
                return null;
            }

            // Re-read because inSampleSize shrank the decoded bitmap below the bounds measured
            // earlier.
            width = bitmap.getWidth();
            height = bitmap.getHeight();
            if(width <= 0 || height <= 0) {
                return null;
            }

            float scale = AppUtils.computeScaleFactor(width, height, destWidth);
            Matrix matrix = new Matrix();
            if(scale != 1) {
                matrix.postScale(scale, scale);
            }

            int rotationAngle = getExifRotation(path);
            int angleToDraw = 0;
            // A rotation from the TEMP_FRAME_ name overrides EXIF. An EXIF value of -1 from a read
            // failure matches no case and leaves the image unrotated.
            if(processRotation) {
                matrix.postRotate(rotation);
                angleToDraw = rotation;
            } else if(rotationAngle != 0) {
                if(rotationAngle == 90) {
                    matrix.postRotate(90);
                    angleToDraw = rotationAngle;
                } else if(rotationAngle == 180) {
                    matrix.postRotate(180);
                    angleToDraw = rotationAngle;
                } else if(rotationAngle == 270) {
                    matrix.postRotate(270);
                    angleToDraw = rotationAngle;
                }
            }

            if(angleToDraw != 0 || scale != 1) {
                // One createBitmap call applies scale and rotation together with filtering; it
                // runs only when either is needed, and the source is then recycled.
                Bitmap temp = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
                bitmap.recycle();
                bitmap = temp;
            }

            // The inSampleSize flag only controls this check: when it is false, a result 10 px or
            // smaller on a side after scaling is discarded.
            if(!inSampleSize && (bitmap.getHeight() <= 10 || bitmap.getWidth() <= 10)) {
                bitmap.recycle();
                return null;
            }
            return bitmap;
        } catch (Exception e) {
            AppUtils.logException(e);
            return null;
        }
    }

    public static String getPathFromUri(ContentResolver resolver, Uri uri) {
        Cursor cursor = null;
        if (uri == null) {
            return null;
        }
        try {
            if (!"content".equals(uri.getScheme())) {
                return uri.getPath();
            }
            cursor = MediaStore.Images.Media.query(resolver, uri, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Reads the _data column of the first row; a missing row or a null cursor
                    // gives null.
                    int index = cursor.getColumnIndex("_data");
                    String path = cursor.getString(index);
                    cursor.close();
                    return path;
                } else {
                    cursor.close();
                    return null;
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            AppUtils.logException(e);
            if (cursor != null) {
                cursor.close();
            }
            return null;
        }
    }

    public static int getExifRotation(String path) {
        if(path == null) {
            // -1 marks a null or unreadable path, distinct from 0 for an upright image.
            return -1;
        }

        ExifInterface ei;
        try {
            ei = new ExifInterface(path);
        } catch (IOException e) {
            AppUtils.logException(e);
            return -1;
        }

        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            case ExifInterface.ORIENTATION_NORMAL:
            // Mirrored orientations and missing tags fall through to 0.
            default:
                return 0;
        }
    }
}
