/*
 * Maps a T_Client_Settings_Res reply that holds a flat list of setting child elements, each read
 * into a ClientSettingsEntry.
 */
package com.obrazo.alarmnew.model.response;

import java.util.ArrayList;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "T_Client_Settings_Res")
public class ClientSettingsResponse
{
	public ClientSettingsResponse()
	{
	}

	/**
	 * inline = true places the entries directly under the root, with no wrapper element. When no
	 * entries are present, settings stays null rather than becoming an empty list.
	 */
	@ElementList(entry = "setting", inline = true, required = false)
	ArrayList<ClientSettingsEntry> settings;

	public ArrayList<ClientSettingsEntry> getSettings()
	{
		return settings;
	}

	public void setSettings(ArrayList<ClientSettingsEntry> settings)
	{
		this.settings = settings;
	}

	@Override
	public String toString()
	{
		return "ClientSettingsResponse{" +
				"settings=" + settings +
				'}';
	}
}
