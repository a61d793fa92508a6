/*
 * Talks to the companion watch app through PebbleKit. The constructor registers ack, nack and data
 * handlers for the app UUID. When the watch sends CMD_PEBBLE, it gets a reply with the next dose's
 * name, units and minutes until it is due. The OK, cancel and postpone commands are passed to
 * PillService with onpebble set to true. Each outgoing reply is kept by transaction id until it is
 * acked, and on a nack it is resent up to MAX_RETRY times. Start and Stop open and close the watch
 * app.
 */
package com.zallevio.pillbox.alarm;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.getpebble.android.kit.PebbleKit;
import com.getpebble.android.kit.util.PebbleDictionary;
import com.zallevio.pillbox.base.Global;
import com.zallevio.pillbox.base.NextPill;

import java.util.UUID;

import org.joda.time.Minutes;

public class PebbleFeedback {

	// Pebble
	private static final UUID PEBBLE_APP_UUID = UUID
			.fromString("00000000-0000-0000-0000-000000000000");
	/**
	 * Dictionary key 0 carries the command code in both directions.
	 */
	private static final int CMD_KEY = 0;
	private static final int CMD_PEBBLE = 1;

	// Comandos que se mandan a pebble
	private static final int CMD_ANDROID = 2;
	
	// Comandos recibidos de pebble
	private static final int CMD_OK = 3;
	private static final int CMD_CANCEL = 4;
	private static final int CMD_POSTPONE = 5;
	
	// Comandos que se mandan a pebble
	private static final int CMD_END = 6;
	
	/**
	 * Per-transaction limit; once exceeded, the message stays in msgSent but is no longer resent.
	 */
	private static final int MAX_RETRY = 1000; 
	/**
	 * Sent dictionaries keyed by transaction id, kept so a nack can resend the same payload.
	 */
	private SparseArray<PebbleDictionary> msgSent = new SparseArray<PebbleDictionary>();
	/**
	 * Number of resends per transaction id; it is cleared together with msgSent on ack.
	 */
	private SparseIntArray msgSentRetry = new SparseIntArray();
	/**
	 * Outgoing counter kept in the range 0 to 255; after 255 it wraps to 0.
	 */
	private int transactionId = 0;
	PillService service;
	PebbleKit.PebbleDataReceiver dataReceiver;
	
