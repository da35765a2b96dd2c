package com.nokia.mid.ui;

/**
 * Stand-in for the phone's backlight control (a device; Nokia's UI API is not served). It only
 * keeps the last level it was given, so the game's code can run in the emulator.
 */
public class DeviceControl
{
	public static int level;

	public static void setLights(int num, int level)
	{
		DeviceControl.level = level;
	}
}
