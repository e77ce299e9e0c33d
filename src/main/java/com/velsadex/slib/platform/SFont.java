package com.velsadex.slib.platform;

import com.velsadex.slib.info.SConfigsBase;

/**
 * The font-size level chosen in the settings.
 */
public class SFont {
    public static int getLevel() {
        return SConfigsBase.getFontSize();
    }
}
