/*
 * Holds one diary entry: its date, title, mood number, body text and a list of attachment strings,
 * each with a getter and setter. The no-argument constructor fills in the current moment, empty
 * texts, mood 1 and an empty list; the other constructor stores what it is given.
 */
package com.alvilio.diary.ui;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class DiaryEntry {

    private Date date;
    private String title;
    private int mood;
    private String content;
    /**
     * Stored and returned as the same list instance, so changes a caller makes to the list show in
     * the entry.
     */
    private ArrayList<String> attachments;


    public DiaryEntry(){

        this.date = Calendar.getInstance().getTime();
        this.title = "";
        this.mood = 1;
        this.content = "";
        this.attachments = new ArrayList<>();

    }

    /**
     * Arguments are stored without checks, so any of them may be null.
     */
    public DiaryEntry(Date date, String title, int mood, String content, ArrayList<String> attachments){

        this.date = date;
        this.title = title;
        this.mood = mood;
        this.content = content;
        this.attachments = attachments;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getMood() {
        return mood;
    }

    public void setMood(int mood) {
        this.mood = mood;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public ArrayList<String> getAttachments() {
        return attachments;
    }

    public void setAttachments(ArrayList<String> attachments) {
        // Iterating the argument means a null list throws NullPointerException before anything is
        // stored.
        for(String i : attachments)
        {

        }

        this.attachments = attachments;

        for(String i : attachments)
        {

        }
    }



}
