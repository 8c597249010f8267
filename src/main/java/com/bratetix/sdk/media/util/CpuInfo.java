/*
 * Reads CPU details from Linux proc and sysfs files once, in the private constructor reached
 * through the lazy singleton getInstance, and keeps them in fields that the getters only read. The
 * Features and CPU architecture lines of /proc/cpuinfo are stored as text. The present and
 * possible CPU lists are parsed into bit masks, and the CPUs in both give the CPU count and the
 * maximum frequencies to read. The frequencies are sorted ascending, so getFrequence can group
 * equal values and getFrequenceWithInt can return the highest. The CPU family comes from a native
 * call that needs the library loaded at the end of the constructor.
 */
package com.bratetix.sdk.media.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.StringTokenizer;
import java.util.Vector;

public class CpuInfo {
	private static final String TAG = "CpuInfo";

	private String mArchitecture;
	private String mFeatures;
	/**
	 * Maximum frequency of each counted CPU, in the units of cpuinfo_max_freq, kept in ascending
	 * order once the constructor finishes.
	 */
	private Vector<Integer> mFrequence = new Vector<Integer>();
	private int mCpuCount;

	private static final String[] mCpuFamily = {
			"Unknown",
			"ARM",
			"X86",
			"MIPS",
			"ARM64",
			"X86_64",
			"MIPS64"
	};

	/**
	 * Values returned by native_getCpuFamily, each equal to the position of its name in
	 * mCpuFamily.
	 */
	private static final int ANDROID_CPU_FAMILY_UNKNOWN = 0;
	private static final int ANDROID_CPU_FAMILY_ARM = 1;
	private static final int ANDROID_CPU_FAMILY_X86 = 2;
	private static final int ANDROID_CPU_FAMILY_MIPS = 3;
	private static final int ANDROID_CPU_FAMILY_ARM64 = 4;
	private static final int ANDROID_CPU_FAMILY_X86_64 = 5;
	private static final int ANDROID_CPU_FAMILY_MIPS64 = 6;

	/**
	 * Divisors for the frequency values: 800000 / MHz gives 800, and 1500000 / GHz gives 1.5.
	 */
	private static final int MHz = 1000;

	private static final int GHz = 1000000;

	private static CpuInfo mInstance = null;
	private String mProcessor;

	/**
	 * Synchronized so that concurrent first calls build only one instance. The first call does all
	 * file reading and the library load.
	 */
	public static synchronized CpuInfo getInstance() {
		if (mInstance == null) {
			Log.d(TAG, "getInstance Create");
			mInstance = new CpuInfo();
		} else {
			Log.d(TAG, "getInstance Already Created");
		}
		return mInstance;
	}

	// Builds a bit mask from a cpu list such as "0-3" or "0-3,8-11".
	private int cpulist_parse(String cpu_list)
	{
		// Digits before a '-' build the start index and digits after it the end index, so "0-7"
		// gives 0xFF, "0" gives 0x1 and "10" gives 0x400.
		int ranges = 0;
		int range_start = 0;
		int range_end = 0;
		boolean has_start = false;
		boolean is_range = false;

		for (int i = 0; i < cpu_list.length(); i++) {
			int ch = cpu_list.charAt(i);

			if (ch == ',') {
				if (has_start) {
					if (is_range) {
						for (int cpu = range_start; cpu <= range_end; cpu++)
							ranges = cpulist_set(ranges, cpu);
					} else
						ranges = cpulist_set(ranges, range_start);
					has_start = false;
					is_range = false;
				}
			} else if (ch == '-') {
				range_end = 0;
				is_range = true;
			} else if (!is_range) {
				range_start = (has_start ? range_start * 10 : 0) + ch - '0';
				range_end = range_start;
				has_start = true;
			} else {
				range_end = range_end * 10 + ch - '0';
			}
		}

		// Flushes the last group, which has no trailing comma. A lone index is a range of one.
		for (; range_start <= range_end; range_start++)
			ranges = cpulist_set(ranges, range_start);

		return ranges;
	}

