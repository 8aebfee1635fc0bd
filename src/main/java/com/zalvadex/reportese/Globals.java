package com.zalvadex.reportese;

// Remembers the task string of the task opened last, so that the screens it opens can go back to it
public class Globals {
    private static final Globals instance = new Globals();
    private String children;

    public static Globals getInstance() {
        return instance;
    }

    public String getChildren() {
        return children;
    }

    public void setChildren(String children) {
        this.children = children;
    }
}
