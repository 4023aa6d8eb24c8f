/*
 * Handles the group-related packets the client receives: group notices, invite results, group-info
 * replies, incoming group messages, send acknowledgements, exit replies and create-group replies.
 * Each handler casts the InPacket to its concrete type. It looks a group up first in the app's
 * in-memory list and then through the database adapter, and keeps both stores in step. Most
 * handlers build a category 3 DBMessage notice whose sender uid is the group id as a string. The
 * notice is either saved directly or wrapped in a ReceiveGroupMessagePacket and queued on the
 * client, and that sender uid is what lets processReceiveGroupMessage accept it. When a group is
 * unknown locally, processRequestGroup asks the server for it, and a GetGroupInfoReplyPacket can
 * rebuild the group through createGroupFromData.
 */
package com.valdalia.client;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.valdalia.client.activity.R;
import com.valdalia.client.activity.ValdaliaApp;
import com.valdalia.client.beans.DBMessage;
import com.valdalia.client.beans.Group;
import com.valdalia.client.cache.FriendDataItem;
import com.valdalia.client.packets.InPacket;
import com.valdalia.client.packets.in.ExitGroupReplyPacket;
import com.valdalia.client.packets.in.GetCreateGroupPacket;
import com.valdalia.client.packets.in.GetGroupInfoReplyPacket;
import com.valdalia.client.packets.in.GroupNoticePacket;
import com.valdalia.client.packets.in.InviteGroupMemberReplyPacket;
import com.valdalia.client.packets.in.ReceiveGroupMessagePacket;
import com.valdalia.client.packets.in.SendGroupIMReplyPacket;
import com.valdalia.client.util.FuncUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses the app and handler held by CompatibleTrigger, so every handler reaches storage, friend
 * data and the UI through that shared state.
 */
public class ProcessGroupTrigger extends CompatibleTrigger {
    /**
     * Only sends the request through the app's client; the local group lists and database are not
     * touched here.
     */
    private void processRequestGroup(int groupId) {
        app.getClient().requestGroupInfo(groupId);
    }

    public ProcessGroupTrigger(ValdaliaClient client, ValdaliaApp app, Handler handler) {
        super(client, app, handler);
    }

