package com.zentatix.lib.privacy.models.ui;

/**
 * A text row. Style 1 is a bold heading, style 2 a text with links, 0 plain text.
 */
public class TCSimpleLabelElement extends TCSettingsViewElement {
    /**
     * Both fields are final. To change a label's style or text, build a new element.
     */
    private final int viewStyle;
    private final String text;

    public TCSimpleLabelElement(int viewStyle, String text) {
        this.viewStyle = viewStyle;
        this.text = text;
    }

    public TCSimpleLabelElement(String text) {
        this(0, text);
    }

    public int getViewStyle() {
        return viewStyle;
    }

    public String getText() {
        return text;
    }
}
