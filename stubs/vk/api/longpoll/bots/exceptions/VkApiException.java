/*
 * Stand-in for the VK long-poll library's exception (see LongPollBot): the library is served by no
 * registry reached here.
 */
package api.longpoll.bots.exceptions;

public class VkApiException extends Exception {

    public VkApiException(Throwable cause) {
        super(cause);
    }
}
