/*
 * Keeps an in-memory map of conversations in front of ConversationDb, keyed by target id plus app
 * key. Reads check the map, or load from the database and then cache the result. Most writes go to
 * the database first and then patch the cached object field by field, so the cached instances stay
 * in step with stored rows. Group member, group info, user info and flag updates touch only the
 * cached objects. getConversations compares the database row count with the map size and reloads
 * everything when they differ. A string table built in the static initializer supplies log tags,
 * log messages, feature-flag names and the ContentValues keys.
 */
package cn.jpush.im.android.db;

import android.content.ContentValues;
import android.text.TextUtils;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.ConversationManager;
import cn.jpush.im.android.api.content.PromptContent;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.internal.InternalConversation;
import cn.jpush.im.android.internal.GroupInfoImpl;
import cn.jpush.im.android.internal.InternalMessage;
import cn.jpush.im.android.internal.SingleTargetInfo;
import cn.jpush.im.android.common.MessageNotifier;
import cn.jpush.im.android.utils.FeatureFlags;
import cn.jpush.im.android.utils.JsonUtils;
import cn.jpush.im.android.utils.Logger;

import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Only one instance is used, obtained through getInstance. Callers get back the same
 * InternalConversation objects that sit in the map, so changes made here are visible to anyone
 * holding them.
 */
public final class ConversationCache {

    /**
     * Joins target id and app key in cache keys. With the platform separator "/", target "bob" and
     * app key "k1" give "bob/k1".
     */
    private static final String separator = File.separator;
    /**
     * Created lazily by the synchronized getInstance, so concurrent first calls cannot build two
     * caches.
     */
    private static ConversationCache instance;
    /**
     * A ConcurrentHashMap, so iterating values() during a put or remove on another thread does not
     * throw ConcurrentModificationException. It also rejects null values, which is why
     * cacheConversation filters out a null conversation before putting it.
     */
    private Map<String, InternalConversation> conversations;

    private ConversationCache() {
        this.conversations = new ConcurrentHashMap();
    }

    /**
     * The first call creates the instance. Later calls return it, and the lock is taken on every
     * call.
     */
    public static synchronized ConversationCache getInstance() {
        if (instance == null) {
            instance = new ConversationCache();
        }
        return instance;
    }

    /**
     * Goes through getConversations(false), so it may trigger a full database reload first. The
     * total replaces whatever the AtomicInteger held rather than adding to it: unread counts 2, 0
     * and 5 set it to 7.
     */
    public static void sumUnreadCount(AtomicInteger sum) {
        ConversationCache cache = getInstance();
        int unReadCnt = 0;

        for (InternalConversation c : cache.getConversations(false)) {
            unReadCnt += c.getUnReadMsgCnt();
        }
        sum.set(unReadCnt);
    }

    /**
     * A group conversation uses the decimal group id as target id and an empty app key, so its
     * cache key is the bare id, e.g. 1001 gives "1001".
     */
    public final InternalConversation getGroupConversation(long gid) {
        return this.loadConversation(ConversationType.group, String.valueOf(gid), "");
    }

    /**
     * Always asks the database first and never checks the cache. It then overwrites any cached
     * entry under the same key with the fresh instance, so objects obtained earlier stop receiving
     * updates made through this cache.
     */
    public final InternalConversation loadConversation(ConversationType conversationType, String targetId,
                                                String appKey) {
        InternalConversation c = ConversationDb.getOrCreateConversation(conversationType, targetId, appKey);
        this.cacheConversation(c);
        return c;
    }

    public final InternalConversation createConversation(ConversationType type, String userName,
                                                  String appKey, String notename,
                                                  long gid) {
        // The result is cached right away. If the database call yields null, cacheConversation
        // only logs and the null is returned.
        InternalConversation c = ConversationDb.createConversation(type, userName, appKey, notename, gid, false);
        this.cacheConversation(c);
        return c;
    }

    public final InternalConversation getSingleConversation(String userName, String appKey) {
        return this.loadConversation(ConversationType.single, userName, appKey);
    }

