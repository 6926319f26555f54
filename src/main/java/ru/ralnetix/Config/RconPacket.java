/*
 * Writes one RCON request to the socket held by an Rcon object and reads back one reply, keeping
 * only the reply's request id and its payload. All fields are little-endian, and a reply's payload
 * comes back without its two trailing zero bytes.
 */
package ru.ralnetix.Config;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Пакет RCON: длина остатка, id запроса, тип, данные и два нулевых байта (little-endian)
 */
public class RconPacket {

    private final int requestId;
    private final byte[] payload;

    private RconPacket(int requestId, byte[] payload) {
        this.requestId = requestId;
        this.payload = payload;
    }

    /**
     * Отправляет один пакет в сокет rcon и читает ответ сервера
     */
    public static RconPacket send(Rcon rcon, int type, byte[] payload) throws IOException {
        // The buffer is the payload plus 14 bytes: 12 for the length, id and type fields and 2
        // terminating zeros, which stay zero because allocate zero-fills. For example, a 4-byte
        // payload "list" gives 18 bytes.
        ByteBuffer packet = ByteBuffer.allocate(payload.length + 14).order(ByteOrder.LITTLE_ENDIAN);
        // The length field counts only what follows it (id, type, payload, two zeros), hence
        // payload+10.
        packet.putInt(payload.length + 10).putInt(rcon.getRequestId()).putInt(type).put(payload);
        OutputStream out = rcon.getSocket().getOutputStream();
        out.write(packet.array());
        out.flush();

        // DataInputStream does no read-ahead, so no bytes of a later reply are taken from the
        // socket by this call.
        DataInputStream in = new DataInputStream(rcon.getSocket().getInputStream());
        byte[] header = new byte[12];
        in.readFully(header);
        ByteBuffer head = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        int length = head.getInt();
        int requestId = head.getInt();
        // The length also covers id and type (8 bytes, already read in the header), so the body is
        // the payload plus two zeros. The reply's type field is read but not kept.
        byte[] body = new byte[length - 8];
        in.readFully(body);
        // Cutting the two zeros off means a reply whose length is 10 yields an empty payload.
        return new RconPacket(requestId, Arrays.copyOf(body, body.length - 2));
    }

    public int getRequestId() {
        return requestId;
    }

    public byte[] getPayload() {
        return payload;
    }
}
