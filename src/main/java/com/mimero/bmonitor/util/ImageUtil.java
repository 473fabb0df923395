/*
 * Provides two Parcelable measurement records and static bitmap helpers for drawing, saving,
 * resizing and capturing images. BMVolume carries values and reference points that
 * drawVolumeMarkers turns into dots and lines on a caller's bitmap, so the points read by the
 * chosen marker mode must be set before drawing. BMHeight derives a pixel distance and a
 * one-decimal millimetre value from two points when built. saveBitmap chooses a direct file write
 * or a MediaStore insert by API level, and resizeRowsCentered crops or pads raw rows of 4-byte
 * pixels around their centre.
 */
package com.mimero.bmonitor.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;

import com.mimero.bmonitor.MyApplication;
import com.mimero.bmonitor.R;

import bluetooth.ScanImageSet;


import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public class ImageUtil {
    public static final String TAG = "ImageUtil";
    // Patient image folders live under <external files dir>/image.
    public static final String directory = "image";
    /**
     * Evaluated once at class load; only the pre-Android 6 branch of saveBitmap writes here.
     */
    public static final String picturesPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath();

    /**
     * The constructor sets only baseValue, so minValue, peakValue and valid stay 0/false and every
     * point stays null until the caller assigns them.
     */
    public static class BMVolume implements Parcelable {
        public float minValue;
        public float peakValue;
        public float baseValue;
        public boolean valid;
        public PointF leftTop, rightTop, leftBottom, rightBottom, centerPoint;
        public PointF topMidLeft, topMidRight, midLeft, bottomMidLeft, bottomMidRight, bottomPoint;

        public BMVolume(float average) {
            baseValue = average;
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them; adding or reordering a
         * field must change both sides, or values land in the wrong fields. A null point written
         * by writeParcelable reads back as null.
         */
        public BMVolume(Parcel in) {
            minValue = in.readFloat();
            peakValue = in.readFloat();
            baseValue = in.readFloat();
            valid = in.readByte() != 0;
            leftTop = in.readParcelable(PointF.class.getClassLoader());
            rightTop = in.readParcelable(PointF.class.getClassLoader());
            leftBottom = in.readParcelable(PointF.class.getClassLoader());
            rightBottom = in.readParcelable(PointF.class.getClassLoader());
            centerPoint = in.readParcelable(PointF.class.getClassLoader());
            topMidLeft = in.readParcelable(PointF.class.getClassLoader());
            topMidRight = in.readParcelable(PointF.class.getClassLoader());
            midLeft = in.readParcelable(PointF.class.getClassLoader());
            bottomMidLeft = in.readParcelable(PointF.class.getClassLoader());
            bottomMidRight = in.readParcelable(PointF.class.getClassLoader());
            bottomPoint = in.readParcelable(PointF.class.getClassLoader());
        }

        public static final Creator<BMVolume> CREATOR = new Creator<BMVolume>() {
            @Override
            public BMVolume createFromParcel(Parcel in) {
                return new BMVolume(in);
            }

            @Override
            public BMVolume[] newArray(int size) {
                return new BMVolume[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeFloat(minValue);
            dest.writeFloat(peakValue);
            dest.writeFloat(baseValue);
            // The boolean travels as one byte, 1 or 0, and reads back as true for any nonzero
            // byte.
            dest.writeByte((byte) (valid ? 1 : 0));
            dest.writeParcelable(leftTop, flags);
            dest.writeParcelable(rightTop, flags);
            dest.writeParcelable(leftBottom, flags);
            dest.writeParcelable(rightBottom, flags);
            dest.writeParcelable(centerPoint, flags);
            dest.writeParcelable(topMidLeft, flags);
            dest.writeParcelable(topMidRight, flags);
            dest.writeParcelable(midLeft, flags);
            dest.writeParcelable(bottomMidLeft, flags);
            dest.writeParcelable(bottomMidRight, flags);
            dest.writeParcelable(bottomPoint, flags);
        }
    }

    public static class BMHeight implements Parcelable {
        public float heightValue;       //unscaled, still in pixel
        public float roundedHeight;     //scaled based on mm and rounded to one decimal

        public PointF startPoint, endPoint;

        /**
         * Copies both points so later edits to sp or ep don't change this record. Only y is used,
         * and the absolute value makes the order of the two points irrelevant.
         */
        public BMHeight(PointF sp, PointF ep, float heightPixelToMM) {
            startPoint = new PointF(sp.x, sp.y);
            endPoint = new PointF(ep.x, ep.y);
            heightValue = endPoint.y - startPoint.y;
            if (heightValue < 0)
                heightValue = -heightValue;
            // Adding 0.05 before truncating to tenths rounds half up: 123 px at 0.1 mm/px gives
            // 12.3 + 0.05 = 12.35, times 10 is 123.5, cut to 123, so 12.3; 12.36 mm would give
            // 12.41, then 124, so 12.4.
            float rh = heightValue * heightPixelToMM + 0.05f;
            roundedHeight = (int) (rh * 10) / 10f;
        }

        public BMHeight(Parcel in) {
            heightValue = in.readFloat();
            roundedHeight = in.readFloat();
            startPoint = in.readParcelable(PointF.class.getClassLoader());
            endPoint = in.readParcelable(PointF.class.getClassLoader());
        }

        public static final Creator<BMHeight> CREATOR = new Creator<BMHeight>() {
            @Override
            public BMHeight createFromParcel(Parcel in) {
                return new BMHeight(in);
            }

            @Override
            public BMHeight[] newArray(int size) {
                return new BMHeight[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeFloat(heightValue);
            dest.writeFloat(roundedHeight);
            dest.writeParcelable(startPoint, flags);
            dest.writeParcelable(endPoint, flags);
        }
    }

    /**
     * Draws on bm itself through a Canvas, so bm must be mutable and the caller sees the change.
     * Each entry of volumePoints becomes a dot, then the lines chosen by mMarkerMode are added; a
     * null curVolume draws nothing.
     */
    public static void drawVolumeMarkers(Context context, Bitmap bm, List<PointF> volumePoints, BMVolume curVolume, int mMarkerMode) {
        if (curVolume == null)
            return;
        Bitmap bitmap = bm;
        Canvas canvas = new Canvas(bitmap);
        Paint volumePaint = new Paint();     // dynamically set below!
        volumePaint.setAntiAlias(true);
        float pixelScale = MyApplication.mmScale;

        volumePaint.setStyle(Paint.Style.FILL);
        float textSize = MyApplication.spScale * 16.0f;
        volumePaint.setTextSize(textSize);

        int color = context.getResources().getColor(R.color.green);
        // The marker color turns red once the peak reaches ScanImageSet.WARNING_VOLUME.
        if (curVolume.peakValue >= ScanImageSet.WARNING_VOLUME)
            color = context.getResources().getColor(R.color.danger_red);
        volumePaint.setColor(color);

        // With FILL style, drawPoint paints a dot whose size is the stroke width.
        volumePaint.setStrokeWidth(0.2f * pixelScale);
        if (volumePoints != null) {
            for (PointF p : volumePoints)
                canvas.drawPoint(p.x, p.y, volumePaint);
        }
        volumePaint.setStrokeWidth(0.4f * pixelScale);
        // mode 0 draws two crossing lines through the center point, the other modes a single horizontal line
        PointF p1, p2, p3 = null, p4 = null;
        // Mode 0 draws a vertical line at centerPoint.x from leftBottom.y to rightBottom.y and a
        // horizontal one at centerPoint.y from leftTop.x to rightTop.x; besides centerPoint, the
        // four corner points must be set.
        if (mMarkerMode == 0) {
            if (curVolume.centerPoint == null)
                return;
            p1 = new PointF(curVolume.centerPoint.x, curVolume.leftBottom.y);
            p2 = new PointF(curVolume.centerPoint.x, curVolume.rightBottom.y);
            p3 = new PointF(curVolume.leftTop.x, curVolume.centerPoint.y);
            p4 = new PointF(curVolume.rightTop.x, curVolume.centerPoint.y);
        } else if (mMarkerMode == 1) {
            // Mode 1 draws one horizontal line at midLeft.y from topMidLeft.x to topMidRight.x;
            // both top-mid points must be set.
            if (curVolume.midLeft == null)
                return;
            p1 = new PointF(curVolume.topMidLeft.x, curVolume.midLeft.y);
            p2 = new PointF(curVolume.topMidRight.x, curVolume.midLeft.y);
        } else {
            // Any mode other than 0, 1 or 2 returns here with only the dots drawn. Mode 2 draws at
            // bottomPoint.y between bottomMidLeft.x and bottomMidRight.x.
            if (mMarkerMode != 2 || curVolume.bottomPoint == null)
                return;
            p1 = new PointF(curVolume.bottomMidLeft.x, curVolume.bottomPoint.y);
            p2 = new PointF(curVolume.bottomMidRight.x, curVolume.bottomPoint.y);
        }


        canvas.drawLine(p1.x, p1.y, p2.x, p2.y, volumePaint);
        // p3 and p4 are set only in mode 0, so the second line appears only there.
        if (p3 != null)
            canvas.drawLine(p3.x, p3.y, p4.x, p4.y, volumePaint);

    }

    // Saves BitMap to file in the GALLERY
    public static String  saveBitmap(Context context, Bitmap bitmap, String fileName) {
        // Before Android 6 the JPEG (quality 100) is written straight into the public Pictures
        // folder, created if needed. Write errors are only printed, and the file path is returned
        // either way.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            File file = new File(picturesPath);
            if (!file.exists()) {
                try {
                    file.mkdirs();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            File f = new File(picturesPath, fileName);
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(f);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Tell the media scanner about the new file so that it is
            // immediately available to the user.
            try {
                // insertImage compresses and stores the bitmap as its own media store entry, apart
                // from the file written above; the broadcast asks the scanner to index that file.
                MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, fileName, "description");
                // update Gallery image list
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + f.getAbsolutePath())));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return f.getPath();
        }

        // From Android 6 on, a media store row named fileName is created and the JPEG is streamed
        // into it; the result is the content URI as a string, or null when the insert yields no
        // URI. A failed write is only printed and the URI is still returned.
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        Uri imageUrl = context.getApplicationContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
        if (imageUrl != null) {
            try {
                OutputStream fos = context.getApplicationContext().getContentResolver().openOutputStream(imageUrl);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                fos.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else
            return null;

        return imageUrl.toString();
    }

    /**
     * Scales width and height by the same factor with filtering; 0.5 turns a 400x300 bitmap into
     * 200x150.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, float multiplier) {
        Matrix matrix = new Matrix();
        matrix.setScale(multiplier, multiplier);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Treats bytes_expand as rows of sWidth 4-byte pixels and returns rows of dWidth pixels
     * centred on the source; equal widths return the input array itself. Cropping sWidth 10 to 6
     * gives offset 2, keeping pixels 2 to 7; padding sWidth 6 to 9 gives offset 1, so columns 0, 7
     * and 8 stay zero. An odd difference puts the extra column on the right.
     */
    public static byte[] resizeRowsCentered(byte[] bytes_expand, int rows, int sWidth, int dWidth) {
        if (sWidth == dWidth)
            return bytes_expand;
        // The input is copied first, so bytes_expand is never written; it must hold at least rows
        // * sWidth * 4 bytes.
        byte[] bytes = new byte[bytes_expand.length];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = bytes_expand[i];
        byte[] compressedBytes = new byte[dWidth * rows * 4];
        if (sWidth > dWidth) {
            int offsetSrc = (sWidth - dWidth) / 2;
            for (int k = 0; k < rows; k++) {
                System.arraycopy(bytes, k * sWidth * 4 + offsetSrc * 4, compressedBytes, k * dWidth * 4, dWidth * 4);
            }
        }
        else {
            int offsetDst = (dWidth - sWidth) / 2;
            for (int k = 0; k < rows; k++) {
                System.arraycopy(bytes, k * sWidth * 4, compressedBytes, k * dWidth * 4 + offsetDst * 4, sWidth * 4);
            }
        }

        return compressedBytes;
    }

    // delete all files in the directory
    public static void deleteRecursively(File file) {
        // Children go before their parent because File.delete removes only empty directories; the
        // results of delete are ignored, so a failed deletion goes unnoticed.
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (File child : files) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    // create a bitmap containing the view image
    public static Bitmap captureView(View v){
        // The bitmap takes the view's current size, so the view must already be laid out; a zero
        // width or height makes createBitmap throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        v.draw(canvas);
        return bitmap;
    }
}
