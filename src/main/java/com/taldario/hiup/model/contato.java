package com.taldario.hiup.model;

/**
 * A friend in the broadcast recipient picker, with whether it is ticked.
 */
public class contato extends classConversa {
    private boolean selected;

    public contato() {
    }

    public boolean isSelected() {
        return this.selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
