/*
 * Stand-in for the VK long-poll library's new-message event (see LongPollBot): the library is
 * served by no registry reached here.
 */
package api.longpoll.bots.model.events.messages;

import api.longpoll.bots.model.objects.basic.Message;

public class MessageNew {

    private final Message message;

    public MessageNew(Message message) {
        this.message = message;
    }

    public Message getMessage() {
        return message;
    }
}
