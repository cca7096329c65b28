/*
 * Turns a JSON response string into a list of business objects. It reads the wrapper object under
 * "d", rejects ERROR and EMPTY statuses with their own exceptions, and then picks a BO class by
 * the Resulttype token. List tokens produce a one-element list holding a BOObjectList filled from
 * the Items array. Single-item tokens produce a one-element list holding the object built from
 * Item. An unknown token throws an unparsable-response exception, so the method either returns a
 * filled list or throws.
 */
package de.quarevik.app.api;

import com.fenvenia.util.CustomException;
import com.fenvenia.util.Log;

import de.quarevik.app.bo.BOAppDetails;
import de.quarevik.app.bo.BOAppListItem;
import de.quarevik.app.bo.BODeveloper;
import de.quarevik.app.bo.BOLaunchResponse;
import de.quarevik.app.bo.BONewsItem;
import de.quarevik.app.bo.BOObject;
import de.quarevik.app.bo.BOObjectList;
import de.quarevik.app.bo.BOResult;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Parser {
	/**
	 * String for logging raised output
	 */
	private final static String TAG = Parser.class.getSimpleName();

	
	/**
	 * Callers always get exactly one element. It is a BOObjectList for MobActivity, MobDeveloper
	 * and MobNewsListItem, and the matching single BO for every other handled token.
	 */
	public static ArrayList<BOObject> loadObject(String json) throws Exception {
		ArrayList<BOObject> list = null;
		
		try {
			JSONObject response = new JSONObject(json);
			// getJSONObject throws if "d" is absent, but the optString reads below fall back to an
			// empty string. A missing Status therefore counts as success, and a missing Resulttype
			// then ends in the unparsable exception.
			JSONObject JSONResult = response.getJSONObject("d");
			
			String status 		= JSONResult.optString("Status");
			String resultToken	= JSONResult.optString("Resulttype");
			
			Log.d(TAG, "Status: " + status);
			
			// Status is checked before the token, so an ERROR or EMPTY response is rejected
			// whatever its Resulttype. The error text comes from the lowercase key "reason".
			if (status.equals("ERROR"))
				throw new CustomException.ApiErrorException(JSONResult.optString("reason"));
			else if (status.equals("EMPTY"))
				throw new CustomException.ApiEmptyResponseException();
			else {
				// parse AppList, returns an BOObjectList object
				if (resultToken.equals("MobActivity")) {
					BOObjectList objectList = new BOObjectList();
					// The list wrapper is initialised from the whole result object, not from the
					// items, so it sees the same fields that Status and Resulttype came from.
					objectList.initWithJSON(JSONResult);
					
					// Items is required here: getJSONArray throws if it is absent. An empty array
					// instead yields a list object with no children.
					JSONArray array = JSONResult.getJSONArray("Items");
					
					for (int i = 0; i < array.length(); ++i) {
						JSONObject item = array.getJSONObject(i);
						BOObject object = new BOAppListItem();
						
						object.initWithJSON(item);
						objectList.addObject(object);
					}
					list = new ArrayList<BOObject>();
					list.add(objectList);
				}
				// parse DeveloperList, returns an BOObjectList object
				else if (resultToken.equals("MobDeveloper")) {
					BOObjectList objectList = new BOObjectList();
					objectList.initWithJSON(JSONResult);
					
					JSONArray array = JSONResult.getJSONArray("Items");
					
					for (int i = 0; i < array.length(); ++i) {
						JSONObject item = array.getJSONObject(i);
						BOObject object = new BODeveloper();
						
						object.initWithJSON(item);
						objectList.addObject(object);
					}
					
					list = new ArrayList<BOObject>();
					list.add(objectList);
				}
				// parse single App details
				else if (resultToken.equals("MobAppDetail")) {
					// optJSONObject gives null when Item is missing, and that null is passed to
					// initWithJSON as it is.
					JSONObject item = JSONResult.optJSONObject("Item");
					BOObject object = new BOAppDetails();
					
					object.initWithJSON(item);
					list = new ArrayList<BOObject>();
					list.add(object);
				}
				// parse single value to launch params 
				else if (resultToken.equals("MobAppValues")) {
					JSONObject item = JSONResult.optJSONObject("Item");
					BOObject object = new BOLaunchResponse();
					
					object.initWithJSON(item);
					list = new ArrayList<BOObject>();
					list.add(object);
				}
				// parse single confirmation-object of an action
				else if (resultToken.equals("MobActionResult") || resultToken.equals("MobLoginResult")) {
					JSONObject item = JSONResult.optJSONObject("Item");
					BOObject object = new BOResult();
					
					object.initWithJSON(item);
					list = new ArrayList<BOObject>();
					list.add(object);
				}
				// parse news list object
				else if (resultToken.equals("MobNewsListItem")) {
					BOObjectList objectList = new BOObjectList();
					objectList.initWithJSON(JSONResult);
					
					JSONArray array = JSONResult.getJSONArray("Items");
					
					for (int i = 0; i < array.length(); ++i) {
						JSONObject item = array.getJSONObject(i);
						// News list entries and the single-news token below both build BONewsItem,
						// so one class reads both shapes.
						BOObject object = new BONewsItem();
						
						object.initWithJSON(item);
						objectList.addObject(object);
					}
					
					list = new ArrayList<BOObject>();
					list.add(objectList);
				}
				// parse single news object
				else if (resultToken.equals("MobNewsListDetailItem")) {
					JSONObject item = JSONResult.optJSONObject("Item");
					BOObject object = new BONewsItem();
					
					object.initWithJSON(item);
					list = new ArrayList<BOObject>();
					list.add(object);
				}
				else {
					Log.d(TAG, "Token " + resultToken + " not handled");
					throw new CustomException.ApiUnparsableResponseException();
				}
			}
		} catch (Exception e) {
			throw e;
		}
		return list;
	}
}