    /**
     * Reconciles the cache with the database by count alone. When countMatching reports the same
     * number as the map holds, a snapshot of the cached values is returned. Otherwise every row is
     * loaded and cached, which replaces same-key entries but does not drop cached entries missing
     * from the database. Example: 5 rows against 3 cached entries reloads all 5. The returned list
     * is a new ArrayList, so sorting it never reorders the map.
     */
    public final List<InternalConversation> getConversations(boolean isSort) {
        List<InternalConversation> dbConversation = new ArrayList();
        Collection<InternalConversation> cCon = this.conversations.values();
        int dbCnt = ConversationDb.countMatching(null, null);
        Logger.debug(strings[2], strings[40] + dbCnt + strings[39] + cCon.size());
        if (dbCnt != cCon.size()) {
            ConversationDb.loadAllConversations(dbConversation);
            for (InternalConversation conversation : dbConversation) {
                this.cacheConversation(conversation);
            }
        } else {
            dbConversation.addAll(cCon);
        }

        Logger.debug(strings[2], strings[38] + dbConversation.size());
        if (isSort) {
            // Sorts the newest last message first; see LastMsgDateComparator.
            Collections.sort(dbConversation, new LastMsgDateComparator());
        }

        return dbConversation;
    }

    /**
     * Patches only the cached GroupInfoImpl and writes nothing to the database. It returns false
     * when cv is null or the group is not cached, and keys absent from cv leave their fields
     * untouched. The cast assumes a cached group conversation carries a GroupInfoImpl.
     */
    public final boolean updateGroupInfo(long groupId, ContentValues cv) {
        if (cv == null) {
            Logger.warn(strings[2], strings[11]);
            return false;
        } else {
            // A null app key works here because buildKey treats null and empty alike, giving the
            // bare group id.
            InternalConversation c = this.findCached(String.valueOf(groupId), null);
            if (c != null) {
                GroupInfoImpl info = (GroupInfoImpl) c.getTargetInfo();
                if (cv.containsKey(strings[10])) {
                    info.setGroupName(cv.getAsString(strings[10]));
                }

                if (cv.containsKey(strings[13])) {
                    info.setGroupDescription(cv.getAsString(strings[13]));
                }

                if (cv.containsKey(strings[9])) {
                    info.setCreateTime(cv.getAsLong(strings[9]).longValue());
                }

                if (cv.containsKey(strings[8])) {
                    // The member value is a JSON array of ids, e.g. "[1,2,3]", parsed through a
                    // Gson TypeToken into a List<Long>.
                    List<Long> members = JsonUtils.fromJson(cv.getAsString(strings[8]), new TypeToken<List<Long>>() {
                    });
                    info.updateMemberIds(members);
                }

                if (cv.containsKey(strings[12])) {
                    info.setAtFlag(cv.getAsInteger(strings[12]));
                }

                if (cv.containsKey(strings[7])) {
                    info.setNotifyFlag(cv.getAsInteger(strings[7]));
                }

                return true;
            } else {
                Logger.debug(strings[2], strings[1]);
                return false;
            }
        }
    }

    /**
     * Loads UserInfo for the new ids before touching the cache, and returns false if either
     * members or that lookup is null. On success, the ids and then each loaded user are added to
     * the cached group. It returns false when the group is not cached, even though the user lookup
     * already ran.
     */
    public final boolean addGroupMembers(long groupId, List<Long> members) {
        if (members == null) {
            Logger.warn(strings[2], strings[0]);
            return false;
        } else {
            List<UserInfo> userInfoList = UserInfoManager.loadUsers(members, -1);
            if (userInfoList == null) {
                Logger.warn(strings[2], strings[0]);
                return false;
            } else {
                InternalConversation c = this.findCached(String.valueOf(groupId), "");
                if (c != null) {
                    GroupInfoImpl info = (GroupInfoImpl) c.getTargetInfo();
                    info.addMemberIds(members);

                    for (UserInfo u : userInfoList) {
                        info.addMember(u);
                    }

                    return true;
                } else {
                    Logger.debug(strings[2], strings[1]);
                    return false;
                }
            }
        }
    }

