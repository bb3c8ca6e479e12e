/*
 * Decodes 14-byte pen reports into pen events sent to a registered listener; each report holds two
 * samples and a pen index in its last byte. parseDualPackets reads each sample either as
 * status-coded lengths or as two lengths turned into a point by triangulation. It then classifies
 * the sample as stroke begin, move, up or hover, drops sudden jumps through rejectOutlier, smooths
 * the point and reports it. parseSimplePackets takes a shorter path with no triangulation or jump
 * rejection. Both keep per-stroke state in shared fields (open-stroke flag, previous point,
 * lengths, distance, idle count), so samples must arrive in order and results depend on earlier
 * calls.
 */
package com.jalvelin.ebeam.pen.sdk;

import android.graphics.Point;
import android.util.Log;

import java.util.ArrayList;

class PNFParsePenPacket {
	boolean penDown = false;
	boolean ready = false;
	/**
	 * True from the event 1 that begins a stroke until the event 3 that ends it; decides whether a
	 * down sample becomes a begin or a move.
	 */
	boolean strokeOpen = false;
	
	short Len_L = 0;
	short Len_R = 0;
	short prevLen_L = 0;
	short prevLen_R = 0;
	
	int count = 0;
	int missCount = 0;
	int eventType = 0;
	int lastEventType = 0;
	int pendingCount = 0;
	int temperature = 0;
	
	int dxSquared = 0;
	int dySquared = 0;
	int curX = 0;
	int curY = 0;
	int prevX = 0;
	int prevY = 0;
	int olderX = 0;
	int olderY = 0;
	int pressureLevel = 0;
	int distance = 0;
	int distanceDelta = 0;
	int prevDistance = 0;
	int idleCount = 0;
	/**
	 * Largest allowed change in step distance between samples before rejectOutlier drops a sample;
	 * both branches of parseDualPackets set it to 600 again.
	 */
	int maxJump = 600;

	double projectedX = 0.0;
	double projectedY = 0.0;
	double tempDiff = 0.0;
	double tempDiffSq = 0.0;
	
	float lastDelta = 0.0F;
	float prevDelta = 0.0F;
	
	Point position = null;
	Point lastPosition = null;
	PenDataClass lastPenData = null;
	ArrayList<Point> pointHistory = null;
	
	public byte flags = 0;
	/**
	 * -1 means no flags byte has been kept yet, so the first sample's right-button bit is never
	 * compared.
	 */
	public byte prevFlags = -1;
	
	public int statusCode = 0;
	public int prevStatusCode = 0;
	/**
	 * -1 until the first dual-pen sample, then 0 or 1 for the last accepted right-button bit; a
	 * change between 0 and 1 sends an extra up event.
	 */
	public int rightButtonState = -1;
	
	public boolean enabled = false;
	public int spare = 0;
	
	final float rawRange = 66535F;
	final int minPenDistance = 800;
	final int maxRawLimit = 21300;
	final int rawLimitLow = 9600;
	final int rawLimitHigh = 22900;
	final int xStep = 1000;
	final int yStep = 1000;
	final int pressureLimit = 8600;
	final int rawLimitMax = 23900;
	final int offsetNegative = -200;
	final int rawLimitMid = 22300;
	final int sampleLimit = 1800;
	final int penCount = 2;
	final int angleLimit = 785;
	final int heightLimit = 2255;
	final int heightLimitB = 2255;
	final float scaleFactor = 6500F;
	
	/**
	 * Called without a null check by both parse methods, so setOnDataListener must come before any
	 * parse call.
	 */
	private OnDataListener listener = null;
	
	PNFParsePenPacket() {
		position = new Point();
		lastPosition = new Point();
		lastPenData = new PenDataClass();
		pointHistory = new ArrayList<Point>();
	}
	
