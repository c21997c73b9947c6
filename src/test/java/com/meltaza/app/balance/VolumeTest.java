/*
 * Checks how Volume turns a type, unit, rest and price into the two strings a widget slot shows.
 * For discount and unknown types the rest is cut toward zero. Retail shows its price per unit, and
 * units it doesn't know give an empty unit string.
 */
package com.meltaza.app.balance;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VolumeTest {
    private static Volume volume(String type, String units, float rest, float price) {
        Volume volume = new Volume();
        volume.type = type;
        volume.units = units;
        volume.rest = rest;
        volume.price = price;
        return volume;
    }

    @Test
    public void restIsTruncatedForDiscountAndUnknownTypes() {
        // 12.9 shows as 12 and 7.99 as 7: the fraction is dropped, not rounded.
        assertEquals("12", volume(Volume.VOLUME_TYPE_DISCOUNT, Volume.UNIT_MB, 12.9f, 3).getFormattedRest());
        assertEquals("7", volume("bonus", Volume.UNIT_SMS, 7.99f, 3).getFormattedRest());
        assertEquals("sms", volume("bonus", Volume.UNIT_SMS, 7.99f, 3).getFormattedUnits());
    }

    @Test
    public void retailShowsItsPricePerUnit() {
        Volume retail = volume(Volume.VOLUME_TYPE_RETAIL, Volume.UNIT_SMS, 40, 5);
        // Retail shows the price, 5, not the rest of 40.
        assertEquals("5", retail.getFormattedRest());
        assertEquals("\u20BD/sms", retail.getFormattedUnits());
    }

    @Test
    public void unknownUnitsShowNothingNotEvenTheCurrency() {
        assertEquals("", volume(Volume.VOLUME_TYPE_RETAIL, "GB", 1, 1).getFormattedUnits());
    }
}
