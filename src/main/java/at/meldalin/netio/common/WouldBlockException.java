package at.meldalin.netio.common;

import java.io.IOException;

/**
 * Thrown by MessageCodec when a write reports fewer bytes than requested. A single shared
 * instance is used.
 */
public class WouldBlockException extends IOException {

    public static final WouldBlockException INSTANCE = new WouldBlockException();
}
