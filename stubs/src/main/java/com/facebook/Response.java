/*
 * Stand-in for the Facebook Android SDK 3 Response: the app reads nothing from it.
 */
package com.facebook;

/**
 * Has no graph object or error to read, unlike the SDK's Response.
 */
public class Response {

	Response() {
	}
}
