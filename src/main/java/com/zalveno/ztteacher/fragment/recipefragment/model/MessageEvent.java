/*
 * Event payload for EventBusUtils: a message plus an optional level string. ChooseDishesAdapter
 * sends "delete" with the dish ID as level, while ShoppingCartDialog sends a refresh message whose
 * level stays null.
 */
package com.zalveno.ztteacher.fragment.recipefragment.model;

public class MessageEvent {

    private String msg;
    private String level;

    public MessageEvent(String msg, String level) {
        this.msg = msg;
        this.level = level;
    }

    public MessageEvent(String msg) {
        this.msg = msg;
    }

    public MessageEvent() {
    }

    public String getMessage() {
        return msg;
    }

    public void setMessage(String msg) {
        this.msg = msg;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    @Override
    public String toString() {
        return "MessageEvent{" +
                "msg='" + msg + '\'' +
                ", level='" + level + '\'' +
                '}';
    }
}
