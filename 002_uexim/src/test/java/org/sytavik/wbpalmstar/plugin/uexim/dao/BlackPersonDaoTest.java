package org.sytavik.wbpalmstar.plugin.uexim.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BlackPersonDaoTest {

	@Test
	public void anEmptySetNeverClearsTheSavedList() {
		BlackPersonDao dao = new BlackPersonDao(RuntimeEnvironment.getApplication());
		assertNull(dao.getBlackPersonInfo());
		Set<String> ids = new HashSet<String>(Collections.singleton("bob"));
		dao.saveBlackPersonInfo(ids);
		dao.saveBlackPersonInfo(new HashSet<String>());
		assertEquals(ids, new BlackPersonDao(RuntimeEnvironment.getApplication()).getBlackPersonInfo());
	}
}
