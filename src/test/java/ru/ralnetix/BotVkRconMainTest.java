/*
 * Each test drives the bot's main method end to end in the working directory, feeding VK messages
 * as lines on standard input and searching the captured standard output. Replies are printed as
 * "[VK -> peer] text". setUp deletes every .yml file and runs the bot once with no messages, which
 * writes default config files. It then fills in a token and makes 555 both the owner and the
 * default admin user. Tests that need RCON point the config at a local peer thread started on a
 * free loopback port.
 */
package ru.ralnetix;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.ralnetix.Config.Rcon;

/**
 * Runs the bot as it is started, in the test's working directory, with VK messages typed on
 * standard input ("peer_id text") and the replies read from standard output.
 */
class BotVkRconMainTest {

    /**
     * Output of the first start in setUp, before any placeholder was replaced; only the first test
     * checks it.
     */
    private String firstStart;

    @BeforeEach
    void setUp() throws Exception {
        // Removing every .yml, backups such as Users1*.yml included, lets each test start from
        // freshly written default files.
        try (DirectoryStream<Path> files = Files.newDirectoryStream(Path.of("."), "*.yml")) {
            for (Path file : files) {
                Files.delete(file);
            }
        }
        // An empty argument list still sends one empty line, which the polling loop skips because
        // it has no peer id.
        firstStart = run();
        replace("Config.yml", "Введите ваш токен", "token");
        // Owner 555 and the default user's id '555' together make 555 the owner and the user
        // "nick" in group admin, as .list later shows.
        replace("Config.yml", "Owner ID: 123456789", "Owner ID: 555");
        replace("Users.yml", "'123456789'", "'555'");
    }

    @Test
    void firstStartWritesFilesAndWaitsForTokenAndOwner() throws Exception {
        assertTrue(Files.exists(Path.of("Questions.yml")));
        assertTrue(firstStart.contains("[Ошибка] Вы не ввели токен группы"));
        assertFalse(firstStart.contains("Бот запущен"));

        // The token stays set here, so the missing owner id is the only reason left for the bot
        // not to start.
        replace("Config.yml", "Owner ID: 555", "Owner ID: 123456789");
        String out = run("555 .help");
        assertTrue(out.contains("[Ошибка] Вы не ввели id владельца"));
        assertFalse(out.contains("Бот запущен"));
    }

    @Test
    void questionsAreAnsweredAndOthersIgnored() throws Exception {
        String out = run("777 привет", "777 что?");
        assertTrue(out.contains("[VK -> 777] Привет!"));
        // Counting pieces of the split counts replies; exactly one means "что?" from the same
        // unknown peer got no answer.
        assertEquals(1, out.split("\\[VK -> ").length - 1);
    }

    @Test
    void helpNeedsExactSyntax() throws Exception {
        String out = run("555 .help", "555 .help me");
        assertTrue(out.contains("[VK -> 555] Команды бота:"));
        assertTrue(out.contains("[VK -> 555] Нарушен синтаксис! Наберите .help"));
    }

    @Test
    void listShowsUsers() throws Exception {
        assertTrue(run("555 .list").contains("Ник: nick Группа: admin VK id: 555 Блокировка: false"));
    }

    @Test
    void addRegistersOnceAndTheNewUserIsKnown() throws Exception {
        // Four arguments to .add do not match its syntax and are reported as an unknown command.
        // The last message, from the new user 222, is logged as "[vip] bob -> привет".
        String out = run("555 .add bob vip 222", "555 .add bob vip 222", "555 .add a b c d", "222 привет");
        assertTrue(out.contains("[VK -> 555] Пользователь зарегистрирован"));
        assertTrue(out.contains("[VK -> 555] Такой пользователь уже зарегистрирован"));
        assertTrue(out.contains("[VK -> 555] Команда не найдена"));
        assertTrue(out.contains("[vip] bob -> привет"));
        assertTrue(Files.readString(Path.of("Users.yml")).contains("bob:"));
    }

    @Test
    void removeDeletesFromUsersFile() throws Exception {
        String out = run("555 .add bob vip 222", "555 .remove bob", "555 .remove bob");
        assertTrue(out.contains("[VK -> 555] Пользователь удален"));
        assertTrue(out.contains("[VK -> 555] Пользователь не найден"));
        assertFalse(Files.readString(Path.of("Users.yml")).contains("bob:"));
    }

    @Test
    void bannedUserIsIgnored() throws Exception {
        String out = run("555 .add bob vip 222", "555 .ban bob", "222 привет", "555 .ban nobody");
        assertTrue(out.contains("[VK -> 555] Пользователь заблокирован"));
        assertFalse(out.contains("[VK -> 222]"));
        assertTrue(out.contains("[VK -> 555] Пользователь не найден"));
    }

    @Test
    void rankChangesWhatTheUserMayDo() throws Exception {
        // bob's .ban while in vip must not ban anyone; after the owner moves bob to admin, .list
        // works for him.
        String out = run("555 .add bob vip 222", "222 .ban nick", "555 .rank bob admin", "222 .list");
        assertTrue(out.contains("[VK -> 555] Изменена группа пользователя"));
        assertFalse(out.contains("Пользователь заблокирован"));
        assertTrue(out.contains("[VK -> 222] Список пользователей:"));
    }

