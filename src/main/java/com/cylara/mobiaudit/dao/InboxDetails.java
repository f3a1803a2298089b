/*
 * Public fields filled by Gson from the inbox JSON; any key missing there stays null.
 */
package com.cylara.mobiaudit.dao;


/**
 * The shopper's details sent with the inbox.
 */
public class InboxDetails {

    public String fName;
    public String lName;
    public String login;
    public String email;
    public String language;
    public String country;
    public String dateReasonablyPastCriteria;
}
