/*
 * Write-only holder: both fields are set once in the constructor, and the class offers no way to
 * read them back.
 */
package com.renronor.browser.app.models;

/**
 * The friend to invite: a name (may be empty) and the address the invite link goes to.
 */
public class SendInviteFriendLinkModel {
    private String Name;
    private String Email;

    public SendInviteFriendLinkModel(String name, String email) {
        Name = name;
        Email = email;
    }
}
