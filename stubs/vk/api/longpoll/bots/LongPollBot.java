/*
 * Stand-in for the VK Bots Long Poll library and for VK's chat together: the library is served by
 * no registry reached here, and VK itself cannot be reached. Each line of standard input,
 * "<peer_id> <text>", is one new message from that VK user; each reply is printed to standard
 * output with the peer id that it is sent to.
 */
package api.longpoll.bots;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import api.longpoll.bots.exceptions.VkApiException;
import api.longpoll.bots.model.events.messages.MessageNew;
import api.longpoll.bots.model.objects.basic.Message;

public abstract class LongPollBot {

    protected final Vk vk = new Vk();

    private volatile boolean polling;

    public abstract String getAccessToken();

    public abstract void onMessageNew(MessageNew messageNew);

    /**
     * Hands each line read to onMessageNew; returns at the end of input or once stopPolling is called.
     */
    public void startPolling() throws VkApiException {
        polling = true;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        try {
            String line;
            while (polling && (line = in.readLine()) != null) {
                String[] parts = line.trim().split(" ", 2);
                if (parts.length == 2 && parts[0].matches("-?\\d+")) {
                    onMessageNew(new MessageNew(new Message(Integer.parseInt(parts[0]), parts[1])));
                }
            }
        } catch (IOException e) {
            throw new VkApiException(e);
        }
    }

    public void stopPolling() {
        polling = false;
    }

    public static class Vk {
        public final Messages messages = new Messages();
    }

    public static class Messages {
        public Send send() {
            return new Send();
        }
    }

    public static class Send {
        private int peerId;
        private String message;

        public Send setPeerId(int peerId) {
            this.peerId = peerId;
            return this;
        }

        public Send setMessage(String message) {
            this.message = message;
            return this;
        }

        public void execute() throws VkApiException {
            // Prints the reply instead of calling VK's messages.send method, as the library does.
            System.out.println("[VK -> " + peerId + "] " + message);
        }
    }
}