    @Test
    void groupAllowsOnlyItsCommands() throws Exception {
        String out = run("555 .add bob vip 222", "222 .add x y 3", "222 .lists", "222 .list", "777 .list");
        // Only the .list reply reaches 222: the disallowed .add and the misspelt .lists get no
        // answer at all, and neither does unknown 777.
        assertEquals(1, out.split("\\[VK -> 222\\]").length - 1);
        assertTrue(out.contains("[VK -> 222] Список пользователей:"));
        assertFalse(out.contains("[VK -> 777]"));
    }

    @Test
    void reloadAppliesChangedGroups() throws Exception {
        // The edit part adds ".add" to the vip group's command list once the first two lines have
        // been read. Only after .reload may vip's .add succeed.
        String out = run(input(lines("555 .add bob vip 222", "222 .add x vip 3"),
                edit("Config.yml", "  vip:\n", "  vip:\n  - .add\n"), lines("555 .reload", "222 .add x vip 3")));
        // Output from setUp's earlier lines is not captured here, but the bot's start-up text
        // precedes the reply, so any real match is past index 0.
        int reloaded = out.indexOf("[VK -> 555] Конфиги перезагружены");
        assertTrue(reloaded > 0);
        assertTrue(out.indexOf("[VK -> 222] Пользователь зарегистрирован") > reloaded);
    }

    @Test
    void emptyUserListIsReadAgainFromFile() throws Exception {
        String users = Files.readString(Path.of("Users.yml"));
        // With an empty user map, the first message prints the empty-list notice. The edit then
        // restores the saved file before the next two messages.
        Files.writeString(Path.of("Users.yml"), "Users: {}\n");
        String out = run(input(lines("777 привет"), edit("Users.yml", "Users: {}\n", users), lines("777 привет", "777 привет")));
        assertTrue(out.contains("Список пользователей пуст"));
        assertTrue(out.contains("[VK -> 777] Привет!"));
    }

    @Test
    void stopIsForTheOwnerOnly() throws Exception {
        String out = run("555 .add al admin 444", "444 .stop", "555 .stop", "555 .list");
        assertTrue(out.contains("[VK -> 444] У вас недостаточно прав!"));
        // Nothing after the owner's .stop is handled, so the later .list produces no user list.
        assertTrue(out.contains("[VK -> 555] Выключение...\n[VkBot] Бот выключен"));
        assertFalse(out.contains("Список пользователей:"));
    }

    @Test
    void brokenUsersFileIsKeptAndWrittenAnew() throws Exception {
        // "maybe" is not a boolean, so Users.yml fails to load. The bot must keep the broken text
        // in a Users1* file, write defaults again and still answer.
        replace("Users.yml", "block: false", "block: maybe");
        String out = run("777 привет");
        try (DirectoryStream<Path> backups = Files.newDirectoryStream(Path.of("."), "Users1*.yml")) {
            assertTrue(Files.readString(backups.iterator().next()).contains("block: maybe"));
        }
        assertTrue(Files.readString(Path.of("Users.yml")).contains("block: false"));
        assertTrue(out.contains("[VK -> 777] Привет!"));
    }

    @Test
    void rconCommandReachesTheServer() throws Exception {
        try (ServerSocket server = rconPeer("P1234567890", new CopyOnWriteArrayList<>())) {
            replace("Config.yml", "RCON Port: 25565", "RCON Port: " + server.getLocalPort());
            // The peer answers "say hi" with an empty payload and echoes the others. 777 is not
            // allowed to use .r, and the arguments of give reach the server joined with spaces.
            String out = run("555 .r list", "555 .r say hi", "777 .r list", "555 .r give bob diamond 64");
            assertTrue(out.contains("[VK -> 555] reply:list"));
            assertTrue(out.contains("[VK -> 555] reply:give bob diamond 64"));
            assertTrue(out.contains("[VK -> 555] Команда выполнена"));
            assertFalse(out.contains("[VK -> 777]"));
        }
    }

    @Test
    void rconFailuresAreReported() throws Exception {
        try (ServerSocket server = rconPeer("P1234567890", new CopyOnWriteArrayList<>())) {
            replace("Config.yml", "RCON Port: 25565", "RCON Port: " + server.getLocalPort());
            // With the wrong password the peer answers the login with id -1.
            replace("Config.yml", "RCON Password: P1234567890", "RCON Password: wrong");
            String out = run("555 .r list");
            assertTrue(out.contains("[Ошибка] Пароль отклонен сервером"));
            assertTrue(out.contains("[VK -> 555] Ошибка RCON"));
        }
        // The try block has closed the peer, so the config now names a closed port; connecting
        // fails and the same error reply is expected.
        assertTrue(run("555 .r list").contains("[VK -> 555] Ошибка RCON"));
    }

