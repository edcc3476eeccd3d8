/*
 * Binds two reminder switches to the boolean preferences "safety_timer_reminder_1" and
 * "safety_timer_reminder_5", which default to true. Each toggle writes its preference back. While
 * the safety timer is flagged as set on the server, each toggle also reschedules reminders through
 * the safety timer controller.
 */
package app.fragment;

import android.view.View;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.Group;

import com.obrazo.alarmnew.core.AppComponents;

import app.settings.PreferenceStore;

import se.sensec.personlarm.R;

public class ReminderSwitches
{
	private SwitchCompat reminder1Switch;
	private SwitchCompat reminder5Switch;

	public ReminderSwitches(View root)
	{
		reminder1Switch = root.findViewById(R.id.switchReminder1);
		reminder5Switch = root.findViewById(R.id.switchReminder5);
		Group groupReminders = root.findViewById(R.id.groupReminders);

		final PreferenceStore preferenceStore = AppComponents.getInstance().getSettings();
		boolean enable1 = preferenceStore.getBoolean("safety_timer_reminder_1",true);
		boolean enable5 = preferenceStore.getBoolean("safety_timer_reminder_5",true);

		// Initial states are set before the listeners are attached, so loading values neither
		// writes preferences nor reschedules reminders.
		reminder1Switch.setChecked(enable1);
		reminder5Switch.setChecked(enable5);

		// A timer already set on the server gets the changed reminder settings
		reminder1Switch.setOnCheckedChangeListener((buttonView, isChecked) ->
		{
			preferenceStore.putBoolean("safety_timer_reminder_1",isChecked);
			if(preferenceStore.getBoolean("SAFETY_TIMER_SET_ON_SERVER", false))
			{
				AppComponents.getInstance().getSafetyTimerController().scheduleReminders();
			}
		});
		reminder5Switch.setOnCheckedChangeListener((buttonView, isChecked) ->
		{
			preferenceStore.putBoolean("safety_timer_reminder_5",isChecked);
			if(preferenceStore.getBoolean("SAFETY_TIMER_SET_ON_SERVER", false))
			{
				AppComponents.getInstance().getSafetyTimerController().scheduleReminders();
			}
		});


	}
}
