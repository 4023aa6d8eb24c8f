/*
 * Shows one group chat's members and lets the user invite friends or leave. On every resume
 * updateList reads the group from memory, else from the database with its members. It puts the
 * user first and rebuilds the grid and title. addMember opens the picker with the current member
 * uids, and its result sends one add-member request. exitGroup asks first and then sends the exit
 * command.
 */
package com.valdalia.client.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.valdalia.client.beans.Group;
import com.valdalia.client.cache.FriendDataItem;
import com.valdalia.client.util.FileUtil;
import com.valdalia.client.widget.MapSimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Members of a group chat ("groupId"): lists them, invites friends (cmd 0x2b) and leaves the group
 * (cmd 0x47).
 */
public class MembersActivity extends BaseActivity {
	/**
	 * Request code that ties the picker's result back to onActivityResult.
	 */
	private static final int REQUEST_ADD_MEMBER = 1;
	private ValdaliaApp app;
	private int groupId;
	/**
	 * Refilled by each updateList with member uids only, without the user, and handed to the
	 * picker under "delete".
	 */
	private final ArrayList<String> memberUids = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.groupmemberlist);
		app = (ValdaliaApp) getApplication();
		// A missing extra gives -1, which is passed unchanged to the group lookups.
		groupId = getIntent().getIntExtra("groupId", -1);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshing in onResume also redraws the list after the picker returns.
		updateList();
	}

	private void updateList() {
		// As in MessageCtrlActivity: the group in memory, else the database with its members.
		Group group = app.getGroup(groupId);
		if (group == null) {
			group = app.getDBAdapter().getGroupInfo(groupId);
			if (group != null)
				group.setGroupMember(app.getDBAdapter().getGroupMember(group.getLocalId()));
		}
		ArrayList<HashMap<String, Object>> members = new ArrayList<HashMap<String, Object>>();
		// The user's own row comes first, so the title count includes the user: three members show
		// "(4人)".
		members.add(memberRow(app.getUser_2(), getString(R.string.me)));
		// Cleared before refilling so repeated resumes do not stack duplicate uids.
		memberUids.clear();
		// Without a group, or without its members, only the user's row is shown.
		if (group != null && group.getGroupMember() != null) {
			for (Map.Entry<String, FriendDataItem> entry : group.getGroupMember().entrySet()) {
				memberUids.add(entry.getKey());
				members.add(memberRow(entry.getValue(),
						entry.getValue().getDisplayName(getString(R.string.stranger))));
			}
		}
		((TextView) findViewById(R.id.groupmember_title)).setText(getString(R.string.memberpagetitle)
				+ "(" + members.size() + "人)");
		((GridView) findViewById(R.id.gridview)).setAdapter(new MapSimpleAdapter(this, members,
				R.layout.groupmemberitem, new String[] { "icon", "name" },
				new int[] { R.id.image, R.id.title }));
	}

	private HashMap<String, Object> memberRow(FriendDataItem friend, String name) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		// The icon, or the vakeer fallback, is expected to be a BitmapDrawable, since the grid row
		// stores the Bitmap.
		map.put("icon", ((BitmapDrawable) FileUtil.getIcon(app, friend.getIcon(),
				R.drawable.vakeer)).getBitmap());
		map.put("name", name);
		return map;
	}

	public void addMember(View view) {
		Intent intent = new Intent(this, PopActivity.class);
		intent.putExtra("style", 6);
		intent.putExtra("containme", false);
		intent.putStringArrayListExtra("delete", memberUids);
		startActivityForResult(intent, REQUEST_ADD_MEMBER);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_ADD_MEMBER && resultCode == RESULT_OK
				&& data.getIntExtra("result", 0) == 1) {
			ArrayList<String> uids = data.getStringArrayListExtra("list");
			if (uids != null && uids.size() > 0) {
				// The uids are comma-joined and sent with their count and the joined length:
				// ["a","b"] gives "a,b", 2 and 3.
				String invitors = TextUtils.join(",", uids);
				app.getClient().requestAddMemberToGroup(groupId, uids.size(), invitors,
						invitors.length());
				Toast.makeText(getBaseContext(), R.string.addinggroupmember, Toast.LENGTH_SHORT).show();
			}
		}
	}

	public void exitGroup(View view) {
		new AlertDialog.Builder(this).setTitle(R.string.tip).setMessage(R.string.askforexitgroup)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// -1 from the exit command keeps the user on this screen with a no-network
						// toast.
						if (app.getClient().cmdExitGroup(groupId) == -1) {
							Toast.makeText(getBaseContext(), R.string.nonetwork, Toast.LENGTH_SHORT).show();
							return;
						}
						// The main screen is singleTask: starting it closes the group chat too.
						startActivity(app.getMainTabActivity(MembersActivity.this));
						finish();
					}
				}).show();
	}
}
