package com.evberel.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.evberel.handler.AppLockHandler;
import com.evberel.handler.DialogHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.signature_sdk.R;
import com.evberel.signonphone.ClientArrayAdapter;
import com.evberel.signonphone.SOPFileHandler;
import com.evberel.signonphone.data.SOPServerIdentifier;
import com.evberel.signonphone.local.SOPBluetoothCommunication;
import com.evberel.signonphone.local.SOPLanCommunication;
import com.evberel.signonphone.local.SOPLocalCommunication;
import com.evberel.signonphone.local.SOPSocketCommunication;

import java.util.ArrayList;
import java.util.List;

/**
 * SignOnPhone with a desktop client: lists the clients found on the WLAN (UDP announcement and
 * DNS-SD) and the Bluetooth devices (paired and found by a scan), connects to the chosen one and,
 * once the client accepted the phone, opens SOPCaptureSignature, which fetches the signing tasks
 * over that connection. A lost connection is set up again while mReconnectAllowed holds.
 *
 * Taps: a WLAN client or paired device connects; a found device is paired; the "found devices"
 * header searches again; the "start Bluetooth" entry asks to switch Bluetooth on. A long tap on a
 * paired device offers to unpair it (dialog 103).
 */
public class SOPDesktopActivity extends AppCompatActivity
{
	private static final String DEBUG_TAG = "SOPDesktopActivity";
	private static final int REQUEST_ENABLE_BLUETOOTH = 0;
	private static final int REQUEST_CAPTURE = 1;

	/** Cleared when the client rejected the phone or the user disconnected. */
	public boolean mReconnectAllowed = false;

