/*
 * Turns the pen's Bluetooth byte stream into 16-byte frames, sorts them into configuration,
 * pen-data and command-reply frames, and posts results, pen events and status to the attached
 * Handler objects. onRxData slices incoming bytes into rxPackets; a Timer started in prepare wakes
 * sendHandler every sendPeriod milliseconds, which takes the head frame, lets checkPacket route it
 * to handlePacket or handleDiPacket, and then removes it. The four handshake flags, headerSeen,
 * diPending and diState are shared by all of these and decide how each frame is read. setDiState
 * writes commands to the pen and records which reply to expect. start must run after connect so
 * the buffers and timer exist, and onDeviceLost or onDeviceDisconnected put the calibration and
 * handshake state back to defaults.
 */
package com.jalvelin.ebeam.pen.sdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The lint suppression covers the anonymous Handler in sendHandler, which holds an implicit
 * reference to this instance.
 */
@SuppressLint("HandlerLeak")
class PenBluetoothDevice {
	final String tag = "PNFBluetoothDevic";

	/**
	 * Sent as exactly eight bytes by command 129, truncated or padded with spaces; deviceName is
	 * copied from it when that command is acknowledged.
	 */
	String userName = "PenUser";
	String deviceName;
	String deviceAddress;
	/**
	 * Written as a single byte in command 130, so only its low eight bits reach the pen.
	 */
	int channel = 2;

	// 펜 터치패드 및 좌표 정보
	PointF[] touchPoints = new PointF[4];

	/**
	 * Written as one byte in command 135 and copied into langCode when that command is
	 * acknowledged.
	 */
	int penModel = 0;
	int langCode = 0;
	/**
	 * firmwareMajor, firmwareMinor and hwVersion are read as unsigned bytes from config frame type
	 * 0; hwVersion below 5 narrows the accepted language codes.
	 */
	int firmwareMajor = 0;
	int firmwareMinor = 0;
	int btCode = 0;
	int hwVersion = 0;

	/**
	 * Sensor side used for model 5 when calling parseDualPackets; the reset methods put it back to
	 * 2.
	 */
	int hwPosition = 2;
	/**
	 * Four corners for model 5, filled two at a time from config frame types 2 and 3.
	 */
	PointF[] calibPointsA = new PointF[]{
			new PointF(1450,  44100), new PointF(20620,  44100),
			new PointF(20620, 56150), new PointF(1450,  56150),
	};
	/**
	 * Sensor side used for every model other than 5.
	 */
	int penPosition = 1;
	/**
	 * Four corners for models other than 5; onDeviceLost and onDeviceDisconnected reinstall a
	 * different set of corner values than these initial ones.
	 */
	PointF[] calibPointsB = new PointF[]{
			new PointF(1737,  541), new PointF(5445,  541),
			new PointF(5445, 4818), new PointF(1737, 4818),
	};
	/**
	 * Entries stay null until calibration frames or setMappedPoints fill them.
	 */
	PointF[] mappedPoints = new PointF[4];

	/**
	 * The defaults are 785 squared and 785 doubled; for non-dual models config frame type 0
	 * replaces them with the same pair built from 1141.
	 */
	float sensorDistSq = 616225.0f;
	float sensorDist2 = 1570.0f;

	/**
	 * Zero until config frame type 0 arrives for a non-dual model, which sets both to 2239; they
	 * are passed to parseDualPackets in the order B then A.
	 */
	float adjustValueA;
	float adjustValueB;

	// 펜 Config Flags
	public boolean infoReceived = false;
	/**
	 * Together with infoReceived and the two calibration flags, this gates handshake handling:
	 * until all four are true every valid frame goes to handlePacket and isHeaderPacket never
	 * reports a header.
	 */
	public boolean positionReceived = false;
	public boolean calibAReceived = false;
	public boolean calibBReceived = false;

	//펜 Header Data Flags
	public boolean headerSeen = false;

	/**
	 * Divisor for the index window: when penIndex modulo this reaches 30 the queue offset is
	 * applied, and at 60 it is re-armed.
	 */
	public int cycleLength = 100;
	/**
	 * Highest queue index, read unsigned from config frame type 1; index differences wrap by this
	 * amount.
	 */
	int maxQueueIndex = 254;

	// 블루투스 관련
	UartService uartService = null;
	BluetoothDevice remoteDevice = null;

	/**
	 * Holds bytes left over between onRxData calls and doubles as the lock for them; null after
	 * release, which makes onRxData drop input.
	 */
	ByteArrayOutputStream rxBuffer = null;
	TimerTask sendTask = null;
	Timer sendTimer = null;
	int sendPeriod = 10;

	/**
	 * FIFO of whole 16-byte frames, filled by onRxData and consumed one per timer tick by
	 * sendHandler; rebuilt as a synchronized list in prepare.
	 */
	public List<PenPacket> rxPackets = null;
	/**
	 * Emptied whenever a queue re-request starts or finishes.
	 */
	public List<PenPacket> pendingPackets = null;
	/**
	 * Payload frames collected between a transfer-start reply and the data acknowledgement.
	 */
	public List<PenPacket> diPackets = null;

	/**
	 * Counts config frames after the handshake completes so sendConfigAck runs on every fourth
	 * one; start sets it to 3 so the first such frame sends immediately (3 becomes 4, which
	 * exceeds 3).
	 */
	int sampleCounter = 0;
	int dispatchCount = 0;
	final int retryLimit = 30;

	Timer ackTimer = null;
	TimerTask ackTask = null;

	/**
	 * penEventHandler receives pen events with the pen state as what, penDataHandler receives
	 * status with what 13, resultHandler receives bare result codes.
	 */
	public Handler penEventHandler = null;
	public Handler penDataHandler = null;
	public Handler resultHandler = null;
	public Handler statusHandler = null;

	public boolean enabled = false;
	boolean pendingStart = false;
	boolean busy = false;
	/**
	 * Cleared by a type 2 frame; sendHandler then calls onDeviceDisconnected after that frame is
	 * removed.
	 */
	boolean connectActive = true;
	/**
	 * Set once config frame type 0 is handled; until then setDiState sends nothing.
	 */
	boolean deviceReady = false;

	short penX = 0;
	short penY = 0;
	int batteryLevel;
	int stationBattery;
	int pressureTimeout = 0;

	public boolean sendEnabled = true;
	boolean waitingAck = false;

	/**
	 * mainParser serves the path without queue recovery, altParser takes in-order frames,
	 * queueParser takes the first frame and the frames replayed during a re-request.
	 */
	PNFParsePenPacket mainParser = new PNFParsePenPacket();
	PNFParsePenPacket queueParser = new PNFParsePenPacket();
	PNFParsePenPacket altParser = new PNFParsePenPacket();

	/**
	 * -1 means no queue index has been seen yet, so the next data frame is accepted without a gap
	 * check.
	 */
	int lastPenIndex = -1;
	int jumpIndex = 0;
	int jumpStart = 0;
	public boolean jumpActive = false;
	public int jumpLength = 0;
	public int jumpCounter = 0;
	/**
	 * Limits the backward shift of lastPenIndex to once per index window, between the 30 and 60
	 * marks.
	 */
	boolean toggleFlag = false;
	/**
	 * While true, the next pen frame (once deviceReady) sends command 7 with the current date;
	 * resetDiState sets it again.
	 */
	boolean firstPacket = true;