	/* Combines a low byte (i) and a high byte (j) into a short. */
	short bytesToShort(int i, int j) {
	    short result = 0;
	    // Builds (j << 8) | i from the low 8 bits of each argument. Example: i=0x34, j=0x12 gives
	    // 0x1234 = 4660; a high byte of 0x80 or more gives a negative short.
	    result += ( (result & 0x0000) | ((j & 0xFF) << 8) );
	    result += ( (result & 0x00) | (i & 0xFF) );
	    return result;
	}

	/**
	 * Clears stroke state and starts temperature at 100. missCount, idleCount, prevFlags,
	 * rightButtonState, prevStatusCode and lastPosition keep their values. lastPenData becomes a
	 * fresh object with PenStatus 0, so no synthetic up follows a reset.
	 */
	void reset() {
		penDown = false;
		ready = false;
		count = 0;
		strokeOpen = false;
		eventType = lastEventType = pendingCount = 0;
		temperature = 100;
		dxSquared = dySquared = curX = curY = prevX = prevY = pressureLevel = 0;
		projectedX = projectedY = tempDiff = tempDiffSq = 0.0;
		Len_L = Len_R = prevLen_R = prevLen_L = 0;
		distance = distanceDelta = prevDistance = 0;
		position = new Point();
		lastPenData = new PenDataClass();
		pointHistory = new ArrayList<Point>();
	}
	
	public void setOnDataListener(OnDataListener onDataListener) {
		this.listener = onDataListener;
	}