	private SOPServerIdentifier mServerIdentifier;
	private ClientArrayAdapter mWlanAdapter;
	private ClientArrayAdapter mBluetoothAdapter;
	private TextView mStatusText;
	private TextView mProblemSolverText;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		AppContext.mCurrentActivity = this;
		setTitle(R.string.signonphone_ActionBarTitleDesktop);

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		mStatusText = new TextView(this);
		mStatusText.setVisibility(View.GONE);
		mProblemSolverText = new TextView(this);
		mProblemSolverText.setVisibility(View.GONE);
		ListView wlanList = new ListView(this);
		ListView bluetoothList = new ListView(this);
		root.addView(mStatusText);
		root.addView(mProblemSolverText);
		root.addView(wlanList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
		root.addView(bluetoothList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
		setContentView(root);

		mWlanAdapter = new ClientArrayAdapter(true);
		mBluetoothAdapter = new ClientArrayAdapter(false);
		wlanList.setAdapter(mWlanAdapter);
		bluetoothList.setAdapter(mBluetoothAdapter);
		updateTableViews(false);

		wlanList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				connectTo(mWlanAdapter.mServerIdentifiers.get(position));
			}
		});
		bluetoothList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				onBluetoothItemClicked(mBluetoothAdapter.mServerIdentifiers.get(position));
			}
		});
		bluetoothList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				SOPServerIdentifier identifier = mBluetoothAdapter.mServerIdentifiers.get(position);
				if (identifier.getType() != SOPServerIdentifier.ServerIdentifierType.BluetoothPaired)
					return false;
				Bundle args = new Bundle();
				args.putParcelable("unpair_device", identifier);
				showDialog(103, args);
				return true;
			}
		});

		// the client connected last is connected again
		mServerIdentifier = SOPFileHandler.getServiceIdentifierFromFile();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		AppContext.mCurrentActivity = this;
		PermissionsHandler.sharedInstance().showPermissionDialogIfNeeded(this, true);

		SOPLanCommunication.sharedInstance().findServers();
		if (isBluetoothScanAllowed())
			loadBluetoothDevices();
		else
			PermissionsHandler.sharedInstance().requestBluetoothPermissions(false);
		updateTableViews(false);
	}

	/** The permission a Bluetooth scan needs on this Android version. */
	private boolean isBluetoothScanAllowed()
	{
		PermissionsHandler handler = PermissionsHandler.sharedInstance();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			return handler.isPermissionAlreadyGranted(this, Manifest.permission.BLUETOOTH_SCAN)
					&& handler.isPermissionAlreadyGranted(this, Manifest.permission.BLUETOOTH_CONNECT);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			return handler.isPermissionAlreadyGranted(this, Manifest.permission.ACCESS_FINE_LOCATION);
		return handler.isPermissionAlreadyGranted(this, Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	/** Lists the paired devices and starts a scan for others. */
	public void loadBluetoothDevices()
	{
		SOPBluetoothCommunication bluetooth = SOPBluetoothCommunication.sharedInstance();
		bluetooth.findServers();
		boolean searching = bluetooth.searchAvailableDevices();
		mBluetoothAdapter.mSearchButtonClicked = searching;
		updateTableViews(false);
	}

	/** The Bluetooth scan ended. */
	public void stopSearchingDevices()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				mBluetoothAdapter.mSearchButtonClicked = false;
				mBluetoothAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Shows the servers found so far. clear: a search has ended, so its busy state goes.
	 */
	public void updateTableViews(final boolean clear)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				List<SOPServerIdentifier> servers = SOPLocalCommunication.sServerIdentifiers != null
						? new ArrayList<SOPServerIdentifier>(SOPLocalCommunication.sServerIdentifiers)
						: new ArrayList<SOPServerIdentifier>();
				if (clear)
					mBluetoothAdapter.mSearchButtonClicked = false;
				mWlanAdapter.setSOPServerIdentifiers(servers);
				mBluetoothAdapter.setSOPServerIdentifiers(servers);
				mWlanAdapter.notifyDataSetChanged();
				mBluetoothAdapter.notifyDataSetChanged();
			}
		});
	}

	private void onBluetoothItemClicked(SOPServerIdentifier identifier)
	{
		if (identifier.mHeaderType == SOPServerIdentifier.HeaderType.FoundDevices)
			loadBluetoothDevices();
		else if (identifier.mHeaderType == SOPServerIdentifier.HeaderType.StartBluetooth)
			SOPBluetoothCommunication.sharedInstance().findServers();
		else if (identifier.getType() == SOPServerIdentifier.ServerIdentifierType.BluetoothFound)
			SOPBluetoothCommunication.sharedInstance().sendPairRequest(identifier);
		else if (identifier.getType() == SOPServerIdentifier.ServerIdentifierType.BluetoothPaired)
			connectTo(identifier);
	}

	private SOPSocketCommunication communicationFor(SOPServerIdentifier identifier)
	{
		if (identifier.getType() == SOPServerIdentifier.ServerIdentifierType.WLAN)
			return SOPLanCommunication.sharedInstance();
		return SOPBluetoothCommunication.sharedInstance();
	}

	private void connectTo(SOPServerIdentifier identifier)
	{
		if (identifier == null || identifier.mHeaderType != null)
			return;
		SIGNificantLog.d(DEBUG_TAG, "connect to " + identifier.getDisplayName());
		mServerIdentifier = identifier;
		onConnectClicked();
	}

	/** Connects (again) to the chosen client. */
	public void onConnectClicked()
	{
		if (mServerIdentifier == null)
			return;
		mReconnectAllowed = true;
		final SOPServerIdentifier identifier = mServerIdentifier;
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				mProblemSolverText.setVisibility(View.GONE);
				mStatusText.setText(getString(R.string.signonphone_TextViewConnectedToClient, identifier.getDisplayName()));
				mStatusText.setVisibility(View.VISIBLE);
			}
		});
		SOPSocketCommunication communication = communicationFor(identifier);
		communication.setStopConnecting(false);
		communication.connect(identifier);
	}

	/** Connecting takes long: tells the user what to check (WLAN or Bluetooth). */
	public void showProblemSolver(final boolean wlan)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				mProblemSolverText.setText(wlan ? R.string.signonphone_dialog_text_cannot_connect : R.string.signonphone_dialog_text_not_paired);
				mProblemSolverText.setVisibility(View.VISIBLE);
			}
		});
	}

	/** Connecting ended (failed, rejected or disconnected). */
	public void stopUIRepresentationConnectingTo()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				mStatusText.setVisibility(View.GONE);
			}
		});
	}

	/** The client accepted the phone: the signing screen asks it for tasks over this connection. */
	public void startGetSignTask()
	{
		if (mServerIdentifier == null)
			return;
		stopUIRepresentationConnectingTo();
		Intent intent = new Intent(this, SOPCaptureSignature.class);
		intent.putExtra(AbstractSOPCaptureSignature.BUNDLE_SERVER_IDENTIFIER, mServerIdentifier);
		intent.putExtra("has_description", false);
		startActivityForResult(intent, REQUEST_CAPTURE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		AppContext.mCurrentActivity = this;
		if (requestCode == REQUEST_ENABLE_BLUETOOTH && resultCode == RESULT_OK)
			loadBluetoothDevices();
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args)
	{
		return DialogHandler.getInstance().onCreateDialog(id, args);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		PermissionsHandler.sharedInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onUserInteraction()
	{
		super.onUserInteraction();
		AppLockHandler.updateSession();
	}

	@Override
	public void onBackPressed()
	{
		// leaving the screen ends searching and connecting
		mReconnectAllowed = false;
		SOPLanCommunication lan = SOPLanCommunication.sharedInstance();
		SOPBluetoothCommunication bluetooth = SOPBluetoothCommunication.sharedInstance();
		lan.setStopConnecting(true);
		bluetooth.setStopConnecting(true);
		lan.stopServiceDiscovery();
		bluetooth.stopDiscovery(false);
		super.onBackPressed();
	}
}
