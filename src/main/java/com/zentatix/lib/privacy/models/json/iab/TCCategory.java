package com.zentatix.lib.privacy.models.json.iab;

import com.google.gson.annotations.SerializedName;

/**
 * A purpose, feature or custom category. IAB files name the id "id", privacy.json "ID".
 */
public abstract class TCCategory {
    /**
     * Gson reads either key into this one field, so a category from either file has its id here.
     */
    @SerializedName(value = "id", alternate = "ID")
    private Integer id;
    private String name;
    private String description;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /** 0 purpose, 1 special purpose, 2 feature, 3 special feature, 4 custom category. */
    public abstract int getCategoryType();

    /**
     * Only type 4 counts as custom and every other value counts as IAB, so this method and
     * isCustomCategory always give opposite answers.
     */
    public boolean isIabCategory() {
        return getCategoryType() != 4;
    }

    public boolean isCustomCategory() {
        return getCategoryType() == 4;
    }
}