    public PebbleFeedback(final PillService s) {
    	service = s;
		// Handlers are registered on the application context, so they are tied to the app rather
		// than to any activity.
		PebbleKit.registerReceivedAckHandler(service.getApplicationContext(), new PebbleKit.PebbleAckReceiver(PEBBLE_APP_UUID) {

			@Override
			public void receiveAck(Context context, int transactionId) {
				if(Global.inDebugApk())
					Log.w("onReceive", "Received ack for transaction " + transactionId);
				// An ack ends the transaction, so both maps drop it.
				msgSent.remove(transactionId);
				msgSentRetry.delete(transactionId);
			}
		});
	

		PebbleKit.registerReceivedNackHandler(service.getApplicationContext(), new PebbleKit.PebbleNackReceiver(PEBBLE_APP_UUID) {

			@Override
			public void receiveNack(Context context, int transactionId) {
				if(Global.inDebugApk())
					Log.w("onReceive", "Received nack for transaction " + transactionId);
				PebbleDictionary sentData = msgSent.get(transactionId);
				if (sentData != null) {
					// SparseIntArray.get returns 0 for a missing key, so the first nack gives 1.
					// After 1000 resends, the next nack gives 1001, which exceeds MAX_RETRY and
					// stops resending.
					int ret = msgSentRetry.get(transactionId) + 1;
					if (ret > MAX_RETRY) {
						if(Global.inDebugApk())
							Log.w("onReceive", "Too many retries for transaction " + transactionId);
					} else {
						msgSentRetry.put(transactionId, ret);
						PebbleKit.sendDataToPebbleWithTransactionId(
								context, PEBBLE_APP_UUID, sentData, transactionId);
					}
				} else {
					if(Global.inDebugApk())
						Log.w("onReceive", "Transaction unknown " + PebbleFeedback.this.transactionId);
				}
			}
		});
		
		dataReceiver = new PebbleKit.PebbleDataReceiver(PEBBLE_APP_UUID) {

			@Override
			public void receiveData(Context context, int transactionId,
					PebbleDictionary data) {
				PebbleDictionary response;
				
				int command = data.getUnsignedIntegerAsLong(CMD_KEY).intValue();
				// The incoming message is acked before the command is examined, even when the code
				// is unknown.
				PebbleKit.sendAckToPebble(context, transactionId);
				
				switch (command) {
				case CMD_PEBBLE:
					response = new PebbleDictionary();
					NextPill np = service.getNextPill();
					if (np != null) {
						// Positive when the dose is still ahead and negative when it is overdue.
						// The value is clamped to the signed byte range, so 300 becomes 127 and
						// -200 becomes -128.
						int minutes_to_alarm = Minutes.minutesBetween(
								Global.nowAsUtc(), np.time).getMinutes();
						if (minutes_to_alarm < -128)
							minutes_to_alarm = -128;
						else if (minutes_to_alarm > 127)
							minutes_to_alarm = 127;

						// Key 1 holds the name, key 2 the units and key 3 the signed minutes.
						response.addUint8(CMD_KEY, (byte) CMD_ANDROID);
						response.addString(1, np.name_only);
						response.addString(2, np.units_str);
						response.addInt8(3, (byte) minutes_to_alarm);
					} else {
						// With no dose pending, only the text is sent, without a command code.
						response.addString(1, "Empty pillbox");
					}

					// Stored with a zero retry count before sending, so a nack that arrives at
					// once can already find it.
					msgSent.put(PebbleFeedback.this.transactionId, response);
					msgSentRetry.put(PebbleFeedback.this.transactionId, 0);

					PebbleKit.sendDataToPebbleWithTransactionId(context, PEBBLE_APP_UUID, response, PebbleFeedback.this.transactionId);
					// The counter only advances here, after a reply has been sent.
					PebbleFeedback.this.transactionId = (PebbleFeedback.this.transactionId + 1)%256;
					break;

				case CMD_OK:
					// Passing true makes the service log the watch as the source; with no activity
					// registered, the service closes the watch app through Stop.
					service.onOptionOk(true);
					response = new PebbleDictionary();
					response.addUint8(CMD_KEY, (byte) CMD_END);
					msgSent.put(PebbleFeedback.this.transactionId, response);
					break;
					
				case CMD_CANCEL:
					service.onOptionCancel(true);
					response = new PebbleDictionary();
					response.addUint8(CMD_KEY, (byte) CMD_END);
					msgSent.put(PebbleFeedback.this.transactionId, response);
					break;
					
				case CMD_POSTPONE:
					service.onOptionPostpone(true);
					response = new PebbleDictionary();
					response.addUint8(CMD_KEY, (byte) CMD_END);
					msgSent.put(PebbleFeedback.this.transactionId, response);
					break;
					
				default:
					if(Global.inDebugApk())
						Log.w("onReceive", "Wrong pebble code");
					break;
				}
			}
		};
		
		PebbleKit.registerReceivedDataHandler(service.getApplicationContext(),dataReceiver);
    }
    
    /**
     * Opens the companion app on the watch; the app then asks for data with CMD_PEBBLE.
     */
    public void Start() {
		// Abrimos la app en pebble
		PebbleKit.startAppOnPebble(service.getApplicationContext(),
				PEBBLE_APP_UUID);
    }
    
    public void Stop() {
    	// Called from both AndroidFeedback.Stop and PillService's answer handlers, so it can run
    	// more than once per alarm.
    	PebbleKit.closeAppOnPebble(service.getApplicationContext(), PEBBLE_APP_UUID);

    	if(Global.inDebugApk())
			Log.w("closeAppOnPebble", "pido cerrar la app de pebble");
    }
}
