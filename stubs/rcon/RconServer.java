/*
 * Stand-in for the Minecraft server's RCON port: the game server is not rebuilt here. It listens on
 * 127.0.0.1 only, serves each connection on its own thread, answers a login with the request id (or
 * -1 for a wrong password, then closes) and each command with the command echoed back, except an
 * empty reply to "say ...", as the game gives. It prints each command it gets.
 * Start: java stubs/rcon/RconServer.java <port> <password>
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class RconServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String password = args[1];
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("RCON stand-in on 127.0.0.1:" + port);
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket, password)).start();
        }
    }

    private static void serve(Socket socket, String password) {
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true) {
                byte[] head = new byte[4];
                in.readFully(head);
                byte[] body = new byte[ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt()];
                in.readFully(body);
                ByteBuffer packet = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
                int id = packet.getInt();
                int type = packet.getInt();
                String text = new String(body, 8, body.length - 10, StandardCharsets.UTF_8);
                if (type == 3) {
                    boolean accepted = text.equals(password);
                    reply(out, accepted ? id : -1, 2, "");
                    if (!accepted) {
                        return;
                    }
                } else {
                    System.out.println("command: " + text);
                    // Echoes the command text back; the game server runs the command and replies
                    // with its output instead.
                    reply(out, id, 0, text.startsWith("say ") ? "" : text);
                }
            }
        } catch (IOException e) {
            // the bot closed the connection
        }
    }

    private static void reply(OutputStream out, int id, int type, String text) throws IOException {
        byte[] payload = text.getBytes(StandardCharsets.UTF_8);
        ByteBuffer packet = ByteBuffer.allocate(payload.length + 14).order(ByteOrder.LITTLE_ENDIAN);
        packet.putInt(payload.length + 10).putInt(id).putInt(type).put(payload);
        out.write(packet.array());
        out.flush();
    }
}
