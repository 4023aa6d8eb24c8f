/*
 * Declares an activity with no members of its own, so it behaves exactly like a plain Activity.
 */
package com.valdalia.client.activity;

import android.app.Activity;

public class FriendSelectActivity extends Activity {

}
