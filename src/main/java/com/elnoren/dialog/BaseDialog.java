/*
 * Empty class holding no state, with only a no-argument constructor.
 */
package com.elnoren.dialog;

public class BaseDialog {

	public BaseDialog() {
	}
}