	/**
	 * Synchronized on this parser, so two calls to this method never interleave their updates to
	 * the shared fields. data must hold at least 14 bytes.
	 */
	public synchronized void parseDualPackets(byte[] data, int penPosition, 
			int modelCode, float offset, float divisor, float adjustR, float adjustL) {
		
		// Byte 13 is shared by both samples; sample 0 uses bytes 1 to 6 and sample 1 uses bytes 7
		// to 12.
		int penIndex = data[13] & 0xff;
		for (int i = 0; i < penCount; i++) {
			PenDataClass penData = new PenDataClass();

			penData.penIndex = penIndex;
			
			short pressure;
			int action = 0;
		    
			/* dual pen packet with status codes */
			if(PenCapabilities.isDualPen()) {
				pressure = 100;
				if (i == 0) {
					Len_R = bytesToShort(data[1], data[2]);
					// The high byte is masked with 0x7f, so Len_L is never negative, while Len_R
					// keeps the full byte and can be.
					Len_L = bytesToShort(data[3], (data[4] & 0x7f));
					flags = data[5];
					statusCode = data[6];
				} else {
					Len_R = bytesToShort(data[7], data[8]);
					Len_L = bytesToShort(data[9], (data[10] & 0x7f));
					flags = data[11];
					statusCode = data[12];
				}
				if (statusCode == 0x50) {
					statusCode = 0x5C;
				}
				// The listed codes count as pen down. When the code changes while a stroke is
				// open, the stroke is closed by sending the previous sample again with status 3.
				// Any other code except 0xf takes the default branch, which skips the sample
				// entirely and sends no event.
				switch (statusCode) {
				case 0x51:
				case 0x52:
				case 0x53:
				case 0x54:
				case 0x56:
				case 0x58:
				case 0x59:
				case 0x5C:
					action = 0x40;
					idleCount = 0;
					if (strokeOpen && prevStatusCode != statusCode) {
						strokeOpen = false;
						if (lastPenData != null) {
							if(lastPenData.PenStatus == 1 || lastPenData.PenStatus == 2) {
								prevStatusCode = lastPenData.MakerPenStatus;
								lastPenData.PenStatus = 3;
								listener.onResultPenEvent(lastPenData.PenStatus, (int)lastPenData.Pen_RawX, (int)lastPenData.Pen_RawY,  lastPenData);
							}
							lastPenData = null;
						}		
	
					}
					break;
				case 0xf:
					if (PenCapabilities.isPnfOemv5) {
						// On OEM v5 the first idle sample keeps the stroke going under the
						// previous code, unless that code was 89 or 92. Later idle samples in a
						// row are treated as pen up, because idleCount is reset only by a down
						// code.
						if (idleCount < 1 && (prevStatusCode != 89 && prevStatusCode != 92)) {
							action = 0x40;
							statusCode = prevStatusCode;
						}						
					}
					idleCount += 1;
					break;
				default:
					continue;
				}
		
				penData.MakerPenStatus = statusCode;
				prevStatusCode = statusCode;
		
				// map the two lengths to x/y for the given orientation
				switch (penPosition) {
				case 1:
					curX = Len_L;
					curY = Len_R;
					break;
				case 4:
					curX = (int) (rawRange - Len_L);
					curY = (int) (rawRange - Len_R);
					break;
				default:
					curX = Len_R;
					curY = (int) (rawRange - Len_L);
					break;
				}
		
				maxJump = 600;
			} else { /* length-based packet */
		
				if (modelCode == 5) {
					if (i == 0) {
						// Lengths keep only 6 bits of the high byte, so each is 0 to 16383, and
						// bit 0 of the flag byte is the contact bit.
						Len_R = bytesToShort(data[1], (data[2] & 0x3f));
						Len_L = bytesToShort(data[3], (data[4] & 0x3f));
						action = data[5] & 0x01;
						// Pressure is 11 bits: the top 3 bits of byte 5 form bits 0 to 2, the low
						// 5 bits of byte 6 form bits 3 to 7, and the top 3 bits of byte 6 form
						// bits 8 to 10, giving 0 to 2047.
						pressure = bytesToShort(((data[5] & 0xe0) >> 5) | ((data[6] & 0x1f) << 3), (data[6] & 0xe0) >> 5);
					} else {
						Len_R = bytesToShort(data[7], (data[8] & 0x3f));
						Len_L = bytesToShort(data[9], (data[10] & 0x3f));
						action = data[11] & 0x01;
						pressure = bytesToShort(((data[11] & 0xe0) >> 5) | ((data[12] & 0x1f) << 3), (data[12] & 0xe0) >> 5);
					}
					
				} else {
					if (i == 0) {
						Len_R = bytesToShort(data[1], (data[2] & 0x3f));
						Len_L = bytesToShort(data[3], (data[4] & 0x3f));
						action = data[5] & 0x01;
						pressure = 100;
					} else {
						Len_R = bytesToShort(data[7], (data[8] & 0x3f));
						Len_L = bytesToShort(data[9], (data[10] & 0x3f));
						action = data[11] & 0x01;
						pressure = 100;
					}
				}

				Log.e("0628", "Len_R==>" + Len_R);
				Log.e("0628", "Len_L==>" + Len_L);
				
				tempDiff = Len_R - adjustR;
				tempDiffSq = tempDiff * tempDiff;
				tempDiff = Len_L - adjustL;
				tempDiff *= tempDiff;
				// With a = Len_R - adjustR and b = Len_L - adjustL, x = (offset + a² - b²) /
				// divisor and y = sqrt(|a² - x²|). Math.abs keeps the root from going NaN when the
				// two lengths cannot meet. Example: a=500, b=300, offset=1,000,000, divisor=2000
				// gives x=580, y≈293.9, so the point is (3580, 493).
				projectedX = (offset + tempDiffSq - tempDiff) / divisor;
				tempDiff = projectedX * projectedX;
				projectedY = Math.abs(tempDiffSq - tempDiff);
				projectedY = Math.sqrt(projectedY);
				curX = (int) (projectedX + 3000) ;
				curY = (int) (projectedY + 200) ;
				
				maxJump = 600;
		
			} // end length-based packet
		
			Log.e("0628", "000 xxx==>" + curX);
			Log.e("0628", "000 yyy==>" + curY);
		
			// Event codes used here: 1 begin, 2 move, 3 up, 4 hover. Dual-pen samples count as
			// down on action 0x40; length-based samples count as down on the contact bit 1.
			if(PenCapabilities.isDualPen()) {
				if(action == 0x40) {
					if (strokeOpen) {
						eventType = 2;   //ACTION_MOVE
					} else {
						// If no stroke is open but the last reported sample was still a begin or
						// move, a synthetic up is sent for it first, so listeners always see the
						// earlier stroke closed.
						if (lastPenData != null) {
							if(lastPenData.PenStatus == 1 || lastPenData.PenStatus == 2) {
								prevStatusCode = lastPenData.MakerPenStatus;
								lastPenData.PenStatus = 3;
								listener.onResultPenEvent(lastPenData.PenStatus, (int)lastPenData.Pen_RawX, (int)lastPenData.Pen_RawY,  lastPenData);
							}
							lastPenData = null;
						}
						beginStroke();
					}
				} else {
					if (strokeOpen) {
						strokeOpen = false;
						eventType = 3; //ACTION_UP							
					} else {
						if (lastPenData != null) {
							if(lastPenData.PenStatus == 1 || lastPenData.PenStatus == 2) {
							    prevStatusCode = lastPenData.MakerPenStatus;
								lastPenData.PenStatus = 3;
								listener.onResultPenEvent(lastPenData.PenStatus, (int)lastPenData.Pen_RawX, (int)lastPenData.Pen_RawY,  lastPenData);
							}
							lastPenData = null;
						}		
						eventType = 4;
					}
				}
		
			} else { // length-based packet
		
				if(action == 1) {
					if (strokeOpen) {
						eventType = 2;
					} else {
						if (lastPenData != null) {
							if(lastPenData.PenStatus == 1 || lastPenData.PenStatus == 2) {
								prevStatusCode = lastPenData.MakerPenStatus;
								lastPenData.PenStatus = 3;
								listener.onResultPenEvent(lastPenData.PenStatus, (int)lastPenData.Pen_RawX, (int)lastPenData.Pen_RawY,  lastPenData);    
							}
							lastPenData = null;
						}
						beginStroke();
					}
		
				} else {
					if (strokeOpen) {
						strokeOpen = false;
						eventType = 3;
					} else {
						if (lastPenData != null) {
							if(lastPenData.PenStatus == 1 || lastPenData.PenStatus == 2) {
								prevStatusCode = lastPenData.MakerPenStatus;
								lastPenData.PenStatus = 3;
								listener.onResultPenEvent(lastPenData.PenStatus, (int)lastPenData.Pen_RawX, (int)lastPenData.Pen_RawY,  lastPenData);    
							}
							lastPenData = null;
						}
						eventType = 4;
					}		
				}
			} // end length-based packet
		
		
			// Distance from the previous smoothed point. Example: a move of 30 on x and 40 on y
			// gives 900 + 1600, so distance is 50.
			dxSquared = (int) ((float) Math.abs(curX - prevX) * Math.abs(curX - prevX));
			dySquared = (int) ((float) Math.abs(curY - prevY) * Math.abs(curY - prevY));
			distance = (int) (Math.sqrt(dxSquared + dySquared));
		
			// distanceDelta is the change in step length, not in position, so steady fast motion
			// passes and only sudden changes in step size are rejected.
			distanceDelta = Math.abs(distance - prevDistance);
			if (rejectOutlier(true)) {
				// A rejected sample sends no event; rejectOutlier has already put the point and
				// lengths back to their previous values.
				continue;
			}
			prevDistance = distance;
		
			// Weights the new point 2:1 against the previous one, truncating. Example: cur 300,
			// prev 0 gives 200.
			curX = (curX + curX + prevX) / 3;
			curY = (curY + curY + prevY) / 3;
		
			Log.e("0628", "001 xxx==>" + curX);
			Log.e("0628", "001 yyy==>" + curY);
		
			// For status codes 89 and 92, moves under 14 units keep the previous point, so small
			// movements do not shift the reported position.
			if ((statusCode == 89 || statusCode == 92) && distance < 14) {
				curX = prevX;
				curY = prevY;
			}
			
			// prevLen_R and prevLen_L are the values rejectOutlier restores; prevX and prevY feed
			// the next sample's distance and smoothing.
			olderX = prevX;
			olderY = prevY;
			prevX = curX;
			prevY = curY;
			prevLen_R = Len_R;
			prevLen_L = Len_L;
			prevDelta = lastDelta;
			
			if(PenCapabilities.isDualPen()) {
				// A change in the right-button bit is ignored while no stroke is open, or while x
				// still equals the last reported x, by keeping the previous flags.
				if (prevFlags != -1) {
					if ((prevFlags & 0x01) != (flags & 0x01)) {
						if (!strokeOpen) {
							flags = prevFlags;
						} else if (position.x == curX) {
							flags = prevFlags;
						}
					}
				}
		
				// When the bit changes, an up event is sent at the last reported position with
				// bRight showing the old state, and the stroke is closed; this sample's own event
				// still goes out below.
				if ((flags & 0x01) == 1) {	//  flags Right button
					if (rightButtonState == 0) {
						strokeOpen = false;
						penData.bRight = (false);
						penData.Pen_Pressure = pressure;
						penData.PenStatus = 3;
						penData.Pen_Temperature = temperature;
						listener.onResultPenEvent(3, position.x, position.y, penData);
					}
					rightButtonState = 1;
					penData.bRight = (true);
				} else {
					if (rightButtonState == 1) {
						strokeOpen = false;
						penData.bRight = (true);
						penData.Pen_Pressure = pressure;
						penData.PenStatus = 3;
						penData.Pen_Temperature = temperature;
						listener.onResultPenEvent(3, position.x, position.y, penData);
					}
					rightButtonState = 0;
					penData.bRight = (false);
				}
			
				prevFlags = flags;
				lastEventType = eventType;
		
		
			} // end dual pen
		
			position.x = curX;
			position.y = curY;
			lastPosition.x = curX;
			lastPosition.y = curY;

			penData.Pen_RawX = position.x;
			penData.Pen_RawY = position.y;

			penData.PenStatus = eventType;	
			penData.Pen_Temperature = temperature;

			// Model codes below 2 always report pressure 1.
			if (modelCode < 2) {
		        penData.Pen_Pressure = 1;
			}else {
		        penData.Pen_Pressure = pressure;
			}

			listener.onResultPenEvent(eventType, position.x, position.y, penData);
			lastPenData = new PenDataClass();
			// lastPenData is the very object just given to the listener, so a later synthetic up
			// changes that object's PenStatus to 3.
			lastPenData = penData;
		} // end for
	}
	
	
	/**
	 * Uses the same 14-byte layout. Any status other than 0xf counts as down, x is always Len_R
	 * and y is the mirrored Len_L, there is no outlier rejection, and pressure is 1 for model code
	 * below 2, otherwise 0. bRight is never set, so it stays true.
	 */
	void parseSimplePackets(byte[] data, int modelCode, boolean detectFlag) {
		
		int penIndex = data[13] & 0xff;
		
		for (int i = 0; i < 2; i++) {
			
			PenDataClass penData = new PenDataClass();
			penData.penIndex = penIndex;
			
	        if (i == 0) {
	            this.Len_R = this.bytesToShort(data[1], data[2]);
	            this.Len_L = this.bytesToShort(data[3], data[4]&0x7f);
	            this.flags = data[5];
	            this.statusCode = data[6];
	        } else {
	            this.Len_R = this.bytesToShort(data[7], data[8]);
	            this.Len_L = this.bytesToShort(data[9], data[10]&0x7f);
	            this.flags = data[11];		          
	            this.statusCode = data[12];
	        }

			int action = 0;
			// Same idle handling as the dual path, but without the 89 and 92 exception and without
			// carrying the previous status code forward.
			if(statusCode == 0xf) {
				if(PenCapabilities.isPnfOemv5) {
					if(idleCount < 1) {
						action = 0x40;
					}
				}
				++idleCount;
			} else {
				idleCount = 0;
				action = 0x40;
			}
			
			penData.MakerPenStatus = statusCode;
			curX = Len_R;
			curY = (int) (rawRange - Len_L);
				
			if(action == 0x40) {
				if (strokeOpen) {
					eventType = 2;
				} else {
					strokeOpen = true;
					eventType = 1;
					
					olderX = prevX = curX;
					olderY = prevY = curY;
					prevLen_L = Len_L;
					prevLen_R = Len_R;
					prevDelta = lastDelta = 0.0F;
					prevDistance = 0;
				}
			} else {
		        if(action == 1) {
		          if (this.strokeOpen) {
		            this.eventType = 2;
		          }
		          this.strokeOpen = true;
		          this.eventType = 1;
		          this.olderX = this.prevX = this.curX;
		          this.olderY = this.prevY = this.curY;
		          prevLen_L = Len_L;
		          prevLen_R = Len_R;		          
		          this.prevDelta = this.lastDelta = 0.0F;
		          prevDistance = 0;
		        } else {
		          if (this.strokeOpen) {
		            this.strokeOpen = false;
		            this.eventType = 3;
		          } else {
		            this.eventType = 4;
		          } 
		        } 
		      } 
			// With no outlier check, prevDistance is always updated here.
			dxSquared = (int) ((float) Math.abs(curX - prevX) * Math.abs(curX - prevX));
			dySquared = (int) ((float) Math.abs(curY - prevY) * Math.abs(curY - prevY));
			distance = (int) Math.sqrt((dxSquared + dySquared));

			distanceDelta = Math.abs(distance - prevDistance);
			prevDistance = distance ;

			curX = (curX + curX + prevX) / 3;
			curY = (curY + curY + prevY) / 3;
		
			if ((statusCode == 89 || statusCode == 92) && distance < 14) {
				curX = prevX;
				curY = prevY;
			}
			prevX = curX;
			prevY = curY;

			position.x = curX;
			position.y = curY;

			penData.Pen_RawX = position.x;
			penData.Pen_RawY = position.y;

			penData.PenStatus = eventType;	
			penData.Pen_Temperature = temperature;
			if (modelCode < 2) {
		          penData.Pen_Pressure = 1;
		    }else {
		          penData.Pen_Pressure = 0;
		    }
			listener.onResultPenEvent(eventType, position.x, position.y,penData);
		}
	}

