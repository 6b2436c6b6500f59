package at.meldalin.netio.common;

public class FrameFlags {

    public final static int combine(int length, boolean isRequest, boolean isSequence, boolean isBroadcast) {

        // flags in the three most significant bits, length in the lower 24 bits
        // [request][sequence][broadcast][free bits][24 length bits]
        int part = 0;

        if (isRequest) {
            part |= 0x80000000;
        }

        if (isSequence) {
            part |= 0x40000000;
        }

        if (isBroadcast) {
            part |= 0x20000000;
        }

        // Only the low 24 bits of length survive, so lengths above 16777215 wrap. For example,
        // combine(10, true, false, true) gives 0xA000000A.
        int result = part | (0x00FFFFFF & length);
        return result;
    }

}
