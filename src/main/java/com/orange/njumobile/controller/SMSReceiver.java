package com.orange.njumobile.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.util.Date;

/**
 * Single SMS receiver class. Implements {@link BroadcastReceiver} in order to
 * get incoming SMS notification.
 * 
 */
public class SMSReceiver extends BroadcastReceiver {

	public static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";
	private static final String SMS_PERSON_COLUMN = "person";
	private static final String SMS_DATE_COLUMN = "date";
	private static final String SMS_BODY_COLUMN = "body";
	private static final String WHERE_CONDITION = SMS_DATE_COLUMN + " > ?";
	private static final String SORT_ORDER = SMS_DATE_COLUMN + " DESC";
	private static final long FIVE_MINUTES = 5 * 60 * 1000l;
	private static final String SMS_TEXT = "Oto tymczasowe haslo do wpisania na stronie www.telo.example: ";
	private static final int SMS_TEXT_LENGTH = SMS_TEXT.length();
	private static final Uri MESSAGES_URI = Uri.parse("content://sms/inbox");
	private static final String[] PROJECTION = { SMS_PERSON_COLUMN, SMS_DATE_COLUMN, SMS_BODY_COLUMN };

	/** The listener. */
	SMSListener listener;

	/**
	 * The Interface SMSListener. Used to send response data to caller.
	 */
	public interface SMSListener {

		/**
		 * On message received.
		 * @param message
		 *            the text of message
		 */
		void onNjuSms(String message);
	}

	/**
	 * Constructor for SMSReceiver class.
	 * @param listener
	 *            the listener initialized previously
	 */
	public SMSReceiver(SMSListener listener) {
		this.listener = listener;
	}

	/**
	 * Parses messages received within the last 5 minutes. Looks for the
	 * temporary password message and passes the 4 characters following its
	 * text to the listener.
	 * @param context
	 *            the context
	 */
	public void parseSMS(Context context) {
		Date now = new Date();
		long nowInMilis = now.getTime();
		long fiveMinAgo = nowInMilis - FIVE_MINUTES;

		Cursor cur = context.getContentResolver().query(MESSAGES_URI, PROJECTION, WHERE_CONDITION,
				new String[] { fiveMinAgo + "" }, SORT_ORDER);
		while (cur.moveToNext()) {
			String body = cur.getString(cur.getColumnIndex(SMS_BODY_COLUMN));
			int indexOfBody = body.indexOf(SMS_TEXT);
			if (indexOfBody == -1) {
				continue;
			}
			cur.close();
			int beginIndex = indexOfBody + SMS_TEXT_LENGTH;
			int endIndex = beginIndex + 4;
			String pin = body.substring(beginIndex, endIndex);
			if (listener != null) {
				listener.onNjuSms(pin);
				return;
			}
			return;
		}
		cur.close();
	}

	/**
	 * The on receive method. Normally called when SMS notification occurs.
	 * 
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context,
	 *      android.content.Intent)
	 */
	@Override
	public void onReceive(final Context context, Intent intent) {
		if (!intent.getAction().equals(SMS_RECEIVED_ACTION) || listener == null) {
			return;
		}

		new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(3000);
					parseSMS(context);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();

	}
}
