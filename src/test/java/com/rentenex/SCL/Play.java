/*
 * A driver that plays a game script from the command line or from JUnit. main runs this class
 * under JUnitCore. play() splits the "play" property into steps and passes each one, with its
 * arguments parsed, to the matching Host call. The steps run in order on a single host, which is
 * always stopped at the end.
 */
package com.rentenex.SCL;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the game on its Android host (Robolectric, through Host) on a 320x480 portrait
 * screen and plays the script in the system property "play", steps separated by ';' or new lines:
 * wait ms, key keycode, tap x y, drag x1 y1 x2 y2, tilt x y z, type name, pause, resume,
 * shot name (saves the last frame as target/play/name.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play
{
	public static void main(String[] args)
	{
		// The process exits with 0 when the run succeeds and 1 otherwise, so a calling script can
		// check the result.
		System.exit(JUnitCore.runClasses(Play.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void play() throws Exception
	{
		Host host = new Host();
		try
		{
			// When the property is not set, the script is "", which splits into one empty step and
			// so does nothing.
			for (String line : System.getProperty("play", "").split("[;\n]"))
			{
				// A blank or whitespace-only line gives a first token of "", which the next check
				// skips.
				String[] step = line.trim().split("\\s+");
				if (step[0].isEmpty())
					continue;
				System.out.println("> " + line.trim());
				switch (step[0])
				{
					// A missing argument throws ArrayIndexOutOfBoundsException and a bad number
					// throws NumberFormatException; either one ends the run as a failure, and the
					// finally block still stops the host.
					case "wait": host.waitMs(Long.parseLong(step[1])); break;
					case "key": host.key(Integer.parseInt(step[1])); break;
					case "tap": host.tap(Integer.parseInt(step[1]), Integer.parseInt(step[2])); break;
					case "drag": host.drag(Integer.parseInt(step[1]), Integer.parseInt(step[2]),
							Integer.parseInt(step[3]), Integer.parseInt(step[4])); break;
					case "tilt": host.tilt(Float.parseFloat(step[1]), Float.parseFloat(step[2]), Float.parseFloat(step[3])); break;
					case "type":
						// A type step with no name types "". If no name input appears within 10000
						// ms, only a note is printed and the script goes on.
						if (!host.type(step.length > 1 ? step[1] : "", 10000))
							System.out.println("  no name input showed");
						break;
					case "pause": host.pause(); break;
					case "resume": host.resume(); break;
					case "shot": host.shot(step[1]); break;
					// An unknown step only prints a note; it does not stop the script.
					default: System.out.println("  unknown step");
				}
			}
		}
		finally
		{
			host.stop();
		}
	}
}
