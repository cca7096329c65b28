/*
 * Checks how Parser.loadObject turns a backend answer into business objects. Each test writes only
 * the inner object, and the helpers wrap it in the outer "d" field and assert what every answer of
 * one shape shares. List result types come back as one BOObjectList that holds the page counters
 * and the items. Single-item types come back as the object itself. ERROR, EMPTY and unknown result
 * types each raise their own CustomException subclass.
 */
package de.quarevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenvenia.util.CustomException;

import org.junit.Test;

import java.util.ArrayList;

import de.quarevik.app.api.Parser;
import de.quarevik.app.bo.BOAppDetails;
import de.quarevik.app.bo.BOAppListItem;
import de.quarevik.app.bo.BODeveloper;
import de.quarevik.app.bo.BOLaunchResponse;
import de.quarevik.app.bo.BONewsItem;
import de.quarevik.app.bo.BOObject;
import de.quarevik.app.bo.BOObjectList;
import de.quarevik.app.bo.BOResult;

/**
 * Parser.loadObject on answers in the form the backend sends: {"d":{"Status":..,"Resulttype":..,..}}.
 */
public class ParserTest extends AppTestBase {

	/**
	 * Callers pass only the inner object. It is spliced into {"d":...} as text, so it must already
	 * be valid JSON.
	 */
	private static ArrayList<BOObject> parse(String d) throws Exception {
		return Parser.loadObject("{\"d\":" + d + "}");
	}

	private static BOObjectList page(String resultType, String items) throws Exception {
		// The paging values are fixed at page 2 of 3 with 60 items, so every list test also checks
		// that CurrentPage, TotalPages and TotalItems reach the page object. The items text is
		// inserted into the array as it stands, comma-separated.
		ArrayList<BOObject> list = parse("{\"Status\":\"OK\",\"Resulttype\":\"" + resultType
				+ "\",\"CurrentPage\":2,\"TotalPages\":3,\"TotalItems\":60,\"Items\":[" + items + "]}");
		// A list answer yields exactly one object, the page, and not one object per item.
		assertEquals(1, list.size());
		BOObjectList page = (BOObjectList) list.get(0);
		assertEquals(2, page.getCurrentPage());
		assertEquals(3, page.getTotalPages());
		assertEquals(60, page.getTotalItems());
		return page;
	}

	private static BOObject item(String resultType, String item) throws Exception {
		// The single-object shape uses "Item" in place of "Items" and has no paging fields.
		ArrayList<BOObject> list = parse("{\"Status\":\"OK\",\"Resulttype\":\"" + resultType + "\",\"Item\":" + item + "}");
		assertEquals(1, list.size());
		return list.get(0);
	}

	@Test
	public void listTypesGiveOnePageOfTheirItems() throws Exception {
		// The first app has every field, with Created in the /Date(milliseconds)/ form. The second
		// has an empty Created and no prices, so the parser must accept both.
		BOObjectList apps = page("MobActivity",
				"{\"AppID\":7,\"Title\":\"Alpha\",\"Type\":2,\"Price\":0.99,\"FormattedPrice\":\"$0.99\",\"PriceFrom\":2.99,"
						+ "\"FormattedPriceFrom\":\"$2.99\",\"Created\":\"/Date(1700000000000)/\",\"TimeGroup\":\"Today\"},"
						+ "{\"AppID\":8,\"Title\":\"Beta\",\"Type\":4,\"Created\":\"\"}");
		assertEquals(2, apps.getObjects().size());
		BOAppListItem first = (BOAppListItem) apps.getObjects().get(0);
		assertEquals(7, (int) first.getUid());
		assertEquals("Alpha", first.getName());
		assertEquals(2, first.getType());
		assertEquals("$0.99", first.getPriceString());
		// FormattedPrice becomes the current price string and FormattedPriceFrom the old one; the
		// numeric Price and PriceFrom are not asserted.
		assertEquals("$2.99", first.getPriceOldString());
		assertEquals("Today", first.getTimeGroup());
		assertEquals("Beta", ((BOAppListItem) apps.getObjects().get(1)).getName());

		BOObjectList devs = page("MobDeveloper", "{\"DeveloperID\":4,\"Author\":\"Dev Four\",\"DeveloperAppCount\":3}");
		BODeveloper dev = (BODeveloper) devs.getObjects().get(0);
		assertEquals(4, (int) dev.getUid());
		assertEquals("Dev Four", dev.getName());

		BOObjectList news = page("MobNewsListItem",
				"{\"TargetID\":101,\"TargetType\":\"AppDirect\",\"StartDate\":\"/Date(1700000000000)/\",\"Title\":\"Hot\"}");
		BONewsItem newsItem = (BONewsItem) news.getObjects().get(0);
		assertEquals("Hot", newsItem.getTitle());
		assertEquals(101, newsItem.getTargetId());
		assertEquals(BONewsItem.TARGET_APP_DIRECT, newsItem.getTargetType());
	}

