package com.renratia.activity;

/**
 * An activity that hands its activity results to an ActivityObserver.
 */
public interface ObservableActivity {
	/**
	 * Takes the observer that this activity's results go to.
	 */
	void setActivityObserver(ActivityObserver observer);
}
