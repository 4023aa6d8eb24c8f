/*
 * Callback that CacheManager invokes with a finished request's protocol, key, response and bundle.
 */
package com.valdalia.client.cache;

import android.os.Bundle;

public interface CacheCallback {
	public void refresh(String protocol, String key, Response response, Bundle extra);
}