    /**
     * isCreate picks the database call. ConversationDb.updateConversation's outcome is not checked
     * and counts as updated, while updateRecord's boolean decides. The cache is patched only when
     * updated is true, and only for keys present in cv.
     */
    public final boolean updateConversation(ConversationType conversationType, String targetId,
                                            String appKey, ContentValues cv, boolean isCreate) {
        boolean updated = false;
        if (isCreate) {
            ConversationDb.updateConversation(conversationType, targetId, appKey, cv);
            updated = true;
        } else {
            updated = ConversationDb.updateRecord(conversationType, targetId, appKey, cv);
        }

        if (updated) {
            InternalConversation c = this.findCached(targetId, appKey);
            if (c != null) {
                if (cv.containsKey(strings[19])) {
                    c.setTitle(cv.getAsString(strings[19]));
                }
                // Two different keys feed setLastMsgText. When both are present, the later check
                // runs last and wins.
                if (cv.containsKey(strings[17])) {
                    c.setLastMsgText(cv.getAsString(strings[17]));
                }
                if (cv.containsKey(strings[16])) {
                    c.setUnReadMsgCnt(cv.getAsInteger(strings[16]).intValue());
                }
                if (cv.containsKey(strings[18])) {
                    c.setLastMsgDate(cv.getAsLong(strings[18]).longValue());
                }
                if (cv.containsKey(strings[20])) {
                    c.setLastMsgText(cv.getAsString(strings[20]));
                }
                if (cv.containsKey(strings[21])) {
                    // Enum values arrive as constant names. A string that matches no constant
                    // makes valueOf throw IllegalArgumentException.
                    c.setLastContentType(ContentType.valueOf(cv.getAsString(strings[21])));
                }
                if (cv.containsKey(strings[15])) {
                    c.setAvatarPath(cv.getAsString(strings[15]));
                }
                if (cv.containsKey(strings[14])) {
                    c.setType(ConversationType.valueOf(cv.getAsString(strings[14])));
                }
            } else {
                Logger.debug(strings[2], strings[1]);
            }
        }
        return updated;
    }

    /**
     * Writes the database first, whatever the cache holds. The cached text comes from the message
     * body for text and prompt types only. A null message clears the last message, marks the type
     * as text and sets empty text. The method returns true on every path.
     */
    public final boolean updateLastMessage(ConversationType conversationType, String targetId,
                                           String appKey, InternalMessage msg) {

        ConversationDb.updateLastMessage(conversationType, targetId, appKey, msg);
        InternalConversation c = this.findCached(targetId, appKey);
        if (c != null) {
            String lastMsgText = "";
            if (msg != null) {
                c.setLastMessage(msg);
                c.setLastContentType(msg.getContentType());
                c.setLastMsgDate(msg.getCreateTime());
                ContentType type = msg.getContentType();
                if (ContentType.text == type) {
                    TextContent textContent = (TextContent) msg.getContent();
                    lastMsgText = textContent.getText();
                } else {
                    // For any other content type it returns early, after the message, type and
                    // date were updated. The cached lastMsgText keeps its previous value.
                    if (ContentType.prompt != type) {
                        return true;
                    }

                    PromptContent pmtContent = (PromptContent) msg.getContent();
                    lastMsgText = pmtContent.getPromptText();
                }
            } else {
                c.setLastMessage(null);
                c.setLastContentType(ContentType.text);
            }

            c.setLastMsgText(lastMsgText);
        } else {
            Logger.debug(strings[2], strings[1]);
        }
        return true;
    }

    /**
     * Same pattern as updateTitle: database first, then the cached copy if present, and always
     * true.
     */
    public final boolean updateLastText(ConversationType conversationType, String targetId,
                                        String appKey, String lastText) {
        ConversationDb.updateLastText(conversationType, targetId, appKey, lastText);
        InternalConversation c = this.findCached(targetId, appKey);
        if (c != null) {
            c.setLastMsgText(lastText);
        } else {
            Logger.debug(strings[2], strings[1]);
        }

        return true;
    }

