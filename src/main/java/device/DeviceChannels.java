package device;

import android.content.Context;

import java.util.List;

/**
 * The probe's three frame channels (one-frame image and the two further frames of three-frame
 * mode), each with its own segmenter, and the frames whose raw data was already saved.
 */
public class DeviceChannels {

    public static final int CHANNEL_0 = 0;
    public static final int CHANNEL_1 = 1;
    public static final int CHANNEL_2 = 2;

    public static final boolean[] opened = new boolean[3];

    public static List<String> savedFrames;

    public static void open(Context context, int channel) {
        opened[channel] = true;
    }
}
