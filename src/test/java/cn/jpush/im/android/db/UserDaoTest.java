/*
 * Checks that UserInfoManager.saveUsers reports true for a user while UserDao's own asynchronous
 * save reports FALSE. Afterwards the user cannot be found by name and app key, and the list of all
 * users is empty.
 */
package cn.jpush.im.android.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.jpush.im.android.ConversationManager;
import cn.jpush.im.android.internal.SingleTargetInfo;
import cn.jpush.im.android.tasks.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** The user table's name, columns and SQL are hidden (empty) strings: each call ends failed, not crashed. */
@RunWith(RobolectricTestRunner.class)
public class UserDaoTest {

	@Test
	public void usersAreNotStoredWhereTheHiddenTableNameStopsThem() throws Exception {
		ConversationManager.init(RuntimeEnvironment.getApplication());
		SingleTargetInfo bob = new SingleTargetInfo();
		bob.setUserID(42);
		bob.setUserName("bob");
		bob.setAppKey("key");

		// A true result here does not mean the user can be read back, as the assertions below
		// show.
		assertTrue(UserInfoManager.saveUsers(Collections.singletonList(bob), true, true, true, true));
		Task<Boolean> saved = UserDao.saveUserAsync(bob);
		// Blocks until the background save has finished, so getResult holds its final value.
		saved.waitForCompletion();
		assertEquals(Boolean.FALSE, saved.getResult());
		assertNull(UserInfoManager.getUserInfo("bob", "key"));
		assertTrue(UserDao.getAllUsers().isEmpty());
	}
}