    /**
     * Patches only the cached SingleTargetInfo, with no database write. It returns true even when
     * no cached conversation exists, and false only for a null cv or a null target info. Key index
     * 19 is also the title key in updateConversation, and index 12 is the at-flag key in
     * updateGroupInfo; here they set the display name and the status flag.
     */
    public final boolean updateUserInfo(String userName, String appKey, ContentValues cv) {
        if (cv == null) {
            Logger.warn(strings[2], strings[30]);
            return false;
        } else {
            InternalConversation c = this.findCached(userName, appKey);
            if (c != null) {
                SingleTargetInfo info = (SingleTargetInfo) c.getTargetInfo();
                if (info == null) {
                    Logger.debug(strings[2], strings[1]);
                    return false;
                } else {
                    Logger.debug(strings[2], strings[22] + cv.toString());

                    if (cv.containsKey(strings[19])) {
                        info.setDisplayName(cv.getAsString(strings[19]));
                    }

                    if (cv.containsKey(strings[33])) {
                        info.setAvatar(cv.getAsString(strings[33]));
                    }

                    if (cv.containsKey(strings[24])) {
                        info.setGender(cv.getAsInteger(strings[24]).intValue());
                    }

                    if (cv.containsKey(strings[35])) {
                        info.setBirthdayString(cv.getAsString(strings[35]));
                    }

                    if (cv.containsKey(strings[26])) {
                        info.setNickname(cv.getAsString(strings[26]));
                    }

                    if (cv.containsKey(strings[36])) {
                        info.setSignature(cv.getAsString(strings[36]));
                    }

                    if (cv.containsKey(strings[28])) {
                        info.setRegion(cv.getAsString(strings[28]));
                    }

                    if (cv.containsKey(strings[31])) {
                        info.setFlag(cv.getAsInteger(strings[31]).intValue());
                    }

                    if (cv.containsKey(strings[34])) {
                        info.setNotename(cv.getAsString(strings[34]));
                    }

                    if (cv.containsKey(strings[29])) {
                        info.setNoteText(cv.getAsString(strings[29]));
                    }

                    if (cv.containsKey(strings[27])) {
                        info.setCreateTime(cv.getAsLong(strings[27]).longValue());
                    }

                    if (cv.containsKey(strings[12])) {
                        Logger.debug(strings[2], strings[25] + cv.getAsInteger(strings[12]));
                        info.setStatusFlag(cv.getAsInteger(strings[12]).intValue());
                    }

                    if (cv.containsKey(strings[32])) {
                        // Stored as an integer: 1 means blocked, and any other value clears the
                        // block.
                        info.setBlocked(cv.getAsInteger(strings[32]).intValue() == 1);
                    }

                    if (cv.containsKey(strings[23])) {
                        info.setAddress(cv.getAsString(strings[23]));
                    }
                }
            }

            return true;
        }
    }

    public final InternalConversation findGroupConversation(long gid) {
        return this.findConversation(ConversationType.group, String.valueOf(gid), "");
    }

    /**
     * When the feature flag is off, it returns null before checking the cache or the database. For
     * single chats an empty app key becomes the application's own key, so findConversation(single,
     * "bob", "") looks up "bob/" plus that key. The cache is checked first, and a database hit is
     * cached before returning.
     */
    public final InternalConversation findConversation(ConversationType type, String targetId,
                                                       String appKey) {
        if (!FeatureFlags.isEnabled(strings[4], null)) {
            return null;
        } else {
            if (ConversationType.single == type && TextUtils.isEmpty(appKey)) {
                appKey = JCoreInterface.getAppKey();
            }

            // Only this lookup substitutes the app key. The other update methods call findCached
            // with the app key exactly as passed, so a single conversation cached under the
            // resolved key is missed when they get an empty one.
            InternalConversation conv = this.findCached(targetId, appKey);
            if (conv == null) {
                conv = ConversationDb.findConversation(type, targetId, appKey);
                if (conv != null) {
                    this.cacheConversation(conv);
                }
            }
            return conv;
        }
    }

