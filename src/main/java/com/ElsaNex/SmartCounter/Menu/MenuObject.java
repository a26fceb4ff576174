/*
 * Holds the display name of one menu row, which the adapter reads through getName when binding
 * each row's title.
 */
package com.ElsaNex.SmartCounter.Menu;

public class MenuObject {
    private String strName = "";

    public MenuObject(String nameString){
        this.strName = nameString;
    }

    public String getName() {
        return strName;
    }

    public void setName(String strName) {
        this.strName = strName;
    }
}
