package at.grid.util;

import java.util.Date;

/**
 * Klasse zum Zeitmessen. Es wird mit millisec gearbeitet.
 * 
 * Timer.start() startet die Uhr
 * 
 * pause() laesst die Uhr pausieren
 * 
 * resume() laesst die Uhr weiterlaufen
 * 
 * end() beendet die Uhr und liefert die Zeit zurück
 * 
 * getActiveTime() Zeit ohne Pausen, getPauseTime() Summe der Pausen
 */

public class Timer {
	long start, end;
	long totalPause = 0;
	long pauseStart;

	private Timer() {
	}

	public static Timer start() {
		Timer t = new Timer();
		t.start = new Date().getTime();
		return t;
	}

	public long end() {
		// Closes an open pause first, so it counts toward the pause total.
		resume();
		end = new Date().getTime();
		return end - start;
	}

	public void pause() {
		pauseStart = new Date().getTime();
	}

	public void resume() {
		// A pauseStart of 0 means not paused, so resume without pause changes nothing.
		if (pauseStart != 0) {
			long pauseEnd = new Date().getTime();
			totalPause += (pauseEnd - pauseStart);
		}
		pauseStart = 0;
	}

	public long getActiveTime() {
		// Before end(), active time is measured up to now.
		if (end == 0) {
			return new Date().getTime() - start - totalPause;
		} else {
			return end - start - totalPause;
		}
	}

	public long getPauseTime() {
		if (pauseStart != 0) {
			return new Date().getTime() - pauseStart + totalPause;
		} else {
			return totalPause;
		}
	}
}
