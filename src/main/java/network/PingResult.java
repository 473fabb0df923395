package network;

/**
 * What one ping run printed and its exit code.
 */
public class PingResult {

    public String output;
    public int exitCode;
}
