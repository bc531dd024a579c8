package xyz.beltevio.donutscoreboard.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.UUID;

/**
 * Payload of the "donutscoreboard:main" channel: a version byte, then the fields in record order.
 * Types are QUERY, STATE, SET (and DATA, which carries server, online, ping and servers).
 */
public final class ProxyProtocol {
    private static final int VERSION = 1;
    private ProxyProtocol() {}

    public record Message(String type, UUID player, boolean visible, String server, int online, int ping, int servers) {}

    public static byte[] encode(Message message) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeByte(VERSION); out.writeUTF(message.type());
            out.writeLong(message.player().getMostSignificantBits()); out.writeLong(message.player().getLeastSignificantBits());
            out.writeBoolean(message.visible()); out.writeUTF(message.server() == null ? "" : message.server());
            out.writeInt(message.online()); out.writeInt(message.ping()); out.writeInt(message.servers());
        } catch (IOException impossible) { throw new UncheckedIOException(impossible); }
        return bytes.toByteArray();
    }

    /** Null for null, short, over-long or other-version payloads; never throws. */
    public static Message decode(byte[] payload) {
        if (payload == null) return null;
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload))) {
            if (in.readUnsignedByte() != VERSION) return null;
            Message message = new Message(in.readUTF(), new UUID(in.readLong(), in.readLong()), in.readBoolean(), in.readUTF(), in.readInt(), in.readInt(), in.readInt());
            return in.available() == 0 ? message : null;
        } catch (IOException malformed) { return null; }
    }
}