    public final InternalConversation findSingleConversation(String targetId, String appKey) {
        return this.findConversation(ConversationType.single, targetId, appKey);
    }

    /**
     * Writes the database, then the cached copy if there is one. It returns true whether or not a
     * cached entry was found.
     */
    public final boolean updateTitle(ConversationType conversationType, String targetId,
                                     String appKey, String title) {
        ConversationDb.updateTitle(conversationType, targetId, appKey, title);
        InternalConversation c = this.findCached(targetId, appKey);
        if (c != null) {
            c.setTitle(title);
        } else {
            Logger.debug(strings[2], strings[1]);
        }

        return true;
    }

    public final boolean updateAvatarPath(ConversationType conversationType, String targetId,
                                          String appKey, String avatarPath) {
        // Same pattern as updateTitle, applied to the avatar path.
        ConversationDb.updateAvatarPath(conversationType, targetId, appKey, avatarPath);
        InternalConversation c = this.findCached(targetId, appKey);
        if (c != null) {
            c.setAvatarPath(avatarPath);
        } else {
            Logger.debug(strings[2], strings[1]);
        }

        return true;
    }

    /**
     * Cache only. It calls setMemberIds with the whole list, then addMemberId for each entry, in
     * that order. A null list returns false before any lookup.
     */
    public final boolean setGroupMemberIds(long groupId, List<Long> members) {
        if (members == null) {
            Logger.warn(strings[2], strings[37]);
            return false;
        } else {
            InternalConversation c = this.findCached(String.valueOf(groupId), "");
            if (c != null) {
                GroupInfoImpl info = (GroupInfoImpl) c.getTargetInfo();
                info.setMemberIds(members);

                for (Long member : members) {
                    info.addMemberId(member);
                }

                return true;
            } else {
                Logger.debug(strings[2], strings[1]);
                return false;
            }
        }
    }

    /**
     * Affects only groups currently in the map, and stored rows are not touched. The cast relies
     * on group conversations carrying a GroupInfoImpl.
     */
    public final void resetGroupNotifyFlags() {
        Collection<InternalConversation> conversations = this.conversations.values();
        for (InternalConversation conv : conversations) {
            if (ConversationType.group == conv.getType()) {
                ((GroupInfoImpl) conv.getTargetInfo()).setNotifyFlag(0);
            }
        }
    }

    /**
     * Same sweep as resetGroupNotifyFlags, clearing the at flag instead.
     */
    public final void resetGroupAtFlags() {
        Collection<InternalConversation> conversations = this.conversations.values();
        for (InternalConversation conv : conversations) {
            if (ConversationType.group == conv.getType()) {
                ((GroupInfoImpl) conv.getTargetInfo()).setAtFlag(0);
            }
        }
    }

    /**
     * Returns false when the feature flag is off. Otherwise it returns the result of
     * deleteConversation, which is true on every path.
     */
    public final boolean deleteGroupConversation(long gid) {
        if (!FeatureFlags.isEnabled(strings[42], null)) {
            return false;
        } else {
            String groupId = String.valueOf(gid);
            return this.deleteConversation(ConversationType.group, groupId, "");
        }
    }

    /**
     * Cache only. It removes the ids, then calls refreshMembers on the same info object, and
     * returns false when the group is not cached.
     */
    public final boolean removeGroupMembers(long groupId, List<Long> members) {
        if (members == null) {
            Logger.warn(strings[2], strings[37]);
            return false;
        } else {
            InternalConversation c = this.findCached(String.valueOf(groupId), "");
            if (c != null) {
                GroupInfoImpl info = (GroupInfoImpl) c.getTargetInfo();
                info.removeMemberIds(members);

                info.refreshMembers();
                return true;
            } else {
                Logger.debug(strings[2], strings[1]);
                return false;
            }
        }
    }

