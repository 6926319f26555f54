/*
 * Writes the three default YAML files, Config.yml, Users.yml and Questions.yml, into the working
 * directory. Each public method builds the file's content as nested maps and lists, dumps it with
 * SnakeYAML in block style and prints a message. The default config carries the fixed token and
 * owner id that the main class checks to tell an unedited config, plus per-group command lists
 * under Groups. Existing files are overwritten, so callers invoke these only when a file is
 * missing.
 */
package ru.ralnetix.Config;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Класс для создания конфиг файлов
 */
public class ConfigCreator {

    /**
     * Static, so all instances share it; repeated calls to setConfigDefault put the same keys
     * again and overwrite them instead of adding entries.
     */
    private static LinkedHashMap<String, Object> mapConfig = new LinkedHashMap<>();
    /**
     * Shared like mapConfig; createNewUserConfig replaces its single Users key on each call.
     */
    private static Map<String, Object> mapUser = new HashMap<>();

    private static String prefix = "[Config] ";
    
    /*
        Метод заполняющий настройки по умолчанию
     */
    private void setConfigDefault() {
        
        // The main class compares against this exact string and the owner id below to refuse
        // starting with unedited settings.
        mapConfig.put("VK Token", "Введите ваш токен");
        mapConfig.put("Owner ID", 123456789);
        mapConfig.put("IP Server", "127.0.0.1");
        mapConfig.put("RCON Port", 25565);
        mapConfig.put("RCON Password", "P1234567890");

        // Command strings stored under Groups as the admin entry; the vip list below holds a
        // smaller subset.
        List<String> adminCommList = new ArrayList<>();

        adminCommList.add(".r say");
        adminCommList.add(".r list");
        adminCommList.add(".r ban");
        adminCommList.add(".r ban-ip");
        adminCommList.add(".r banlist");
        adminCommList.add(".r gamemode");
        adminCommList.add(".r kill");
        adminCommList.add(".r kick");
        adminCommList.add(".r give");
        adminCommList.add(".r pardon");
        adminCommList.add(".r timings");
        adminCommList.add(".add");
        adminCommList.add(".remove");
        adminCommList.add(".list");
        adminCommList.add(".help");
        adminCommList.add(".reload");
        adminCommList.add(".rank");
        adminCommList.add(".ban");
        adminCommList.add(".stop");
        
        List<String> vipCommList = new ArrayList<>();
        
        vipCommList.add(".r list");
        vipCommList.add(".list");
        vipCommList.add(".help");
        
        // A HashMap, so the order of groups in the written file follows hash order, not the order
        // of the put calls.
        Map<String, List<String>> groupMap = new HashMap<>();
        
        groupMap.put("admin", adminCommList);
        groupMap.put("vip", vipCommList);
        
        mapConfig.put("Groups", groupMap);
        
        System.out.println(prefix + "Созданы настройки по умолчанию");
    }

    public void createNewConfig() throws IOException {
        setConfigDefault();

        //Options for a YAML file
        DumperOptions options = new DumperOptions();
        // BLOCK writes each nested map and list entry on its own line instead of inline braces and
        // brackets.
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setPrettyFlow(true);

        //Yaml object
        Yaml yaml = new Yaml(options);

        // FileWriter truncates any existing file; try-with-resources closes it even when dump
        // throws.
        try (FileWriter writer = new FileWriter("Config.yml")) {
            yaml.dump(mapConfig, writer);
        }

        System.out.println(prefix + "Новый файл конфигурации создан");
    }
    
    /*
        Метод для создания конфиг файла с пользователями
     */
    public void createNewUserConfig() throws IOException {
        
        // One example entry; user_id is written as a string while Owner ID in Config.yml is an
        // integer.
        Map<String, Object> userMapEx = new HashMap<>();
        
        userMapEx.put("user_group", "admin");
        userMapEx.put("user_id", "123456789");
        userMapEx.put("block", false);
    
        Map<String, Map<String, Object>> userMap = new HashMap<>();
    
        // The resulting file nests Users, then the key nick, then the three fields of that entry.
        userMap.put("nick", userMapEx);
    
        mapUser.put("Users", userMap);
    
        //Options for a YAML file
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setPrettyFlow(true);

        //Yaml object
        Yaml yaml = new Yaml(options);

        try (FileWriter writer = new FileWriter("Users.yml")) {
            yaml.dump(mapUser, writer);
        }
    
        System.out.println(prefix + "Файл пользователей создан");
    }
    
    /**
     * Этот метод создаёт файл Questions.yml
     * @throws IOException
     */
    public void createQuestionFile() throws IOException {
        // Keys are the incoming phrases and values the replies, dumped as a flat map.
        Map<String, String> questMsg = new HashMap<>();
        
        questMsg.put("привет", "Привет!");
        questMsg.put("как дела?", "Хорошо");
        questMsg.put("пока", "Пока!");
    
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setPrettyFlow(true);
        
        Yaml yaml = new Yaml(options);
        
        try (FileWriter writer = new FileWriter("Questions.yml")) {
            yaml.dump(questMsg, writer);
        }
        
        System.out.println(prefix + "Новый файл с вопросами создан");
    }
}
