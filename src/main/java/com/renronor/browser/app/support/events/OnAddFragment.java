/*
 * Bundles a fragment, an id, two strings and an AddType value into one mutable holder, with a
 * getter and setter for each field and no logic of its own. Readers get back exactly what the
 * constructor or the latest setter stored, null included.
 */
package com.renronor.browser.app.support.events;

import android.support.v4.app.Fragment;

public class OnAddFragment {

    private Fragment frag;
    private String current;
    private String next;
    /**
     * Boxed Long rather than primitive long, so it can hold null.
     */
    private Long id;
    private AddType type;

    public Fragment getFrag() {
        return frag;
    }

    public void setFrag(Fragment frag) {
        this.frag = frag;
    }

    public String getCurrent() {
        return current;
    }

    public void setCurrent(String current) {
        this.current = current;
    }

    public AddType getType() {
        return type;
    }

    public void setType(AddType type) {
        this.type = type;
    }

    public String getNext() {
        return next;
    }

    public void setNext(String next) {
        this.next = next;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Parameter order (id, current, next, frag, type) differs from field declaration order;
     * swapping current and next still compiles because both are String.
     */
    public OnAddFragment(Long id, String current, String next, Fragment frag, AddType type) {
        this.id = id;
        this.current = current;
        this.next = next;
        this.frag = frag;
        this.type = type;

    }

    /**
     * Plain constants with no fields or methods; the empty parentheses only invoke the implicit
     * no-argument constructor.
     */
    public enum AddType {
        ADD_DASHBOARD(),
        ADD_MENU(),
        ADD_WALLET_FROM_MENU(),
        ADD_WALLET_FROM_DASHBOARD(),
        ADD_PROFILE_FROM_MENU(),
        ADD_PROFILE_FROM_DASHBOARD(),
        ADD_PASSWORD(),
        ADD_NEWS(),
        ADD_NEWS_ITEM(),
        ADD_CHARITIES(),
        ADD_RETAILERS(),
        ADD_RETAILER_ITEM(),
        ADD_FAQ(),
        ADD_WALLET_TRANSACTIONS(),
        ADD_TERMS_AND_CONDITIONS(),
        ADD_PROFILE_DEFAULT(),
    }
}