	/**
	 * Hover and event types 5 and 6 are never rejected. Otherwise the sample is rolled back to the
	 * previous point and counted. On a count above 5 it is let through at the previous point and
	 * any open stroke ends with event 3. missCount is cleared only at that point, not after an
	 * accepted sample.
	 */
	boolean rejectOutlier(boolean jump) {
		if (eventType == 4 ||
			eventType == 5 ||
			eventType == 6 ||
			distanceDelta <= maxJump) {
			return false;
		}

		++missCount;
		curX = prevX;
		curY = prevY;
		Len_R = prevLen_R;
		Len_L = prevLen_L;
		distance = prevDistance ;

		if (missCount > 5) {
			missCount = 0;
			if (strokeOpen) {
				strokeOpen = false;
				eventType = 3;
			}
		} else {
			return true;
		}
		return false;
	}

	/**
	 * Seeds the previous and older points with the current one, so the first step distance is 0
	 * and smoothing leaves the first point unchanged.
	 */
	void beginStroke() {
		strokeOpen = true;
		eventType = 1;
		olderX = prevX = curX;
		olderY = prevY = curY;
		prevLen_L =	Len_L;		
		prevLen_R = Len_R;
		
		prevDelta = lastDelta = 0.0F;
		prevDistance = 0;
	}

	public interface OnDataListener {
		/**
		 * x and y are the point reported for the event. Synthetic ups pass the stored raw values
		 * of the previous sample, and right-button ups pass the last reported position.
		 */
		public abstract void onResultPenEvent(int event, int x, int y, PenDataClass penData);
		public abstract void onResultPenRmdErrorEvent();
	}
	
}
