/*
 * Scans for iBeacon advertisements over Bluetooth LE and matches them against beacon definitions
 * loaded from the app's notification feed. detect() fetches the feed, or reuses it once
 * beaconsLoaded is set, and then starts a timed scan cycle. Each advertisement reaches
 * findBeaconByBytes through whichever callback the API level selected, and that method marks the
 * matching YLBeacon objects as detected. When the cycle's delay expires, afterScanTask stops the
 * scan, settles each beacon's state and hands the set to the OnDetectListener. getNextInterval
 * picks a delay resource from the BLE state and from whether the last cycle found a notifiable
 * beacon.
 */
package li.yapp.sdk.model;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import io.reactivex.disposables.Disposable;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

import li.yapp.sdk.R;
import li.yapp.sdk.model.gson.YLCategory;
import li.yapp.sdk.model.gson.fragmented.YLNotifyNotificationJSON;
import li.yapp.sdk.module.AppComponent;
import li.yapp.sdk.module.DaggerAppComponent;
import li.yapp.sdk.module.OkHttpClientModule;
import li.yapp.sdk.module.RequestCacheObservableModule;
import li.yapp.sdk.rx.request.RequestCacheObservable;
import li.yapp.sdk.rx.request.RequestObservable;
import li.yapp.sdk.util.YLAPIUtil;

public class YLBeaconManager {
	/**
	 * Receives every loaded beacon once per scan cycle; an empty array means BLE is off, the feed
	 * request failed, or no beacons are loaded.
	 */
	public interface OnDetectListener {
		void onDetect(YLBeacon[] beacons);
	}

	/**
	 * Filled by the Dagger component in the constructor and passed to each feed request made in
	 * detect().
	 */
	@Inject
	RequestCacheObservable				requestCacheObservable;
	private static final String			logTag					= YLBeaconManager.class.getSimpleName();
	private static boolean				bluetoothRestartEnabled	= false;
	private AppComponent	component;
	private BluetoothManager 			bluetoothManager;
	BluetoothAdapter bluetoothAdapter;
	BluetoothLeScanner leScanner;
	/**
	 * Holds a ScanCallback on API 21 and later, a BluetoothAdapter.LeScanCallback on 18 to 20, and
	 * stays null below 18; stopScan and the start methods cast it by the same version checks, so
	 * they must stay in step.
	 */
	public Object						scanCallback;
	private OnDetectListener			detectListener;
	private Context						context;
	private Handler						handler;
	/**
	 * Loaded beacons keyed by feed entry id; the instances are reused across feed reloads, so
	 * their detection state survives.
	 */
	private volatile Map<String, YLBeacon>	beacons					= new HashMap<>();
	private boolean						beaconsLoaded			= false;
	/**
	 * Beacons to report for the current cycle; startScanCycle clears it at the start of each
	 * cycle.
	 */
	private Map<String, YLBeacon>		detectedBeacons			= new HashMap<>();
	public boolean						canDetectRegion			= false;
	/**
	 * Scan durations in milliseconds, read lazily from integer resources; -1 means the resource
	 * has not been read yet.
	 */
	int scanLengthWithLeastOne = -1;
	int scanLengthWithNothing = -1;

	private int emptyScanCount = 0;
	private boolean canRestartBluetooth = true;

	/** 受信データ */
	HashSet<ByteBuffer> scannedRecords = new HashSet<>();

	/** スキャン中に1個でも見つかったかどうか */
	private boolean foundAnyBeacon = false;

	/**
	 * The in-flight feed request; detect() disposes it before starting another, so an older
	 * response cannot rebuild beacons after a newer call.
	 */
	Disposable disposable;

	/**
	 * Builds the Dagger component on the first call and caches it; the context passed on later
	 * calls is ignored.
	 */
	public AppComponent getApplicationComponent(Context context) {
		if (component == null) {
			component = DaggerAppComponent.builder()
				.okHttpClientModule(new OkHttpClientModule(context))
				.requestCacheObservableModule(new RequestCacheObservableModule())
				.build();
		}

		return component;
	}

