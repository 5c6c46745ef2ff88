package com.zentatix.lib.privacy.models.json.privacy;

import java.util.List;

/** The "customisation" of privacy.json: the order of the sections and the colours. */
public class Customisation {
    /**
     * Section names in display order. The tests' configuration uses "iab" and "custom" as the
     * names.
     */
    private List<String> order;
    private Content content;
    private Button button;

    public List<String> getOrder() {
        return order;
    }

    public Content getContent() {
        return content;
    }

    public Button getButton() {
        return button;
    }
}
