/*
 * Turns a bot chat command into a reply string: getCommand splits the text on single spaces, picks
 * a branch by the first token and the exact token count, and returns the text to send back. The
 * user-editing branches change the in-memory list from BotVkRconMain.getUserList, write it out
 * with UserService.overWriteUserList and then call BotVkRconMain.configReload, so the stored list
 * and config are read again. The .r branch forwards the rest of the text to the game server over
 * RCON using connection settings from the config, and .stop halts polling of the shared HelloBot
 * instance. getMessage answers non-command text from the question map.
 */
package ru.ralnetix.VkService;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import ru.ralnetix.BotVkRconMain;
import ru.ralnetix.Config.Rcon;
import ru.ralnetix.Model.User;

public class CommandService {

    /**
     * Prefix for console error output, used when stopping the bot fails.
     */
    private static String error = "[Ошибка] ";

    public static String getCommand(String command, int user_id) {
        // Splitting on one space means doubled spaces yield empty tokens that still count, so
        // ".add  nick g 1" gives five tokens and is rejected by the length check below.
        String[] commandArray = command.split(" ");
        // add <nick> <user_group> <vk_id>; .r passes its whole console command on
        if (commandArray.length > 4 && !commandArray[0].equals(".r")) {
            return "Команда не найдена";
        }
        // Each branch requires an exact token count, so a known command with the wrong number of
        // arguments falls through to the syntax-error reply at the end.
        if (commandArray[0].equals(".add") && commandArray.length == 4) {
            List<User> userList = BotVkRconMain.getUserList();
            boolean result = true;
            // Nick comparison is case sensitive, and HelloBot lowercases the text before it gets
            // here, so nicks added or matched through these commands are lowercase.
            for (User user : userList) {
                if (user.getUser_nick().equals(commandArray[1])) {
                    result = false;
                }
            }
            if (result) {
                User user = new User();
                user.setUser_nick(commandArray[1]);
                user.setUser_group(commandArray[2]);
                // The VK id is kept as text; UserService.getUser later compares it with the
                // sender's peer id converted to a string.
                user.setUser_id(commandArray[3]);
                user.setBlock(false);
                userList.add(user);
                try {
                    // The file is rewritten before the reload so the reload picks up the new list;
                    // a write failure is only printed, and the success text below is still
                    // returned.
                    UserService.overWriteUserList(userList);
                    BotVkRconMain.configReload();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return "Пользователь зарегистрирован";
            } else {
                return "Такой пользователь уже зарегистрирован";
            }
        } else if (commandArray[0].equals(".help") && commandArray.length == 1) {
            return "Команды бота:\n" +
                    ".help - помощь\n" +
                    ".list - список пользователей\n" +
                    ".add ник группа вк_id - добавить пользователя\n" +
                    ".remove ник - удалить пользователя\n" +
                    ".ban ник - заблокировать пользователя\n" +
                    ".rank ник группа - изменить группу пользователю\n";
        } else if (commandArray[0].equals(".list") && commandArray.length == 1) {
            // Starts empty so an empty user list still yields just the heading line.
            String result = "";
            List<User> userList = BotVkRconMain.getUserList();
            for (User user : userList) {
                result += "\nНик: " + user.getUser_nick() +
                        " Группа: " + user.getUser_group() +
                        " VK id: " + user.getUser_id() +
                        " Блокировка: " + user.isBlock();
            }
            return "Список пользователей:" + result;
        } else if (commandArray[0].equals(".remove") && commandArray.length == 2) {
            List<User> userList = BotVkRconMain.getUserList();
            boolean result = false;
            for (User user : userList) {
                if (user.getUser_nick().equals(commandArray[1])) {
                    result = true;
                }
            }
            if (result) {
                // The first loop only decides whether the nick exists; this one keeps the last
                // user whose nick matches.
                User temp_user = null;
                for (User user : userList) {
                    if (user.getUser_nick().equals(commandArray[1])) {
                        temp_user = user;
                    }
                }
                // remove(Object) takes out a single occurrence of the found user.
                userList.remove(temp_user);
                try {
                    UserService.overWriteUserList(userList);
                    BotVkRconMain.configReload();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return "Пользователь удален";
            } else {
                return "Пользователь не найден";
            }
        } else if (commandArray[0].equals(".ban") && commandArray.length == 2) {
            List<User> userList = BotVkRconMain.getUserList();
            boolean result = false;
            for (User user : userList) {
                if (user.getUser_nick().equals(commandArray[1])) {
                    result = true;
                }
            }
            if (result) {
                User temp_user = null;
                for (User user : userList) {
                    if (user.getUser_nick().equals(commandArray[1])) {
                        temp_user = user;
                    }
                }
                // The user object in the list is changed in place, so the list already carries the
                // block flag before it is written.
                temp_user.setBlock(true);
                // Adding the same user again leaves it in the list twice, but overWriteUserList
                // keys entries by nick, so the file still holds one entry for it.
                userList.add(temp_user);
                try {
                    UserService.overWriteUserList(userList);
                    BotVkRconMain.configReload();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return "Пользователь заблокирован";
            } else {
                return "Пользователь не найден";
            }
        } else if (commandArray[0].equals(".reload") && commandArray.length == 1) {
            try {
                // Only the reload runs here; configReload declares FileNotFoundException, which is
                // printed while the success reply is still returned.
                BotVkRconMain.configReload();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            return "Конфиги перезагружены";
        } else if (commandArray[0].equals(".rank") && commandArray.length == 3) {
            List<User> userList = BotVkRconMain.getUserList();
            boolean result = false;
            for (User user : userList) {
                if (user.getUser_nick().equals(commandArray[1])) {
                    result = true;
                }
            }
            if (result) {
                User temp_user = null;
                for (User user : userList) {
                    if (user.getUser_nick().equals(commandArray[1])) {
                        temp_user = user;
                    }
                }
                // The group is changed on the listed user itself; the re-add below collapses to
                // one entry when written, as with .ban.
                temp_user.setUser_group(commandArray[2]);
                userList.add(temp_user);
                try {
                    UserService.overWriteUserList(userList);
                    BotVkRconMain.configReload();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return "Изменена группа пользователя";
            } else {
                return "Пользователь не найден";
            }
        } else if (commandArray[0].equals(".stop") && commandArray.length == 1){
            // Only a sender whose peer id equals the "Owner ID" config value may stop the bot; the
            // cast expects that value to be stored as an integer.
            if (user_id == (int)BotVkRconMain.getConfig().get("Owner ID")) {
                try {
                    HelloBot helloBot = HelloBot.getHelloBot();
                    // Any exception while stopping is logged to the console, and the shutdown
                    // reply is returned either way.
                    helloBot.stopPolling();
                } catch (Exception e) {
                    System.out.println(error + "Что-то пошло не так!");
                }
                return "Выключение...";
            } else {
                return "У вас недостаточно прав!";
            }
        } else if (commandArray[0].equals(".r")) {
            // Connection settings are read from the current config on each call, so a reload takes
            // effect on the next .r command.
            String host = (String) BotVkRconMain.getConfig().get("IP Server");
            int port = (int) BotVkRconMain.getConfig().get("RCON Port");
            String password = (String) BotVkRconMain.getConfig().get("RCON Password");
            Rcon rcon;
            String result = "";
            try {
                // getBytes uses the platform default charset to encode the password.
                rcon = new Rcon(host, port, password.getBytes());
                // Removes only a leading ".r " prefix: ".r say hi" sends "say hi", while a bare
                // ".r" has no trailing space and is sent as ".r".
                String comm = command.replaceFirst("^\\.r ", "");
                result = rcon.command(comm);
                // An empty server response is replaced so the chat reply is never blank.
                if (result.equals("")) {
                    result = "Команда выполнена";
                }
                return result;
            } catch (IOException e) {
                return "Ошибка RCON";
            }
        } else {
            return "Нарушен синтаксис! Наберите .help\n" + "чтобы просмотреть команды бота";
        }
    }

    /**
     * Plain text is answered from the question map by exact, whole-message match; otherwise the
     * fixed "not understood" text is returned, which sendReply then suppresses.
     */
    public static String getMessage(String message) {
        // Keys are compared exactly, and the message arrives lowercased from HelloBot, so only
        // keys written in lowercase can ever match.
        Map<String, String> questMsg = BotVkRconMain.getQuest();
        boolean result = false;
        for (String key : questMsg.keySet()) {
            if (key.equals(message)) {
                result = true;
            }
        }

        if (result) {
            return questMsg.get(message);
        } else {
            return "Я не понял вопроса";
        }
    }

}
