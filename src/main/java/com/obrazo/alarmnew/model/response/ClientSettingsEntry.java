package com.obrazo.alarmnew.model.response;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * One setting element of ClientSettingsResponse. All values stay the strings received; the type
 * names one of DATA_TYPE and StorageManager parses value, min and max by it.
 */
@Root(name = "setting")
public class ClientSettingsEntry
{
	/**
	 * Setting types: String, Integer, Float, Boolean.
	 */
	public enum DATA_TYPE
	{
		S, I, F, B
	}

	public ClientSettingsEntry()
	{
	}

	@Attribute(name = "key")
	private String key;

	@Attribute(name = "type", required = false)
	private String type;

	@Attribute(name = "value", required = false)
	private String value;

	/**
	 * visible and changeable keep true when the attribute is absent.
	 */
	@Attribute(name = "visible", required = false)
	private boolean visible = true;

	@Attribute(name = "changeable", required = false)
	private boolean changeable = true;

	@Attribute(name = "min", required = false)
	private String min;

	@Attribute(name = "max", required = false)
	private String max;

	public String getKey()
	{
		return key;
	}

	public String getType()
	{
		return type;
	}

	public String getDefaultValue()
	{
		return value;
	}

	public boolean getVisible()
	{
		return visible;
	}

	public boolean getChangeable()
	{
		return changeable;
	}

	public String getMin()
	{
		return min;
	}

	public String getMax()
	{
		return max;
	}

	@Override
	public String toString()
	{
		return "ClientSettingsEntry{" +
				"key='" + key + '\'' +
				", type='" + type + '\'' +
				", value='" + value + '\'' +
				", visible=" + visible +
				", changeable=" + changeable +
				", min='" + min + '\'' +
				", max='" + max + '\'' +
				'}';
	}
}
