/*
 * A music detail response, which reuses the music feed model unchanged.
 */
package li.yapp.sdk.model.gson.fragmented;

public class YLMusicDetailJSON extends YLMusicJSON {
}
