/*
 * Checks two entity rules: CardInfo reads a semicolon-separated key=value string, and FileCache
 * tracks which fixed-size chunks of a file have arrived, in any order.
 */
package net.galvelix.service.entity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class EntityRulesTest {

	@Test
	public void cardInfoParsesFInfo() {
		// The unknown key zz is ignored. hid is read as a Long, and it is null when the text is
		// not a number or when hid is absent.
		CardInfo c = new CardInfo("t=1;na=Li Lei;em=li@example.com;zz=?;hid=12;hhs=h:80");
		assertEquals(1, c.getT());
		assertEquals("Li Lei", c.getNa());
		assertEquals("li@example.com", c.getEm());
		assertEquals("h:80", c.getHhs());
		assertEquals(Long.valueOf(12L), c.getHidLong());
		assertNull(new CardInfo("hid=abc").getHidLong());
		assertNull(new CardInfo("na=x").getHidLong());
	}

	@Test
	public void fileCacheCompletesFromChunksInAnyOrder() {
		// A size of 10 in chunks of 4 gives chunk indexes 0, 1 and 2 at offsets 0, 4 and 8, so the
		// last chunk holds 2 bytes. Only index 1, at offset 4, is missing here.
		FileCache fc = new FileCache(1L, 2L, 10, 4); // chunks at 0, 4, 8
		fc.addFileData(8, new byte[] { 8, 9 });
		fc.addFileData(0, new byte[] { 0, 1, 2, 3 });
		fc.addFileData(0, new byte[] { 0, 1, 2, 3 }); // duplicate counts once
		assertFalse(fc.checkFinish());
		assertEquals(Arrays.asList(1), fc.getMissingIndexes());
		fc.addFileData(4, new byte[] { 4, 5, 6, 7 });
		assertTrue(fc.checkFinish());
		assertTrue(fc.getMissingIndexes().isEmpty());
		assertArrayEquals(new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 }, fc.getData());
	}

	@Test
	public void fileCacheFileModeCountsOffsetsOnly() {
		FileCache fc = new FileCache(1L, 2L, 10, 4);
		// Once a file name is set, empty chunks still count by offset, but getData returns null
		// because no bytes are kept.
		fc.setFileName("f.bin");
		fc.addFileData(0, new byte[0]);
		fc.addFileData(8, new byte[0]);
		fc.addFileData(0, new byte[0]);
		assertFalse(fc.checkFinish());
		fc.addFileData(4, new byte[0]);
		assertTrue(fc.checkFinish());
		assertNull(fc.getData());
	}
}
