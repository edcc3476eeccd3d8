/*
 * Maps an empty T_Timer_Clear_Res reply that declares no attributes or values.
 */
package com.obrazo.alarmnew.model.response;

import org.simpleframework.xml.Root;

@Root(name = "T_Timer_Clear_Res")
public class TimerClearResponse
{
	public TimerClearResponse()
	{
	}
}
