package com.ixlebex.topchretienumcj;

/**
 * One entry of the daily titles JSON, read by Gson: {"pub_date": "yyyy-MM-dd", "title": "..."}.
 */
public class NotificationTitle {
    private String pub_date;
    private String title;

    public String getPub_date() {
        return pub_date;
    }

    public String getTitle() {
        return title;
    }
}
