package com.example.dynaformsv1;

/**
 * Holds the name, id and value of a single list item.
 */

public class ListHolder {

    private String listItemName;
    private int listItemId;
    private String listItemValue;

    public ListHolder(String listItemName, int listItemId, String listItemValue) {
        this.listItemName = listItemName;
        this.listItemId = listItemId;
        this.listItemValue = listItemValue;
    }

    public String getListItemName() {
        return listItemName;
    }
    public int getListItemId() { return listItemId; }
    public String getListItemValue() {
        return listItemValue;
    }

    /**
     * A view that renders items through toString, such as an ArrayAdapter, shows only the name;
     * the id and value are never displayed.
     */
    @Override
    public String toString() {
        return listItemName; // Use only the human-readable name
    }
}
