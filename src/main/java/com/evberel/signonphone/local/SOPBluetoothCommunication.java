/*
 * Manages Bluetooth connections to signing servers as a lazily created singleton on top of the
 * shared socket communication base. It fills the shared server list from bonded devices and from
 * discovery results, and it sends pair and unpair requests. One broadcast receiver handles found
 * devices, discovery finishing and bond-state changes, and it unregisters itself once each flow
 * ends. connect hands a bonded device to doConnect on a background thread, which opens an RFCOMM
 * socket and retries until it authenticates or is told to stop. The base class reads through
 * getInputStream and getOutputStream and calls socketDidDisconnect when the link drops.
 */
package com.evberel.signonphone.local;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.signonphone.SOPFileHandler;
import com.evberel.signonphone.data.SOPServerIdentifier;
import com.evberel.ui.SOPCaptureSignature;
import com.evberel.ui.SOPDesktopActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class SOPBluetoothCommunication extends SOPSocketCommunication {

	private static String DEBUG_TAG = "SOPBluetoothCommunication";

	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Volatile because the connect thread replaces the socket while other threads close it or read
	 * its streams.
	 */
	private volatile BluetoothSocket mBluetoothSocket;

	private static SOPBluetoothCommunication sSOPBluetoothCommunication = null;

	/**
	 * Created on the first call; every later call returns that same instance, which the private
	 * constructor keeps the only one.
	 */
	public static SOPBluetoothCommunication sharedInstance() {
		if (sSOPBluetoothCommunication == null) {
			sSOPBluetoothCommunication = new SOPBluetoothCommunication();
		}
		return sSOPBluetoothCommunication;
	}
	private SOPBluetoothCommunication() {

	}

	@Override
	@SuppressLint("NewApi")
	public void findServers() {
		SIGNificantLog.d(DEBUG_TAG, "findServers: start");
		// mFindServerPending guards against re-entry; it is cleared again at the end, so a second
		// call after this one returns works normally.
		if (mFindServerPending == true) {
			SIGNificantLog.d(DEBUG_TAG, "findServers: already started");
			return;
		}
		mFindServerPending = true;
		if (sServerIdentifiers == null) {
			sServerIdentifiers = new ArrayList<SOPServerIdentifier>();
		}

		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		/*
		 *  If Bluetooth Adapter is missing or not enabled, ask user to enable bluetooth.
		 *  Otherwise add the already paired devices
		 */
		if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			// Request code 0; no servers are added on this path, so the list only fills on a later
			// call once Bluetooth is on.
			AppContext.mCurrentActivity.startActivityForResult(enableBtIntent, 0);
		} else {
			Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

			if (pairedDevices.size() > 0) {
				for (BluetoothDevice device : pairedDevices) {
					SOPServerIdentifier tempServiceIdentifier = new SOPServerIdentifier(device, true);
					// Bonded devices are built with the paired flag true, unlike discovered ones
					// in the receiver.
					addServerIdentifier(tempServiceIdentifier, true);
				}
			}
		}
		mFindServerPending = false;
	}

	public void stopDiscovery(boolean canBeDrawn) {
		if (mBluetoothAdapter != null) {
			try {
				mBluetoothAdapter.cancelDiscovery();
				// Throws if the receiver is not registered; the empty catch makes this safe to
				// call before any search.
				AppContext.mCurrentActivity.unregisterReceiver(mActionFoundReceiver);
			} catch (Exception ex) {}
		}
		mFindServerPending = false;
		if (canBeDrawn) {
			updateTableViews(true);
		}
		if (AppContext.mCurrentActivity instanceof SOPDesktopActivity) {
			SOPDesktopActivity desktopActivity = (SOPDesktopActivity) AppContext.mCurrentActivity;
			desktopActivity.stopSearchingDevices();
		}
	}

	@SuppressLint({ "NewApi", "NewApi" })
	public boolean searchAvailableDevices() {
		// Unregisters any earlier receiver first so the registration below does not stack on a
		// previous one.
		stopDiscovery(false);
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
			synchronized (this) {
				if (sServerIdentifiers != null && !sServerIdentifiers.isEmpty()) {
					for (SOPServerIdentifier identifier : sServerIdentifiers) {
						// A StartBluetooth placeholder means the list came from the Bluetooth-off
						// state, so the whole list is cleared on the UI thread before real results
						// arrive.
						if (identifier != null && identifier.mHeaderType != null && identifier.mHeaderType.equals(SOPServerIdentifier.HeaderType.StartBluetooth)) {
							AppContext.mCurrentActivity.runOnUiThread(() -> sServerIdentifiers.clear());
							break;
						}
					}
				}
			}


			IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			AppContext.mCurrentActivity.registerReceiver(mActionFoundReceiver, filter);
			mBluetoothAdapter.startDiscovery();

			return true;
		} else {
			// With no usable adapter, the caller gets false and the list shows the placeholder
			// entry instead.
			addStartBluetoothServerIdentifierIfMissing();

			return false;
		}
	}

	public void sendPairRequest(SOPServerIdentifier serverIdentifier) {
		//register for changes of the bond state
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		AppContext.mCurrentActivity.registerReceiver(mActionFoundReceiver, filter);

		try {
			// createBond is called by reflection; any failure, including the method not being
			// found, shows dialog 101 but only on the desktop screen.
			Class<?> bluetoothDeviceClass = Class.forName("android.bluetooth.BluetoothDevice");
			Method m = bluetoothDeviceClass.getMethod("createBond");
			m.invoke(serverIdentifier.mBluetoothDevice, (Object[]) null);
		} catch (Exception e) {
			if (AppContext.mCurrentActivity instanceof SOPDesktopActivity) {
				AppContext.mCurrentActivity.showDialog(101);
			}
		}
	}

	public void sendUnPairRequest(SOPServerIdentifier serverIdentifier) {
		//register for changes of the bond state
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		AppContext.mCurrentActivity.registerReceiver(mActionFoundReceiver, filter);

		try {
			Class<?> bluetoothDeviceClass = Class.forName("android.bluetooth.BluetoothDevice");
			// Same reflective pattern as sendPairRequest, calling removeBond and showing dialog
			// 102 on failure.
			Method m = bluetoothDeviceClass.getMethod("removeBond");
			m.invoke(serverIdentifier.mBluetoothDevice, (Object[]) null);
		} catch (Exception e) {
			if (AppContext.mCurrentActivity instanceof SOPDesktopActivity) {
				AppContext.mCurrentActivity.showDialog(102);
			}
		}
	}

	/**
	 * Shared by discovery and pairing; each terminal event unregisters it, and the try-catch
	 * blocks absorb the error when it is already gone.
	 */
	private final BroadcastReceiver mActionFoundReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice deviceFound = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				SOPServerIdentifier tempServiceIdentifier = new SOPServerIdentifier(deviceFound, false);
				// Discovered devices are added only if the identifier built from them is marked
				// valid; bonded ones below skip this check.
				if (tempServiceIdentifier.mValidServiceIdentifier) {
					addServerIdentifier(tempServiceIdentifier, false);
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				if (AppContext.mCurrentActivity instanceof SOPDesktopActivity) {
					SOPDesktopActivity desktopActivity = (SOPDesktopActivity) AppContext.mCurrentActivity;
					desktopActivity.stopSearchingDevices();
				}
				try {
					AppContext.mCurrentActivity.unregisterReceiver(mActionFoundReceiver);
				} catch (Exception ex) {}
			} else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				// A missing extra gives -1, which matches no case, so the receiver stays
				// registered and nothing changes.
				final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
				SIGNificantLog.d(DEBUG_TAG, "Bond state changed to " + state);
				switch (state) {
					case BluetoothDevice.BOND_BONDED:
						if (AppContext.mCurrentActivity instanceof SOPDesktopActivity) {
							SOPDesktopActivity desktopActivity = (SOPDesktopActivity) AppContext.mCurrentActivity;
							desktopActivity.stopSearchingDevices();
						}
						BluetoothDevice deviceFoundBonded = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
						SOPServerIdentifier bondedServiceIdentifier = new SOPServerIdentifier(deviceFoundBonded, true);
						addServerIdentifier(bondedServiceIdentifier, true);
						try {
							AppContext.mCurrentActivity.unregisterReceiver(mActionFoundReceiver);
						} catch (Exception ex) {}
						break;

					case BluetoothDevice.BOND_NONE:
						if (AppContext.mCurrentActivity instanceof SOPDesktopActivity) {
							SOPDesktopActivity desktopActivity = (SOPDesktopActivity) AppContext.mCurrentActivity;
							desktopActivity.stopSearchingDevices();
						}
						BluetoothDevice nonBondedDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
						SOPServerIdentifier nonBondedIdentifier = new SOPServerIdentifier(nonBondedDevice, false);
						// The identifier is rebuilt from the broadcast device and passed to
						// removeServerIdentifier to drop the matching entry.
						removeServerIdentifier(nonBondedIdentifier);
						try {
							AppContext.mCurrentActivity.unregisterReceiver(mActionFoundReceiver);
						} catch (Exception ex) {}
						break;

					case BluetoothDevice.BOND_BONDING:
						// The bonding phase is intermediate, so the receiver stays registered
						// until a bonded or none state arrives.
						break;
				}
			}
		}
	};

	@Override
	protected void resetSetup() {
		// Clears connection state and discards sByteBuffer, then closes an open signature view so
		// the capture screen does not outlive the link.
		mFindServerPending = false;
		mConnected = false;
		closeBluetoothSocket();
		sByteBuffer = null;
		if (AppContext.mCurrentActivity instanceof SOPCaptureSignature) {
			SOPCaptureSignature captureSignature = (SOPCaptureSignature) AppContext.mCurrentActivity;
			captureSignature.closeSignatureView();
		}
	}

	@Override
	public void removeAll() {
		if (sServerIdentifiers == null)
			return;
		//Keep only the service identifier entries that are neither found nor paired on the bluetooth side
		List<SOPServerIdentifier> serverToDelete = new ArrayList<SOPServerIdentifier>();

		for (int i = 0; i < sServerIdentifiers.size(); ++i) {
			if (sServerIdentifiers.get(i).getType() == SOPServerIdentifier.ServerIdentifierType.BluetoothFound
					|| sServerIdentifiers.get(i).getType() == SOPServerIdentifier.ServerIdentifierType.BluetoothPaired)
				continue;
			else
				serverToDelete.add(sServerIdentifiers.get(i));
		}

		// The shared list reference is replaced by a new list, not edited in place.
		sServerIdentifiers = serverToDelete;
	}

	@Override
	@SuppressLint("NewApi")
	public void connect(final SOPServerIdentifier serverIdentifier) {
		// Runs on its own thread because doConnect blocks on socket connects, retries and sleeps.
		Thread connectThread = new Thread(new Runnable() {
			@Override
			public void run() {
				if (mConnected == true) {
					SIGNificantLog.d(DEBUG_TAG, "connect: Already connected");
				}
				if (mBluetoothAdapter == null) {
					mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				}

				/*
				 *  If Bluetooth Adapter is missing or not enabled, ask user to enable bluetooth.
				 *  Otherwise try to connect to given bluetooth device
				 */
				if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
					Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

					if (pairedDevices.size() > 0) {
						for (BluetoothDevice device : pairedDevices) {
							SOPServerIdentifier serviceIdentifier = new SOPServerIdentifier(device, true);
							// Only a currently bonded device can be connected; the match is saved
							// to file before connecting.
							if (serviceIdentifier.equals(serverIdentifier)) {
								SOPFileHandler.saveServiceIdentifierToFile(serviceIdentifier);
								doConnect(serviceIdentifier);
								return;
							}
						}
					}

					/*
					 * If given bluetooth device is not found than notify user.
					 * Then reset UI and communication stuff.
					 */
					AppContext.mCurrentActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							resetSetup();
							stopUIRepresentationConnectingTo();
							if (AppContext.mCurrentActivity instanceof SOPDesktopActivity) {
								AppContext.mCurrentActivity.showDialog(104);
							}
						}
					});
				} else {
					Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					AppContext.mCurrentActivity.startActivityForResult(enableIntent, 0);
				}
			}
		});

		connectThread.start();
	}

	@SuppressLint("NewApi")
	private void doConnect(SOPServerIdentifier serviceIdentifier) {

		// Outer loop starts a fresh round of five attempts after each exhausted round, until
		// mStopConnecting is set.
		while (mStopConnecting == false) {
			int retry = 5;
			while (retry != 0) {
				try {
					mBluetoothSocket = serviceIdentifier.mBluetoothDevice.createRfcommSocketToServiceRecord(BLUETOOTH_SPP_UUID);
					String dataToSend = null;
					// The loop repeats while authentication has not yet answered or answered
					// "Reconnect"; any other answer leaves the loop and doConnect returns.
					while (mStopConnecting == false && (dataToSend == null || dataToSend.equals("Reconnect"))) {
						if (dataToSend != null && dataToSend.equals("Reconnect")) {
							//After reconnect we need to create the bluetooth socket again
							SIGNificantLog.d(DEBUG_TAG, "DoConnect again by reopening socket");
							mBluetoothSocket.close();
							mBluetoothSocket = serviceIdentifier.mBluetoothDevice.createRfcommSocketToServiceRecord(BLUETOOTH_SPP_UUID);
						}

						if (!mBluetoothSocket.isConnected()) {
							// Discovery is cancelled before connecting, since connect() runs while
							// a discovery may still be active.
							stopDiscovery(false);
							mBluetoothSocket.connect();

						}
						SIGNificantLog.d(DEBUG_TAG, "isConnected: " + mBluetoothSocket.isConnected());

						if (mBluetoothSocket.isConnected()) {
							mConnected = true;
							dataToSend = authenticate_V1(getHostName());
						}
					}

					// This return skips resetSetup, which only runs when mStopConnecting ends the
					// outer loop.
					return;
				} catch (IOException e) {
					// Each IOException closes the socket, uses one retry and waits one second; for
					// example, five failures take about five seconds before the problem solver is
					// shown.
					closeBluetoothSocket();
					retry--;
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e2) {
						e2.printStackTrace();
					}
					SIGNificantLog.w(DEBUG_TAG, "Cannot connect to bluetooth device, maybe try again!", e);
				}
			}
			if (AppContext.mCurrentActivity instanceof SOPDesktopActivity) {
				SOPDesktopActivity desktopActivity = (SOPDesktopActivity) AppContext.mCurrentActivity;
				desktopActivity.showProblemSolver(false);
			}
		}
		resetSetup();
	}

	@Override
	protected InputStream getInputStream() throws IOException {
		// Depends on mBluetoothSocket having been set by doConnect.
		return mBluetoothSocket.getInputStream();
	}

	@Override
	protected OutputStream getOutputStream() throws IOException {
		return mBluetoothSocket.getOutputStream();
	}

	@Override
	protected void socketDidDisconnect() {
		// After a drop, state is cleared, and the desktop screen starts a new connection only if
		// it allows reconnecting.
		resetSetup();
		stopUIRepresentationConnectingTo();
		closeBluetoothSocket();
		if (AppContext.mCurrentActivity instanceof SOPDesktopActivity) {
			SOPDesktopActivity desktopActivity = (SOPDesktopActivity) AppContext.mCurrentActivity;
			if (desktopActivity.mReconnectAllowed) {
				desktopActivity.onConnectClicked();
			}
		}
	}

	public void closeBluetoothSocket() {
		try {
			// The flag is cleared before closing, so it stays false even if a close below throws.
			mConnected = false;
			if (mBluetoothSocket != null) {
				mBluetoothSocket.getInputStream().close();
				mBluetoothSocket.getOutputStream().close();
				mBluetoothSocket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Service record UUID used to create every RFCOMM socket in doConnect; the server must publish
	 * the same value.
	 */
	private static final UUID BLUETOOTH_SPP_UUID = UUID.fromString("9E056B0A-9D79-40ED-9F44-6C8D11BEC18A");

}
