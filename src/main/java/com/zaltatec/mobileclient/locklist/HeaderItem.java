package com.zaltatec.mobileclient.locklist;

/**
 * Header item
 */
public class HeaderItem extends ListItem{
    private String text;

    public HeaderItem(String text){
        this.text = text;
    }

    // view type of header items
    @Override
    public int getViewType(){
        // Must differ from LockItem's 0 so headers and locks get separate view types.
        return 1;
    }

    public String getText(){
        return text;
    }

}
