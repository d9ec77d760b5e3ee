/*
 * Stand-in for the sign-in session of Dropbox's Android SDK, which no registry here serves.
 * The app has no sign-in flow; this only lets DropboxAPI be typed and built.
 */
package com.dropbox.client2.android;

/**
 * Built here with no arguments, unlike the SDK's session, which needs the app's keys.
 */
public class AndroidAuthSession {
}
