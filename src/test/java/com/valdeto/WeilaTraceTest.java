/*
 * Checks that WeilaTrace.write recreates a missing Weila folder on external storage and appends
 * each entry to Weila-Trace.txt behind a dd/MM/yyyy HH:mm:ss timestamp. An exception is written as
 * its message line, a line with the exception itself, and stack trace lines.
 */
package com.valdeto;

import static org.junit.Assert.*;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WeilaTraceTest {

	@Test
	public void linesAreTimestampedAndAppendedInANewWeilaFolder() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "Weila");
		File trace = new File(dir, "Weila-Trace.txt");
		// The folder is emptied and removed so the test proves write creates it; listFiles is
		// called only when the folder exists.
		for (File f : dir.exists() ? dir.listFiles() : new File[0]) f.delete();
		dir.delete();
		assertFalse(dir.exists());

		WeilaTrace.write("first line");
		WeilaTrace.write(new IllegalStateException("boom"));
		WeilaTrace.write("last line");

		List<String> lines = Files.readAllLines(trace.toPath());
		// The first 19 characters are the timestamp; comparing it with now, within 60 s, checks it
		// is the current time and not just the right shape.
		Date written = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(lines.get(0).substring(0, 19));
		assertTrue(Math.abs(System.currentTimeMillis() - written.getTime()) < 60000);
		String stamp = "\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d ";
		assertTrue(lines.get(0), lines.get(0).matches(stamp + "first line"));
		assertTrue(lines.get(1), lines.get(1).matches(stamp + "Exception: boom"));
		assertTrue(lines.get(2), lines.get(2).matches(stamp + "Exception: java.lang.IllegalStateException: boom"));
		assertTrue(lines.get(3), lines.get(3).contains("at com.valdeto.WeilaTraceTest"));
		// Checked from the end because the number of stack trace lines varies.
		assertTrue(lines.get(lines.size() - 1).matches(stamp + "last line"));
	}
}
