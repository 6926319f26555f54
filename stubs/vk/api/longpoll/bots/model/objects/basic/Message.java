/*
 * Stand-in for the VK long-poll library's message (see LongPollBot): the library is served by no
 * registry reached here.
 */
package api.longpoll.bots.model.objects.basic;

public class Message {

    private final int peerId;
    private final String text;

    public Message(int peerId, String text) {
        this.peerId = peerId;
        this.text = text;
    }

    public int getPeerId() {
        return peerId;
    }

    public String getText() {
        return text;
    }
}
