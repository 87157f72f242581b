/*
 * Handles geofence transition intents on the IntentService worker thread, one at a time. On an
 * enter transition, each triggering fence's request id is matched against notification entries
 * carried as JSON in the "entries" extra. The first matching entry is posted as a geo notification
 * and logged as an analytics event with its summary. Errors and missing data only log or return,
 * and other transition types are ignored.
 */
package li.yapp.sdk.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.model.YLGoogleAnalytics;
import li.yapp.sdk.model.YLNotifier;
import li.yapp.sdk.model.gson.fragmented.YLNotifyNotificationJSON;
import li.yapp.sdk.util.YLGsonUtil;

/**
 * ジオフェンスを受け取るサービス専用のIntentService
 *
 */
public class YLGeoFenceIntentService extends IntentService
{

	public YLGeoFenceIntentService( )
	{
		// The name is used for the worker thread.
		super( YLGeoFenceIntentService.class.getSimpleName( ) );
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent( intent );
		if ( geofencingEvent.hasError( ) )
		{
            Log.e("YLGeoFenceIntentService", "Location Services error: " + Integer.toString(geofencingEvent.getErrorCode()));
		}
		else
		{
			List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
			if ( triggeringGeofences == null )
			{
				Log.e( "YLGeoFenceIntentService", "onHandleIntent end. trigger is null" );
			}
			else
			{
				Bundle extras = intent.getExtras();
				// The extra must hold a JSON array of entries. If it is null or empty, handling
				// ends without any notification.
				String entriesxx = extras.getString( "entries" );
				if(entriesxx == null){
					return;
				}
				if(entriesxx.isEmpty()) return;

				Type mapJsonSource = new TypeToken<List<YLNotifyNotificationJSON.Entry>>(){}.getType();
				// The TypeToken lets Gson build a typed List of Entry rather than generic maps.
				List<YLNotifyNotificationJSON.Entry> entries  = YLGsonUtil.gson().fromJson
						(extras.getString("entries"),mapJsonSource);

				int transitionType = geofencingEvent.getGeofenceTransition();
				if ( transitionType == Geofence.GEOFENCE_TRANSITION_ENTER )
				{
					for ( Geofence geofence : triggeringGeofences)
					{
						String geofencRequestId = geofence.getRequestId( );//フェンスを切ったときにとれるIDはentryIDである

						for(YLNotifyNotificationJSON.Entry entry : entries){
							// Entries with an empty id are skipped, so they never match a fence.
							if(entry.id.isEmpty()) continue;
							if (entry.id.equals(geofencRequestId)) {
								// notify
								YLNotifier.getInstance(this).notifyGeoMessage(entry);

								YLGoogleAnalytics.trackEvent((YLApplication) getApplication(), "ジオプッシュ", "通知", entry.summary);

								// Only the first match per fence is notified. For example, if
								// fence "12" fires with entry ids "", "12", "12", the first is
								// skipped, the second is notified and the loop ends.
								break;
							}
						}

					}
				}
			}

		}
	}

}