	/**
	 * Must be constructed on a thread with a Looper, because new Handler() binds to the current
	 * thread's looper and afterScanTask is posted there. Below API 18 no manager or callback is
	 * set, so stopScan does nothing and isBleEnable returns false.
	 */
	@TargetApi(18)
	public YLBeaconManager(final Context context) {
		this.context = context;
		handler = new Handler();

		getApplicationComponent(context).inject(this);
		// The same component also injects the RequestCacheObservable's own dependencies.
		getApplicationComponent(context).inject(requestCacheObservable);

		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				scanCallback = new ScanCallback() {
					@SuppressLint("NewApi")
					@Override
					public void onScanResult(int callbackType, ScanResult result) {
						// Only the raw scan record bytes and the RSSI are used; batch results and
						// scan failures go only to the superclass.
						super.onScanResult(callbackType, result);
						findBeaconByBytes(result.getRssi(),
							result.getScanRecord().getBytes());
					}

					@SuppressLint("NewApi")
					@Override
					public void onBatchScanResults(List<ScanResult> results) {
						super.onBatchScanResults(results);
					}

					@SuppressLint("NewApi")
					@Override
					public void onScanFailed(int errorCode) {
						super.onScanFailed(errorCode);
					}
				};
			} else {
				scanCallback = new BluetoothAdapter.LeScanCallback() {
					@Override
					public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
						findBeaconByBytes(rssi, scanRecord);
					}
				};
			}
		}
	}

	/**
	 * Posted by startScanCycle to run once the scan length has elapsed; it does not post itself
	 * again, so another cycle needs another detect() call.
	 */
	private Runnable afterScanTask = new Runnable() {
		@Override
		public void run() {
			stopScan();
			scannedRecords.clear();

			if(bluetoothRestartEnabled) {
				if (scannedRecords.size() == 0) {
					emptyScanCount++;
					if (emptyScanCount > 10 && canRestartBluetooth) {
						emptyScanCount = 0;
						canRestartBluetooth = false;
						emptyScanCount = 0;
						getBluetoothAdapter().disable();
						try {
							int skipCount = 0;
							while (skipCount < 10 && getBluetoothAdapter().getState() != BluetoothAdapter.STATE_OFF) {
								Thread.sleep(500);
								skipCount++;
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						bluetoothAdapter = null;
						leScanner = null;
						getBluetoothAdapter().enable();
						try {
							int skipCount = 0;
							while (skipCount < 10 && getBluetoothAdapter().getState() != BluetoothAdapter.STATE_ON) {
								Thread.sleep(500);
								skipCount++;
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				} else {
					emptyScanCount = 0;
					canRestartBluetooth = true;
				}
			}

			// A beacon whose isFinding() is still true here is set to not detected, and its
			// transition is reset and read again. Every loaded beacon, whatever its state, then
			// goes into detectedBeacons, so the listener receives the whole set.
			if (detectListener != null) {
				YLBeacon                            _beacon;
				Iterator<Map.Entry<String, YLBeacon>> iterator = beacons.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<String, YLBeacon> obj = iterator.next();
					_beacon = obj.getValue();
					if (_beacon.isFinding()) {
						_beacon.detect(false);
						_beacon.resetTransition();
						_beacon.getFenceTransition();
					}
					detectedBeacons.put(_beacon.getId(), _beacon);
				}

				if (detectedBeacons.size() > 0) {
					detectListener.onDetect(detectedBeacons.values().toArray(new YLBeacon[detectedBeacons.size()]));
				} else {
					detectListener.onDetect(new YLBeacon[0]);
				}
			}
		}
	};
	private boolean bleSupported	= false;
	private boolean bleSupportChecked = false;


	/**
	 * Stops scanning and drops the listener, the loaded beacons and the cached adapter and
	 * scanner, so the next detect() fetches the feed again and builds new beacon objects.
	 */
	public void clear() {
		stopScan();
		detectListener = null;
		beaconsLoaded = false;
		beacons.clear();
		bluetoothAdapter = null;
		leScanner = null;
	}

	/**
	 * Like clear(), but keeps the beacons map, so the next detect() fetches the feed again while
	 * reusing the existing beacon instances by id.
	 */
	public void update() {
		stopScan();
		detectListener = null;
		beaconsLoaded = false;
	}
	/**
	 * Entry point for one detection round. With BLE off the listener gets an empty array at once;
	 * with beacons already loaded a scan cycle starts immediately; otherwise the notification feed
	 * is fetched first.
	 */
	public void detect(OnDetectListener detectListener) {
		this.detectListener = detectListener;
		String jsonFeedURL = YLAPIUtil.getAbsoluteUrl(context, "api/notification");

		if(disposable!=null && !disposable.isDisposed()){
			disposable.dispose();
		}

		if (!isBleEnable()) {
			this.detectListener.onDetect(new YLBeacon[0]);
		} else if (beaconsLoaded) {
			startScan();
		} else {
			disposable = new RequestObservable<>(jsonFeedURL,YLNotifyNotificationJSON.class,
				(feed)-> {
					// Rebuilds the map from the feed, reusing the old instance for each id still
					// present so that its state carries over; ids missing from the feed are
					// dropped.
					Map<String, YLBeacon> oldBeacons = new HashMap<>(beacons);
					beacons.clear();
					String      _id;
					String      _term;
					String      _scheme;
					YLBeacon    _beacon;
					for (YLNotifyNotificationJSON.Entry _tmpEntry : feed.feed.entry) {
						// An entry becomes a beacon only if it has an id and a category whose
						// scheme ends with the notification-type path and whose term is ibeacon;
						// the break stops at the first such category, so each entry is added once.
						if (0 < _tmpEntry.category.size() && !_tmpEntry.id.isEmpty()) {
							_id = _tmpEntry.id;
							for (YLCategory _tmpCategory : _tmpEntry.category) {
								if (!_tmpCategory._term.isEmpty() && !_tmpCategory._scheme.isEmpty()) {
									_term = _tmpCategory._term;
									_scheme = _tmpCategory._scheme;
									if (_scheme.endsWith("/ns/notification?type")) {
										if (_term.equals("ibeacon")) {
											if (oldBeacons.containsKey(_id)) {
												_beacon = oldBeacons.get(_id);
											} else {
												_beacon = new YLBeacon(context);
											}
											if (_beacon != null) {
												_beacon.setEntry(_tmpEntry);
												beacons.put(_id, _beacon);
											}
											break;
										}
									}
								}
							}
						}
					}
					beaconsLoaded = true;
					startScan();
				},
				(throwable)->{
					throwable.printStackTrace();
					this.detectListener.onDetect(new YLBeacon[0]);
					Toast.makeText(context, R.string.no_data_found, Toast.LENGTH_LONG).show();
				}).request(context,requestCacheObservable);
		}
	}

	private void startScan() {
		if (beaconsLoaded) {
			startScanCycle();
		} else {
			foundAnyBeacon = false;
			detectedBeacons.clear();
			YLBeacon _beacon;
			for (Map.Entry<String, YLBeacon> entry : beacons.entrySet()) {
				_beacon = entry.getValue();
				if (_beacon.getFenceTransition() != 2) {
					_beacon.forceLeave();
					detectedBeacons.put(_beacon.getId(), _beacon);
				}
			}
			if (afterScanTask != null) {
				handler.postDelayed(afterScanTask, 100);
			}
		}
	}

	/**
	 * Stops any running scan and resets the per-cycle state before starting a new scan: the
	 * deduplication set, the detected map, and each beacon's RSSI and transition. The current
	 * canDetectRegion is pushed into every beacon.
	 */
	private void startScanCycle() {
		stopScan();
		detectedBeacons.clear();
		scannedRecords.clear();
		// The previous cycle's result chooses this cycle's length; the flag then starts over, for
		// findBeaconByBytes to set again.
		boolean foundInLastCycle = foundAnyBeacon;
		foundAnyBeacon = false;
		for (Map.Entry<String, YLBeacon> entry : beacons.entrySet()) {
			YLBeacon beacon = entry.getValue();
			beacon.init();
			beacon.resetRssi();
			beacon.resetTransition();
			beacon.setCanDetectRegion(canDetectRegion);
		}
		// Uses the BluetoothLeScanner API on 21 and later and the older startLeScan on 18 to 20;
		// below 18 no scan starts, but the timer is still posted.
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			startScanWithLeScanner();
		} else if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
			startScanWithLeScan();
		}
		int delay;
		if (foundInLastCycle) {
			if(scanLengthWithLeastOne == -1) {
				scanLengthWithLeastOne = context.getResources().getInteger(R.integer.beacon_scan_length_with_least_one);
			}
			delay = scanLengthWithLeastOne;
		} else {
			if(scanLengthWithNothing == -1) {
				scanLengthWithNothing = context.getResources().getInteger(R.integer.beacon_scan_length_with_nothing);
			}
			delay = scanLengthWithNothing;
		}
		if (afterScanTask != null) {
			// A cycle that another start cut short reports nothing, so one scan loop runs.
			handler.removeCallbacks(afterScanTask);
			handler.postDelayed(afterScanTask, delay); // ミリ秒
		}
	}

	/**
	 * Stops the scan through the API that matches the callback type; it does nothing without an
	 * adapter or callback, so it can be called before any scan has started.
	 */
	private void stopScan() {
		BluetoothAdapter _adapter = getBluetoothAdapter();
		if (_adapter != null && scanCallback != null) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				BluetoothLeScanner _scanner = _adapter.getBluetoothLeScanner();
				if (_scanner != null) {
					_scanner.stopScan((ScanCallback) scanCallback);
				}
			} else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
				_adapter.stopLeScan((BluetoothAdapter.LeScanCallback) scanCallback);
			}
		}
	}

	/**
	 * Returns the cached adapter and fetches it from the manager when it is null; with no manager
	 * it stays null. Callers that set bluetoothAdapter to null force a fresh fetch.
	 */
	@TargetApi(18)
	private BluetoothAdapter getBluetoothAdapter() {
		if (bluetoothManager == null) {
			bluetoothAdapter = null;
		} else {
			if (bluetoothAdapter == null) {
				bluetoothAdapter = bluetoothManager.getAdapter();
			}
		}
		return bluetoothAdapter;
	}

	/**
	 * Scans with an empty filter list and default settings, so every advertisement is delivered
	 * and the matching happens in findBeaconByBytes. The scanner is cached in leScanner until
	 * clear() sets it to null.
	 */
	@TargetApi(21)
	public void startScanWithLeScanner() {
		ArrayList<ScanFilter> filters = new ArrayList<>();
		ScanFilter.Builder builder = new ScanFilter.Builder();
		ScanSettings scanSettings = new ScanSettings.Builder()
				.build();
		if (leScanner == null) {
			leScanner = getBluetoothAdapter().getBluetoothLeScanner();
		}
		leScanner.startScan(filters, scanSettings, (ScanCallback) scanCallback);
	}

	@TargetApi(18)
	public void startScanWithLeScan() {
		getBluetoothAdapter().startLeScan((BluetoothAdapter.LeScanCallback) scanCallback);
	}

	/**
	 * Matches one advertisement against every loaded beacon. Bytes 9 to 28 of the scan record are
	 * read as a 16-byte UUID followed by a big-endian major and minor. Arrays.copyOfRange pads the
	 * copy with zeros when the record is shorter than 29 bytes. A beacon matches when its UUID is
	 * equal and, where it defines a major or minor, that value is equal too; an undefined major or
	 * minor matches any value. Identical 20-byte payloads are processed once per cycle.
	 */
	public void findBeaconByBytes(int rssi, byte[] bytes) { // 受信時に呼ばれる
		// 指定されている範囲のデータを取り出し
		byte[] advBytes = Arrays.copyOfRange(bytes, 9, 29);
		ByteBuffer advBuf    = ByteBuffer.wrap(advBytes);
		long       mostBits  = advBuf.getLong();
		long       leastBits = advBuf.getLong();
		UUID advUuid = new UUID(mostBits, leastBits);

		// Major sits at offsets 16 and 17 and minor at 18 and 19 of the copied bytes; for example,
		// the bytes 0x01 0x02 give 258.
		int advMajor = bytesToInteger(advBytes, 16);
		int advMinor = bytesToInteger(advBytes, 18);

		// The buffer is rewound after the two getLong calls, so ByteBuffer equals and hashCode
		// cover all 20 bytes (UUID, major and minor) when deduplicating within a cycle.
		advBuf.rewind();
		if (!scannedRecords.contains(advBuf)) {
			scannedRecords.add(advBuf);

			for (Map.Entry<String, YLBeacon> entry : beacons.entrySet()) {
				String beaconId = entry.getKey();
				YLBeacon beacon = entry.getValue();

				boolean equals = true;
				if (beacon.hasMinor && (beacon.minor != advMinor)) {
					equals = false;
				}
				if (beacon.hasMajor && (beacon.major != advMajor)) {
					equals = false;
				}
				if( !beacon.uuid.equals(advUuid)){
					equals = false;
				}

				if (equals) {
					// ここで受信範囲内にあるビーコンを随時更新
					if(beacon.canNotify()) {
						// Only a beacon whose canNotify() is true sets foundAnyBeacon, and that
						// flag selects the next cycle's scan length and the resource
						// getNextInterval returns.
						foundAnyBeacon = true;
					}
					beacon.updateRssi(rssi);
					beacon.detect(true);
					detectedBeacons.put(beaconId, beacon);
				}
			}
		}
	}

	/**
	 * True only when LE is supported, a manager exists and the adapter reports that it is enabled.
	 */
	public boolean isBleEnable() {
		if (isSupported() && bluetoothManager != null) {
			BluetoothAdapter adapter = getBluetoothAdapter();
			if (adapter != null) {
				return adapter.isEnabled();
			}
		}
		return false;
	}

	/**
	 * Checks the bluetooth_le system feature once and caches the answer; below API 18 the answer
	 * is false.
	 */
	public boolean isSupported() {
		if (bleSupportChecked) {
			return bleSupported;
		} else {
			boolean ble = false;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				ble = context.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le");
			}
			bleSupportChecked = true;
			bleSupported = ble;
			return bleSupported;
		}
	}

	/**
	 * beaconが届いていい間隔 送受信している時の間隔設定
	 */
	int intervalWithoutService	= -1;
	int intervalWithLeastOne = -1;
	private int getIntervalWithoutService() {
		if(intervalWithoutService == -1) {
			intervalWithoutService = context.getResources().getInteger(R.integer.beacon_interval_without_service);
		}
		return intervalWithoutService;
	}
	/**
	 * Returns the with-least-one interval only when BLE is enabled and the last cycle found a
	 * notifiable beacon; every other case returns the without-service interval. Both values are
	 * read from resources on first use.
	 */
	public int getNextInterval() {
		int interval;
		if (!isBleEnable()) {
			interval = getIntervalWithoutService();
		} else if (foundAnyBeacon) {
			if(intervalWithLeastOne == -1) {
				intervalWithLeastOne = context.getResources().getInteger(R.integer.beacon_interval_with_least_one);
			}
			interval = intervalWithLeastOne;
		} else {
			interval = getIntervalWithoutService();
		}
		return interval;
	}

	/**
	 * 16進数変換
	 */
	protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

	/**
	 * Each byte becomes two uppercase hex digits, high nibble first, so the result is twice the
	 * input length; for example, 0xAB gives "AB" and -1 gives "FF", because masking with 0xFF
	 * stops sign extension.
	 */
	public static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	/**
	 * Reads the two bytes at position as an unsigned big-endian value from 0 to 65535; the 0xff
	 * masks stop negative bytes from sign-extending, so 0xFF 0xFF gives 65535. position + 1 must
	 * be within the array.
	 */
	public static int bytesToInteger(byte[] bytes, int position) {
		return (((int) bytes[position] & 0xff) << 8) | ((int) bytes[position + 1] & 0xff);

	}
}