	@Test
	public void singleItemTypesGiveTheirObject() throws Exception {
		// InPaList maps to isInPriceAlarmList, and a Screenshots array of two strings gives two
		// URLs.
		BOAppDetails details = (BOAppDetails) item("MobAppDetail",
				"{\"AppID\":101,\"Title\":\"Budget\",\"Description\":\"Plans\",\"InPaList\":true,\"Screenshots\":[\"u1\",\"u2\"]}");
		assertEquals(101, (int) details.getUid());
		assertEquals("Budget", details.getName());
		assertEquals("Plans", details.getDescription());
		assertTrue(details.isInPriceAlarmList());
		assertEquals(2, details.getScreenshotUrls().size());

		BOLaunchResponse launch = (BOLaunchResponse) item("MobAppValues",
				"{\"AdWhirlID\":\"ad-1\",\"UnreadNewsCount\":3,\"UnreadAlarmsCount\":5}");
		assertEquals("ad-1", launch.getAdWhirlId());
		assertEquals(3, launch.getUnreadNewsCount());
		assertEquals(5, launch.getUnreadAlarmsCount());

		BONewsItem news = (BONewsItem) item("MobNewsListDetailItem",
				"{\"TargetType\":\"Url\",\"TargetUrl\":\"http://x.example\",\"StartDate\":\"/Date(1700000000000)/\",\"Title\":\"One\"}");
		assertEquals("One", news.getTitle());
		assertEquals(BONewsItem.TARGET_URL, news.getTargetType());
	}

	@Test
	public void actionAndLoginResultsGiveSuccessOrTheReason() throws Exception {
		assertTrue(((BOResult) item("MobActionResult", "{\"Status\":\"Success\"}")).isSuccessful());
		assertTrue(((BOResult) item("MobLoginResult", "{\"Status\":\"Success\"}")).isSuccessful());
		// Each row pairs a Status string with the reason code it must give. The code is kept as a
		// string so that one String[][] holds both, and it is read back with Integer.parseInt.
		String[][] failures = { { "Failed", "" + BOResult.FAILURE_GENERAL }, { "NotActivated", "" + BOResult.FAILURE_LOGIN_NOT_ACTIVATED },
				{ "Locked", "" + BOResult.FAILURE_LOGIN_LOCKED }, { "MailUsed", "" + BOResult.FAILURE_REGISTER_MAIL_USED } };
		for (String[] f : failures) {
			BOResult r = (BOResult) item("MobLoginResult", "{\"Status\":\"" + f[0] + "\"}");
			// The Status string is the assertion message, so a failing row names itself.
			assertFalse(f[0], r.isSuccessful());
			assertEquals(f[0], Integer.parseInt(f[1]), r.getReasonIfFailure());
		}
	}

	@Test
	public void errorEmptyAndUnknownAnswersThrow() throws Exception {
		// ERROR and EMPTY sit in the Status of "d" itself, not inside an Item. For ERROR, the
		// "reason" field becomes the exception's message.
		try {
			parse("{\"Status\":\"ERROR\",\"reason\":\"Not logged in\"}");
			fail("ERROR parsed");
		} catch (CustomException.ApiErrorException e) {
			assertEquals("Not logged in", e.getMessage());
		}
		try {
			parse("{\"Status\":\"EMPTY\"}");
			fail("EMPTY parsed");
		} catch (CustomException.ApiEmptyResponseException e) {
			// the list's empty panel
		}
		try {
			// An OK status with a Resulttype the parser does not know is reported as unparsable.
			parse("{\"Status\":\"OK\",\"Resulttype\":\"MobSomethingElse\",\"Item\":{}}");
			fail("unknown type parsed");
		} catch (CustomException.ApiUnparsableResponseException e) {
			// neither an error nor an empty answer
		}
	}
}
