/*
 * Opens three device channels for the fragment and then gives each one an AI segmenter. It waits
 * 10 ms, opens channels 0, 2 and 1 in that order, waits one second, and then fills the fragment's
 * three segmenter fields in the same channel order.
 */
package app.patient;

import java.io.IOException;

import ai.AiSegmenter;
import device.DeviceChannels;

public class DeviceInitTask implements Runnable {
    public final BMonitorFragment fragment;

    public DeviceInitTask(BMonitorFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // An interrupt during either wait is only printed. The wait ends early, and the steps
        // after it still run.
        try {
            Thread.sleep(10L);
        } catch(InterruptedException e) {
            e.printStackTrace();
        }
        DeviceChannels.open(this.fragment.getActivity(), DeviceChannels.CHANNEL_0);
        DeviceChannels.open(this.fragment.getActivity(), DeviceChannels.CHANNEL_2);
        DeviceChannels.open(this.fragment.getActivity(), DeviceChannels.CHANNEL_1);
        try {
            Thread.sleep(1000L);
        } catch(InterruptedException e) {
            e.printStackTrace();
        }
        // If any constructor throws IOException, the segmenter fields after it are not assigned
        // and keep their earlier values.
        try {
            this.fragment.aiSegmenter0 = new AiSegmenter(this.fragment.getActivity(), DeviceChannels.CHANNEL_0);
            this.fragment.aiSegmenter2 = new AiSegmenter(this.fragment.getActivity(), DeviceChannels.CHANNEL_2);
            this.fragment.aiSegmenter1 = new AiSegmenter(this.fragment.getActivity(), DeviceChannels.CHANNEL_1);
        } catch(IOException e) {
            e.printStackTrace();
        }
    }
}
