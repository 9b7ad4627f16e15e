/*
 * 1572864 / 1048576 is exactly 1.5, and 1000000 / 1048576 ≈ 0.9537 is rounded up, not to the
 * nearest value, giving 0.96; 0 stays 0.
 */
package ru.elrefen.clearonetouchlite;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PackageItemTest {

    @Test
    public void bytesBecomeMegabytesRoundedUpToTwoDecimals() {
        PackageItem item = new PackageItem();
        item.setSize(1572864);
        assertEquals(1.5f, item.getSize(), 0f);
        item.setSize(1000000);
        assertEquals(0.96f, item.getSize(), 0f);
        item.setSize(0);
        assertEquals(0f, item.getSize(), 0f);
    }
}
