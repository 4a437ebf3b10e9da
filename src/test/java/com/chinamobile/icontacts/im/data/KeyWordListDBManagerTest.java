package com.chinamobile.icontacts.im.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.chinamobile.icontacts.im.Phone;

/**
 * The keyword rule that decides which incoming SMS go to the intercept list (J13, J20).
 */
@RunWith(RobolectricTestRunner.class)
public class KeyWordListDBManagerTest {

	/** The keywords that come with the app are written in the background when its database is made. */
	static void awaitSeededKeywords() throws InterruptedException {
		DatabaseHelper.getDatabase();
		Phone.waitUntil("the seeded keywords",
				() -> KeyWordListDBManager.checkKeyWordByKeyWord("你电话１259o２5423听吧&歌", 1) > 0);
	}

	@Test
	public void seededKeywordJoinedByAmpersandMatchesOnlyWhenEveryPartIsInTheSms() throws Exception {
		awaitSeededKeywords();
		assertTrue(KeyWordListDBManager.isInterceptSms("优惠!精装修现房,签约就送家电"));
		assertFalse(KeyWordListDBManager.isInterceptSms("精装修现房,签约就送家电"));
		assertTrue(KeyWordListDBManager.isInterceptSms("专业办证"));
		// the seeded keywords are the app's own: the user's keyword list starts empty
		assertEquals(0, KeyWordListDBManager.getKeyWordCount(KeyWordListDBManager.KEYWORD_TYPE));
	}
}