    /**
     * Same gate as deleteGroupConversation, using a different feature flag.
     */
    public final boolean deleteSingleConversation(String userName, String appKey) {
        if (!FeatureFlags.isEnabled(strings[41], null)) {
            return false;
        } else {
            return this.deleteConversation(ConversationType.single, userName, appKey);
        }
    }

    /**
     * Empties only the map. Unless the database is also empty, the next getConversations sees a
     * count mismatch and reloads every row.
     */
    public final void clearCache() {
        this.conversations.clear();
    }

    /**
     * Synchronized on the instance, so two deletes cannot interleave, though the other methods do
     * not take this lock. Looking the conversation up through findConversation may load it into
     * the map just before it is removed. Deleting the row, lowering the unread total by the
     * conversation's count, and cancelling notifications happen before the cache removal. The
     * method returns true even when nothing was found.
     */
    private synchronized boolean deleteConversation(ConversationType conversationType,
                                                    String targetId, String appKey) {
        InternalConversation conversation = this.findConversation(conversationType, targetId, appKey);
        if (conversation != null) {
            // The conversation's own app key is used here and for the cache key, so a resolved
            // single-chat key matches. The notification call still receives the caller's app key.
            ConversationDb.deleteConversation(conversationType, targetId, conversation.getTargetAppKey(),
                    conversation.getPendingSync());
            ConversationManager.adjustUnreadTotal(-conversation.getUnReadMsgCnt());
            MessageNotifier.getInstance().cancelNotification(targetId, appKey);

            // With an empty target id the cache entry is left in place and only a warning is
            // logged.
            if (TextUtils.isEmpty(targetId)) {
                Logger.warn(strings[2], strings[43]);
            } else {
                String key = buildKey(targetId, conversation.getTargetAppKey());
                this.conversations.remove(key);
            }

        }
        return true;
    }

    /**
     * Resets the database count first, then the cached counter. It always returns true.
     */
    public final boolean resetUnreadCount(ConversationType conversationType, String targetId,
                                          String appKey) {
        ConversationDb.resetUnreadCount(conversationType, targetId, appKey);
        InternalConversation c = this.findCached(targetId, appKey);
        if (c != null) {
            c.setUnReadMsgCnt(0);
        } else {
            Logger.debug(strings[2], strings[5]);
        }

        return true;
    }

    /**
     * The key comes from the conversation's own target id and app key. put replaces any entry
     * under the same key, which is how reloads refresh stale objects.
     */
    private boolean cacheConversation(InternalConversation conv) {
        if (conv == null) {
            Logger.warn(strings[2], strings[3]);
            return false;
        } else {
            String key = buildKey(conv.getTargetId(), conv.getTargetAppKey());
            this.conversations.put(key, conv);
            return true;
        }
    }

    /**
     * Reads the count straight from the database and ignores the cache.
     */
    public static int getUnreadCount(ConversationType conversationType, String targetId,
                                      String appKey) {
        return ConversationDb.countUnread(conversationType, targetId, appKey);
    }

    /**
     * Returns null, with a warning, for a null or empty target id. Otherwise it is a pure map
     * lookup and never falls back to the database.
     */
    private InternalConversation findCached(String targetId, String appKey) {
        if (TextUtils.isEmpty(targetId)) {
            Logger.warn(strings[2], strings[6]);
            return null;
        } else {
            String conversationKey = buildKey(targetId, appKey);
            if (!TextUtils.isEmpty(conversationKey)) {
                return this.conversations.get(conversationKey);
            } else {
                Logger.warn(strings[2], strings[6]);
                return null;
            }
        }
    }

    /**
     * ("bob", "k1") gives "bob/k1", while ("1001", "") and ("1001", null) both give "1001".
     */
    private static String buildKey(String targetId, String appKey) {
        return !TextUtils.isEmpty(appKey) ? targetId + separator + appKey : targetId;
    }

    /**
     * Filled once by the static initializer. Index 2 is the first argument of every Logger call,
     * and other indices are messages, feature-flag names and ContentValues keys.
     */
    private static final String[] strings;

