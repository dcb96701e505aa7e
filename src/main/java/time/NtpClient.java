package time;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Date;

/**
 * A one-shot SNTP query (RFC 4330). The result keeps the offset between the server's clock and
 * this device's, so getDate gives the network time at the moment it is called.
 */
public final class NtpClient {
    /**
     * Seconds from 1900-01-01 (NTP era 0) to 1970-01-01.
     */
    public static final long OFFSET_1900_TO_1970 = 2208988800L;

    public final String host;
    public final long offset;
    public final long roundTripDelay;

    public NtpClient(String host, long offset, long roundTripDelay) {
        this.host = host;
        this.offset = offset;
        this.roundTripDelay = roundTripDelay;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Network time now, in milliseconds since 1970.
     */
    public long getTime() {
        return System.currentTimeMillis() + offset;
    }

    public Date getDate() {
        return new Date(getTime());
    }

    public long getOffset() {
        return offset;
    }

    public long getRoundTripDelay() {
        return roundTripDelay;
    }

    public static final class Builder {
        public String host;
        public int port = 123;
        public int timeout = 10000;

        public Builder host(String host) {
            this.host = host;
            return this;
        }

        public Builder port(int port) {
            this.port = port;
            return this;
        }

        public Builder timeout(int timeout) {
            this.timeout = timeout;
            return this;
        }

        public NtpClient query() throws IOException {
            byte[] buffer = new byte[48];
            // Leap indicator 0, version 3, mode 3 (client).
            buffer[0] = 0x1b;
            try (DatagramSocket socket = new DatagramSocket()) {
                socket.setSoTimeout(timeout);
                InetAddress address = InetAddress.getByName(host);
                long requestTime = System.currentTimeMillis();
                writeTimestamp(buffer, 40, requestTime);
                socket.send(new DatagramPacket(buffer, buffer.length, address, port));
                DatagramPacket response = new DatagramPacket(buffer, buffer.length);
                socket.receive(response);
                long responseTime = System.currentTimeMillis();

                long originate = readTimestamp(buffer, 24);
                long receive = readTimestamp(buffer, 32);
                long transmit = readTimestamp(buffer, 40);
                if (transmit == 0) {
                    throw new IOException("NTP server " + host + " sent no time");
                }
                long offset = ((receive - originate) + (transmit - responseTime)) / 2;
                long delay = (responseTime - originate) - (transmit - receive);
                return new NtpClient(host, offset, delay);
            }
        }
    }

    /**
     * An NTP timestamp: 32 bits of seconds since 1900 and 32 bits of fraction, read as
     * milliseconds since 1970.
     */
    public static long readTimestamp(byte[] buffer, int offset) {
        long seconds = readUnsigned32(buffer, offset);
        long fraction = readUnsigned32(buffer, offset + 4);
        if (seconds == 0 && fraction == 0) {
            return 0;
        }
        return (seconds - OFFSET_1900_TO_1970) * 1000 + (fraction * 1000L) / 0x100000000L;
    }

    public static long readUnsigned32(byte[] buffer, int offset) {
        return ((long) (buffer[offset] & 0xff) << 24) | ((buffer[offset + 1] & 0xff) << 16)
                | ((buffer[offset + 2] & 0xff) << 8) | (buffer[offset + 3] & 0xff);
    }

    public static void writeTimestamp(byte[] buffer, int offset, long time) {
        long seconds = time / 1000 + OFFSET_1900_TO_1970;
        long fraction = (time % 1000) * 0x100000000L / 1000;
        for (int i = 3; i >= 0; i--) {
            buffer[offset + i] = (byte) (seconds & 0xff);
            seconds >>= 8;
            buffer[offset + 4 + i] = (byte) (fraction & 0xff);
            fraction >>= 8;
        }
    }
}
