package com.obrazo.alarmnew.model.response;

import android.os.Parcel;
import android.os.Parcelable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Error body the server sends instead of the expected response. Strict root: HttpCommand reads it
 * only after the expected class failed, and any other attribute or element makes this read fail
 * too. Parcelable so it can travel in the error dialog's arguments.
 */
@Root(name = "T_Error")
public class ErrorResponse implements Parcelable
{
	public static final Parcelable.Creator<ErrorResponse> CREATOR = new Parcelable.Creator<ErrorResponse>()
	{
		public ErrorResponse createFromParcel(Parcel source)
		{
			return new ErrorResponse(source);
		}

		public ErrorResponse[] newArray(int size)
		{
			return new ErrorResponse[size];
		}
	};

	/**
	 * Null when the attribute is missing.
	 */
	@Attribute(name = "message", required = false)
	private String message;

	public ErrorResponse()
	{
	}

	protected ErrorResponse(Parcel in)
	{
		this.message = in.readString();
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public int describeContents()
	{
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(this.message);
	}

	@Override
	public String toString()
	{
		return "ErrorResponse{" +
				"message='" + message + '\'' +
				'}';
	}
}
