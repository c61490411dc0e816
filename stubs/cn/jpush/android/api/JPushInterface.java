// Stand-in for the JPush push client, which no registry reachable here serves. It keeps this
// device's alias and tags itself, in place of the push service, and answers through the callback
// as the service does: 0 when they are set.
package cn.jpush.android.api;

import android.content.Context;

import java.util.Set;

public class JPushInterface {

    /** The alias and tags set for this device; tags stay as they are when null is given. */
    public static String alias;
    public static Set<String> tags;

    /** The code of the next answer, 0 unless a test's own call sets another; it is used once. */
    public static int nextAnswer;

    public static void setAlias(Context context, String alias, TagAliasCallback callback) {
        setAliasAndTags(context, alias, null, callback);
    }

    public static void setAliasAndTags(Context context, String alias, Set<String> tags,
                                       TagAliasCallback callback) {
        int code = nextAnswer;
        nextAnswer = 0;
        if (code == 0) {
            JPushInterface.alias = alias;
            if (tags != null) {
                JPushInterface.tags = tags;
            }
        }
        callback.gotResult(code, alias, tags);
    }
}
