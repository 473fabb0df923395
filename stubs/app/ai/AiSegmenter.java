// Stand-in for the segmentation model behind AiSegmenter, which can't be had here. It segments
// for real, without a model: on the centred square of the image (cropped or padded to its height)
// it marks the largest dark region that does not touch the square's edge, the fluid inside the
// sector, and returns that mask (white on black) under "ai_image".
package ai;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import java.io.IOException;

import device.DeviceChannels;

public class AiSegmenter {

    public static final int DARK = 40;

    public AiSegmenter(Context context, int channel) throws IOException {
        if (!DeviceChannels.opened[channel]) {
            throw new IOException("channel " + channel + " is not open");
        }
    }

    public Bundle segment(Bitmap image) {
        int size = image.getHeight();
        int offset = (image.getWidth() - size) / 2;
        int[] source = new int[image.getWidth() * size];
        image.getPixels(source, 0, image.getWidth(), 0, 0, image.getWidth(), size);
        int[] pixels = new int[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int sx = x + offset;
                pixels[y * size + x] = sx >= 0 && sx < image.getWidth() ? source[y * image.getWidth() + sx] : Color.BLACK;
            }
        }
        int[] label = new int[size * size];
        int[] stack = new int[size * size];
        int best = -1;
        int bestCount = 0;
        for (int start = 0; start < pixels.length; start++) {
            if (label[start] != 0 || Color.red(pixels[start]) >= DARK) {
                continue;
            }
            int id = start + 1;
            int count = 0;
            boolean edge = false;
            int top = 0;
            stack[top++] = start;
            label[start] = id;
            while (top > 0) {
                int p = stack[--top];
                count++;
                int x = p % size;
                int y = p / size;
                if (x == 0 || y == 0 || x == size - 1 || y == size - 1) {
                    edge = true;
                    continue;
                }
                for (int n : new int[]{p - 1, p + 1, p - size, p + size}) {
                    if (label[n] == 0 && Color.red(pixels[n]) < DARK) {
                        label[n] = id;
                        stack[top++] = n;
                    }
                }
            }
            if (!edge && count > bestCount) {
                best = id;
                bestCount = count;
            }
        }
        int[] mask = new int[size * size];
        for (int i = 0; i < mask.length; i++) {
            mask[i] = label[i] == best ? Color.WHITE : Color.BLACK;
        }
        Bundle result = new Bundle();
        result.putParcelable("ai_image", Bitmap.createBitmap(mask, size, size, Bitmap.Config.ARGB_8888));
        return result;
    }
}
