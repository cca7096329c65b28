/*
 * Stand-in for the Facebook Android SDK 3 GraphUser: the user's name.
 */
package com.facebook.model;

/**
 * Only the name; the SDK's GraphUser also gives the id, first and last name and more.
 */
public interface GraphUser {
	public String getName();
}
