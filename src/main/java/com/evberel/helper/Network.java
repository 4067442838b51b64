/*
 * Reports the device's connection state and type through the system connectivity service, reads
 * the Wi-Fi name, and checks whether a host is reachable by running the system ping binary. Every
 * method reads the service from the shared application context, so that context must be set before
 * any call. For a ping, ping() wraps a PingTask in a PingThread. pingHost then sets the host and
 * calls run() directly, so the ping runs on the caller's thread. Only after it finishes does
 * pingHost read the task's reachable flag.
 */
package com.evberel.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class Network
{
	public static final String GOOGLE_COM = "www.google.com";
	public static final String GOOGLE_DNS_IP = "8.8.8.8";
	public static final String ANYCAST_IP = "4.2.2.1";

	@SuppressLint("NewApi")
	public static boolean isNetworkAvailable()
	{
		// Collects the info for every network first and then takes the first one that is connected
		// over Wi-Fi, mobile or Ethernet; null entries are skipped, and an empty network array
		// falls through to false.
		ConnectivityManager connectivityManager = (ConnectivityManager) AppContext.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		ArrayList<NetworkInfo> listOfNetworkInfos = new ArrayList<NetworkInfo>();
		android.net.Network allNetworks[] = connectivityManager.getAllNetworks();

		NetworkInfo networkInfo = null;
		android.net.Network network = null;

		for (int i = 0; i < allNetworks.length; i++)
		{
			network = allNetworks[i];
			networkInfo = connectivityManager.getNetworkInfo(network);
			listOfNetworkInfos.add(networkInfo);
		}
		
		try
		{
			for(NetworkInfo info : listOfNetworkInfos)
			{
				if(info != null &&
						(info.getType() == ConnectivityManager.TYPE_WIFI
								|| info.getType() == ConnectivityManager.TYPE_MOBILE
								|| info.getType() == ConnectivityManager.TYPE_ETHERNET) 
						&& info.isConnected())
				{
					return true;
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			SIGNificantLog.w("Is network available check crashed", e);
		}

		SIGNificantLog.w("Device is to no network connected");
		return false;
	}
	
	public static boolean currentlyUsesWifi()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) AppContext.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = null;
		
		// Only the active network is checked, so this is false while Wi-Fi is connected but
		// another network is active.
		networkInfo = connectivityManager.getActiveNetworkInfo();
		if(networkInfo != null)
		{
			if(networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
			{
				return true;
			}
		}
		
		return false;
	}
	
	public static boolean currentlyUsesMobile()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) AppContext.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = null;
		
		networkInfo = connectivityManager.getActiveNetworkInfo();
		if(networkInfo != null)
		{
			if(networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
			{
				return true;
			}
		}
		
		return false;
	}
	
	public static boolean currentlyUsesEthernet()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) AppContext.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = null;
		
		networkInfo = connectivityManager.getActiveNetworkInfo();
		if(networkInfo != null)
		{
			if(networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET)
			{
				return true;
			}
		}
		
		return false;
	}
	
	public static boolean isWifiConnected()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) AppContext.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiInfo = null;

		wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifiInfo != null && wifiInfo.isConnected())
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	@SuppressLint("MissingPermission")
	public static String getWifiName()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) AppContext.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		String wifiNameString = null;
		NetworkInfo wifiInfo = null;

		wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifiInfo != null)
		{
			// Double quotes are stripped from the extra info, so a value of "Office" with quotes
			// becomes Office; the result is null when there is no Wi-Fi info or no extra info.
			wifiNameString = wifiInfo.getExtraInfo();
			if (wifiNameString != null)
			{
				wifiNameString = wifiNameString.replaceAll("\"", "");
			}
		}

		return wifiNameString;
	}

	public static boolean ping(String hostname)
	{
		// The result comes back synchronously because pingHost runs the task on this thread; a
		// host that cannot be pinged, or a failure to start ping, both give false.
		PingThread ping = new PingThread(new PingTask());
		if (ping.pingHost(hostname) == true)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	private static class PingThread extends Thread
	{
		private PingTask task;

		public PingThread(PingTask task)
		{
			this.task = task;
		}

		public boolean pingHost(String host)
		{
			if (task == null)
			{
				task = new PingTask();
			}

			task.setHost(host);

			// run() is called directly rather than start(), so the ping completes before
			// isReachable is read; with start() the flag would most likely still be false.
			run();
			return task.isReachable();
		}

		@Override
		public void run()
		{
			super.run();
			if (task != null)
			{
				task.run();
			}
		}

	}

	private static class PingTask implements Runnable
	{

		/**
		 * Stays false until a ping finishes with exit code 0, and is also left unchanged when
		 * starting or waiting on the process throws.
		 */
		private boolean reachable = false;
		private String host = "www.google.com";

		@Override
		public void run()
		{
			runPing();
		}

		public void runPing()
		{
			try
			{
				// The -c 1 -w 1 options send one packet with a one-second deadline, so the ping
				// normally ends on its own.
				String command = "/system/bin/ping -c 1 -w 1 " + host;
				Runtime servingRuntime = null;
				Process process = null;

				try
				{
					servingRuntime = Runtime.getRuntime();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				if (servingRuntime != null)
				{
					process = servingRuntime.exec(command);
				}
				else
				{
					// Fall-back
					ProcessBuilder servingProcessBuilder = new ProcessBuilder();
					servingProcessBuilder.command(command);
					servingProcessBuilder.redirectErrorStream(false);
					process = servingProcessBuilder.start();
				}

				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				{
					// From Android O the wait is capped at 1500 ms, and a process still running
					// then counts as unreachable; older versions block in waitFor until ping
					// exits.
					boolean finished = process.waitFor(1500, TimeUnit.MILLISECONDS);
					if (finished)
						reachable = (process.exitValue() == 0);
					else
						reachable = false;
				}
				else
					reachable = (process.waitFor() == 0);

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

		}

		public boolean isReachable()
		{
			return reachable;
		}

		public void setHost(String host)
		{
			this.host = host;
		}

	}
}
