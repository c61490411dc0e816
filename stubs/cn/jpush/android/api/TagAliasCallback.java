// Stand-in for the JPush push client, which no registry reachable here serves: the callback
// through which it answers an alias or tags request.
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
    void gotResult(int responseCode, String alias, Set<String> tags);
}
