/*
 * Feeds an Android list with SignOnPhone servers: either WLAN servers or Bluetooth devices, fixed
 * at construction. setSOPServerIdentifiers keeps only the entries of the adapter's kind and sorts
 * them. For the Bluetooth list it also inserts header rows, and it stores the result in
 * mServerIdentifiers together with flags for the device groups it saw. getView then draws each row
 * from that list and the public flags, restyling recycled views as grey header rows, a
 * start-Bluetooth row or a device row with its connection icon. The constructor must run while
 * AppContext holds the current activity and resources.
 */
package com.evberel.signonphone;

import android.Manifest;
import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evberel.helper.AppContext;
import com.evberel.helper.Network;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.signature_sdk.R;
import com.evberel.signonphone.data.SOPServerIdentifier;
import com.evberel.signonphone.data.SOPServerIdentifier.HeaderType;
import com.evberel.signonphone.data.SOPServerIdentifier.ServerIdentifierType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class is responsible for displaying a list of signonphone clients.
 *
 */
@SuppressLint("NewApi")
public class ClientArrayAdapter extends BaseAdapter
{
    /**
     * Fixed once in the constructor; decides both which icons are decoded and which identifiers
     * setSOPServerIdentifiers keeps.
     */
    private boolean mForWlanList = false;
    /**
     * Background of a freshly inflated row, captured before any restyling so that non-header rows
     * can get it back after a recycled view was painted grey as a header; overwritten on each new
     * inflation.
     */
    private Drawable mDefaultDrawable = null;

    private LayoutInflater mInflater = null;

    /**
     * Only the WLAN and Ethernet icons are decoded for the WLAN list, and only the Bluetooth icon
     * otherwise; the icons not decoded stay null.
     */
    private Bitmap mIconWlan;
    private Bitmap mIconEthernet;
    private Bitmap mIconBluetooth;
    
    /**
     * Rows in display order, header rows included; rebuilt by setSOPServerIdentifiers and null
     * until that first runs, in which case getCount reports 0.
     */
    public List<SOPServerIdentifier> mServerIdentifiers;
    /**
     * Read by getView for the FoundDevices header: true shows the searching text with a visible
     * progress bar, and this takes precedence over found devices.
     */
    public boolean mSearchButtonClicked = false;
    /**
     * Set by setSOPServerIdentifiers when its latest input held at least one found or paired
     * Bluetooth device respectively; reset at the start of every call.
     */
    public boolean mBluetoothDevicesFound = false;
    public boolean mBluetoothPairedFound = false;

    /**
     * Constructor.
     *
     * @param serverIdentifiers List of server identifiers.
     * @param forWlanList Set if this adapter is used for the wlan list.
     */
    public ClientArrayAdapter(List<SOPServerIdentifier> serverIdentifiers, boolean forWlanList)
    {
    	// Delegates first so the inflater and icons exist before the list is built.
    	this(forWlanList);
    	setSOPServerIdentifiers(serverIdentifiers);
    }

    /**
     * Constructor.
     *
     * @param forWlanList Set if this adapter is used for the wlan list.
     */
    public ClientArrayAdapter(boolean forWlanList)
    {
        // Every later row inflation uses the activity that AppContext held when this ran.
        mInflater = LayoutInflater.from(AppContext.mCurrentActivity);
        
        this.mForWlanList = forWlanList;
        
        if(forWlanList)
        {
            mIconWlan = BitmapFactory.decodeResource(AppContext.mResources, R.drawable.ic_sop_client_wlan);
            mIconEthernet = BitmapFactory.decodeResource(AppContext.mResources, R.drawable.ic_sop_client_ethernet);
        }
        else
        {
        	mIconBluetooth = BitmapFactory.decodeResource(AppContext.mResources, R.drawable.ic_sop_client_bluetooth);
        }
    }
    
