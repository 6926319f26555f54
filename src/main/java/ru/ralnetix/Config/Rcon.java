/*
 * Opens an RCON TCP connection and sends commands over it. The constructor connects at once:
 * connect checks host and port, picks a random request id, opens the socket and sends an auth
 * packet. command sends a command packet and decodes the reply with the current charset. Every
 * packet goes through send, which locks sync so only one exchange runs at a time.
 */
package ru.ralnetix.Config;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Random;

/**
 * Основной класс для подключения по rcon
 */
public class Rcon {
	private final Object sync = new Object();
	private final Random rand = new Random();

	private static String error = "[Ошибка] ";
	
	private Socket socket;
    private Charset charset = Charset.forName("UTF-8");
	private int requestId;

	public Rcon(String host, int port, byte[] password) throws IOException {
		connect(host, port, password);
	}

	public void connect(String host, int port, byte[] password) throws IOException {
		if (host == null || host.trim().isEmpty()) {
			throw new IllegalArgumentException(error + "Хост не может быть нулевым или пустым");
		}

		if ((port < 1) || (port > 65535)) {
			throw new IllegalArgumentException(error + "Неверный порт");
		}

		synchronized (sync) {
			// A fresh random id on each connect, exposed through getRequestId.
			this.requestId = this.rand.nextInt();
			this.socket = new Socket(host, port);
		}

		// 3 - пакет авторизации
		RconPacket res;
		try {
			res = send(3, password);
		} catch (IOException e) {
			// Closes the socket just opened so a failed auth exchange leaves no open connection,
			// then rethrows.
			disconnect();
			throw e;
		}
		// A reply id of -1 means rejection; it is only printed, and the connection stays open.
		if (res.getRequestId() == -1) {
            System.out.println(error + "Пароль отклонен сервером");
		}
	}

	public void disconnect() throws IOException {
		synchronized (sync) {
			this.socket.close();
		}
	}

	public String command(String payload) throws IOException {
		if (payload == null || payload.trim().isEmpty()) {
			throw new IllegalArgumentException(error + "Payload не может быть нулевой или пустой");
		}

		// 2 - пакет выполнения команды
		RconPacket response = send(2, payload.getBytes(getCharset()));
		// The reply is decoded with the same charset used to encode the command, so setCharset
		// changes both directions.
		return new String(response.getPayload(), getCharset());
	}

	private RconPacket send(int type, byte[] payload) throws IOException {
		synchronized (sync) {
			return RconPacket.send(this, type, payload);
		}
	}

    public int getRequestId() {
        return requestId;
    }

    public Socket getSocket() {
        return socket;
    }

    public Charset getCharset() {
        return charset;
    }

    public void setCharset(Charset charset) {
        this.charset = charset;
    }
}
