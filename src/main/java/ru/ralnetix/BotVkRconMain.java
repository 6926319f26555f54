/*
 * Starts the bot: for each of Config.yml, Users.yml and Questions.yml it writes a default file
 * through ConfigCreator when none exists, then loads it through ConfigLoader into a static field.
 * Before starting, it stops if the token or owner id still equal the defaults ConfigCreator
 * writes. Otherwise it builds the User list and calls HelloBot's polling, printing the shutdown
 * line only after that call returns. The static getters hand the loaded data to other code, and
 * configReload reassigns every field from disk while the bot runs.
 */
package ru.ralnetix;

import api.longpoll.bots.exceptions.VkApiException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.ralnetix.Config.ConfigCreator;
import ru.ralnetix.Config.ConfigLoader;
import ru.ralnetix.Model.User;
import ru.ralnetix.VkService.HelloBot;
import ru.ralnetix.VkService.UserService;

/**
 * Основной класс с которого запускается бот
 */

public class BotVkRconMain {
    
    /**
     * Static and shared by main and configReload, so every load reads the same files from the
     * working directory.
     */
    private static ConfigCreator creator = new ConfigCreator();
    
    private static ConfigLoader loader = new ConfigLoader();
    
    /**
     * Reassigned rather than mutated on reload, so a caller that kept an earlier getConfig result
     * still sees the old map.
     */
    private static LinkedHashMap<String, Object> config= new LinkedHashMap<>();
    private static Map<String, Object> users = new HashMap<>();
    private static Map<String, String> quest = new HashMap<>();
    
    /**
     * Derived from the raw users map by UserService; kept in step with it only by main and
     * configReload.
     */
    private static List<User> userList = new ArrayList<>();
    
    private static String prefix = "[VkBot] ";
    private static String error = "[Ошибка] ";

    public static void main(String[] args) throws IOException, VkApiException {
    /*
        Этот блок кода создаёт или проверяет наличие файлов Config.yml, Users.yml и Questions.yml
        после чего идёт проверка на токен и id владельца
     */
        File configFile = new File("Config.yml");
        File usersFile = new File("Users.yml");
        File questFile = new File("Questions.yml");
        
        System.out.println("------------------------------------------------");

        // The File paths are relative, so the files are looked up in the process's working
        // directory.
        if(!configFile.exists()) {

            System.out.println(prefix + "Файл конфигурации не найдены. Создаю новый...");
            creator.createNewConfig();
        
            config = loader.loadConfig();

        } else {
            System.out.println(prefix + "Файл конфигурации найден. Загружаю...");
            config = loader.loadConfig();
        }

        if(!usersFile.exists()) {
            
            System.out.println(prefix + "Файл пользователей не найдены. Создаю новый...");
            creator.createNewUserConfig();
            
            users = loader.loadUsers();
        } else {
            System.out.println(prefix + "Файл пользователей найден. Загружаю...");
            users = loader.loadUsers();
        }
        
        if(!questFile.exists()) {
            System.out.println(prefix + "Файл с вопросами не найдены. Создаю новый...");
            creator.createQuestionFile();
            
            quest = loader.loadQuests();
        } else {
            System.out.println(prefix + "Файл с вопросами найден. Загружаю...");
            quest = loader.loadQuests();
        }
        
        // If either map is empty, main returns without starting the bot and without printing any
        // message.
        if(!config.isEmpty() && !users.isEmpty()) {

            System.out.println("------------------------------------------------");

            // These values are exactly what ConfigCreator writes by default, so a file nobody has
            // edited fails here.
            if(config.get("VK Token").equals("Введите ваш токен")) {
                System.out.println(error + "Вы не ввели токен группы");
                configErrorHelp();
            }

            else if(config.get("Owner ID").equals(123456789)) {
                System.out.println(error + "Вы не ввели id владельца");
                configErrorHelp();
            }
            
            else {
                // Built only after both checks pass, so the user list stays empty when the bot
                // refuses to start.
                userList = new UserService().getUserList(users);
                
                System.out.println(prefix + "Бот запущен");

                HelloBot helloBot = HelloBot.getHelloBot();

                helloBot.startPolling();

                System.out.println(prefix + "Бот выключен");
            }
        }
    }

    public static LinkedHashMap<String, Object> getConfig() {
        return config;
    }

    public static List<User> getUserList() {
        return userList;
    }
    
    public static Map<String, String> getQuest() {
        return quest;
    }
    
    private static void configErrorHelp() {
        System.out.println(error + "Откройте файл Config.yml в папке с ботом");
        System.out.println(error + "и, впишите данные в поля настроек");
    }

    /**
     * Each file is reread in turn; if a later read throws, the fields assigned before it keep
     * their new values, for example config and users are updated even when Questions.yml is gone.
     */
    public static void configReload() throws FileNotFoundException {
        config = loader.loadConfig();
        users = loader.loadUsers();
        
        // Users.yml is read a second time here, and userList comes from this read rather than from
        // the users map above.
        Map<String, Object> mapUsers = new ConfigLoader().loadUsers();
        userList = new UserService().getUserList(mapUsers);
        
        quest = loader.loadQuests();
    
        System.out.println(prefix + "Файлы конфигурации перезагружены");
    }
}
