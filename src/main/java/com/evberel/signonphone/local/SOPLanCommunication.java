/*
 * Finds signing servers on the local network and holds the TCP link to the chosen one. findServers
 * runs two searches side by side: one thread listens for UDP multicast announcements, the other
 * uses Android DNS-SD discovery. Both add valid hits to the shared sServerIdentifiers list through
 * addServerIdentifier. connect polls that list until the wanted identifier shows up, then
 * doConnect opens a Socket and authenticates, and getInputStream/getOutputStream hand that
 * socket's streams to the base class. Failures and timeouts call connect again unless
 * mStopConnecting is set, while flags such as mFindServerPending and mConnected are shared across
 * these threads.
 */
package com.evberel.signonphone.local;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.signonphone.SOPFileHandler;
import com.evberel.signonphone.data.SOPServerIdentifier;
import com.evberel.ui.SOPCaptureSignature;
import com.evberel.ui.SOPDesktopActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class SOPLanCommunication extends SOPSocketCommunication
{
	/**
	 * Lazily created by sharedInstance on its first call; every caller then shares this one object
	 * and its socket fields.
	 */
	private static SOPLanCommunication sSOPLanCommunication;
	
	// member variables for WLAN support
	private final static int SOP_UDP_PORT 			= 5042;
	private final static String SOP_MULTICAST_IP 	= "224.5.6.7";
	private final static String SOP_SERVICE_TYPE 	= "_sop._tcp.";
	
	/**
	 * Exists only while a UDP listening window is open; closeUdpConnection and resetSetup close it
	 * and set it back to null.
	 */
	private MulticastSocket mClientSocket = null;
	private NsdManager mNsdManager = null;
	private NsdManager.DiscoveryListener mDiscoveryListener;
	/**
	 * Replaced by a fresh Socket on every "Reconnect" answer, so the streams returned below always
	 * come from the latest connection.
	 */
	private Socket mTCPSocket ;
	private static String DEBUG_TAG = "SOPLanCommunication";

	/** This is needed to have only one instance*/
	private SOPLanCommunication()
	{
	}
	
	/**
	 * Since there should only be on instance of this class we return it with a
	 * static method.
	 */
	public static SOPLanCommunication sharedInstance()
	{
		if (sSOPLanCommunication == null)
		{
			sSOPLanCommunication = new SOPLanCommunication();
		}

		return sSOPLanCommunication;
	}
	
	@Override
	@SuppressLint({"InlinedApi", "NewApi"})
	public void findServers() 
	{
		new Thread(new Runnable() 
		{
			@Override
			@SuppressLint("MissingPermission")
			public void run()
			{
				SIGNificantLog.d(DEBUG_TAG, "findServers: start");
				
				// The flag is checked and set on this worker thread and cleared by
				// closeUdpConnection or resetSetup, so a second call during an open window returns
				// at once.
				if (mFindServerPending)
				{
					SIGNificantLog.d(DEBUG_TAG, "findServers: already started");
					return;
				}
				mFindServerPending = true;

				if(sServerIdentifiers == null)
					sServerIdentifiers = new ArrayList<SOPServerIdentifier>();
				
				WifiManager wifiManager = null;
				WifiManager.MulticastLock multicastLock = null;
				try
				{
					mClientSocket = new MulticastSocket(SOP_UDP_PORT);
					// The receive timeout equals the whole window, so on a silent network receive
					// throws a timeout, the catch below ends the loop, and finally cleans up.
					mClientSocket.setSoTimeout(SOP_CONNECT_TIMEOUT * 1000);
					mClientSocket.joinGroup(InetAddress.getByName(SOP_MULTICAST_IP));
					
					wifiManager = (WifiManager) AppContext.mCurrentActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
					if (wifiManager != null)
					{
						// Android Wi-Fi usually filters multicast packets unless a MulticastLock
						// is held; the finally block releases it.
						multicastLock = wifiManager.createMulticastLock("multicastlock");
						if (multicastLock != null)
						{
							multicastLock.setReferenceCounted(true);
							SIGNificantLog.d(DEBUG_TAG, "findServers: Lock multicast");
							multicastLock.acquire();
						}
						else
							SIGNificantLog.e(DEBUG_TAG, "MulticastLock is null!", null);
					}
					else
						SIGNificantLog.e(DEBUG_TAG, "WifiManager is null!", null);
					
					// With SOP_CONNECT_TIMEOUT at 10, the loop accepts announcements for 10000 ms,
					// and one sender may be handled many times.
					long endTime = System.currentTimeMillis() + SOP_CONNECT_TIMEOUT * 1000;
					while (System.currentTimeMillis() < endTime)
					{
						// A fresh zeroed buffer for each packet means the bytes after a shorter
						// datagram are zero, so the scan below stops at the payload end; longer
						// datagrams are cut to 128 bytes.
						byte[] buf = new byte[128];
						DatagramPacket sopPacket = new DatagramPacket(buf, buf.length);
						mClientSocket.receive(sopPacket);
						
						// the message ends at the first zero byte
						int strLen;
						for(strLen=0; strLen<buf.length; strLen++)
						{
							if(buf[strLen] == 0)
								break;
						}
						String decodedString = new String(buf,0,strLen);
						SIGNificantLog.d(DEBUG_TAG, "findServers: Receive data: "+decodedString);
						// The string is empty when the first byte is zero.
						if(decodedString.length() != 0)
						{
							// The sender's IP and the payload text form the identifier, and only
							// those that parse as valid are added.
							SOPServerIdentifier sopServerIdentifier = new SOPServerIdentifier(sopPacket.getAddress().getHostAddress(), decodedString);
							if(sopServerIdentifier.mValidServiceIdentifier)
								addServerIdentifier(sopServerIdentifier, false);
						}
						else
							SIGNificantLog.e(DEBUG_TAG, "findServers: No message received from UDP", null);
					}
				}
				catch (Exception e)
				{ 
					// do nothing
				}
				finally
				{
					if (multicastLock != null)
						multicastLock.release();
					closeUdpConnection();
				}
			}
		}).start();
		
		
		// Any discovery still tied to the old listener is stopped before
		// initializeDiscoveryListener replaces mDiscoveryListener.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					stopServiceDiscovery();
					mNsdManager = (NsdManager) AppContext.mCurrentActivity.getSystemService(Context.NSD_SERVICE);
					
					initializeDiscoveryListener();
					try
					{
						mNsdManager.discoverServices(SOP_SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
				catch (Exception e)
				{
					// do nothing
				}
			}
		}).start();
		
		AppContext.mCurrentActivity.runOnUiThread(new Runnable() 
		{
			@Override
			public void run()
			{
				// new Handler() binds to the calling thread's looper, so it is created inside
				// runOnUiThread; discovery is stopped after SOP_SEARCH_SERVICE_TIMEOUT seconds.
				new Handler().postDelayed(new Runnable() 
				{
					@Override
					public void run()
					{
						stopServiceDiscovery();
					}
				}, SOP_SEARCH_SERVICE_TIMEOUT * 1000);
			}
		});
	}
	
	@SuppressLint("NewApi")
	private class MyResolveListener implements NsdManager.ResolveListener 
	{
		@Override
		public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode)
		{
			SIGNificantLog.e(DEBUG_TAG, "Resolve failed" + errorCode, null);
		}

		@Override
		public void onServiceResolved(NsdServiceInfo serviceInfo)
		{
			SIGNificantLog.d(DEBUG_TAG, "Resolve Succeeded. " + serviceInfo);
			
			// Service name and type are joined into the string the identifier parses, for example
			// name "Desk" with type "_sop._tcp." gives "Desk_sop._tcp.".
			SOPServerIdentifier sopServerIdentifier = new SOPServerIdentifier(serviceInfo.getHost().getHostAddress(), serviceInfo.getServiceName()+serviceInfo.getServiceType());
			if(sopServerIdentifier.mValidServiceIdentifier)
				addServerIdentifier(sopServerIdentifier, false);
		}
	}
	
	@SuppressLint("NewApi")
	private void initializeDiscoveryListener()
	{
		mDiscoveryListener = new NsdManager.DiscoveryListener()
		{
			// Called as soon as service discovery begins.
			@Override
			public void onDiscoveryStarted(String regType)
			{
				SIGNificantLog.d(DEBUG_TAG, "Service discovery started");
			}

			@Override
			public void onServiceFound(NsdServiceInfo service)
			{
				SIGNificantLog.d(DEBUG_TAG, "Service discovery success" + service);
				// A type that does not match is only logged; the service is still resolved.
				if (!service.getServiceType().equals(SOP_SERVICE_TYPE))
				{
					SIGNificantLog.d(DEBUG_TAG, "Unknown Service Type: " + service.getServiceType());
				}
				
				mNsdManager.resolveService(service, new MyResolveListener());
			}

			@Override
			public void onServiceLost(NsdServiceInfo service)
			{
				SIGNificantLog.d(DEBUG_TAG, "service lost" + service);
			}

			@Override
			public void onDiscoveryStopped(String serviceType)
			{
				SIGNificantLog.d(DEBUG_TAG, "Discovery stopped: " + serviceType);
			}

			@Override
			public void onStartDiscoveryFailed(String serviceType, int errorCode)
			{
				SIGNificantLog.e(DEBUG_TAG, "Discovery failed: Error code:" + errorCode, null);
			}

			@Override
			public void onStopDiscoveryFailed(String serviceType, int errorCode)
			{
				SIGNificantLog.e(DEBUG_TAG, "Discovery failed: Error code:" + errorCode, null);
			}
		};
	}
	
	@SuppressLint("NewApi")
	public void stopServiceDiscovery()
	{
		if(mNsdManager != null)
		{
			try 
			{
				// Exceptions are swallowed, for example when the listener was never registered or
				// is already stopped.
				mNsdManager.stopServiceDiscovery(mDiscoveryListener);
			} 
			catch (Exception e) 
			{
				// do nothing
			}
		}
	}
	
	@Override
	public void disconnect()
	{
		super.disconnect();
		closeUdpConnection();
	}
	
	@SuppressLint("NewApi")
	public void closeUdpConnection()
	{
		try
		{
			// Cleared before the socket is closed, so a failed close still lets the next
			// findServers start.
			mFindServerPending = false;
			if (mClientSocket != null)
			{
				mClientSocket.leaveGroup(InetAddress.getByName(SOP_MULTICAST_IP));
				mClientSocket.close();
				mClientSocket = null;
			}
		}
		catch (Exception e)
		{
			// do nothing
		}
		finally
		{
			// Runs whether or not closing succeeded, so server lists on screen are refreshed in
			// every case.
			updateTableViews(true);
		}
	}

	@Override
	protected void resetSetup()
	{
		mFindServerPending = false;
		mConnected = false;

		if (mClientSocket != null)
			mClientSocket.close();
		mClientSocket = null;
		
		// Any partly received data is dropped, and an open signature view is closed because the
		// session is gone.
		sByteBuffer = null;
		// refresh
		Activity activity = AppContext.mCurrentActivity;
		if(activity instanceof SOPCaptureSignature)
			((SOPCaptureSignature)activity).closeSignatureView();
	}
	
	@Override
	public void removeAll()
	{
		// Keeps every non-WLAN entry and swaps in a new list instead of removing in place; a null
		// list is left as it is.
		if(sServerIdentifiers == null)
			return;
		List<SOPServerIdentifier> itemList = new ArrayList<SOPServerIdentifier>();
		for(int i=0; i<sServerIdentifiers.size(); i++)
		{
			if(sServerIdentifiers.get(i).getType() != SOPServerIdentifier.ServerIdentifierType.WLAN)
				itemList.add(sServerIdentifiers.get(i));
		}
		SOPLocalCommunication.sServerIdentifiers = itemList;
	}
	
	@Override
	public void connect(final SOPServerIdentifier serviceIdentifier) 
	{
		new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{			
				if(mConnected)
					SIGNificantLog.e(DEBUG_TAG, "connect: Already connected", null);

				// Remove all WLAN connections
				removeAll();
				// look for servers
				findServers();
				
				// With SOP_CONNECT_TIMEOUT at 10 there are 5 steps, and each sleep lasts 10000 / 5
				// = 2000 ms, so the search takes about the whole timeout.
				float steps = SOP_CONNECT_TIMEOUT * 0.5f;
				float countSteps = steps;
				while(countSteps != 0 && !mStopConnecting)
				{
					SIGNificantLog.d(DEBUG_TAG, "Searching clients...");
					if(sServerIdentifiers != null)
					{
						for(int i=0; i<sServerIdentifiers.size(); i++)
						{
							SOPServerIdentifier SOPServerIdentifier = sServerIdentifiers.get(i);
							if(SOPServerIdentifier.equals(serviceIdentifier))
							{
								// Both searches are stopped and the match is saved to file before
								// the TCP connect, so discovery does not keep running during the
								// session.
								stopServiceDiscovery();
								closeUdpConnection();
								SOPFileHandler.saveServiceIdentifierToFile(SOPServerIdentifier);							
								doConnect(SOPServerIdentifier);
								return;
							}
						}
					}
					
					try
					{
						long discoveryLongDelay = (int) (SOP_CONNECT_TIMEOUT * 1000 / steps);
						Thread.sleep(discoveryLongDelay);
					} 
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					
					countSteps--;
				}

				// On timeout the problem solver is shown, then connect starts a new search thread
				// unless the user stopped connecting, in which case everything is torn down.
				Activity act = AppContext.mCurrentActivity;
				if(act instanceof SOPDesktopActivity)
					((SOPDesktopActivity)act).showProblemSolver(true);
				
				mConnected = false;
				if(!mStopConnecting)
				{
					resetSetup();
					connect(serviceIdentifier);
				}
				else
					disconnect();
			}
		}).start();
	}

	private void doConnect(SOPServerIdentifier sopServerIdentifier)
	{
		if(mStopConnecting)
		{
			resetSetup();
			return;
		}
		try 
		{
			String hostAddress = sopServerIdentifier.getHostName();
			// The service text must be a decimal port; anything else throws, and the catch below
			// starts connect again.
			int port = Integer.parseInt(sopServerIdentifier.getService());
			SIGNificantLog.d(DEBUG_TAG, "Connect to host: " + hostAddress + " and port: " + port);
			InetSocketAddress service_endpoint_address=new InetSocketAddress(hostAddress,port);

			mTCPSocket = new Socket();
			String status = null;
			// repeat while authentication has not run yet or asks for a reconnect
			while (!mStopConnecting && (status == null || status.equals("Reconnect")))
			{
				if(status != null && status.equals("Reconnect"))   // reconnect sockets if needed
				{
					SIGNificantLog.e(DEBUG_TAG, "DoConnect again by reopening socket", null);

					// A closed java.net.Socket cannot be connected again, so a "Reconnect" answer
					// closes the socket, and with it both streams, and starts over with a fresh Socket.
					mTCPSocket.close();
					
					mTCPSocket = new Socket();
				}
				
				// The connect timeout is given in milliseconds; an already connected socket is
				// reused for a repeated authentication.
				if(!mTCPSocket.isConnected())
					mTCPSocket.connect(service_endpoint_address, SOP_CONNECT_TIMEOUT*1000);
				SIGNificantLog.d(DEBUG_TAG, "isConnected: "+ mTCPSocket.isConnected());
				mConnected = mTCPSocket.isConnected();
				
				// Any answer other than "Reconnect" (and not null) ends the loop and leaves the
				// socket open for the base class.
				status = authenticate_V1(getHostName());
			}
		}
		catch (Exception e)
		{
			// Any failure, including a refused connect or a bad port, closes the socket and
			// restarts the whole search through connect.
			if (mTCPSocket != null)
			{
				try
				{
					mTCPSocket.close();
				}
				catch (IOException closeException)
				{
					// do nothing
				}
			}
			connect(sopServerIdentifier);	
			Activity act = AppContext.mCurrentActivity;
			if(act instanceof SOPDesktopActivity)
				((SOPDesktopActivity)act).showProblemSolver(true);
		}
	}
	
	@Override
	protected void socketDidDisconnect()
	{
		// resetSetup clears the flags first, then the socket's streams and the socket are closed,
		// and only then may the desktop screen start a new connection.
		resetSetup();
		stopUIRepresentationConnectingTo();

		try
		{
			mConnected = false;
			if (mTCPSocket != null && mTCPSocket.isConnected())
			{
				mTCPSocket.getInputStream().close();
				mTCPSocket.getOutputStream().close();
				mTCPSocket.close();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		Activity activity = AppContext.mCurrentActivity;
		if(activity instanceof SOPDesktopActivity)
		{
			// A new connection is started through the screen's own connect action only when that
			// screen allows it.
			if(((SOPDesktopActivity)activity).mReconnectAllowed)
				((SOPDesktopActivity)activity).onConnectClicked();
		}
	}

	@Override
	protected InputStream getInputStream() throws IOException
	{
		// Valid only after doConnect has created mTCPSocket; before that the field is null.
		return mTCPSocket.getInputStream();
	}

	@Override
	protected OutputStream getOutputStream() throws IOException
	{
		return mTCPSocket.getOutputStream();
	}
}
