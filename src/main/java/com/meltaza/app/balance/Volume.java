/*
 * Describes one package volume from the balance response and renders its remaining amount and unit
 * label for display. The type picks which number is shown, and the units pick the label.
 */
package com.meltaza.app.balance;

import java.text.DecimalFormat;

public class Volume {
    public static final String UNIT_MB = "MB";
    public static final String UNIT_MIN = "MIN";
    public static final String UNIT_SMS = "SMS";

    public static final String VOLUME_TYPE_DISCOUNT = "discount";
    public static final String VOLUME_TYPE_RETAIL = "retail";
    public static final String VOLUME_TYPE_UNLIM = "unlim";

    public String id;
    public String type;
    public String name;
    public float price;
    public float total;
    public float rest;
    public String units;

    public String getFormattedRest() {
        switch (type) {
            case VOLUME_TYPE_DISCOUNT:
                // The cast truncates toward zero, so a rest of 12.7 shows as 12; unknown types
                // take the same path through the default branch.
                return String.format("%d", (int) rest);
            case VOLUME_TYPE_RETAIL:
                // Retail volumes show the price rather than the rest, with at most two decimals,
                // so 4.5 gives 4.5 and 3.456 gives 3.46.
                return new DecimalFormat("##.##").format(price);
            case VOLUME_TYPE_UNLIM:
                return "\u221e";
            default:
                return String.format("%d", (int) rest);
        }
    }

    public String getFormattedUnits() {
        String prefix = "";
        // Only retail volumes get the prefix, so the label reads as a price per unit; unknown
        // units return an empty string even for retail.
        if (type.equals(VOLUME_TYPE_RETAIL)) {
            prefix = "\u20BD" + "/";
        }
        switch (units) {
            case UNIT_MB:
                return prefix + "\u043c\u0431";
            case UNIT_MIN:
                return prefix + "\u043c\u0438\u043d";
            case UNIT_SMS:
                return prefix + "sms";
            default:
                return "";
        }
    }
}
