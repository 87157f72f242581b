package li.yapp.sdk.model.gson;

import okhttp3.Response;

/**
 * {@link okhttp3.Response} のgetterも面倒をみるようにしたtypical json解析用クラス
 * setResponseで{@code okhttp3.Response}のオブジェクトを関連づけておけます。
 */
public abstract class YLCommonJSON {

    /**
     * Transient, so Gson never serialises or fills it. It stays null until setResponse is called.
     */
    private transient Response response = null;
    
    /**
     * @return 1つのjsonの検証値
     */
    public abstract String signature();
    
    /**
     * @param res okhttp3.Response
     */
    public void setResponse(Response res){
        this.response = res;
    }

    public Response getResponse() {
        return response;
    }
}
