/*
 * Opens MainActivity's sliding menu when run; it holds no state other than the activity.
 */
package com.jaltero.goodplayerpro;

class MenuRunnable implements Runnable {

	// 外围类
	final MainActivity activity;

	MenuRunnable(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.slidingMenu.showMenu();
	}
}
