/*
 * Responds to any broadcast it receives, without checking the action, by starting YLBeaconService
 * with the UpdateBeacon extra set to true.
 */
package li.yapp.sdk.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import li.yapp.sdk.service.YLBeaconService;

public class YLBootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent i = new Intent(context,YLBeaconService.class);
		i.putExtra("UpdateBeacon", true); // intentにブーリアンの値をセット
		context.startService(i);
	}
}