	private CpuInfo() {
		StringBuffer cpu_info = new StringBuffer();

		File cpuinfo = new File("/proc/cpuinfo");
		File cpupresent = new File("/sys/devices/system/cpu/present");
		File cpupossible = new File("/sys/devices/system/cpu/possible");

		// When /proc/cpuinfo is absent, mFrequence stays empty and mCpuCount stays 0.
		if (cpuinfo.exists() == true) {
			try {
				BufferedReader br = new BufferedReader(new FileReader(cpuinfo));

				String line;
				while((line = br.readLine()) != null) {
					// split each line into key and value
					StringTokenizer st = new StringTokenizer(line, ":");
					// Tokens are taken in pairs. A line with no ':' makes the second nextToken
					// throw, which is caught, and the line is skipped. An empty line yields no
					// tokens at all.
					while(st.hasMoreElements()) {
						try {
							String title = st.nextToken().trim();
							String info = st.nextToken().trim();

							if (title.equals("Features")) {
								mFeatures = info;
							} else if (title.equals("CPU architecture")) {
								mArchitecture = info;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

				br.close();

				// An IOException reading the present or possible list ends the block, leaving no
				// frequencies. A CPU whose cpufreq file can't be read is skipped.
				br = new BufferedReader(new FileReader(cpupresent));
				line = br.readLine();
				int	core_present = 0;
				if (line != null) {
					core_present = cpulist_parse(line);
				}
				br.close();

				int core_possible = 0;
				br = new BufferedReader(new FileReader(cpupossible));
				line = br.readLine();
				if (line != null) {
					core_possible = cpulist_parse(line);
				}
				br.close();

				// A CPU counts only when it is in both lists, e.g. present "0-3" (0xF) and
				// possible "0-7" (0xFF) give 0xF and a count of 4.
				int core_present_result = core_present & core_possible;

				Vector<Integer> cpu_list = new Vector<Integer>();
				// Only indices 0 to 31 fit in the int mask.
				for (int cpuIndex = 0; cpuIndex < 32; cpuIndex++) {
					if ((core_present_result & (1 << cpuIndex)) > 0) {
						cpu_list.add(cpuIndex);
					}
				}

				mCpuCount = Integer.bitCount(core_present_result);

				for (Integer cpu: cpu_list) {
					try {
						br = new BufferedReader(new FileReader(new File("/sys/devices/system/cpu/cpu" + cpu + "/cpufreq/cpuinfo_max_freq")));

						line = br.readLine();
						if (line != null) {
							mFrequence.add(Integer.parseInt(line));
						}

						br.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				// Ascending order puts equal frequencies next to each other for getFrequence and
				// puts the highest last for getFrequenceWithInt.
				Collections.sort(mFrequence, new FrequenceComparator());


			} catch(IOException e) {
				e.printStackTrace();
			}
		}

		// load library
		System.loadLibrary("cpufeatures");
	}

	private class FrequenceComparator implements Comparator<Integer>{
		@Override
		public int compare(Integer arg0, Integer arg1) {
			return	arg0.compareTo(arg1);
		}
	}

	/**
	 * The family name is looked up once through the native call and cached in mProcessor. Neon
	 * takes precedence over VFP, giving e.g. "ARM (Neon)".
	 */
	public String getCpuName() {
		// get cpu name.
		if (mProcessor == null) {
			mProcessor = mCpuFamily[native_getCpuFamily()];
		}

		String cpuName = mProcessor;

		if (hasFeature("neon")) {
			cpuName += " (Neon)";
		} else if (hasFeature("vfp")) {
			cpuName += " (VFP)";
		}

		Log.d(TAG, "CPU : " + cpuName);

		return cpuName;
	}

	/**
	 * Formats each frequency and merges runs of equal strings, which sorting makes adjacent. For
	 * example, 1400000, 1400000 and 2000000 give "1.4GHz, 2Cores" and "2.0GHz, 1Core", and 800000
	 * gives "800MHz". With no frequencies, the list still gets one item, ", 0Core".
	 */
	public Vector<String> getFrequence() {
		Vector<String> freqList = new Vector<String>();

		int freqNum = 0;
		String freqStr = "";

		for (Integer freq : mFrequence) {
			String newFreqStr = "";

			if (freq >= GHz) {
				newFreqStr = String.format("%1.1fGHz", freq/(float)GHz);
			} else {
				newFreqStr = String.format("%dMHz", freq/MHz);
			}

			if (freqStr.length() == 0) {
				freqStr = newFreqStr;
				freqNum++;
			} else if (freqStr.equals(newFreqStr) == true) {
				freqNum++;
			} else {
				String item = freqStr + ", " + freqNum + "Core";
				if (freqNum > 1) item +="s";
				freqList.add(item);

				freqStr = newFreqStr;
				freqNum = 1;
			}
		}

		// last item
		String item = freqStr + ", " + freqNum + "Core";
		if (freqNum > 1) item +="s";
		freqList.add(item);

		return freqList;
	}

	/**
	 * Returns the highest frequency because mFrequence is sorted ascending. Throws
	 * NoSuchElementException when no frequency was read.
	 */
	public int getFrequenceWithInt() {
		return mFrequence.lastElement();
	}

	public int getCpuCount() {
		return mCpuCount;
	}

	/**
	 * Substring test on the whole Features line, so "vfp" also matches a line that lists only
	 * "vfpv3". Returns false when /proc/cpuinfo had no Features line.
	 */
	public boolean hasFeature(String str) {
		return ( (mFeatures != null)
				&& (str != null)
				&& (mFeatures.contains(str) == true)
				);
	}

	/**
	 * Sets the bit for cpu in mask, e.g. mask 0x1 and cpu 3 give 0x9.
	 */
	private int cpulist_set(int mask, int cpu) {
		return mask | (1 << cpu);
	}

	/**
	 * Implemented in the library loaded by the constructor; its result indexes mCpuFamily.
	 */
	private native int native_getCpuFamily();
}
