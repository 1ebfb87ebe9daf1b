package dorlaren.android.bus.tracker;

/**
 * Interface that allows fragments to be swapped in fragment
 * Handles calls made to the hosting activity when fragments are
 * to be swapped in the user interface
 */
public interface SwappableFragmentListener 
{
	
	/**
	 * Shows the provided swapped out fragment
	 */
	public void showSwappedOutFragment();
	
}