    /**
     * Notices are acted on only when getError() is zero or negative. Types 3 and 4 share one
     * handler, which branches on the type again, and any other type is ignored without calling
     * setPass.
     */
    protected void processGroupNotice(InPacket e) {
        GroupNoticePacket packet = (GroupNoticePacket) e;
        if (packet.getError() <= 0) {
            switch (packet.getNoticeType()) {
                case 4:
                case 3:
                    dealBuddyEnterExitGroup(packet, packet.getNoticeType());
                    break;
                case 1:
                    dealInviteToNewGroup(packet);
                    break;
                case 2:
                    dealInviteToExistGroup(packet);
                    break;
                case 8:
                    dealGroupChanged(packet);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Each positive id triggers its own info request, and zero or negative ids are skipped. For
     * example, [12, 0, 7] sends requests for 12 and 7 only.
     */
    private void dealGroupChanged(GroupNoticePacket packet) {
        int[] changeGroup = packet.getChangedGroupId();
        for (int elem : changeGroup) {
            if (elem > 0) {
                processRequestGroup(elem);
            }
        }
        packet.setPass(1);
    }

    /**
     * Only replies with status 1 are processed, and the group must be found in memory or in the
     * database. Each uid's result is filed into a per-status bucket, and the buckets are joined
     * into one notice that is queued as an incoming group message.
     */
    protected void processInviteMemberToGroup(InPacket e) {
        InviteGroupMemberReplyPacket packet = (InviteGroupMemberReplyPacket) e;
        if (packet.getStatus() != 1) {
            packet.setPass(1);
            return;
        }

        HashMap<String, Integer> result = packet.getResults();
        int groupId = packet.getGroupId();
        Group group = app.getGroup(groupId);
        if (group == null) {
            group = app.getDBAdapter().getGroupInfo(groupId);
            if (group == null) {
                packet.setPass(1);
                return;
            }
        }

        String message = "";
        // One bucket per invite status, indexed by the status itself, so every status must lie in
        // 0..5. Starting each bucket at "" lets the length checks below tell an empty bucket from
        // a filled one.
        String[] ret_status = new String[6];
        ret_status[0] = "";
        ret_status[1] = "";
        ret_status[2] = "";
        ret_status[3] = "";
        ret_status[4] = "";
        ret_status[5] = "";
        Iterator<Entry<String, Integer>> iter = result.entrySet().iterator();
        while (iter.hasNext()) {
            Entry<String, Integer> element = iter.next();
            String uid = element.getKey();
            int st = element.getValue();
            String nickname = getMemberName(group, uid);

            // For status 1, a uid is added and counted only if it is not yet a member. A uid with
            // no friend data is skipped completely and never appears in the notice, while an
            // existing member is still named in it.
            if (st == 1) {
                if (group.getMember(uid) == null) {
                    FriendDataItem friend = app.getFriendDataItem(uid);
                    if (friend == null) {
                        continue;
                    }
                    group.addMember(uid, friend);
                    app.getDBAdapter().addMemberToGroup(group.getLocalId(), friend);
                    packet.setInvitorSuccessCount(packet.getInvitorSuccessCount() + 1);
                }

                // Later names are prepended to the bucket's first sentence. For example, A and
                // then B, both with status 1, give "B," followed by A's name and the add_group_ok
                // text.
                if (ret_status[st] != null && ret_status[st].length() > 0) {
                    ret_status[st] = nickname + ',' + ret_status[st];
                } else {
                    ret_status[st] = (nickname + app.getString(R.string.add_group_ok));
                }

            } else if (ret_status[st] != null && ret_status[st].length() > 0) {
                ret_status[st] = nickname + ',' + ret_status[st];
            } else {

                // The first name in a bucket chooses the suffix. Status 5, 4 and 2 each have their
                // own string, and status 0 or 3 falls through to invite_noexist.
                if (st == 5) {
                    ret_status[st] = (nickname + app.getString(R.string.invite_versionlow));
                } else if (st == 4) {
                    ret_status[st] = (nickname + app.getString(R.string.invite_hadexisted));
                } else if (st == 2) {
                    ret_status[st] = (nickname + app.getString(R.string.invite_noactive));
                } else {
                    ret_status[st] = (nickname + app.getString(R.string.invite_noexist));
                }

            }
        }

        // Filled buckets are joined in index order, separated by ";". For example, filled buckets
        // 1 and 4 give the added sentence, then ";", then the already-existed sentence.
        for (String str : ret_status) {
            if (str != null && str.length() > 0) {
                if (message.equals("")) {
                    message += str;
                } else {
                    message += ";" + str;
                }
            }
        }

        // The sender uid equals the uuid as a string, which satisfies the second test in
        // processReceiveGroupMessage. With notify false, this notice is stored but raises no alert
        // flag.
        DBMessage msg = new DBMessage();
        msg.setReceiverUid(app.getMasterUid());
        msg.setCreateTime(System.currentTimeMillis());
        msg.setSenderUid(String.valueOf(groupId));
        msg.setCategory(3);
        msg.setUuid(groupId);
        msg.setNotify(false);
        msg.setMsgbody(message);
        ReceiveGroupMessagePacket rpacket = new ReceiveGroupMessagePacket(msg);
        app.getClient().addIncomingPacket(rpacket);
        packet.setPass(1);
    }

    /**
     * Notices about the current user's own action stop at once. If the group is in neither store,
     * its info is requested instead. Nothing changes unless the uid in getInvitorID() is already a
     * member of the stored group.
     */
    private void dealBuddyEnterExitGroup(GroupNoticePacket packet, int type) {
        int groupId = packet.getGid();
        if (packet.getInvitorID() != null && packet.getInvitorID().equals(app.getMasterUid())) { //不需要处理
            packet.setPass(1);
            return;
        }

        Group group = app.getGroup(groupId);
        if (group == null) {
            group = app.getDBAdapter().getGroupInfo(groupId);
        }

        if (group == null) {
            processRequestGroup(groupId);
            packet.setPass(1);
        } else {
            FriendDataItem friend = group.getMember(packet.getInvitorID());
            if (friend == null) {
                packet.setPass(1);
                return;
            }

            // The leaving member's icon and display name are read and stored as a memo against
            // their messages in this group before the member is removed. That order is needed
            // because the member record is gone afterwards. If building the JSON throws, the
            // member is not removed and no notice is sent.
            if (type == 4) { //成员退出群
                String who = getMemberName(group, packet.getInvitorID());
                FriendDataItem del = group.getMember(packet.getInvitorID());


                try {
                    JSONObject object = new JSONObject();
                    object.put("icon", del.getIcon());
                    object.put("userid", packet.getInvitorID());
                    object.put("nickname", who);

                    app.getDBAdapter().updateMessageMemo(packet.getInvitorID(), group.getGroupId(), object.toString());

                    // The member is dropped from the in-memory group and from the database, and
                    // the group is re-registered in the app's list under the same id.
                    group.removeMember(packet.getInvitorID());
                    app.addGroupToList(groupId, group);
                    app.getDBAdapter().deleteGroupMember(group.getLocalId(), packet.getInvitorID());
                    app.addGroupToList(groupId, group);


                    DBMessage msg = new DBMessage();
                    if (msg != null) {
                        msg.setCreateTime(System.currentTimeMillis());
                        msg.setSenderUid(String.valueOf(groupId));
                        msg.setCategory(3);
                        msg.setUuid(groupId);
                        msg.setReceiverUid(app.getMasterUid());
                        // Unlike the invite-result notices, this one is queued with notify set to
                        // true.
                        msg.setNotify(true);
                        msg.setMsgbody(who + "退出了群聊");
                        ReceiveGroupMessagePacket rpacket = new ReceiveGroupMessagePacket(msg);
                        app.getClient().addIncomingPacket(rpacket);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (type == 3) { //其他人被邀请入群
                HashMap<String, FriendDataItem> members = packet.getMembers();
                if (members == null) {
                    packet.setPass(1);
                    return;
                }
                String who = "";
                Iterator<Entry<String, FriendDataItem>> iter = members.entrySet().iterator();
                while (iter.hasNext()) {
                    Entry<String, FriendDataItem> element = iter.next();
                    String uid = element.getKey();
                    FriendDataItem fri = element.getValue();
                    if (uid != null && fri != null) {
                        if (group.getMember(uid) != null) {
                            app.getDBAdapter().deleteGroupMember(group.getLocalId(), uid);
                        }
                        group.addMember(uid, fri);
                        app.getDBAdapter().addMemberToGroup(group.getLocalId(), fri);
                        who += getMemberName(group, uid) + ",";
                    }
                }
                app.addGroupToList(groupId, group);

                DBMessage msg = new DBMessage();
                if (msg != null) {
                    msg.setCreateTime(System.currentTimeMillis());
                    msg.setSenderUid(String.valueOf(groupId));
                    msg.setCategory(3);
                    msg.setUuid(groupId);
                    msg.setReceiverUid(app.getMasterUid());
                    msg.setNotify(true);
                    msg.setMsgbody(who + "加入群");
                    ReceiveGroupMessagePacket rpacket = new ReceiveGroupMessagePacket(msg);
                    app.getClient().addIncomingPacket(rpacket);
                }
                return;
            }
        }
    }

    /**
     * Only acts when the group is missing from memory or has status 1, the value
     * processExitGroupReply sets on leaving. A stored copy with status 1 is deleted, and the group
     * is rebuilt from the notice. A group already in memory with any other status is left alone
     * and the packet is passed.
     */
    private void dealInviteToExistGroup(GroupNoticePacket packet) {
        int groupId = packet.getGid();

        Group group = app.getGroup(groupId);
        if (group == null || group.getStatus() == 1) {
            if (group == null) {
                group = app.getDBAdapter().getGroupInfo(groupId);
            }
            if (group != null && group.getStatus() == 1) {
                app.getDBAdapter().deleteGroup(groupId);
            }
            group = createGroupFromData(packet.getCreator(), packet.getGid(), packet.getMembers(), true);
            if (group == null) {
                packet.setPass(1);
                return;
            }


            DBMessage msg = new DBMessage();
            if (msg != null) {
                msg.setCreateTime(System.currentTimeMillis());
                msg.setSenderUid(String.valueOf(groupId));
                msg.setCategory(3);
                msg.setUuid(groupId);
                msg.setReceiverUid(app.getMasterUid());
                String notice;
                HashMap<String, FriendDataItem> map = group.getGroupMember();
                // The notice lists the self marker followed by every member, owner included, each
                // added with a leading comma. It is saved and pushed to the message manager
                // directly rather than queued, so no handler message is sent for it.
                notice = "我";
                String who = getMemberName(group, group.getOwner());

                if (who == null) {
                    who = app.getString(R.string.stranger);
                }

                Iterator<Entry<String, FriendDataItem>> iter = map.entrySet().iterator();
                while (iter.hasNext()) {
                    Entry<String, FriendDataItem> element = iter.next();
                    String uid = element.getKey();
                    String nickname = getMemberName(group, uid);
                    notice += ("," + nickname);
                }
                msg.setMsgbody(who + "邀请" + notice + "加入群");
                app.getDBAdapter().saveGroupMessage(msg, app.getMasterUid());
                app.getMsgManager().updateLatestMessage(msg.getSenderUid(), msg, false);
                app.setNeedRefreshMailList(true);
            }
        } else {
            packet.setPass(1);
        }
    }

    /**
     * Replies for groups the user is not in are ignored. A non-empty member list rebuilds the
     * group and replaces any stored copy. An empty list deletes the group's stored messages and
     * leaves the group record as it is.
     */
    protected void processGetGroupInfo(InPacket e) {
        GetGroupInfoReplyPacket packet = (GetGroupInfoReplyPacket) e;
        if (!packet.isInGroup()) {
            packet.setPass(1);
            return;
        }
        int groupId = packet.getGroupId();
        if ((packet.getMembers() != null) && (packet.getMembers().size() > 0)) {
            createGroupFromData(packet.getCreateID(), groupId, packet.getMembers(), true);
        } else {
            app.getDBAdapter().deleteGroupMessage(groupId);
            packet.setPass(1);
        }
    }

    /**
     * When createGroupFromData returns null, because of no members or no master uid, the method
     * ends without calling setPass. Unlike dealInviteToExistGroup, the owner is left out of the
     * listed names and the notice is queued as an incoming packet.
     */
    private void dealInviteToNewGroup(GroupNoticePacket packet) {
        Group group = createGroupFromData(packet.getCreator(), packet.getGid(), packet.getMembers(), true);
        if (group != null) {
            DBMessage msg = new DBMessage();
            int groupId = group.getGroupId();
            if (msg != null) {
                msg.setCreateTime(System.currentTimeMillis());
                msg.setSenderUid(String.valueOf(groupId));
                msg.setCategory(3);
                msg.setReceiverUid(app.getMasterUid());
                msg.setUuid(groupId);
                String notice;
                HashMap<String, FriendDataItem> map = group.getGroupMember();

                notice = "我";

                String who = getMemberName(group, group.getOwner());

                if (who == null) {
                    who = app.getString(R.string.stranger);
                }

                Iterator<Entry<String, FriendDataItem>> iter = map.entrySet().iterator();
                while (iter.hasNext()) {
                    Entry<String, FriendDataItem> element = iter.next();
                    String uid = element.getKey();
                    if ((uid != null) && !uid.equals(group.getOwner())) {
                        String nickname = getMemberName(group, uid);
                        notice += ("," + nickname);
                    }
                }
                msg.setMsgbody(who + "邀请" + notice + "加入群");
                ReceiveGroupMessagePacket rpacket = new ReceiveGroupMessagePacket(msg);
                app.getClient().addIncomingPacket(rpacket);
            }
        }
    }

    /**
     * Returns null when the member map is null or empty, or when the master uid is null or empty.
     * When create is true, any stored group with this id and its members are deleted first, so the
     * rebuilt group gets a new local id from addNewGroup.
     */
    private Group createGroupFromData(String creatorUid, int groupId, HashMap<String, FriendDataItem> map, boolean create) {
        String userid = app.getMasterUid();
        Group group;
        if ((map == null) || (map.size() <= 0) || (userid == null) || userid.equals("")) {
            group = null;
        } else {
            Group exist = app.getDBAdapter().getGroupInfo(groupId);
            if (exist != null && create) {
                int localid = exist.getLocalId();
                app.getDBAdapter().deleteGroup(groupId);
                app.getDBAdapter().deleteGroupMember(localid, null);
            }

            // The second constructor argument is the map's member count plus one. Result code -1
            // and the creator as owner are set before the members are copied in.
            group = new Group(userid, map.size() + 1, System.currentTimeMillis());
            group.setRstCode(-1);
            group.setOwner(creatorUid);
            group.setGroupId(groupId);
            Iterator<Entry<String, FriendDataItem>> iter = map.entrySet().iterator();
            while (iter.hasNext()) {
                Entry<String, FriendDataItem> element = iter.next();
                String uid = element.getKey();
                FriendDataItem friend = element.getValue();
                group.addMember(uid, friend);
            }
            // The group icon is generated from the default new-group drawable before the group is
            // stored, so the saved row already carries the icon.
            group.createGroupIcon(((BitmapDrawable) app.getResources().getDrawable(R.drawable.face_groupnew)).getBitmap(), null, 2);
            int localId = (int) app.getDBAdapter().addNewGroup(group);
            group.setLocalId(localId);

            // Registering under the server group id makes later app.getGroup(groupId) lookups in
            // every handler find this rebuilt instance.
            app.addGroupToList(groupId, group);
        }
        return group;
    }

    /**
     * Only messages whose sender uid passes the MD5 check, and the app's own notices (sent under the
     * group id), are handled; others are ignored.
     */
    protected void processReceiveGroupMessage(InPacket e) {
        ReceiveGroupMessagePacket packet = (ReceiveGroupMessagePacket) e;
        DBMessage msg = packet.getMessage();
        if (FuncUtils.isMD5Valid(msg.getSenderUid()) || String.valueOf(msg.getUuid()).equals(msg.getSenderUid())) {
            int groupId = (int) msg.getUuid();
            Group group = app.getGroup(groupId);
            // If the group is unknown in both stores, the message is still saved and the group's
            // info is requested. In that case the message manager, the mail-list flag and the UI
            // handler are not updated.
            if ((group == null) && (app.getDBAdapter().getGroupInfo(groupId) == null)) {
                msg.setReceiverUid(app.getMasterUid());
                app.getDBAdapter().saveGroupMessage(msg, app.getMasterUid());
                processRequestGroup(groupId);
                packet.setPass(1);
            } else {
                msg.setReceiverUid(app.getMasterUid());
                app.getDBAdapter().saveGroupMessage(msg, app.getMasterUid());
                app.getMsgManager().updateLatestMessage(msg.getSenderUid(), msg, false);
                app.setNeedRefreshMailList(true);

                // Handler message what 7 carries the sender, content, category, group id and
                // notify flag. The content falls back to a fixed image label when the body is null
                // and an image URL is set.
                Message message = new Message();
                message.what = 7;
                Bundle bundle = new Bundle();
                bundle.putString("friend", msg.getSenderUid());
                bundle.putString("content", (msg.getMsgbody() == null) && (msg.getImageUrl() != null) ? "发送了图片" : msg.getMsgbody());
                bundle.putInt("type", msg.getCategory());
                bundle.putInt("groupid", (int) msg.getUuid());
                bundle.putBoolean("notify", msg.getNotify());
                message.setData(bundle);
                handler.sendMessage(message);
            }
        }
    }

    /**
     * On status 1, the acknowledged row is set to send status 0 in both the database and the
     * message manager. Then exactly one queued message, the head of the resend list, is sent
     * again, so queued resends go out one per acknowledgement.
     */
    protected void processSendGroupMessageReply(InPacket e) {
        SendGroupIMReplyPacket packet = (SendGroupIMReplyPacket) e;
        if (packet.getStatus() == 1) {
            int rowid = packet.getMsgId();
            int groupid = (int) packet.getGid();
            app.getDBAdapter().updateMessageSendStatus(rowid, groupid, 0);
            app.getMsgManager().updateSendStatus(rowid, groupid, 0);
            app.setNeedRefreshMailList(true);

            if (app.getResendMessag() != null && app.getResendMessag().size() > 0) {
                app.re_send(app.getResendMessag().remove(0));
            }
        }
    }

    /**
     * The name comes only from the app's friend data. It falls back to the stranger string when no
     * friend record exists, and that string is also passed to getDisplayName as its default.
     */
    private String getMemberName(Group group, String uid) {
        FriendDataItem friend = app.getFriendDataItem(uid);
        String who;
        if (friend == null) {
            who = app.getString(R.string.stranger);
        } else {
            who = friend.getDisplayName(app.getString(R.string.stranger));
        }
        return who;
    }

    /**
     * Statuses 1 and 2 are both treated as a completed exit. The group stays registered but is
     * marked with status 1 in memory and in the database, which lets dealInviteToExistGroup
     * rebuild it on a later invite. Its members and messages are deleted, and its read status is
     * set to 3.
     */
    protected void processExitGroupReply(InPacket e) {
        ExitGroupReplyPacket packet = (ExitGroupReplyPacket) e;

        if ((packet.getStatus() != 1) && (packet.getStatus() != 2)) {
            packet.setPass(1);
            return;
        }

        int id = packet.getGroupId();
        Group group = app.getGroup(id);
        if (group == null) {
            group = app.getDBAdapter().getGroupInfo(id);
        }
        if (group == null) {
            packet.setPass(1);
            return;
        }

        group.setStatus(1);
        app.getMsgManager().updateReadStatus(String.valueOf(id));
        app.getDBAdapter().updateGroupStatus(1, id);
        app.getDBAdapter().deleteGroupMember(group.getLocalId(), null);
        app.getDBAdapter().deleteGroupMessage(id);
        app.getDBAdapter().updateReadStatus(String.valueOf(id), 3);
        app.setNeedRefreshMailList(true);
    }

    /**
     * The group was registered in memory under the request sequence number. On status 1 it is
     * re-keyed to the server-assigned id in both the list and the database, and updateGroupId's
     * result decides whether any notices are written.
     */
    protected void processCreateGroup(InPacket e) {
        GetCreateGroupPacket packet = (GetCreateGroupPacket) e;
        if (packet.getStatus() == 1) {
            int groupId = packet.getGroupId();
            int rsn = packet.getSequence();
            Group group = app.getGroup(rsn);
            if (group != null) {
                group.setGroupId(groupId);

                app.removeGroupFromList(rsn);
                app.addGroupToList(groupId, group);
                boolean ret = app.getDBAdapter().updateGroupId(rsn, groupId);

                String notice = "";
                String allname = "";

                HashMap<String, Integer> results = packet.getResults();
                String[] ret_status = new String[6];
                ret_status[0] = "";
                ret_status[1] = "";
                ret_status[2] = "";
                ret_status[3] = "";
                ret_status[4] = "";
                ret_status[5] = "";
                Iterator<Entry<String, Integer>> iter = results.entrySet().iterator();
                while (iter.hasNext()) {
                    Entry<String, Integer> element = iter.next();
                    String uid = element.getKey();
                    int st = element.getValue();
                    String nickname = getMemberName(group, uid);


                    // Only uids already in the group are handled. allname collects every one of
                    // them, failed ones included. For example, A with status 1 and B with status 4
                    // give allname "A,B" while B also gets the already-existed text.
                    FriendDataItem temp = group.getMember(uid);
                    if (temp != null) {
                        if (allname.equals("")) {
                            allname += nickname;
                        } else {
                            allname += ("," + nickname);
                        }


                        // A member with a status other than 1 has that status stored on the record
                        // and in the database. The member is then removed from the in-memory group
                        // only, and the database row keeps its status.
                        if (st != 1) {
                            temp.setShare(st);
                            app.getDBAdapter().updateMemberStatus(group.getLocalId(), uid, st);
                            if ((ret_status[st] != null) && (ret_status[st].length() > 0)) {
                                ret_status[st] = nickname + ',' + ret_status[st];
                            } else {
                                if (st == 5) {
                                    ret_status[st] = (nickname + app.getString(R.string.invite_versionlow));
                                } else if (st == 4) {
                                    ret_status[st] = (nickname + app.getString(R.string.invite_hadexisted));
                                } else if (st == 2) {
                                    ret_status[st] = (nickname + app.getString(R.string.invite_noactive));
                                } else {
                                    ret_status[st] = (nickname + app.getString(R.string.invite_noexist));
                                }
                            }
                            group.removeMember(uid);
                        }
                    }
                }

                for (String str : ret_status) {
                    if ((str != null) && (str.length() > 0)) {
                        if (notice.equals("")) {
                            notice += str;
                        } else {
                            notice += (";" + str);
                        }
                    }
                }

                // The icon is regenerated after failed members are removed. The database is
                // updated only when the new icon code differs from the stored one.
                int groupIconCode = group.createGroupIcon(((BitmapDrawable) app.getResources()
                        .getDrawable(R.drawable.face_groupnew)).getBitmap(), null, 2);
                if (groupIconCode != group.getIconCode()) {
                    group.setIconCode(groupIconCode);
                    app.getDBAdapter().updateGroupInfo(group.getGroupId(), group.getIcon(), null, -1);
                }


                // The same DBMessage object is reset and saved a second time with the failure
                // summary, with a fresh create time. The receiver is passed to saveGroupMessage
                // instead of being set on the message.
                if (ret) {
                    DBMessage msg = new DBMessage();
                    msg.setCreateTime(System.currentTimeMillis());
                    msg.setSenderUid(String.valueOf(groupId));
                    msg.setCategory(3);
                    msg.setUuid(groupId);
                    msg.setMsgbody("您邀请" + allname + "加入了群聊");
                    msg.setNotify(false);
                    app.getDBAdapter().saveGroupMessage(msg, app.getMasterUid());
                    app.getMsgManager().updateLatestMessage(msg.getSenderUid(), msg, false);

                    if (!notice.equals("")) {
                        msg.setCreateTime(System.currentTimeMillis());
                        msg.setSenderUid(String.valueOf(groupId));
                        msg.setCategory(3);
                        msg.setUuid(groupId);
                        msg.setMsgbody(notice);
                        msg.setNotify(false);
                        app.getDBAdapter().saveGroupMessage(msg, app.getMasterUid());
                        app.getMsgManager().updateLatestMessage(msg.getSenderUid(), msg, false);
                    }

                    app.setNeedRefreshMailList(true);
                }
            }
        }
    }
}