    @Test
    void rconPacketFraming() throws Exception {
        List<byte[]> packets = new CopyOnWriteArrayList<>();
        try (ServerSocket server = rconPeer("pw", packets)) {
            Rcon rcon = new Rcon("127.0.0.1", server.getLocalPort(), "pw".getBytes(UTF_8));
            assertEquals("reply:list", rcon.command("list"));
            // Expected login packet: length 12 (2 payload bytes + 10), request id, type 3, "pw",
            // then two zero bytes, 16 bytes in all.
            ByteBuffer login = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                    .putInt(12).putInt(rcon.getRequestId()).putInt(3).put("pw".getBytes(UTF_8));
            assertArrayEquals(login.array(), packets.get(0));
            // Offset 8 is the type field, after length (0) and id (4); the command packet must use
            // type 2.
            assertEquals(2, ByteBuffer.wrap(packets.get(1)).order(ByteOrder.LITTLE_ENDIAN).getInt(8));
        }
    }

    private static InputStream lines(String... lines) {
        // The trailing newline lets readLine return the last line instead of leaving it
        // unterminated.
        return new ByteArrayInputStream((String.join("\n", lines) + "\n").getBytes(UTF_8));
    }

    private static InputStream input(InputStream... parts) {
        // Parts are read strictly in order; a part is not touched until every earlier part has
        // returned end of input.
        return new SequenceInputStream(Collections.enumeration(List.of(parts)));
    }

    /**
     * Input that changes a file once the bot has read every line before it.
     */
    private static InputStream edit(String file, String from, String to) {
        // SequenceInputStream moves to the next part after the first -1, so this read, and with it
        // the file change, happens once, when the reader reaches it.
        return new InputStream() {
            @Override
            public int read() throws IOException {
                replace(file, from, to);
                return -1;
            }
        };
    }

    private static String run(String... lines) throws Exception {
        return run(lines(lines));
    }

    /**
     * System.in and System.out are process-wide, so they are restored in finally even when main
     * throws. The call returns only when main does, at end of input or after .stop.
     */
    private static String run(InputStream input) throws Exception {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setIn(input);
        System.setOut(new PrintStream(buffer, true, UTF_8));
        try {
            BotVkRconMain.main(new String[0]);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        return buffer.toString(UTF_8);
    }

    private static void replace(String file, String from, String to) throws IOException {
        Path path = Path.of(file);
        // Replaces every literal occurrence; when from is absent the file is rewritten unchanged,
        // with no error.
        Files.writeString(path, Files.readString(path).replace(from, to));
    }

    /**
     * An RCON peer on this machine: each connection gets a login, refused unless the password
     * matches, then one command, answered "reply:" and the command, or nothing for "say ...".
     */
    private static ServerSocket rconPeer(String password, List<byte[]> packets) throws IOException {
        // Port 0 lets the system pick a free port, read back by tests with getLocalPort; only
        // loopback clients can connect.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    // A client that goes quiet times out after 5 s; the IOException is swallowed
                    // and the loop accepts the next connection.
                    socket.setSoTimeout(5000);
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    byte[] login = readPacket(in, packets);
                    // The request id sits at offset 4, right after the length field.
                    int id = ByteBuffer.wrap(login).order(ByteOrder.LITTLE_ENDIAN).getInt(4);
                    boolean accepted = payload(login).equals(password);
                    // The login answer echoes the id when accepted and sends -1 when refused;
                    // writePacket always puts type 0.
                    writePacket(socket, accepted ? id : -1, "");
                    if (accepted) {
                        String command = payload(readPacket(in, packets));
                        // Only one command is served per connection; try-with-resources then
                        // closes the socket.
                        writePacket(socket, id, command.startsWith("say ") ? "" : "reply:" + command);
                    }
                } catch (IOException e) {
                    // a broken packet, or the test closed the peer
                }
            }
        });
        // Daemon, so a peer blocked in accept cannot keep the JVM alive; closing the server makes
        // accept throw and ends the loop.
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    private static byte[] readPacket(DataInputStream in, List<byte[]> packets) throws IOException {
        byte[] head = new byte[4];
        in.readFully(head);
        // The length field counts only the bytes after it, so the stored array is 4 bytes longer
        // and keeps the header at its start.
        byte[] packet = new byte[4 + ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt()];
        System.arraycopy(head, 0, packet, 0, 4);
        in.readFully(packet, 4, packet.length - 4);
        // Packets from every connection land in one list in arrival order; CopyOnWriteArrayList
        // because the peer thread writes while the test thread reads.
        packets.add(packet);
        return packet;
    }

    private static String payload(byte[] packet) {
        // The payload starts after the 12 header bytes and excludes the two trailing zeros; for
        // the 16-byte login "pw" that is 16-14 = 2 bytes.
        return new String(packet, 12, packet.length - 14, UTF_8);
    }

    private static void writePacket(Socket socket, int id, String text) throws IOException {
        byte[] payload = text.getBytes(UTF_8);
        // Same framing as the bot's requests: length = payload+10, then id, type 0, payload and
        // two zeros left by allocate.
        socket.getOutputStream().write(ByteBuffer.allocate(payload.length + 14).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(payload.length + 10).putInt(id).putInt(0).put(payload).array());
    }
}