    /**
     * Sets the SOPServerIdentifiers shown by this adapter.
     * 
     * @param serverIdentifiers List of specific SOPServerIdentifiers to show.
     */
    public void setSOPServerIdentifiers(List<SOPServerIdentifier> serverIdentifiers)
    {
    	// A null list is treated as empty; for the Bluetooth list this still yields the
    	// FoundDevices header row on its own.
    	if(serverIdentifiers == null)
    	{
    		serverIdentifiers = new ArrayList<SOPServerIdentifier>();
    	}
    	
    	if(mServerIdentifiers == null)
    	{
    		mServerIdentifiers = new ArrayList<SOPServerIdentifier>();
    	}
    	
    	List<SOPServerIdentifier> pairedBtDevices = new ArrayList<SOPServerIdentifier>();
        List<SOPServerIdentifier> foundBtDevices = new ArrayList<SOPServerIdentifier>();
        List<SOPServerIdentifier> wlanServers = new ArrayList<SOPServerIdentifier>();
        
        this.mBluetoothPairedFound = false;
        this.mBluetoothDevicesFound  = false;
        
        boolean startBluetoothFound = false;
        
        // Null entries are skipped; each other entry goes to the bucket matching its type, and the
        // flags record which Bluetooth groups occurred.
        for(int i = 0; i < serverIdentifiers.size(); i++)
        {
        	SOPServerIdentifier currentIdentifier = serverIdentifiers.get(i);
        	
        	if(currentIdentifier != null)
        	{
        		switch (currentIdentifier.getType())
        		{
		        	case WLAN :
		        		wlanServers.add(currentIdentifier);
		        		break;
		        	case BluetoothFound :
		        		this.mBluetoothDevicesFound = true;
		        		foundBtDevices.add(currentIdentifier);
		        		break;
		        	case BluetoothPaired :
		        		this.mBluetoothPairedFound = true;
		        		pairedBtDevices.add(currentIdentifier);
		        		break;
        		}
        	}
        	
        	// A StartBluetooth header anywhere in the input replaces the whole Bluetooth list with
        	// that single row, and all devices are dropped.
        	if(currentIdentifier != null && currentIdentifier.mHeaderType == SOPServerIdentifier.HeaderType.StartBluetooth)
        	{
        		startBluetoothFound = true;
        	}
        }
        
        // Each group is sorted separately by SOPServerIdentifier's natural ordering, so the groups
        // keep their fixed order relative to each other.
        Collections.sort(wlanServers);
        Collections.sort(pairedBtDevices);
        Collections.sort(foundBtDevices);
        
        this.mServerIdentifiers.clear();
        
        // The WLAN list keeps only WLAN entries and swaps in the new list object; the Bluetooth
        // list never shows WLAN entries.
        if(mForWlanList)
        {
        	this.mServerIdentifiers = wlanServers;
        }
        else if(startBluetoothFound)
        {
        	if(this.mServerIdentifiers.contains(HeaderType.StartBluetooth) == false)
        	{
        		this.mServerIdentifiers.add(new SOPServerIdentifier(HeaderType.StartBluetooth));
        	}
        }
        else 
        {
        	// Example: paired [B, A] and found [C] give the rows PairedDevice header, A, B,
        	// FoundDevices header, C. Without paired devices the first header is left out, but the
        	// FoundDevices header is always added so getView can show the searching, empty or
        	// missing-permission text.
        	if(mBluetoothPairedFound)
        	{
        		this.mServerIdentifiers.add(new SOPServerIdentifier(HeaderType.PairedDevice));
        	}
        	
            this.mServerIdentifiers.addAll(pairedBtDevices);
            this.mServerIdentifiers.add(new SOPServerIdentifier(HeaderType.FoundDevices));
            this.mServerIdentifiers.addAll(foundBtDevices);
        }
    }

    @Override
    public int getCount()
    {
    	return mServerIdentifiers == null ? 0 : mServerIdentifiers.size();
    }

    /**
     * Returns the position itself, boxed, not the identifier at that position.
     */
    @Override
    public Object getItem(int position)
    {
        return position;
    }
    
    @Override
    public long getItemId(int position)
    {
        return position;
    }
    
    /**
     * Caches the child views of one row as the row's tag, so recycled rows skip findViewById.
     */
    static class ViewHolder
    {
        View root;
        TextView text;
        ImageView icon;
        ProgressBar progressBar;
    }
    
    @SuppressLint("InflateParams")
	@Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View vi = convertView;
        ViewHolder holder = null;
        
