package ru.ralnetix.Config;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * Класс для загрузки конфиг файла
 */
public class ConfigLoader {
    
    private static String prefix = "[Config] ";

    /**
     * Метод загружающий файл конфигурации
     * @return LinkedHashMap который содержит данные из Config.yml
     * @throws FileNotFoundException
     */
    public LinkedHashMap<String, Object> loadConfig() throws FileNotFoundException {

        Yaml yaml = new Yaml();

        // This assumes the YAML root is a mapping; SnakeYAML yields a LinkedHashMap for it,
        // and an empty file yields null.
        LinkedHashMap<String, Object> mapConfig = yaml.load(
                new FileReader("Config.yml"));
        System.out.println(prefix + "Файл конфигурации загружен");
        return mapConfig;
    }
    
    /**
     * Метод загружающий файл пользователей из которого получаем списки пользователей и их группы
     * @return Map который содержит данные из Users.yml
     * @throws FileNotFoundException
     */
    public Map<String, Object> loadUsers() throws FileNotFoundException {

        Yaml yaml = new Yaml();

        // Returns the whole document, so the user entries sit under the "Users" key rather than at
        // the top level.
        Map<String, Object> mapUsers = yaml.load(
                new FileReader("Users.yml"));
        System.out.println(prefix + "Файл пользователей загружен");
        return mapUsers;
    }
    
    /**
     * Метод загружающий файл с вопросами
     * @return Map который содержит данные из Questions.yml
     * @throws FileNotFoundException
     */
    public Map<String, String> loadQuests() throws FileNotFoundException {
        
        Yaml yaml = new Yaml();
        
        // Values are cast to String unchecked; an answer YAML parses as a number would fail only
        // when read as a String.
        Map<String, String> mapQuests = yaml.load(
                new FileReader("Questions.yml"));
        System.out.println(prefix + "Файл с вопросами загружен");
        return mapQuests;
    }
}
