package ecg;

/**
 * Receive buffer of one probe: the raw bytes with their write position, the tag of the last
 * packet, the packet counter expected next, and one frame of 64 lines of 128 samples followed by
 * its frame-number byte.
 */
public class EcgBuffer {

    public byte[] data = new byte[134 * 8];
    public int writePos;
    public byte lastTag;
    public int expectedCounter;
    public byte[] frameBuffer = new byte[64 * 128 + 1];
}
