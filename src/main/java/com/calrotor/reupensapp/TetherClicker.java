package com.calrotor.reupensapp;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import com.dorvovik.ReactorController;
import com.dorvovik.survey.TetherClickerPlugin;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads the barcodes stored in a clicker attached over USB host. The clicker is the attached
 * device with a vendor-specific interface that has a bulk IN endpoint: OptoComms sends commands
 * as vendor control requests and reads the answers from that endpoint.
 */
@SuppressLint("NewApi")
public class TetherClicker
{
    private static final String TAG = "TetherClicker";
    private static final String ACTION_USB_PERMISSION = "com.calrotor.reupensapp.USB_PERMISSION";

    private TetherClickerPlugin mPlugin;
    private Context mContext;
    private UsbManager mUsbManager;
    private BroadcastReceiver mPermissionReceiver;

    private UsbDevice mDevice;
    private UsbDeviceConnection mConnection;
    private UsbInterface mInterface;
    private UsbEndpoint mEndpointIn;

    private List<ClickerBarcode> mStoredBarcodes = new ArrayList<ClickerBarcode>();

    /**
     * Reads the clicker at once when the app may use it, otherwise asks the user and reads it when
     * permission is granted. Without a clicker nothing happens, so r_succ stays 0.
     */
    public void initClicker(final TetherClickerPlugin pPlugin)
    {
        mPlugin = pPlugin;
        mContext = ReactorController.reactorController.getRootActivity();
        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);

        UsbDevice device = null;
        for (UsbDevice d : mUsbManager.getDeviceList().values())
        {
            if (findInterface(d) != null)
            {
                device = d;
                break;
            }
        }
        if (device == null)
        {
            Log.w(TAG, "No clicker attached.");
        }
        else if (mUsbManager.hasPermission(device))
        {
            downloadBarcodes(device);
        }
        else
        {
            requestPermission(device);
        }
    }

    private void requestPermission(final UsbDevice pDevice)
    {
        if (mPermissionReceiver == null)
        {
            mPermissionReceiver = new BroadcastReceiver()
            {
                @SuppressWarnings("deprecation")
                @Override
                public void onReceive(Context pContext, Intent pIntent)
                {
                    UsbDevice device = (UsbDevice) pIntent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if ((device != null) && pIntent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
                    {
                        downloadBarcodes(device);
                    }
                    else
                    {
                        Log.w(TAG, "Permission for the clicker denied.");
                    }
                }
            };
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            if (Build.VERSION.SDK_INT >= 33)
            {
                mContext.registerReceiver(mPermissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            }
            else
            {
                mContext.registerReceiver(mPermissionReceiver, filter);
            }
        }
        // The USB service adds the device and the answer to the intent, so it must be mutable,
        // and a mutable pending intent must name its package.
        Intent intent = new Intent(ACTION_USB_PERMISSION);
        intent.setPackage(mContext.getPackageName());
        int flags = (Build.VERSION.SDK_INT >= 31) ? PendingIntent.FLAG_MUTABLE : 0;
        mUsbManager.requestPermission(pDevice, PendingIntent.getBroadcast(mContext, 0, intent, flags));
    }

    /**
     * Runs on the calling (main) thread, so r_succ is set when initClicker returns. The clicker's
     * memory is cleared only after the plug-in has stored the barcodes.
     */
    private void downloadBarcodes(final UsbDevice pDevice)
    {
        mStoredBarcodes = new ArrayList<ClickerBarcode>();
        if (!openDevice(pDevice))
        {
            return;
        }
        try
        {
            OptoComms comms = new OptoComms(mConnection, mEndpointIn);
            OptoComms.ReadBarcodesResult result = comms.readBarcodes();
            if (result == null)
            {
                Log.w(TAG, "Could not read barcodes from the clicker.");
                return;
            }
            for (OptoComms.Barcode b : result.barcodes)
            {
                ClickerBarcode cb = new ClickerBarcode();
                cb.setBarcode(new String(b.barcode, Charset.forName("ISO-8859-1")));
                // Whole seconds, so that the same scan read twice has the same timestamp.
                cb.setTimestamp(b.timestampToCalendar().getTimeInMillis() / 1000 * 1000);
                mStoredBarcodes.add(cb);
            }
            if (mPlugin.onClickerBarcodesOK(this))
            {
                comms.clearBarcodes();
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Clicker download failed.", e);
        }
    }

    private boolean openDevice(final UsbDevice pDevice)
    {
        if ((mConnection != null) && pDevice.equals(mDevice))
        {
            return true;
        }
        closeConnection();
        UsbInterface intf = findInterface(pDevice);
        if (intf == null)
        {
            return false;
        }
        UsbDeviceConnection connection = mUsbManager.openDevice(pDevice);
        if (connection == null)
        {
            Log.w(TAG, "Could not open the clicker.");
            return false;
        }
        if (!connection.claimInterface(intf, true))
        {
            Log.w(TAG, "Could not claim the clicker interface.");
            connection.close();
            return false;
        }
        mDevice = pDevice;
        mConnection = connection;
        mInterface = intf;
        mEndpointIn = findBulkIn(intf);
        return true;
    }

    private static UsbInterface findInterface(final UsbDevice pDevice)
    {
        for (int i = 0; i < pDevice.getInterfaceCount(); i++)
        {
            UsbInterface intf = pDevice.getInterface(i);
            if ((intf.getInterfaceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC) && (findBulkIn(intf) != null))
            {
                return intf;
            }
        }
        return null;
    }

    private static UsbEndpoint findBulkIn(final UsbInterface pInterface)
    {
        for (int i = 0; i < pInterface.getEndpointCount(); i++)
        {
            UsbEndpoint ep = pInterface.getEndpoint(i);
            if ((ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) && (ep.getDirection() == UsbConstants.USB_DIR_IN))
            {
                return ep;
            }
        }
        return null;
    }

    private void closeConnection()
    {
        if (mConnection != null)
        {
            mConnection.releaseInterface(mInterface);
            mConnection.close();
        }
        mDevice = null;
        mConnection = null;
        mInterface = null;
        mEndpointIn = null;
    }

    /**
     * Releases the clicker and stops waiting for a permission answer.
     */
    public void cleanupUsb()
    {
        closeConnection();
        if (mPermissionReceiver != null)
        {
            mContext.unregisterReceiver(mPermissionReceiver);
            mPermissionReceiver = null;
        }
    }

    public List<ClickerBarcode> getStoredBarcodes()
    {
        return mStoredBarcodes;
    }

    /**
     * Big-endian: pB0 is the most significant byte.
     */
    public static int bytesToInt(final byte pB0, final byte pB1, final byte pB2, final byte pB3)
    {
        return ((pB0 & 0xFF) << 24) | ((pB1 & 0xFF) << 16) | ((pB2 & 0xFF) << 8) | (pB3 & 0xFF);
    }
}
