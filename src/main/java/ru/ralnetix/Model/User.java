/*
 * Holds one bot user's nickname, VK id, group and block flag as plain mutable fields, with no
 * checks in any setter.
 */
package ru.ralnetix.Model;

/**
 * Пользователь бота из Users.yml
 */
public class User {

    private String user_nick;
    /**
     * Kept as a String, matching the quoted id ('555') that the tests write into Users.yml.
     */
    private String user_id;
    private String user_group;
    /**
     * False until set, as for any Java boolean field.
     */
    private boolean block;

    public String getUser_nick() {
        return user_nick;
    }

    public void setUser_nick(String user_nick) {
        this.user_nick = user_nick;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getUser_group() {
        return user_group;
    }

    public void setUser_group(String user_group) {
        this.user_group = user_group;
    }

    public boolean isBlock() {
        return block;
    }

    public void setBlock(boolean block) {
        this.block = block;
    }
}
