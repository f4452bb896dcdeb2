package com.velvalia.wizard;

import static org.junit.Assert.assertEquals;

import com.p2p.pppp_api.SearchDID;
import com.p2p.pppp_api.SearchLAN_Result;
import com.p2p.standin.StandInCamera;

import java.util.LinkedList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// Rule of the wizard's DID search: a "WAI1" reply gives the camera's UID (byte 16), model (byte 48) and address.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LanSearchTest
{
	@Test
	public void searchReplyGivesUidModelAndAddress() throws Exception {
		StandInCamera cam = StandInCamera.start("HDXX-000123-ABCDE", "123456", "WAPP-ESR", 0, 0);
		System.setProperty("searchdid.target", "127.0.0.1:" + cam.getSearchPort());
		try {
			LinkedList<SearchLAN_Result> found = SearchDID.searchLAN(3, 150);
			assertEquals(1, found.size());
			assertEquals("HDXX-000123-ABCDE", found.get(0).getDevId());
			assertEquals("WAPP-ESR", found.get(0).getModelName());
			assertEquals("127.0.0.1", found.get(0).getIPAddr());
		} finally {
			cam.stop();
		}
	}
}