        // New rows are inflated and have their child views cached; recycled rows reuse the holder
        // stored in their tag.
        if (convertView == null) 
        {
            vi = mInflater.inflate(R.layout.signonphone_listlayout_with_image, null);
            
            holder = new ViewHolder();
            holder.root = vi.findViewById(R.id.sop_list_client_root);
            mDefaultDrawable = holder.root.getBackground();
            holder.text = (TextView) vi.findViewById(R.id.text);
            holder.icon = (ImageView) vi.findViewById(R.id.icon);
            holder.progressBar = (ProgressBar) vi.findViewById(R.id.progressbar_header);
            vi.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) vi.getTag();
        }
        
        // Position must be below getCount(). Every branch below resets text, icon, progress bar,
        // margins, padding, colour and background, because a recycled view may still carry the
        // styling of another row kind.
        SOPServerIdentifier serverIdentifier = mServerIdentifiers.get(position);
        HeaderType headerType = serverIdentifier.mHeaderType;
        
		if(headerType != null && headerType == HeaderType.FoundDevices)
        {
            if (mBluetoothDevicesFound && mSearchButtonClicked == false)
            {
                holder.text.setText(AppContext.mResources.getString(R.string.signonphone_list_button_available_devices));
                holder.progressBar.setVisibility(View.GONE);
            }
            else if(mSearchButtonClicked == true)
            {
            	holder.text.setText(AppContext.mResources.getString(R.string.signonphone_list_button_search_available_devices));
                holder.progressBar.setVisibility(View.VISIBLE);
            }
            else
            {
            	// we have to check all different options of possible permissions
            	if((Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && PermissionsHandler
            			.sharedInstance().isPermissionAlreadyGranted(AppContext.mContext, Manifest.permission.ACCESS_COARSE_LOCATION))
        			|| ((Build.VERSION.SDK_INT == Build.VERSION_CODES.Q || Build.VERSION.SDK_INT == Build.VERSION_CODES.R) && PermissionsHandler
        				.sharedInstance().isPermissionAlreadyGranted(AppContext.mContext, Manifest.permission.ACCESS_FINE_LOCATION))
            		|| (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && PermissionsHandler
            			.sharedInstance().isPermissionAlreadyGranted(AppContext.mContext, Manifest.permission.BLUETOOTH_SCAN)))
    			{
	            	// Reached when no search runs and no device was found. The empty text is shown
	            	// only if the permission needed for the SDK level is granted: coarse location
	            	// up to Android 9, fine location on 10 and 11, Bluetooth scan from 12 on.
	            	holder.text.setText(AppContext.mResources
	            			.getString(R.string.signonphone_list_button_no_available_devices));
            	}
	            // here, a permission is missing
            	else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
	            {
            		// On Android 12 and later the missing permission is Bluetooth scanning; below
            		// that it is location.
            		holder.text.setText(AppContext.mResources
	            			.getString(R.string.signonphone_TextViewNoBluetoothPermission));
	           	}
	            else
	            {
	            	holder.text.setText(AppContext.mResources
	            			.getString(R.string.signonphone_TextViewNoLocationPermission));
	            }
            	holder.progressBar.setVisibility(View.GONE);
            }    
	        	
            // The text's layout params are cast to LinearLayout.LayoutParams, so its parent in the
            // row layout must be a LinearLayout; header rows get 5 pixel top and bottom margins.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)holder.text.getLayoutParams();
            params.setMargins(0, 5, 0, 5);
            holder.text.setLayoutParams(params);
            
            holder.icon.setVisibility(View.GONE);
            
            holder.text.setPadding(15, 0, 0, 0);
            holder.text.setTextColor(AppContext.mResources.getColor(R.color.sop_default_button_bg));
            holder.text.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            // Header rows get a light grey background, while device rows and the start row restore
            // mDefaultDrawable.
            holder.root.setBackgroundColor(Color.LTGRAY);
        }
        else if(headerType != null && headerType == HeaderType.PairedDevice)
        {
        	holder.text.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            holder.text.setText(AppContext.mResources.getString(R.string.signonphone_list_button_paired_devices));
            holder.progressBar.setVisibility(View.GONE);
            holder.icon.setVisibility(View.GONE);
            holder.text.setPadding(15, 0, 0, 0);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)holder.text.getLayoutParams();
            params.setMargins(0, 5, 0, 5);
            holder.text.setLayoutParams(params);
            holder.text.setTextColor(AppContext.mResources.getColor(R.color.sop_default_button_bg));
            holder.root.setBackgroundColor(Color.LTGRAY);
        }
        else if(headerType != null && headerType == HeaderType.StartBluetooth)
        {
        	holder.text.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            holder.text.setText(AppContext.mResources.getString(R.string.signonphone_list_button_start_bt));
            holder.progressBar.setVisibility(View.GONE);
            holder.icon.setVisibility(View.VISIBLE);
            // setSOPServerIdentifiers only adds this header to the Bluetooth list, and that list
            // always has the Bluetooth icon decoded.
            holder.icon.setImageBitmap(mIconBluetooth);
            holder.text.setPadding(0, 0, 15, 0);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)holder.text.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
            holder.text.setLayoutParams(params);
            holder.text.setTextColor(Color.BLACK);
            holder.root.setBackground(mDefaultDrawable);
        }
        else
        {
        	// Paired devices show a paired marker to the right of the text; every other row clears
        	// it.
        	if(serverIdentifier.getType() == ServerIdentifierType.BluetoothPaired)
        	{
        		holder.text.setCompoundDrawablesWithIntrinsicBounds(null, null, 
        				AppContext.mResources.getDrawable(R.drawable.ic_sop_paired), null);
        	}
        	else
        	{
        		holder.text.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        	}
        	
            holder.text.setText(mServerIdentifiers.get(position).getDisplayName());
            holder.text.setPadding(0, 0, 15, 0);
            holder.text.setTextColor(Color.BLACK);
            
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)holder.text.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
            holder.text.setLayoutParams(params);
            
            holder.progressBar.setVisibility(View.GONE);
            holder.icon.setVisibility(View.VISIBLE);
            
            if(mServerIdentifiers.get(position).getType() == ServerIdentifierType.WLAN)
            {
                // The icon follows the device's network at draw time, so a redraw can switch it
                // between Ethernet and WLAN.
                boolean showEthernetIcon = Network.currentlyUsesEthernet();
                Bitmap icon = showEthernetIcon ? mIconEthernet : mIconWlan;
                holder.icon.setImageBitmap(icon);
            }
            else
            {
            	holder.icon.setImageBitmap(mIconBluetooth);
            }
           
            holder.root.setBackground(mDefaultDrawable);
        }
        
        return vi;
    }
}
