package com.pririria.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CellinfoTest {

    @Test
    public void aCellIsValidOnlyWithEveryIdentityFieldAndARealSignal() {
        Cellinfo ci = new Cellinfo();
        ci.setMcc(466);
        ci.setMnc(92);
        ci.setLac(10511);
        assertFalse(ci.isValid());
        ci.setCellID(27114753);
        assertTrue(ci.isValid());
        assertEquals("01d2005c0000290f019dbd01", ci.getHexString());

        assertFalse(ci.isValidRssi()); // nothing measured yet
        ci.setRssi(85); // asu 99, "unknown", as SignalStrengthListener turns it into dBm
        assertFalse(ci.isValidRssi());
        ci.setRssi(-75);
        assertTrue(ci.isValidRssi());

        // the same cell with another signal is the same cell; another cell ID is not
        Cellinfo other = ci.clone();
        other.setRssi(-90);
        assertEquals(ci, other);
        assertEquals(ci.getIV(), other.getIV());
        other.setCellID(3021);
        assertNotEquals(ci, other);
        assertNotEquals(ci.getIV(), other.getIV());
    }
}
