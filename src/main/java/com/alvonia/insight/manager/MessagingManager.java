package com.alvonia.insight.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.alvonia.insight.InsightConfig;
import com.alvonia.insight.InsightCore;
import com.alvonia.insight.InsightSettings;
import com.alvonia.insight.controller.LocationController;
import com.alvonia.insight.enums.FileTypes;
import com.alvonia.insight.enums.MessageDirections;
import com.alvonia.insight.results.MessagingResult;
import com.alvonia.insight.timeserver.TimeServer;
import com.alvonia.insight.utils.StringUtils;

/**
 * The MessagingManager class is responsible for capturing information related to text messaging use, including incoming SMS messages and
 * outgoing SMS messages.
 */
public class MessagingManager {
	public static final String TAG = MessagingManager.class.getSimpleName();
	public static final boolean DEBUG = false;
	
	//Classes
	private class SMSReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			if (intent != null && intent.getAction() != null)
			{
				if(intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED"))
				{
					MessagingResult result = new MessagingResult(mProjectId, mSettings.getGuid());
					result.TimeInfo = TimeServer.getTimeInfo();
					result.TimestampMessage = result.TimeInfo.TimestampTableau;
					result.MessageDirection =  MessageDirections.Incoming;
					result.LocationInfo = mLocationController.getLastLocationInfo();
					result.RadioInfo = InsightCore.getRadioController().getRadioInfo();
					
					Bundle bundle = intent.getExtras();        
				    if (bundle != null)
				    {
				        Object[] pdusData = (Object[]) bundle.get("pdus");
				        for (Object pduData : pdusData)
				        {
				        	byte[] pduArray = (byte[]) pduData;
				            SmsMessage msgData = SmsMessage.createFromPdu(pduArray);
				            if (msgData != null)
				            {
				            	result.BMSISDN = StringUtils.anonymizePhoneNumber(msgData.getOriginatingAddress() == null ? "" : msgData.getOriginatingAddress(), mSettings.getMessagingManagerPhoneNumberRecordType());
				            	result.MessageLength += msgData.getMessageBody() == null ? 0 : msgData.getMessageBody().length();
				            }
				        }
				        InsightCore.getDatabaseHelper().insertResultAsync(FileTypes.MSG, result);
				    }
				}
			}
		}
	}
	
	private class SMSContentObserver extends ContentObserver {
		private String mPreviousSmsId;
	    public SMSContentObserver(Handler handler) {
	        super(handler);
	        mPreviousSmsId = "";
	    }

	    @Override
	    public void onChange(boolean selfChange) {
	        this.onChange(selfChange, null);
	    }

	    @Override
	    public void onChange(boolean selfChange, Uri uri) {
	    	Cursor urimessagecurs = mContext.getContentResolver().query(Uri.parse("content://sms"), null, null, null, null);
	    	if(urimessagecurs != null) {
	    		if(urimessagecurs.moveToNext()) {
	    			int typeId = urimessagecurs.getInt(urimessagecurs.getColumnIndex("type"));
	    			String smsIdString = urimessagecurs.getString(urimessagecurs.getColumnIndex("_id"));
	    			if(smsIdString != null && !smsIdString.equals(mPreviousSmsId)) {
	    				if(typeId == Telephony.Sms.MESSAGE_TYPE_SENT) {
	    					String destination = urimessagecurs.getString(urimessagecurs.getColumnIndex("address"));
		    				String body = urimessagecurs.getString(urimessagecurs.getColumnIndex("body"));
		    				
		    				MessagingResult result = new MessagingResult(mProjectId, mSettings.getGuid());
		    				result.TimeInfo = TimeServer.getTimeInfo();
		    				result.TimestampMessage = result.TimeInfo.TimestampTableau;
		    				result.MessageDirection =  MessageDirections.Outgoing;
		    				result.LocationInfo = mLocationController.getLastLocationInfo();
		    				result.RadioInfo = InsightCore.getRadioController().getRadioInfo();
		    				result.BMSISDN = StringUtils.anonymizePhoneNumber(destination, mSettings.getMessagingManagerPhoneNumberRecordType());
		    				result.MessageLength = body == null ? 0 : body.length();
		    				InsightCore.getDatabaseHelper().insertResultAsync(FileTypes.MSG, result);
		    				
		    				mPreviousSmsId = smsIdString;
	    				}
	    			}
	    		}
	    		urimessagecurs.close();
	    	}
	    }
	}
	
	//Members
	private Context mContext;
	private InsightSettings mSettings;
	private String mProjectId;
	private SMSReceiver mSMSReceiver;
	private SMSContentObserver mSMSContentObserver;
	private LocationController mLocationController;
	
	//Constructor
	public MessagingManager(Context context) {
		
		mContext = context;
		InsightConfig config = InsightCore.getInsightConfig();
		mProjectId = config.PROJECT_ID();
		mSettings = new InsightSettings(mContext);
		
		//Set up SMS receiver
		mSMSReceiver = new SMSReceiver();
		IntentFilter intentFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
		mContext.registerReceiver(mSMSReceiver, intentFilter);
		
		//Set up content observer
		mSMSContentObserver = new SMSContentObserver(new Handler());
		mContext.getContentResolver().registerContentObserver(Uri.parse("content://sms"), true, mSMSContentObserver);
		
		mLocationController = new LocationController(mContext);
	}
	
	//Public methods
	public void startListening() {
		mLocationController.startListening(LocationController.ProviderMode.Passive);
	}
	
	public void stopListening() {
		mLocationController.stopListening();
		mContext.unregisterReceiver(mSMSReceiver);
		mContext.getContentResolver().unregisterContentObserver(mSMSContentObserver);
	}
}
