package com.jalvelin.ebeam.pen.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The PenData class saves the pen-related data received from the pen.
 */
public final class PenDataClass implements Parcelable {

	/**
	 * Variable used to implement the Parcelable. 
	 */	
	public static final Parcelable.Creator<PenDataClass> CREATOR =
			new Parcelable.Creator<PenDataClass>() {
		
		@Override
		public PenDataClass createFromParcel(Parcel source) {
			return fromParcel(source);
		}

		@Override
		public PenDataClass[] newArray(int size) {
			return createArray(size);
		}

		public PenDataClass fromParcel(Parcel source) {
			return new PenDataClass(source);
		}

		public PenDataClass[] createArray(int size) {
			return (new PenDataClass[size]);
		}
	};	
	
	/**
	 * Pen event information that occurred on the screen.
	 */
	public int PenStatus;	
	
	/**
	 * The X position of the pen in coordinates.
	 */
	public float Pen_RawX;

	/**
	 * The Y position of the pen in coordinates.
	 */
	public float Pen_RawY;
	
	/**
	 * Shows the temperature of the pen.
	 */
	public int Pen_Temperature;
	
	/**
	 * The pressure applied to the pen.
	 */
	public int Pen_Pressure;	
	
	public int Pen_Alive;
	
	/**
	 * Shows the IR value.
	 */
	public int Pen_Ir;
	
	public int Pen_Us;
	
	
	/**
	* Pen station battery
	* Shows the remaining battery of the pen charging station.
	*/
	public float Pen_Station_Battery;
	
	/**
	 * Shows the remaining battery of the pen.
	 */
	public float Pen_Battery;
	
	/**
	 * Shows the original pen status.
	 */
	public int MakerPenStatus;
	
	/**
	 * Specifies whether the right-button flag of the pen is set.
	 */
	public boolean bRight;
	
	
	/**
	 * The parser copies this from byte 13 of the packet, and both records in a packet share it.
	 */
	public int penIndex;
	
	
	/**
	 * Default PenDataClass initialization.
	 */
	public PenDataClass() {
		PenStatus = 0;
		Pen_RawX = 0;
		Pen_RawY = 0;
		Pen_Temperature = 0;
		Pen_Pressure = 0;
		Pen_Alive = 0;
		Pen_Ir = 0;
		Pen_Us = 0;
		Pen_Station_Battery = 0;			
		Pen_Battery = 0;
		MakerPenStatus = 0;
		// The parser sets this only for dual-pen records, so other records report true.
		bRight = true;
		penIndex = 0;
	}	
	
	/**
	 * Reads must follow the exact order and types of writeToParcel. A new field has to go into the
	 * same position in both.
	 */
	protected PenDataClass(Parcel in) {
		PenStatus = in.readInt();
		Pen_RawX = in.readFloat();
		Pen_RawY = in.readFloat();
		Pen_Temperature = in.readInt();
		Pen_Pressure = in.readInt();
		Pen_Alive = in.readInt();
		Pen_Ir = in.readInt();
		Pen_Us = in.readInt();
		Pen_Station_Battery = in.readFloat();
		Pen_Battery = in.readFloat();
		MakerPenStatus = in.readInt();
		// The boolean travels as one byte, and any nonzero value reads as true.
		bRight = in.readByte() != 0x00;
		penIndex = in.readInt();
	}	
	
	@Override
	public int describeContents() {
		// No file descriptors are written, so this returns 0.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(PenStatus);
		dest.writeFloat(Pen_RawX);
		dest.writeFloat(Pen_RawY);
		dest.writeInt(Pen_Temperature);
		dest.writeInt(Pen_Pressure);
		dest.writeInt(Pen_Alive);
		dest.writeInt(Pen_Ir);
		dest.writeInt(Pen_Us);
		dest.writeFloat(Pen_Station_Battery);
		dest.writeFloat(Pen_Battery);
		dest.writeInt(MakerPenStatus);
		dest.writeByte((byte) (bRight ? 0x01 : 0x00));
		dest.writeInt(penIndex);
	}	
}
