/*
 * Converts between the Users.yml layout, a top-level Users map keyed by nick whose entries hold
 * user_id, user_group and block, and a list of User objects. getUserList builds the list from an
 * already loaded map, getUser finds the sender by VK id or makes a guest, and overWriteUserList
 * writes a list back to Users.yml in the working directory.
 */
package ru.ralnetix.VkService;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

import ru.ralnetix.BotVkRconMain;
import ru.ralnetix.Config.ConfigCreator;
import ru.ralnetix.Model.User;

public class UserService {

    /**
     * Builds users from the loaded YAML map, nick as key; a malformed entry backs up Users.yml
     * with a timestamp suffix and recreates the file, and the users read back from it are returned.
     */
    public List<User> getUserList(Map<String, Object> usersMap) {
        List<User> userList = new ArrayList<User>();
        Map<String, Object> userMap = (Map<String, Object>) usersMap.get("Users");
        // A missing Users key leaves userMap null, which fails inside the try below and takes the
        // recovery path.
        if (!usersMap.isEmpty()) {
            try {
                for (String nick : userMap.keySet()) {
                    Map<String, Object> map = (Map<String, Object>) userMap.get(nick);
                    User user = new User();
                    user.setUser_nick(nick);
                    // String.valueOf turns a numeric id into text, which is what getUser compares
                    // against.
                    user.setUser_id(String.valueOf(map.get("user_id")));
                    user.setUser_group(String.valueOf(map.get("user_group")));
                    // A block value that is not a boolean throws ClassCastException here, which
                    // also leads to the recovery path.
                    user.setBlock((Boolean) map.get("block"));
                    userList.add(user);
                }
            } catch (Exception e) {
                try {
                    Date date = new Date();
                    Path pathSource = Paths.get("Users.yml");
                    // The backup name carries the current time in milliseconds, so each recovery
                    // keeps its own copy.
                    Path pathTarget = Paths.get("Users" + date.getTime() + ".yml");
                    Files.copy(pathSource, pathTarget, StandardCopyOption.REPLACE_EXISTING);
                    new ConfigCreator().createNewUserConfig();
                    BotVkRconMain.configReload();
                    // The list returned is the one read back after the fresh file has been
                    // reloaded, not the partly built one.
                    userList = BotVkRconMain.getUserList();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return userList;
    }

    public static User getUser(String peerId, List<User> userList) {
        // With an empty list this blank User is returned without any fields set; onMessageNew only
        // calls this with a non-empty list.
        User user = new User();
        for (User u : userList) {
            if (u.getUser_id().equals(peerId)) {
                user = u;
                break;
            } else {
                // Guest fields are written again on each non-matching pass, and a later match
                // replaces the object, so the guest is returned only when no id matches.
                user.setUser_id(peerId);
                user.setUser_nick("Guest-" + peerId);
                user.setUser_group("Guest");
                user.setBlock(false);
            }
        }
        return user;
    }

    public static void overWriteUserList(List<User> userList) throws IOException {
        Map<String, Object> mapTitle = new HashMap<String, Object>();
        // A HashMap keyed by nick does not keep list order, and users sharing a nick collapse to
        // the last one in the list.
        Map<String, Object> mapNick = new HashMap<String, Object>();

        for (User user :  userList) {
            Map<String, Object> mapUser = new HashMap<String, Object>();
            mapUser.put("user_group", user.getUser_group());
            mapUser.put("user_id", user.getUser_id());
            mapUser.put("block", user.isBlock());
            mapNick.put(user.getUser_nick(), mapUser);
        }

        mapTitle.put("Users", mapNick);

        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setPrettyFlow(true);

        Yaml yaml = new Yaml(options);
        // FileWriter replaces the whole file, the writer is closed by try-with-resources, and any
        // IOException passes to the caller.
        try (FileWriter writer = new FileWriter("Users.yml")) {
            yaml.dump(mapTitle, writer);
        }
    }

}
