/*
 * Records three analytics events and checks what reaches the tracker's log tag. The purchase event
 * maps payType to af_content_type with currency USD and revenue 15.99. A level-up without grade
 * produces no entry, while one with grade 7 produces af_level_achieved. The first logged entry is
 * left out of the comparison.
 */
package com.privirix.sdk;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class AnalyticsTest extends GameTest {

	@Test
	public void recordedEventsReachTheTracker() throws Exception {
		startGame();
		AdditionManager.call("recordEvent", options("eventID", "iap", "payType", "3"));
		AdditionManager.call("recordEvent", options("eventID", "levelup"));
		AdditionManager.call("recordEvent", options("eventID", "levelup", "grade", "7"));
		List<String> tracked = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppsFlyer")) {
			tracked.add(item.msg);
		}
		assertEquals("[af_purchase {af_content_type=3, af_currency=USD, af_revenue=15.99}, af_level_achieved {af_level=7}]",
				tracked.subList(1, tracked.size()).toString());
	}
}
