// Stand-in for the tracking server, which can't be had here. Start it with
//     java stubs/TrackServer.java <port>
// It listens on the loopback address for the app's UDP packets and prints, for each, its sender and
// length, the identity and the battery level, and then each point decoded by the bit layout that
// MyBitBuffer and MyLocation.put write: absolute fields, or deltas added to the point before, scaled
// back to degrees, metres, m/s, degrees of course, satellites, signal strength and cell id.

package stubs;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Locale;

public class TrackServer {

    public static void main(String[] args) throws Exception {
        try (DatagramSocket socket = new DatagramSocket(Integer.parseInt(args[0]), InetAddress.getLoopbackAddress())) {
            System.out.println("listening on " + socket.getLocalSocketAddress());
            byte[] data = new byte[65536];
            while (true) {
                DatagramPacket packet = new DatagramPacket(data, data.length);
                socket.receive(packet);
                System.out.println("from " + packet.getSocketAddress() + ", " + packet.getLength() + " bytes");
                System.out.print(decode(packet.getData(), packet.getLength()));
                System.out.flush();
            }
        }
    }

    /** Reads a packet's bits most significant first, as MyBitBuffer writes them. */
    private static final class Bits {
        private final byte[] data;
        private final int length;
        private int offset;

        Bits(byte[] data, int length) {
            this.data = data;
            this.length = length;
        }

        long unsigned(int bits) {
            long value = 0;
            for (int i = 0; i < bits; i++, offset++) {
                int bit = offset < length * 8 ? (data[offset >> 3] >> (7 - (offset & 7))) & 1 : 0;
                value = (value << 1) | bit;
            }
            return value;
        }

        long signed(int bits) {
            return unsigned(bits) - (1L << (bits - 1));
        }

        int left() {
            return length * 8 - offset;
        }
    }

    public static String decode(byte[] data, int length) {
        Bits in = new Bits(data, length);
        StringBuilder out = new StringBuilder();
        out.append(String.format(Locale.US, "identity %d battery %d%%%n", in.unsigned(32), in.unsigned(7)));
        long time = 0, lon = 0, lat = 0, alt = 0, bearing = 0;
        // Each point's header has the high-resolution flag, so a zero header is the padding.
        while (in.left() >= 5) {
            int header = (int) in.unsigned(5);
            if (header == 0) {
                break;
            }
            boolean delta = (header & 1) != 0;
            if (delta) {
                time += in.unsigned(5);
                lon += in.signed(11);
                lat += in.signed(10);
                alt += in.signed(4);
            } else {
                time = in.unsigned(14);
                lon = in.unsigned(26);
                lat = in.unsigned(25);
                alt = in.unsigned(10);
            }
            long speed = in.unsigned(24);
            bearing = delta ? bearing + in.signed(8) : in.unsigned(8);
            long accuracy = in.unsigned(24);
            long speedAccuracy = in.unsigned(24);
            long satellites = in.unsigned(5);
            String signal = (header & 4) != 0 ? Long.toString(in.unsigned(5)) : "-";
            String cell = (header & 8) != 0 ? Long.toString(in.unsigned(28)) : "-";
            out.append(String.format(Locale.US,
                    "%s t %.1f s lon %.5f lat %.5f alt %d m speed %.2f m/s course %.0f acc %.1f m speed-acc %.1f m/s"
                            + " sats %d signal %s cell %s%n",
                    delta ? "delta" : "absolute", (time & 16383) / 10.0,
                    lon * 360.0 / ((1 << 26) - 1) - 180, lat * 180.0 / ((1 << 25) - 1) - 90, alt - 10,
                    speed / 164000.14, bearing * 360.0 / 255, accuracy * 255.0 / ((1 << 24) - 1),
                    speedAccuracy * 255.0 / ((1 << 24) - 1), satellites, signal, cell));
        }
        return out.toString();
    }
}
