package com.orange.njumobile.model;

import java.util.ArrayList;

public class MenuLink {

    private String name, url;

    /**
     * Constructor with name and associated url
     *
     * @param name the name of the menu item
     * @param url  the link to open
     */
    public MenuLink(String name, String url) {
        this.name = name;
        this.url = url;
    }

    /**
     * Construct the object from a "url;name" string
     *
     * @param value the url and the name separated by ';'
     */
    public MenuLink(String value) {
        // Anything but exactly two parts leaves name and url null; e.g. "a;b;c" has three, and
        // "a;" gives one because split drops trailing empty strings.
        String[] valuess = value.split(";");
        if (valuess != null && valuess.length == 2) {
            name = valuess[1];
            url = valuess[0];
        }
    }

    /**
     * Every input yields an entry, including ones whose fields stayed null.
     */
    public static ArrayList<MenuLink> getLinkList(String[] values) {
        ArrayList<MenuLink> links = new ArrayList<>();
        for (String value : values) {
            links.add(new MenuLink(value));
        }
        return links;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
