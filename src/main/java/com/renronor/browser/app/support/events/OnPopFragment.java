/*
 * Event holding three values fixed at construction: the page id, the name of the current screen
 * and a PopType.
 */
package com.renronor.browser.app.support.events;

import java.io.Serializable;

/**
 * Asks the browser page with this id to leave the club screen named current; the PopType says
 * where to go back to.
 */
public class OnPopFragment {

    private Long id;
    private String current;
    private PopType type;

    public OnPopFragment(Long id, String current, PopType type) {
        this.id = id;
        this.current = current;
        this.type = type;
    }

    public Long getId() {
        return id;
    }

    public String getCurrent() {
        return current;
    }

    public PopType getType() {
        return type;
    }

    /**
     * Travels in fragment arguments under "pop", hence Serializable (enums are).
     */
    public enum PopType implements Serializable {
        /**
         * Java serialises enum constants by name, so renaming one breaks values already stored in
         * saved arguments, while reordering does not.
         */
        POP_DEFAULT_TO_MENU,
        POP_MENU_TO_DASHBOARD,
        POP_WALLET_TO_DASHBOARD,
        POP_WALLET_TRANSACTIONS,
        POP_TO_NEWS,
        POP_TO_RETAILERS,
    }
}