	int sessionCounter = 0;

	int dataIndex = 0;
	int dataCount = 0;
	/**
	 * Last command mode written by setDiState; handleDiPacket uses it to interpret
	 * acknowledgements.
	 */
	int diState;
	boolean diActive;
	/**
	 * True while a command waits for its reply, and also during a queue re-request; while true
	 * checkPacket sends every valid frame to handleDiPacket.
	 */
	public boolean diPending;
	int diStateCode = 0;
	byte[] pendingData = null;
	/**
	 * Sorts records in descending order of label, because the collator compares rhs with lhs.
	 */
	public static  Comparator<DiRecord> collatorComparator = new Comparator() {
		private final Collator collator = Collator.getInstance();

		private int compareRecords(DiRecord lhs, DiRecord rhs) {
			return collator.compare(rhs.label, lhs.label);
		}

		@Override
		public int compare(Object lhs, Object rhs) {
			return compareRecords((DiRecord) lhs, (DiRecord) rhs);
		}
	};
	/**
	 * Created by resetDiState and filled by the data acknowledgement for mode 1; setDiState(1)
	 * empties it first.
	 */
	ArrayList<DiRecord> resultList;
	/**
	 * Each tick handles at most one frame, so with sendPeriod at 10 ms up to about 100 frames per
	 * second are processed; it runs on the Looper of the thread that built this object.
	 */
	Handler sendHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// release sets rxPackets to null, so a tick arriving after it does nothing.
			if (rxPackets != null) {
				synchronized (rxPackets) {
					if (rxPackets.size() > 0) {
						dispatchCount = 0;

						PenPacket readPacket = peekPacket();
						// A result of 0 means the frame lacks the FF FF trailer; it is still
						// removed below without being handled.
						int packetType = checkPacket(readPacket.data);
						switch (packetType) {
							case 1:
								handlePacket(readPacket.data);
								break;
							case 2:
								handleDiPacket(readPacket.data);
								break;
							default:
								break;
						}
						removeFirstPacket();

						// Disconnecting only after removal lets the disconnect frame itself be
						// consumed first.
						if (!connectActive) {
							onDeviceDisconnected();
						}
					}
				}
			}
		}
	};

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * All three parsers forward pen events to dispatchPenEvent and report their error through
	 * result 41, so the choice of parser only affects how a frame is decoded.
	 */
	PenBluetoothDevice(Context context) {
		//리스너 설정
		mainParser.setOnDataListener(new PNFParsePenPacket.OnDataListener() {
			@Override
			public void onResultPenEvent(int penState, int x, int y, PenDataClass pc) {
				dispatchPenEvent(penState, x, y, pc);
			}

			@Override
			public void onResultPenRmdErrorEvent() {
				sendResult(41);
			}
		});
		queueParser.setOnDataListener(new PNFParsePenPacket.OnDataListener() {
			@Override
			public void onResultPenEvent(int penState, int x, int y, PenDataClass pc) {
				dispatchPenEvent(penState, x, y, pc);
			}

			@Override
			public void onResultPenRmdErrorEvent() {
				sendResult(41);
			}
		});
		altParser.setOnDataListener(new PNFParsePenPacket.OnDataListener() {
			@Override
			public void onResultPenEvent(int penState, int x, int y, PenDataClass pc) {
				dispatchPenEvent(penState, x, y, pc);
			}

			@Override
			public void onResultPenRmdErrorEvent() {
				sendResult(41);
			}
		});
	}

	/**
	 * Returns true only after the handshake, and only when the first 16 bytes are a pen frame:
	 * byte 2 is 0xC0, byte 11 is 0 or 1, byte 12 is 0 and bytes 14 and 15 are 0xFF. On true it
	 * posts result 6 and resets command state; onRxData then leaves the bytes buffered, so this
	 * frame is queued on the next call.
	 */
	boolean isHeaderPacket(byte[] readPacket) {
		boolean isDot = false;
		if (readPacket != null && readPacket.length >= 16) {
			if (infoReceived && positionReceived && calibAReceived && calibBReceived) {
				if (readPacket[2] == (byte) 0xC0) {
					if (readPacket[11] == 0 && readPacket[12] == 0 && ((readPacket[14] & 0xff) == 0xFF) && ((readPacket[15] & 0xff) == 0xFF)) {
						isDot = true;
					}
					else if (readPacket[11] == 1 && readPacket[12] == 0 && ((readPacket[14] & 0xff) == 0xFF) && ((readPacket[15] & 0xff) == 0xFF)) {
						isDot = true;
					}
				}

				if (isDot) {
					sendResult(6);
					resetDiState();
				}
			}
		}
		return isDot;
	}

	/**
	 * Acts on a frame according to packetType; only types 1, 5 and 7 change pen state, the rest
	 * post result codes or mark the link as closing.
	 */
	void handlePacket(byte[] readPacket) {
		int packetType = packetType(readPacket);
		switch (packetType) {
			case 1:
				// Coordinates are little-endian with the top two bits of the high byte masked off,
				// e.g. bytes 0x10 and 0x42 give 0x0210, which is 528.
				penX = bytesToShort(readPacket[1], readPacket[2] & 0x3F);
				penY = bytesToShort(readPacket[3], readPacket[4] & 0x3F);
				if (PenCapabilities.isDualPen()) {
					pressureTimeout = 600;
					// Battery percentage is (raw − 1216) / 250 × 100, capped at 100, e.g. raw 1341
					// gives 50; raw values up to 1216 truncate to zero or below and leave the
					// previous level. The station byte that follows is taken as is.
					int remoteBattery = bytesToShort(readPacket[9], readPacket[10]);
					remoteBattery = (int) ((remoteBattery - 1216) / 250.0f * 100.0f);
					if (remoteBattery > 0) {
						batteryLevel = (remoteBattery > 100) ? 100 : remoteBattery;
					}
					// 충전 상태
					stationBattery = readPacket[11];
					notifyPenStatus(penX, penY, pressureTimeout, batteryLevel, stationBattery);
					// The first pen frame of a session sends command 7 with the current date.
					if (firstPacket) {
						firstPacket = false;
						setDiState(7);
					}
					break;
				}

				// Bit 7 of byte 6 marks a pressure value, built from byte 5 and the low three bits
				// of byte 6, e.g. 0x20 and 0x81 give 0x0120, which is 288.
				if ((readPacket[6] & 0x80) > 0) {
					pressureTimeout = bytesToShort(readPacket[5], readPacket[6] & 0x07);
				}
				// Models below 3 report no battery values.
				if (PenCapabilities.modelCode < 3) {
					if (firstPacket) {
						firstPacket = false;
					}
					notifyPenStatus(penX, penY, pressureTimeout);
				} else {
					if (PenCapabilities.modelCode == 6) {
						// Model 6 scales the pen as (raw − 1192) / 254 and the station as (raw −
						// 114) / 1177, e.g. station raw 702 gives 49; results of zero or below
						// keep the previous value.
						int penBattery = bytesToShort(readPacket[7], readPacket[8]);
						penBattery = (int) ((penBattery - 1192) / 254.0f * 100.0f);
						if (penBattery > 0) {
							batteryLevel = (penBattery > 100) ? 100 : penBattery;
						}
						int stationBattery = bytesToShort(readPacket[9], readPacket[10]);
						stationBattery = (int) ((stationBattery - 114) / 1177.0f * 100.0f);
						if (stationBattery > 0) {
							this.stationBattery = (stationBattery > 100) ? 100 : stationBattery;
						}
						Log.e("0615", "byteToShort(readByte[9], readByte[10])==>" + bytesToShort(readPacket[9], readPacket[10]));
					} else {
						int penBattery = bytesToShort(readPacket[7], readPacket[8]);
						penBattery = (int) ((penBattery - 1192) / 254.0f * 100.0f);
						if (penBattery > 0) {
							batteryLevel = (penBattery > 100) ? 100 : penBattery;
						}
						int stationBattery = bytesToShort(readPacket[9], readPacket[10]);
						// Other models scale the station as (raw − 1032) / 227, e.g. raw 1145
						// gives 49.
						stationBattery = (int) ((stationBattery - 1032) / 227.0f * 100.0f);
						if (stationBattery > 0) {
							this.stationBattery = (stationBattery > 100) ? 100 : stationBattery;
						}
					}
					// This stationBattery is the field, since the local copies above are scoped to
					// their branches.
					notifyPenStatus(penX, penY, pressureTimeout, batteryLevel, stationBattery);
					if (firstPacket) {
						firstPacket = false;
						setDiState(7);
					}
				}
				break;
			case 2:
				connectActive = false;
				sendResult(11);
				break;
			case 3:
				sendResult(7);
				break;
			case 4:
				sendResult(8);
				break;
			case 5:
				// Byte 1 selects the config part; type 0 is taken once, and types 1 to 3 only
				// after type 0 and each only once.
				int readType = readPacket[1];
				switch (readType) {
					case 0:
						if (!infoReceived) {
							// The model code goes into shared static state that also steers
							// checkPacket and the later branches here.
							PenCapabilities.modelCode = readPacket[3];
							if (!PenCapabilities.isDualPen()) {
								sensorDistSq = 1141f * 1141f;
								sensorDist2 = 1141f * 2;
								adjustValueA = 2239;
								adjustValueB = adjustValueA;
								Log.e("0628", "sensor_dist==>" + 1141.0f);
								Log.e("0628", "adjust_val_l==>" + adjustValueA);
							}
							deviceReady = true;
							// Negative bytes are shifted by 256 to read them as unsigned, e.g. −2
							// becomes 254.
							firmwareMajor = (readPacket[10] < 0) ? readPacket[10] + 256 : readPacket[10];
							firmwareMinor = (readPacket[11] < 0) ? readPacket[11] + 256 : readPacket[11];
							hwVersion = (readPacket[12] < 0) ? readPacket[12] + 256 : readPacket[12];
							if (PenCapabilities.isDualPen()) {
								// Dual pens keep two configuration bytes that command 64 sends
								// back.
								cfgByte1 = readPacket[7];
								cfgByte2 = readPacket[8];
							}
							infoReceived = true;
							Log.e("1116", "penModelCode==>" + PenCapabilities.modelCode);
							Log.e("1116", "" + deviceReady);
							Log.e("1116", "" + firmwareMajor);
							Log.e("1116", "" + firmwareMinor);
							Log.e("1116", "hwVersion==>" + hwVersion);
						}
						break;
					case 1:
						if (infoReceived && !positionReceived) {
							if (PenCapabilities.modelCode == 5) {
								hwPosition = readPacket[5];
								if (hwPosition == 1) {
									Log.e("1116", "hwPosition==>TOP");
								} else if (hwPosition == 2) {
									Log.e("1116", "hwPosition==>LEFT");
								} else if (hwPosition == 3) {
									Log.e("1116", "hwPosition==>RIGHT");
								} else if (hwPosition == 4) {
									Log.e("1116", "hwPosition==>BOTTOM");
								} else if (hwPosition == 5) {
									Log.e("1116", "hwPosition==>BOTH");
								} else {
									Log.e("1116", "hwPosition==>NONE");
								}
							} else {
								penPosition = readPacket[5];
								if (penPosition == 1) {
									Log.e("1116", "hwPosition==>TOP");
								} else if (penPosition == 2) {
									Log.e("1116", "hwPosition==>LEFT");
								} else if (penPosition == 3) {
									Log.e("1116", "hwPosition==>RIGHT");
								} else if (penPosition == 4) {
									Log.e("1116", "hwPosition==>BOTTOM");
								} else if (penPosition == 5) {
									Log.e("1116", "hwPosition==>BOTH");
								} else {
									Log.e("1116", "hwPosition==>NONE");
								}
							}
							maxQueueIndex = readPacket[6] & 0xff;
							btCode = readPacket[7];
							langCode = readPacket[8];
							// Language codes outside 0, 1 and 6 on older hardware, or of 12 or
							// more on newer, become 0.
							if (hwVersion < 5) {
								if (langCode != 0 && langCode != 1 && langCode != 6) {
									langCode = 0;
								}
							} else {
								if (langCode >= 12) {
									langCode = 0;
								}
							}
							Log.e("1116", "maxQueuePenIndex==>" + maxQueueIndex);
							Log.e("1116", "langCode==>" + langCode);
							Log.e("1116", "btCode==>" + btCode);
							positionReceived = true;
						}
						break;
					case 2:
						if (infoReceived && !calibAReceived) {
							if (PenCapabilities.modelCode == 5) {
								// Corners are unsigned little-endian 16-bit pairs; for model 5 the
								// two corners from this frame fill mappedPoints slots 0 and 3.
								calibPointsA[0] = new PointF(bytesToInt(readPacket[5], readPacket[6]),
										bytesToInt(readPacket[7], readPacket[8]));
								calibPointsA[1] = new PointF(bytesToInt(readPacket[9], readPacket[10]),
										bytesToInt(readPacket[11], readPacket[12]));
								mappedPoints[0] = new PointF(calibPointsA[0].x, calibPointsA[0].y);
								mappedPoints[3] = new PointF(calibPointsA[1].x, calibPointsA[1].y);
							} else {
								calibPointsB[0] = new PointF(bytesToInt(readPacket[5], readPacket[6]),
										bytesToInt(readPacket[7], readPacket[8]));
								calibPointsB[3] = new PointF(bytesToInt(readPacket[9], readPacket[10]),
										bytesToInt(readPacket[11], readPacket[12]));
								mappedPoints[0] = new PointF(calibPointsB[0].x, calibPointsB[0].y);
								mappedPoints[3] = new PointF(calibPointsB[3].x, calibPointsB[3].y);
								Log.e("1116", "" + calibPointsB[0].x + " ," + calibPointsB[0].y);
								Log.e("1116", "" + calibPointsB[1].x + " ," + calibPointsB[1].y);
							}
							calibAReceived = true;
						}
						break;
					case 3:
						if (infoReceived && !calibBReceived) {
							if (PenCapabilities.modelCode == 5) {
								calibPointsA[2] = new PointF(bytesToInt(readPacket[5], readPacket[6]),
										bytesToInt(readPacket[7], readPacket[8]));
								calibPointsA[3] = new PointF(bytesToInt(readPacket[9], readPacket[10]),
										bytesToInt(readPacket[11], readPacket[12]));
								// For model 5 the second frame fills mapped slots 2 and 1, so
								// mappedPoints ends as A0, A3, A2, A1; other models keep B's
								// order.
								mappedPoints[2] = new PointF(calibPointsA[2].x, calibPointsA[2].y);
								mappedPoints[1] = new PointF(calibPointsA[3].x, calibPointsA[3].y);
							} else {
								calibPointsB[2] = new PointF(bytesToInt(readPacket[5], readPacket[6]),
										bytesToInt(readPacket[7], readPacket[8]));
								calibPointsB[1] = new PointF(bytesToInt(readPacket[9], readPacket[10]),
										bytesToInt(readPacket[11], readPacket[12]));
								mappedPoints[2] = new PointF(calibPointsB[2].x, calibPointsB[2].y);
								mappedPoints[1] = new PointF(calibPointsB[1].x, calibPointsB[1].y);
								Log.e("1116", "" + calibPointsB[2].x + " ," + calibPointsB[2].y);
								Log.e("1116", "" + calibPointsB[3].x + " ," + calibPointsB[3].y);
							}
							calibBReceived = true;
						}
						break;
				}

				// Once the handshake is complete, further config frames only drive the
				// acknowledgement count.
				if (infoReceived && positionReceived && calibAReceived && calibBReceived) {
					sampleCounter++;
					if (sampleCounter > 3) {
						sampleCounter = 0;
						sendConfigAck();
					}
				}
				break;
			case 6:
				sendResult(9);
				break;
			case 7:
				// Byte 13 is the queue index that orders data frames.
				int penIndex = readPacket[13] & 0xff;
				if (PenCapabilities.queueEnabled && lastPenIndex >= 0) {
					if (!toggleFlag) {
						if (penIndex % cycleLength == 30) {
							// Moves the expected index back by 5 with wrap-around, e.g. last 2
							// with maxQueueIndex 254 becomes 251.
							lastPenIndex = lastPenIndex - 5;
							if (lastPenIndex < 0) lastPenIndex = maxQueueIndex + lastPenIndex;
							toggleFlag = true;
						}
					} else {
						if (penIndex % cycleLength == 60) {
							toggleFlag = false;
						}
					}
				}
				// During a re-request every frame is parsed as replayed and counted; the frame
				// that pushes jumpCounter past jumpLength ends it and then goes through the normal
				// gap check.
				if (PenCapabilities.queueRecoveryEnabled) {
					int diff;
					if (lastPenIndex >= 0) {
						if (jumpActive) {
							jumpCounter++;
							if (jumpCounter > jumpLength) {
								jumpActive = false;
								pendingPackets.clear();
							}
						}
						diff = Math.abs(penIndex - lastPenIndex);
						// A difference of 1, or of maxQueueIndex when the index wraps from 254 to
						// 0, counts as consecutive.
						if (jumpActive || (diff == 1 || diff == maxQueueIndex)) {
							if (jumpActive) {
								queueParser.parseSimplePackets(readPacket, PenCapabilities.modelCode, true);
							} else {
								altParser.parseSimplePackets(readPacket, PenCapabilities.modelCode, false);
							}
							lastPenIndex = penIndex;
						} else {
							// 인덱스가 건너뛰면 빠진 큐 데이터를 요청
							jumpIndex = penIndex;
							// A gap requests the missing frames from lastPenIndex + 1; e.g. last
							// 10 and new 15 give start 11 and length 4, while last 250 and new 3
							// give −248 + 254 = 6. The frame that revealed the gap is not parsed
							// and lastPenIndex is left as it was.
							jumpStart = lastPenIndex + 1;
							jumpLength = jumpIndex - jumpStart;
							jumpCounter = 0;
							if (jumpLength < 0) jumpLength = jumpLength + maxQueueIndex;
							diPending = true;
							jumpActive = true;
							pendingPackets.clear();
							setDiState(144);

							if (toggleFlag) {
							}
						}
					} else {
						// The first indexed frame is parsed without a check and sets the baseline.
						queueParser.parseSimplePackets(readPacket, PenCapabilities.modelCode, false);
						lastPenIndex = penIndex;
					}
				} else {
					// Without queue recovery every frame goes straight to mainParser with the side
					// field that matches the model.
					if (PenCapabilities.modelCode == 5) {
						mainParser.parseDualPackets(readPacket, hwPosition, PenCapabilities.modelCode, sensorDistSq, sensorDist2, adjustValueB, adjustValueA);
					} else {
						mainParser.parseDualPackets(readPacket, penPosition, PenCapabilities.modelCode, sensorDistSq, sensorDist2, adjustValueB, adjustValueA);
					}
				}
				if (firstPacket && deviceReady) {
					firstPacket = false;
					setDiState(7);
				}
				break;
		}
	}

	/**
	 * Before the header only config frames are recognised: byte 2 is 0x7F and byte 3, read signed,
	 * lies between 2 and 127; anything else gives 0 and is ignored. After the header, unmatched
	 * frames count as queued pen data (type 7).
	 */
	int packetType(byte[] readPacket) {
		int packetType = 0;
		// 헤더 수신 전
		if (!headerSeen) {
			if (readPacket[2] == 0x7F && readPacket[3] >= 0x02) {
				packetType = 5;
			}
		} else {
			// DATA MODE
			if (readPacket[2] == (byte) 0xC0 && readPacket[11] == 0 && readPacket[12] == 0) {
				// 펜 데이터 수신
				packetType = 1;
			} else if (readPacket[2] == (byte) 0xC0 && readPacket[11] == 1 && readPacket[12] == 0) {
				packetType = 1;
			} else if (readPacket[2] == 0x7F && readPacket[3] == (byte) 0xFF) {
				packetType = 2;
			} else if (readPacket[2] == 0x7F && readPacket[3] == (byte) 0xCF) {
				packetType = 3;
			} else if (readPacket[2] == 0x7F && readPacket[3] == (byte) 0xDF) {
				packetType = 4;
			} else if (readPacket[2] == 0x7F && readPacket[3] == (byte) 0xEF) {
				packetType = 6;
			} else {
				packetType = 7;
			}
		}
		return packetType;
	}

	/**
	 * Posts status as what 13 with the temperature field fixed at 100.
	 */
	public void notifyPenStatus(short penX, short penY, int pressure) {
		if (penDataHandler != null) {
			PenDataClass pc = new PenDataClass();
			pc.Pen_Temperature = 100;
			pc.Pen_Alive = pressure;
			pc.Pen_Ir = penX;
			pc.Pen_Us = penY;

			penDataHandler.obtainMessage(13, 0, 0, pc).sendToTarget();
		}
	}

	public void notifyPenStatus(short penX, short penY, int alive, float penBattery, float stationBattery) {
		if (penDataHandler != null) {
			PenDataClass pc = new PenDataClass();
			pc.Pen_Temperature = 100;
			pc.Pen_Alive = alive;
			pc.Pen_Ir = penX;
			pc.Pen_Us = penY;
			pc.Pen_Station_Battery = stationBattery;
			pc.Pen_Battery = penBattery;

			penDataHandler.obtainMessage(13, 0, 0, pc).sendToTarget();
		}
	}

	/**
	 * While skipNext is set, events are dropped until one with state 3 arrives, and that one is
	 * dropped too; pressureTimeout is reset to 600 even for dropped events.
	 */
	public void dispatchPenEvent(int penState, float x, float y, PenDataClass pc) {
		if (penEventHandler != null) {
			pressureTimeout = 600;
			if (skipNext) {
				if (penState == 3) {
					skipNext = false;
				}
			} else {
				if(!pc.bRight){
					Log.e("error", "penData.bRight==>"+pc.bRight);
				}
				// Coordinates are truncated to int to fit arg1 and arg2.
				penEventHandler.obtainMessage(penState, (int) x, (int) y, pc).sendToTarget();
			}
		}
	}

	/**
	 * The code travels as what; arg1, arg2 and obj carry nothing.
	 */
	public void sendResult(int resultCode) {
		if (resultHandler != null) {
			resultHandler.obtainMessage(resultCode, 0, 0, 0).sendToTarget();
		}
	}

	public int byteToInt(byte x) {
		return Integer.valueOf(String.format(Locale.US, "", x));
	}

	public int hexToInt(byte[] byteData, int cnt, int idx) {
		String str = "";
		for (int i = 0; i <= cnt; i++) {
			str += String.format(Locale.US, "", byteData[idx - i]);
		}
		int result = Integer.parseInt(str,16);

		return result;
	}

	/**
	 * Little-endian unsigned 16-bit, e.g. 0x34 and 0x12 give 0x1234, which is 4660.
	 */
	public int bytesToInt(int x, int y) {
		int result = 0;
		result += (y & 0xff) << 8;
		result += x & 0xff;
		return result;
	}

	/**
	 * Same byte order, but the compound assignment narrows to short, so 0x00 and 0x80 give −32768.
	 */
	public short bytesToShort(int x, int y) {
		short result = 0;
		result += (y & 0xff) << 8;
		result += x & 0xff;
		return result;
	}

	/**
	 * Splits into low then high byte and drops higher bits, e.g. 300 gives 0x2C and 0x01.
	 */
	public byte[] toBytes(int i) {
		byte[] result = new byte[2];

		result[0] |= (byte) (i & 0xFF & 0xFF);
		result[1] |= (byte) ((i & 0xFF00) >>> 8);

		return result;
	}

	public void removeFirstPacket() {
		if (rxPackets != null && rxPackets.size() > 0) {
			rxPackets.remove(0);
		}
	}

	/**
	 * Returns null on an empty queue; sendHandler checks the size before calling.
	 */
	PenPacket peekPacket() {
		PenPacket readPacket = null;
		if (rxPackets != null && rxPackets.size() > 0) {
			readPacket = rxPackets.get(0);
		}
		return readPacket;
	}

	/**
	 * Returns 0 for frames without the FF FF trailer, 1 for handlePacket and 2 for handleDiPacket.
	 * During the handshake everything goes to 1; afterwards, with no command pending, only reply
	 * frames with codes 0x8F, 0x9F, 0xAF or 0xBF go to 2, while a pending command sends every
	 * frame to 2.
	 */
	int checkPacket(byte[] readPacket) {
		int result = 2;
		if ((readPacket[14] & 0xff) == 0xFF && (readPacket[15] & 0xff) == 0xFF) {
			if (PenCapabilities.supportsHandshake()) {
				if (!infoReceived || !positionReceived || !calibAReceived || !calibBReceived) {
					result = 1;
				} else if (!diPending) {
					boolean diHeader = readPacket[2] == 0x7F && readPacket[8] == 0 && readPacket[9] == 0 && readPacket[10] == 0 && readPacket[11] == 0;
					if (!diHeader || !(readPacket[3] == (byte) 0x9F || readPacket[3] == (byte) 0x8F || readPacket[3] == (byte) 0xAF || readPacket[3] == (byte) 0xBF)) {
						result = 1;
					}
				}
			} else {
				result = 1;
			}
		} else {
			result = 0;
		}
		return result;
	}

	/**
	 * Appends the bytes, moves every whole 16-byte frame into rxPackets and keeps the remainder,
	 * e.g. 40 bytes give two frames and 8 kept bytes.
	 */
	void onRxData(byte[] readByte) {
		try {
			if (rxBuffer == null) return;
			synchronized (rxBuffer) {
				rxBuffer.write(readByte);
				int readSize = rxBuffer.size();
				// 최대 패킷 사이즈
				if (readSize > 16 * 10) {
					rxBuffer.reset();
				} else {
					byte[] buffer = rxBuffer.toByteArray();

					if (readSize >= 16) {
						// 펜의 헤더 데이터 수신 전
						if (!headerSeen) {
							if (isHeaderPacket(buffer)) {
								headerSeen = true;
							}
							else {
								// Frames are cut from the start of the buffer, so a stray byte
								// shifts every later frame until the buffer is reset.
								int count = readSize / 16;
								for (int i = 0; i < count; i++) {
									byte[] packet = new byte[16];
									System.arraycopy(buffer, i * 16, packet, 0, packet.length);
									PenPacket readPacket = new PenPacket(packet);
									rxPackets.add(readPacket);
								}
								rxBuffer.reset();

								if (readSize > count * 16) {
									byte[] rest = new byte[readSize - count * 16];
									System.arraycopy(buffer, count * 16, rest, 0, rest.length);
									rxBuffer.write(rest);
								}
							}
						} else {
							int count = readSize / 16;
							for (int i = 0; i < count; i++) {
								byte[] packet = new byte[16];
								System.arraycopy(buffer, i * 16, packet, 0, packet.length);
								PenPacket readPacket = new PenPacket(packet);
								rxPackets.add(readPacket);
							}
							rxBuffer.reset();

							if (readSize > count * 16) {
								byte[] rest = new byte[readSize - count * 16];
								System.arraycopy(buffer, count * 16, rest, 0, rest.length);
								rxBuffer.write(rest);
							}
						}
					} else {
						// Fewer than 16 bytes stay buffered for the next call.
						Log.e("error", "setBLEDataRead error1 : ");
					}
				}
			}
		} catch (Exception e) {
			if (rxBuffer != null)
				rxBuffer.reset();
			// Any failure discards the partial data so the next frame starts clean.
			Log.e("error", "setBLEDataRead error2 : "+e);
		}
	}

	void writeRx(byte[] packet) {
		uartService.writeRXCharacteristic(packet);
	}

	/**
	 * Copies each point; a list longer than four throws ArrayIndexOutOfBoundsException.
	 */
	void setMappedPoints(PointF[] pointList) {
		for (int i = 0; i < pointList.length; i++) {
			PointF point = pointList[i];
			mappedPoints[i] = new PointF(point.x, point.y);
		}
	}

	/**
	 * Reads replies to commands from setDiState: 0x8F starts a transfer, plain frames are
	 * collected, 0x9F ends it and decodes what was gathered for the current diState, and 0xAF
	 * acknowledges a setting.
	 */
	void handleDiPacket(byte[] readPacket) {
		int packetType = classifyDiPacket(readPacket);
		if (packetType == 1) {
			if (diActive) {
				diPackets.add(new PenPacket(readPacket));
			}
		} else if (packetType == 2) {
		} else if (packetType == 4) {
			// ACK 패킷 수신
			diActive = false;
			// The transfer ends here whether or not payload arrived, and result 31 is posted
			// before decoding.
			diPending = false;
			sendResult(31);
			if (diPackets != null && diPackets.size() != 0) {
				// Mode 1 reads each frame as two 7-byte records at offsets 0 and 7, so n frames
				// give 2n records.
				if (diState == 1) {
					// DATA_ACK 패킷 수신
					int dataAckCount = diPackets.size();

					// 데이터 수신
					byte[] array = new byte[7];

					// A record with the top bit set starts a group and sets record; an all-zero
					// record closes it and, if a group was open, sends command 5 with that group's
					// first three values.
					boolean record = false;
					int note_date[] = { 0, 0, 0, 0, 0, 0 };
					for (int i = 0; i < dataAckCount * 2; i++) {
						int packetIndex = i / 2;
						byte[] packetByteData = diPackets.get(packetIndex).data;
						if (i % 2 == 0) {
							System.arraycopy(packetByteData, 0, array, 0, array.length);
						} else {
							System.arraycopy(packetByteData, 7, array, 0, array.length);
						}

						if (array[0] == (byte) 0x00 && array[1] == (byte) 0x00 && array[2] == (byte) 0x00 && array[3] == (byte) 0x00 && array[4] == (byte) 0x00 && array[5] == (byte) 0x00 && array[6] == (byte) 0x00) {
							if (record) {
								byte[] command = new byte[]{
										(byte) 0xFF, (byte) 0x90, 0x05,
										(byte) note_date[0], (byte) note_date[1], (byte) note_date[2],
										0, 0, 0,
										(byte) 0xFF, (byte) 0xFF
								};
								// Checksum is the low byte of the sum of bytes 1 to 8, e.g. a sum
								// of 0x1A3 stores 0xA3.
								command[0] = (byte) (command[1] + command[2] + command[3] + command[4] + command[5] + command[6] + command[7] + command[8]);
								uartService.writeRXCharacteristic(command);
							}
							record = false;
						} else if ((array[0] & (byte) 0x80) != (byte) 0x00) {
							// The top bit only marks the group header and is cleared before the
							// value is read; the first value is offset by 2000.
							array[0] = (byte) (array[0] & (byte) 0x7F);
							for (int idx = 0; idx < 3; idx++) {
								note_date[idx] = byteToInt(array[idx]);
								if (idx == 0) {
									note_date[idx] += 2000;
								}
							}
							record = true;
						} else {
							for (int idx = 0; idx < 3; idx++) {
								note_date[idx + 3] = byteToInt(array[idx]);
							}

							int value = hexToInt(array,3,6);
							String.format(Locale.US, "", note_date[0], note_date[1], note_date[2],
									note_date[3], note_date[4], note_date[5],value);
							String created = String.format(Locale.US, "", note_date[0], note_date[1],
									note_date[2]);
							String label = String.format(Locale.US, "", note_date[3], note_date[4],
									note_date[5]);
							// Every other record adds one DiRecord built from the current group's
							// values.
							int code = value;
							resultList.add(new DiRecord(created, label, code));

							record = false;
						}
					}

					// 내림차순 정렬
					if (resultList.size() > 1) {
						// Results are posted with 36 only after sorting, so receivers see labels
						// in descending order.
						Collections.sort(resultList, collatorComparator);
					}
					sendResult(36);
				} else if (diState == 2 || diState == 11) {
					int dataAckCount = diPackets.size();
					for (int i = 0; i < dataAckCount; i++) {
						byte[] packetByteData = diPackets.get(i).data;
						byte[] array = new byte[12];
						System.arraycopy(packetByteData, 0, array, 0, array.length);
					}
				}
				// Payload is dropped after each data acknowledgement so the next transfer starts
				// empty.
				diPackets.clear();
			} else if (diState == 1) {
				// 데이터 없음
				sendResult(36);
			} else if (diState == 11) {
				// An empty reply in mode 11 posts 35 and retries with mode 1.
				sendResult(35);
				// 다시 한번 요청
				setDiState(1);
			}
		} else if (packetType == 3) {
			// Payload frames are kept only from here until the data acknowledgement.
			diActive = true;
			sendResult(30);
		} else if (packetType == 6) {
			Log.e("0612", "DIACTION_OK_ACK~");
			Log.e("0612", "di_state==>" + diState);
			// An acknowledgement applies the setting that diState names and then posts 32.
			diPending = false;
			if (diPackets != null) {
				diPackets.clear();
			}

			// Mode 129 commits the user name and mode 135 the model value; mode 145 clears queue
			// tracking so the next data frame sets a new baseline.
			if (diState == 129) {
				if (PenCapabilities.isDualPen()) {
					deviceName = "" + userName;
				} else {
					deviceName = "" + userName;
				}
			} else if (diState == 135) {
				langCode = penModel;
			} else if (diState == 145) {
				lastPenIndex = -1;
				jumpIndex = 0;
				jumpStart = 0;
				jumpActive = false;
				jumpLength = 0;
				jumpCounter = 0;
			}
			sendResult(32);
		}
	}

	/**
	 * Anything not matching the reply signature (byte 2 0x7F, bytes 8 to 11 zero, FF FF trailer)
	 * counts as payload (1); matching frames are typed by byte 3.
	 */
	int classifyDiPacket(byte[] readByte) {
		int packetType = 1;
		Log.e("0612", "checkDIData readByte[2]==>" + String.format(Locale.US, "", readByte[2]));
		if (readByte[2] == 0x7f && readByte[8] == 0 && readByte[9] == 0 && readByte[10] == 0 && readByte[11] == 0 && (readByte[14] & 0xff) == 0xFF && (readByte[15] & 0xff) == 0xFF) {
			Log.e("0612", "checkDIData readByte[3]==>" + String.format(Locale.US, "", readByte[3]));
			if (readByte[3] == (byte) 0xCF) {
				packetType = 2;
			} else if (readByte[3] == (byte) 0x9F) {
				packetType = 4;
			} else if (readByte[3] == (byte) 0x8F) {
				packetType = 3;
			} else if (readByte[3] == (byte) 0xAF) {
				packetType = 6;
			} else if (readByte[3] == (byte) 0xBF) {
				packetType = 7;
			} else if (readByte[3] == (byte) 0xFF) {
				packetType = 5;
			}
		}
		return packetType;
	}

	/**
	 * Reports true when there is no service or adapter to ask.
	 */
	public boolean isBluetoothEnabled() {
		boolean enabled = true;
		if (uartService != null) {
			if (uartService.mBluetoothAdapter != null) {
				enabled = uartService.mBluetoothAdapter.isEnabled();
			}
		}
		return enabled;
	}

	public BluetoothAdapter getBluetoothAdapter() {
		if (uartService != null) {
			if (uartService.mBluetoothAdapter != null) {
				return uartService.mBluetoothAdapter;
			}
		}
		return null;
	}

	/**
	 * uartService must already be set; on success the device and address are kept and the link is
	 * marked active.
	 */
	boolean connect(String deviceName, String address) {
		boolean result = false;
		if (uartService.connect(address)) {
			this.deviceName = deviceName;
			deviceAddress = address;
			remoteDevice = uartService.mBluetoothAdapter.getRemoteDevice(address);
			connectActive = true;
			result = true;
		}
		return result;
	}

	/**
	 * Same reset as onDeviceDisconnected but reports state 1 and result 1; buffers and the send
	 * timer stay alive until release.
	 */
	void onDeviceLost() {
		connectActive = false;

		cancelTimers();
		resetDiState();

		hwPosition = 2;
		mappedPoints = new PointF[]{
				new PointF(1450,  44100), new PointF(20620,  44100),
				new PointF(20620, 56150), new PointF(1450,  56150)
		};
		calibPointsA = new PointF[]{
				new PointF(1450,  44100), new PointF(20620,  44100),
				new PointF(20620, 56150), new PointF(1450,  56150)
		};
		penPosition = 1;
		calibPointsB = new PointF[]{
				new PointF(1768,  563), new PointF(5392,  563),
				new PointF(5392, 5160), new PointF(1768, 5160)
		};
		infoReceived = false;
		positionReceived = false;
		calibAReceived = false;
		calibBReceived = false;
		headerSeen = false;
		cfgByte1 = (byte) 0x01;
		cfgByte2 = (byte) 0xFF;
		deviceReady = false;
		queueParser.reset();
		altParser.reset();
		PenCapabilities.state = 1;
		sendResult(1);

		if (uartService != null) {
			uartService.close();
		}
	}

	/**
	 * Drops all buffers and stops the send timer; onRxData and sendHandler tolerate the nulls left
	 * behind.
	 */
	public void release() {
		infoReceived = false;
		positionReceived = false;
		calibAReceived = false;
		calibBReceived = false;
		headerSeen = false;
		try {
			if (rxBuffer != null) {
				rxBuffer.close();
				rxBuffer = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (rxPackets != null) {
			rxPackets.clear();
			rxPackets = null;
		}

		if (pendingPackets != null) {
			pendingPackets.clear();
			pendingPackets = null;
		}

		if (diPackets != null) {
			diPackets.clear();
			diPackets = null;
		}

		if (sendTask != null) {
			sendTask.cancel();
			sendTask = null;
		}

		if (sendTimer != null) {
			sendTimer.cancel();
			sendTimer = null;
		}
	}

	/**
	 * Clears the handshake, reuses or creates each buffer, and starts the send timer only if none
	 * is running.
	 */
	public void prepare() {
		infoReceived = false;
		positionReceived = false;
		calibAReceived = false;
		calibBReceived = false;
		headerSeen = false;
		if (rxBuffer == null) {
			rxBuffer = new ByteArrayOutputStream();
		}

		if (rxPackets == null) {
			rxPackets = Collections.synchronizedList(new ArrayList<PenPacket>());
		}
		rxPackets.clear();

		if (pendingPackets == null) {
			pendingPackets = Collections.synchronizedList(new ArrayList<PenPacket>());
		}
		pendingPackets.clear();

		if (diPackets == null) {
			diPackets = Collections.synchronizedList(new ArrayList<PenPacket>());
		}
		diPackets.clear();

		if (sendTimer == null) {
			sendTimer = new Timer();

			sendTask = new TimerTask() {
				@Override
				public void run() {
					sendHandler.sendEmptyMessage(0);
				}
			};

			sendTimer.schedule(sendTask, 0, sendPeriod);
		}
	}

	/**
	 * Resets queue tracking, then calls release before prepare so every buffer and the timer are
	 * created afresh for the session.
	 */
	public synchronized void start() {
		sampleCounter = 3;
		lastPenIndex = -1;
		jumpIndex = 0;
		jumpStart = 0;
		jumpActive = false;
		jumpLength = 0;
		jumpCounter = 0;
		toggleFlag = false;
		uartService.enableTXNotification();
		release();
		prepare();
		PenCapabilities.state = 5;
		sendResult(5);
	}

	/**
	 * Puts calibration, handshake and configuration bytes back to defaults so the next connection
	 * repeats the handshake, then reports state 2 and result 2 and closes the service.
	 */
	public void onDeviceDisconnected() {
		connectActive = false;

		cancelTimers();
		resetDiState();

		hwPosition = 2;
		mappedPoints = new PointF[]{
				new PointF(1450,  44100), new PointF(20620,  44100),
				new PointF(20620, 56150), new PointF(1450,  56150),
		};
		calibPointsA = new PointF[]{
				new PointF(1450,  44100), new PointF(20620,  44100),
				new PointF(20620, 56150), new PointF(1450,  56150),
		};
		penPosition = 1;
		calibPointsB = new PointF[]{
				new PointF(1768,  563), new PointF(5392,  563),
				new PointF(5392, 5160), new PointF(1768, 5160),
		};
		infoReceived = false;
		positionReceived = false;
		calibAReceived = false;
		calibBReceived = false;
		headerSeen = false;
		cfgByte1 = (byte) 0x01;
		cfgByte2 = (byte) 0xFF;
		deviceReady = false;
		queueParser.reset();
		altParser.reset();
		PenCapabilities.state = 2;
		sendResult(2);

		if (uartService != null) {
			uartService.close();
		}
	}

	void cancelTimers() {
		if (ackTask != null) {
			ackTask.cancel();
			ackTask = null;
		}

		if (ackTimer != null) {
			ackTimer.cancel();
			ackTimer = null;
		}
	}

	/**
	 * Setting firstPacket makes the next pen frame send the date again; batteries read 0 until a
	 * new frame arrives.
	 */
	void resetDiState() {
		if (resultList == null) {
			resultList = new ArrayList<>();
		}
		resultList.clear();
		dataIndex = 0;
		dataCount = 0;
		batteryLevel = 0;
		stationBattery = 0;
		firstPacket = true;
		diActive = false;
		diPending = false;
		diState = 0;
	}

	//펜에서 정보를 받은 후.. Ack 전송
	void sendConfigAck() {
		byte[] command;
		if (PenCapabilities.supportsExtended()) {
			command = new byte[]{};
			command[0] = (byte) (command[1] + command[2] + command[3] + command[4] + command[5] + command[6] + command[7] + command[8]);
		} else {
			command = new byte[]{};
		}

		uartService.writeRXCharacteristic(command);
	}

	/**
	 * The name is stored even when the device is not ready, but command 129 is only sent once
	 * deviceReady is set.
	 */
	void setUserName(String userName) {
		this.userName = userName;
		setDiState(129);
	}

	/**
	 * Two corners per call, each coordinate sent as an unsigned 16-bit little-endian pair by
	 * command 131 or 132.
	 */
	void setRegionA(float x1, float y1, float x2, float y2) {
		touchPoints[0] = new PointF(x1, y1);
		touchPoints[1] = new PointF(x2, y2);
		setDiState(131);
	}

	void setRegionB(float x1, float y1, float x2, float y2) {
		touchPoints[2] = new PointF(x1, y1);
		touchPoints[3] = new PointF(x2, y2);
		setDiState(132);
	}

	void setChannel(int channel) {
		this.channel = channel;
		setDiState(130);
	}

	/**
	 * Zero until a reset sets 0x01 and 0xFF or a dual pen's info frame overwrites them; command 64
	 * sends them.
	 */
	byte cfgByte1;
	byte cfgByte2;

	/**
	 * Does nothing until deviceReady. Commands 129 to 132 and 135 use 13 bytes with eight payload
	 * bytes; all others use 11 bytes with six. diState and diPending are set before writing so the
	 * reply can be matched.
	 */
	void setDiState(int diWriteMode) {
		if (deviceReady) {
			diStateCode = diWriteMode;
			char[] header = {};
			Log.e("0612", "setDIState mDiState==>" + diStateCode);
			byte[] command;
			if (diWriteMode == 0x81 || diWriteMode == 0x82 || diWriteMode == 0x83 || diWriteMode == 0x84 || diWriteMode == 0x87) {
				command = new byte[13];
				command[0] = (byte) header[0];
				command[1] = (byte) header[1];
				command[2] = (byte) diWriteMode;
				diState = diWriteMode;
				diPending = true;
				// Takes the first eight bytes of the name in the default charset, e.g. "Pen"
				// becomes "Pen" plus five spaces.
				if (diWriteMode == 129) {
					byte[] nameBytes = userName.getBytes();
					for (int i = 0; i < 8; i++) {
						if (i < nameBytes.length) {
							command[3 + i] = nameBytes[i];
						} else {
							command[3 + i] = ' ';
						}
					}
				} else if (diWriteMode == 130) {
					command[3] = (byte) channel;
					for (int i = 0; i < 7; i++) {
						command[4 + i] = 0;
					}
				} else if (diWriteMode == 131) {
					byte[] pointTupleA = toBytes((int) touchPoints[0].x);
					byte[] pointTupleB = toBytes((int) touchPoints[0].y);
					byte[] pointTupleC = toBytes((int) touchPoints[1].x);
					byte[] pointTupleD = toBytes((int) touchPoints[1].y);
					command[3] = pointTupleA[0];
					command[4] = pointTupleA[1];
					command[5] = pointTupleB[0];
					command[6] = pointTupleB[1];
					command[7] = pointTupleC[0];
					command[8] = pointTupleC[1];
					command[9] = pointTupleD[0];
					command[10] = pointTupleD[1];
				} else if (diWriteMode == 132) {
					byte[] pointTupleE = toBytes((int) touchPoints[2].x);
					byte[] pointTupleF = toBytes((int) touchPoints[2].y);
					byte[] pointTupleG = toBytes((int) touchPoints[3].x);
					byte[] pointTupleH = toBytes((int) touchPoints[3].y);
					command[3] = pointTupleE[0];
					command[4] = pointTupleE[1];
					command[5] = pointTupleF[0];
					command[6] = pointTupleF[1];
					command[7] = pointTupleG[0];
					command[8] = pointTupleG[1];
					command[9] = pointTupleH[0];
					command[10] = pointTupleH[1];
				} else if (diWriteMode == 135) {
					command[3] = (byte) penModel;
					for (int i = 0; i < 7; i++) {
						command[4 + i] = 0;
					}
				}
				// Long-frame checksum covers bytes 1 to 10, and the FF FF trailer follows.
				command[0] = (byte) (command[1] + command[2] + command[3] + command[4] + command[5] + command[6] + command[7] + command[8] + command[9] + command[10]);
				command[12] = (byte) 0xFF;
				command[11] = (byte) 0xFF;
			} else {
				command = new byte[11];
				command[0] = (byte) header[0];
				command[1] = (byte) header[1];
				command[2] = (byte) diWriteMode;
				diState = diWriteMode;
				diPending = true;
				// Mode 1 starts a fresh result list before new data arrives.
				if (diWriteMode == 0x01) {
					resultList.clear();
				}

				if (diWriteMode == 1
						|| diWriteMode == 6
						|| diWriteMode == 8
						|| diWriteMode == 9
						|| diWriteMode == 10
						|| diWriteMode == 11
						|| diWriteMode == 14
						|| diWriteMode == 239
				) {
					for (int i = 0; i < 6; i++) {
						command[3 + i] = 0;
					}
				} else if (diWriteMode == 7) {
					// Mode 7 replaces the frame with a fixed one carrying the six date bytes; its
					// first byte is then overwritten by the checksum below.
					byte[] date = buildDateBytes();
					command = new byte[]{
							(byte) 0xFF, (byte) 0x90,
							7,
							date[0], date[1], date[2], date[3], date[4], date[5],
							(byte) 0xFF, (byte) 0xFF
					};
				} else if (diWriteMode == 12 || diWriteMode == 13) {
					for (int i = 0; i < 6; i++) {
						command[3 + i] = 0;
					}
				} else if (diWriteMode == 64) {
					command[3] = cfgByte1;
					command[4] = cfgByte2;
					for (int i = 0; i < 4; i++) {
						command[5 + i] = 0;
					}
				} else if (diWriteMode == 138 || diWriteMode == 139) {
					for (int i = 0; i < 6; i++) {
						command[3 + i] = 0;
					}
				} else if (diWriteMode == 144) {
					// The re-request sends only the low byte of the start index.
					command[3] = (byte) jumpStart;
					for (int i = 0; i < 5; i++) {
						command[4 + i] = 0;
					}
				}
				// Short-frame checksum covers bytes 1 to 8, placed in byte 0 ahead of the FF FF
				// trailer.
				command[0] = (byte) (command[1] + command[2] + command[3] + command[4] + command[5] + command[6] + command[7] + command[8]);
				command[10] = (byte) 0xFF;
				command[9] = (byte) 0xFF;
			}
			writeRx(command);
		}
	}

	boolean skipNext = false;

	/**
	 * Year counts from 2000, month is shifted to 1–12 because Calendar months start at 0, and
	 * hours use the 24-hour clock.
	 */
	byte[] buildDateBytes() {
		byte[] bytes = new byte[6];
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR) - 2000;
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int second = calendar.get(Calendar.SECOND);
		bytes[0] = (byte) year;
		bytes[1] = (byte) month;
		bytes[2] = (byte) day;
		bytes[3] = (byte) hourOfDay;
		bytes[4] = (byte) minute;
		bytes[5] = (byte) second;
		return bytes;
	}

	/**
	 * requestStateA and requestStateB send modes 138 and 139 with an all-zero payload.
	 */
	void requestStateA() {
		setDiState(138);
	}

	void requestStateB() {
		setDiState(139);
	}
}
