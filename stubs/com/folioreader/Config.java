/*
 * Stand-in for the e-book reader's settings (the reader library is not served): it keeps what the
 * app sets.
 */
package com.folioreader;

public class Config {

    public enum AllowedDirection {
        ONLY_VERTICAL, ONLY_HORIZONTAL, VERTICAL_AND_HORIZONTAL
    }

    private int themeColorRes;
    private AllowedDirection allowedDirection = AllowedDirection.ONLY_VERTICAL;

    public Config setThemeColorRes(int themeColorRes) {
        this.themeColorRes = themeColorRes;
        return this;
    }

    public Config setAllowedDirection(AllowedDirection allowedDirection) {
        this.allowedDirection = allowedDirection;
        return this;
    }
}
