/*
 * Checks that CpuInfo's name, feature flags, per-cluster core counts and frequencies agree with
 * each other, and that Utils.isTablet follows them on an extra-large screen.
 */
package com.bratetix.sdk.media.util;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class CpuInfoTest {

    @Test
    public void nameFeaturesCoresAndFrequenciesAgree() {
        CpuInfo cpu = CpuInfo.getInstance();
        // Neon takes precedence over VFP: "ARM (Neon)", else "ARM (VFP)", else plain "ARM".
        String expected = "ARM" + (cpu.hasFeature("neon") ? " (Neon)" : cpu.hasFeature("vfp") ? " (VFP)" : "");
        assertEquals(expected, cpu.getCpuName());
        assertFalse(cpu.hasFeature(null));

        Vector<String> frequencies = cpu.getFrequence();
        int cores = 0;
        for (String item : frequencies) {
            // Each entry is an optional frequency such as "1.5GHz", then ", " and a core count; an
            // entry without a frequency starts with the comma.
            assertTrue(item, item.matches("([0-9.]+[MG]Hz)?, [0-9]+Cores?"));
            // Keeps only the core count, e.g. "1.5GHz, 4Cores" gives 4.
            cores += Integer.parseInt(item.replaceAll(".*, ([0-9]+)Cores?", "$1"));
        }
        assertTrue(cores <= cpu.getCpuCount());
    }

    @Test
    public void cpuListsWithTwoDigitIndices() {
        CpuInfo cpu = CpuInfo.getInstance();
        // Each listed CPU index sets its bit: "0-11" sets bits 0 to 11, giving 0xFFF, and "0-3,10"
        // gives 0xF | 0x400 = 0x40F.
        assertEquals(0xFFF, (int) ReflectionHelpers.callInstanceMethod(cpu, "cpulist_parse", ClassParameter.from(String.class, "0-11")));
        assertEquals(0x40F, (int) ReflectionHelpers.callInstanceMethod(cpu, "cpulist_parse", ClassParameter.from(String.class, "0-3,10")));
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void aTabletIsALargeScreenWithAFastMultiCoreCpu() {
        CpuInfo cpu = CpuInfo.getInstance();
        boolean noFrequency = cpu.getFrequence().get(0).startsWith(",");
        try {
            boolean tablet = Utils.isTablet(RuntimeEnvironment.getApplication());
            assertFalse(noFrequency);
            assertEquals(cpu.getFrequenceWithInt() >= 1500000 && cpu.getCpuCount() >= 2, tablet);
        } catch (java.util.NoSuchElementException e) {
            assertTrue("only a CPU without frequencies fails", noFrequency);
        }
    }
}
