/*
 * Receives new VK messages through long polling, finds the sender in the user list by peer id, and
 * sends permitted commands to CommandService.getCommand and any other text to
 * CommandService.getMessage. Permission comes from the "Groups" config map, where each group name
 * lists the command words it may use. Replies go back to the same peer, except the fixed
 * not-understood text, which is never sent. One instance is built at class load and shared through
 * getHelloBot, which CommandService uses to stop polling.
 */
package ru.ralnetix.VkService;

import api.longpoll.bots.LongPollBot;
import api.longpoll.bots.exceptions.VkApiException;
import api.longpoll.bots.model.events.messages.MessageNew;
import api.longpoll.bots.model.objects.basic.Message;

import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.ralnetix.BotVkRconMain;
import ru.ralnetix.Model.User;

public class HelloBot extends LongPollBot {

    /**
     * Static fields read config at class load, so the main class must have loaded config before
     * this class is touched; users and config are refreshed on each message.
     */
    private static List<User> users = BotVkRconMain.getUserList();
    private static LinkedHashMap<String, Object> config = BotVkRconMain.getConfig();
    private static int ownerId = (int)BotVkRconMain.getConfig().get("Owner ID");
    /**
     * Read once at class load; getAccessToken keeps returning this value even after the config is
     * reloaded.
     */
    private static String token = (String)BotVkRconMain.getConfig().get("VK Token");
    /**
     * Static initializers run in declaration order, so the fields above are set before this
     * instance is built.
     */
    private static HelloBot helloBot = new HelloBot();

    public static HelloBot getHelloBot() {
        return helloBot;
    }

    @Override
    public void onMessageNew(MessageNew messageNew) {
        Message message = messageNew.getMessage();
        // Lowercasing happens before routing, so command words and their arguments, such as nicks
        // and RCON commands, all reach CommandService in lowercase.
        String text = message.getText().toLowerCase();
        users = BotVkRconMain.getUserList();
        config = BotVkRconMain.getConfig();
        // With an empty list the message gets no reply; only a reload is attempted so later
        // messages can be matched.
        if (!users.isEmpty()) {
            User user = UserService.getUser(String.valueOf(message.getPeerId()), users);
            if (!user.isBlock()) {
                System.out.println("[" + user.getUser_group() + "] " + user.getUser_nick() + " -> " + text);
                // A command the group may not use is treated as a question; for a guest sending
                // ".stop", getMessage normally returns the not-understood text, so nothing is sent
                // back.
                if (checkCommand(text, user.getUser_group())) {
                    sendReply(messageNew, CommandService.getCommand(text, message.getPeerId()));
                } else {
                    sendReply(messageNew, CommandService.getMessage(text));
                }
            } else {
                System.out.println("Blocked [" + user.getUser_group() + "] " + text);
            }
        } else {
            System.out.println("Список пользователей пуст");
            try {
                System.out.println("Повторная загрузка списка пользователей");
                BotVkRconMain.configReload();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public String getAccessToken() {
        return token;
    }

    public boolean checkCommand(String command, String user_group) {
        // Each allowed item matches the whole text or a prefix followed by a space: with ".r"
        // allowed, ".r say hi" passes but ".rank x y" does not; an unknown group leaves the result
        // false.
        Map<String, List<String>> groupMap = (Map<String, List<String>>) config.get("Groups");
        boolean result = false;
        for (String group : groupMap.keySet()) {
            if (user_group.equals(group)) {
                List<String> list = groupMap.get(group);
                for (String item : list) {
                    if (command.equals(item) || command.startsWith(item + " ")) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    public void sendReply(MessageNew messageNew, String msg) {
        Message message = messageNew.getMessage();
        // Matches the fallback text from CommandService.getMessage, so unanswered messages get no
        // reply.
        if (!msg.equals("Я не понял вопроса")) {
            try {
                vk.messages.send()
                        .setPeerId(message.getPeerId())
                        .setMessage(msg)
                        .execute();
            } catch (VkApiException e) {
                e.printStackTrace();
            }
        }
    }
}