    // Decodes the obfuscated string table used for log tags, messages and value keys.
    static {
        // 44 slots, filled in order from index 0 to 43.
        String[] strs = new String[44];
        String s = "";
        // -1 selects the default branch, which fills slot 0. Each later state k fills slot k+1.
        int state = -1;
        int slot = 0;
        decode:
        while (true) {
            // Each pass of the outer loop works on the current s as a fresh char array.
            char[] chars = s.toCharArray();
            int length = chars.length;
            int pos;
            int pending;
            // Strings of length 0 or 1 start with pending set, so the per-character step runs at
            // once when there is a character. Longer strings first reach the length check, which
            // sets pending.
            if (length <= 1) {
                pos = 0;
                pending = 1;
            } else {
                pos = 0;
                pending = 0;
            }
            while (true) {
                if (pending != 0 && length != 0) {
                    int counter = pos;
                    while (true) {
                        char c = chars[pos];
                        int mod = counter % 5;
                        // XORs the character with one of five constants chosen by position modulo
                        // 5.
                        chars[pos] = (char) (c ^ (mod != 0 ? mod != 1 ? mod != 2 ? mod != 3 ? 8 : 109 : 1 : 62 : 3));
                        counter++;
                        // Length is nonzero whenever this loop runs, so it always breaks after one
                        // character. Each trip through the enclosing loop transforms exactly one
                        // character, and pos then advances.
                        if (length != 0) {
                            break;
                        }
                        pos = length;
                    }
                    pos = counter;
                    pending = 0;
                    continue;
                }
                if (length <= pos) {
                    // Interned, so equal entries share one String instance.
                    String decoded = new String(chars).intern();
                    switch (state) {
                        default:
                            strs[slot] = decoded;
                            s = "";
                            state = 0;
                            slot = 1;
                            break;

                        case 0:
                            strs[slot] = decoded;
                            s = "";
                            state = 1;
                            slot = 2;
                            break;

                        case 1:
                            strs[slot] = decoded;
                            s = "";
                            state = 2;
                            slot = 3;
                            break;

                        case 2:
                            strs[slot] = decoded;
                            s = "";
                            state = 3;
                            slot = 4;
                            break;

                        case 3:
                            strs[slot] = decoded;
                            s = "";
                            state = 4;
                            slot = 5;
                            break;

                        case 4:
                            strs[slot] = decoded;
                            s = "";
                            state = 5;
                            slot = 6;
                            break;

                        case 5:
                            strs[slot] = decoded;
                            s = "";
                            state = 6;
                            slot = 7;
                            break;

                        case 6:
                            strs[slot] = decoded;
                            s = "";
                            state = 7;
                            slot = 8;
                            break;

                        case 7:
                            strs[slot] = decoded;
                            s = "";
                            state = 8;
                            slot = 9;
                            break;

                        case 8:
                            strs[slot] = decoded;
                            s = "";
                            state = 9;
                            slot = 10;
                            break;

                        case 9:
                            strs[slot] = decoded;
                            s = "";
                            state = 10;
                            slot = 11;
                            break;

                        case 10:
                            strs[slot] = decoded;
                            s = "";
                            state = 11;
                            slot = 12;
                            break;

                        case 11:
                            strs[slot] = decoded;
                            s = "";
                            state = 12;
                            slot = 13;
                            break;

                        case 12:
                            strs[slot] = decoded;
                            s = "";
                            state = 13;
                            slot = 14;
                            break;

                        case 13:
                            strs[slot] = decoded;
                            s = "";
                            state = 14;
                            slot = 15;
                            break;

                        case 14:
                            strs[slot] = decoded;
                            s = "";
                            state = 15;
                            slot = 16;
                            break;

                        case 15:
                            strs[slot] = decoded;
                            s = "";
                            state = 16;
                            slot = 17;
                            break;

                        case 16:
                            strs[slot] = decoded;
                            s = "";
                            state = 17;
                            slot = 18;
                            break;

                        case 17:
                            strs[slot] = decoded;
                            s = "";
                            state = 18;
                            slot = 19;
                            break;

                        case 18:
                            strs[slot] = decoded;
                            s = "";
                            state = 19;
                            slot = 20;
                            break;

                        case 19:
                            strs[slot] = decoded;
                            s = "";
                            state = 20;
                            slot = 21;
                            break;

                        case 20:
                            strs[slot] = decoded;
                            s = "";
                            state = 21;
                            slot = 22;
                            break;

                        case 21:
                            strs[slot] = decoded;
                            s = "";
                            state = 22;
                            slot = 23;
                            break;

                        case 22:
                            strs[slot] = decoded;
                            s = "";
                            state = 23;
                            slot = 24;
                            break;

                        case 23:
                            strs[slot] = decoded;
                            s = "";
                            state = 24;
                            slot = 25;
                            break;

                        case 24:
                            strs[slot] = decoded;
                            s = "";
                            state = 25;
                            slot = 26;
                            break;

                        case 25:
                            strs[slot] = decoded;
                            s = "";
                            state = 26;
                            slot = 27;
                            break;

                        case 26:
                            strs[slot] = decoded;
                            s = "";
                            state = 27;
                            slot = 28;
                            break;

                        case 27:
                            strs[slot] = decoded;
                            s = "";
                            state = 28;
                            slot = 29;
                            break;

                        case 28:
                            strs[slot] = decoded;
                            s = "";
                            state = 29;
                            slot = 30;
                            break;

                        case 29:
                            strs[slot] = decoded;
                            s = "";
                            state = 30;
                            slot = 31;
                            break;

                        case 30:
                            strs[slot] = decoded;
                            s = "";
                            state = 31;
                            slot = 32;
                            break;

                        case 31:
                            strs[slot] = decoded;
                            s = "";
                            state = 32;
                            slot = 33;
                            break;

                        case 32:
                            strs[slot] = decoded;
                            s = "";
                            state = 33;
                            slot = 34;
                            break;

                        case 33:
                            strs[slot] = decoded;
                            s = "";
                            state = 34;
                            slot = 35;
                            break;

                        case 34:
                            strs[slot] = decoded;
                            s = "";
                            state = 35;
                            slot = 36;
                            break;

                        case 35:
                            strs[slot] = decoded;
                            s = "";
                            state = 36;
                            slot = 37;
                            break;

                        case 36:
                            strs[slot] = decoded;
                            s = "";
                            state = 37;
                            slot = 38;
                            break;

                        case 37:
                            strs[slot] = decoded;
                            s = "";
                            state = 38;
                            slot = 39;
                            break;

                        case 38:
                            strs[slot] = decoded;
                            s = "";
                            state = 39;
                            slot = 40;
                            break;

                        case 39:
                            strs[slot] = decoded;
                            s = "";
                            state = 40;
                            slot = 41;
                            break;

                        case 40:
                            strs[slot] = decoded;
                            s = "";
                            state = 41;
                            slot = 42;
                            break;

                        case 41:
                            strs[slot] = decoded;
                            s = "";
                            state = 42;
                            slot = 43;
                            break;

                        case 42:
                            strs[slot] = decoded;
                            // The state after slot 42 fills the last slot, 43, and leaves the
                            // labeled outer loop.
                            break decode;
                    }
                    // Leaves the character loop so the outer loop starts on the next s.
                    break;
                }
                pending = 1;
            }
        }
        // Published only after all 44 slots are filled.
        strings = strs;
    }

    /**
     * Orders by last message date, newest first, and returns 0 for equal dates. Because
     * Collections.sort is stable, ties keep their prior order. Dates 100, 300 and 200 sort to 300,
     * 200, 100.
     */
    private final class LastMsgDateComparator implements Comparator<InternalConversation> {

        @Override
        public int compare(InternalConversation convA, InternalConversation convB) {

            if (convA.getLastMsgDate() > convB.getLastMsgDate()) {
                return -1;
            } else {
                return convA.getLastMsgDate() < convB.getLastMsgDate() ? 1 : 0;
            }
        }
    }
}
