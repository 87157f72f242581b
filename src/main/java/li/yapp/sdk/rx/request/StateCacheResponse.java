/*
 * Holds a parsed result with flags for whether it came from the cache and whether it differs from
 * the previously cached result.
 */
package li.yapp.sdk.rx.request;

public class StateCacheResponse<U>{

    public U json;
    public boolean isCache=false;
    public boolean hasUpdate=false;

    StateCacheResponse(U json,boolean isCache,boolean hasUpdate){
        this.json=json;
        this.isCache=isCache;
        this.hasUpdate=hasUpdate;
    }

}
