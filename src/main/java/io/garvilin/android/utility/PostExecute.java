package io.garvilin.android.utility;

public interface PostExecute {

	/**
	 * Method that can be called by subroutines,
	 * after they are done doing their thing, to
	 * then run some more code in the parent activity
	 * or whatever. GO!
	 */
	public void go();

}
