/*
 * Checks through Robolectric that DbDao keeps data in the local database across a simulated
 * restart. setUp initializes EbCache with the test application and then calls dao.init(7L), and
 * each test relies on both having run. The first test saves a contact twice and reloads it; the
 * second writes a chat message twice under one msgid, changes its status and reads it back into
 * the chat cache.
 */
package net.galvelix.service.localdatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import net.galvelix.service.cache.EbCache;
import net.galvelix.service.cache.SysDataCache;
import net.galvelix.service.entity.ChatRoomRichMsg;
import net.galvelix.service.entity.ContactInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbDaoTest {
	/**
	 * One shared singleton, so the state setUp gives it carries into every test.
	 */
	private final DbDao dao = DbDao.getInstance();

	@Before
	public void setUp() {
		EbCache.getInstance().init(RuntimeEnvironment.getApplication());
		dao.init(7L);
	}

	@Test
	public void contactInsertThenUpdateSurvivesRestart() {
		ContactInfo c = new ContactInfo();
		c.setCon_id(11L);
		c.setName("A");
		dao.saveContact(c);
		// The first save has to assign a positive id to the entity itself.
		int id = c.getId();
		assertTrue(id > 0);
		c.setName("B");
		dao.saveContact(c);
		// The second save of the same object must update its row and keep the id rather than
		// insert a new one.
		assertEquals(id, c.getId());

		// restart: caches emptied, database reopened, saved data loaded back
		SysDataCache sdc = EbCache.getInstance().getSysDataCache();
		sdc.clear();
		// Reopening with the same id 7 and reloading has to bring the contact back from the
		// database alone, since the cache was just cleared.
		dao.init(7L);
		dao.initLoginData();
		List<ContactInfo> loaded = sdc.getContactInfos();
		assertEquals(1, loaded.size());
		assertEquals(id, loaded.get(0).getId());
		assertEquals(Long.valueOf(11L), loaded.get(0).getCon_id());
		assertEquals("B", loaded.get(0).getName());
	}

	@Test
	public void chatMsgSavedByMsgidThenStatusUpdated() {
		dao.saveOrUpdateChatMsg(msg("hi"));
		dao.saveOrUpdateChatMsg(msg("hi again")); // same msgid, id 0: rewrites the row
		// Addressed by msgid 100, not by row id, so it changes the row both saves wrote.
		dao.updateChatMsgStatus(100L, 2);
		// Loads messages with sender 5 into the chat cache under key 5.
		dao.loadPersonChatMsg(5L);
		List<ChatRoomRichMsg> msgs = EbCache.getInstance().getChatCache().getChatMsgs(5L);
		assertEquals(1, msgs.size());
		assertEquals(2, msgs.get(0).getStatus());
		assertEquals("hi again", msgs.get(0).getText());
	}

	private static ChatRoomRichMsg msg(String text) {
		ChatRoomRichMsg m = new ChatRoomRichMsg();
		m.setMsgid(100L);
		m.setSender(5L);
		m.setToUid(7L);
		m.setStatus(-1);
		m.setText(text);
		return m;
	}
}
