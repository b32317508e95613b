/*
 * Checks that saving a group fails without throwing, on both the synchronous and asynchronous
 * paths. Reading it back afterwards, by id or as the list of all group ids, gives null.
 */
package cn.jpush.im.android.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import cn.jpush.im.android.ConversationManager;
import cn.jpush.im.android.internal.GroupInfoImpl;
import cn.jpush.im.android.tasks.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The group table's name, columns and SQL are hidden (empty) strings: each call ends failed, not crashed. */
@RunWith(RobolectricTestRunner.class)
public class GroupDaoTest {

	@Test
	public void groupsAreNotStoredWhereTheHiddenSqlStopsThem() throws Exception {
		ConversationManager.init(RuntimeEnvironment.getApplication());
		GroupInfoImpl team = new GroupInfoImpl();
		team.setGroupID(7);
		team.setGroupName("Team");

		assertFalse(GroupDao.saveGroupSync(team));
		Task<Boolean> saved = GroupDao.saveGroup(team, true, true);
		// Blocks until the background save ends, so its result can be read.
		saved.waitForCompletion();
		assertEquals(Boolean.FALSE, saved.getResult());
		assertNull(GroupDao.getGroup(7));
		assertNull(GroupDao.getAllGroupIds());
	}
}
