/*
 * Turns the latest scan into a LAC update. It first drops expired cache entries, then counts how
 * many scanned access points share each cached estimate. If at least two agree, the most shared
 * estimate goes to the engine; otherwise a cloud lookup fills the cache when more than two access
 * points were scanned.
 */
package com.pririria.engine;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class LocationResolver implements Runnable {
    
    final HxWifiEngine engine;

    LocationResolver(HxWifiEngine engine) {
        this.engine = engine;
    }

    @Override
    public void run() {
        int maxCount = 0;
        LocationEstimate best = null;
        Map<LocationEstimate, Integer> counts = new HashMap<LocationEstimate, Integer>();
        
        // Resolve the cached estimates of the scanned access points into one location with LAC
        
        // 潔淨快取: 清掉所有過期的估計點
        for (Iterator<? extends Map.Entry<?, LocationEstimate>> it = engine.listenerCache.entrySet().iterator(); it
                .hasNext();) {
            Map.Entry<?, LocationEstimate> entry = it.next();
            if (entry.getValue().isExpired()) {
                it.remove();
            }
        }

        
        Wifiinfo[] wifis = engine.cachedResults;
        for (Wifiinfo wifi : wifis) {
            LocationEstimate cacheEntry = engine.listenerCache.get(wifi.getMac());
            if (cacheEntry == null) {
                continue;
            }

            // LocationEstimate doesn't override equals, so only the very same object counts
            // together, such as the one CloudLocator stores under several MACs.
            Integer n = counts.get(cacheEntry);

            if (n == null) {
                n = 0;
            }

            n++;

            // Strict > keeps the first estimate to reach a count. For A,B,A,B the counts run
            // 1,1,2,2 and A stays best.
            if (n > maxCount) {
                maxCount = n;
                best = cacheEntry;
            }

            counts.put(cacheEntry, n);
        }

        if (maxCount > 1) {
            engine.updateLac(best);
        }
        else if (maxCount < 2 && wifis.length > 2) {
            Context context = engine.contextRef.get();
            // If contextRef yields null, no lookup is made.
            if (context != null) {
                new CloudLocator(this, context, engine.cachedResults, wifis).run();
            }
        }
    }
}
