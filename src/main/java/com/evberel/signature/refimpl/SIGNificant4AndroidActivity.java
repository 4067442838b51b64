/*
 * Activity that only forwards creation to DocumentImage, adding no behaviour of its own.
 */
package com.evberel.signature.refimpl;

import android.os.Bundle;

import com.evberel.ui.DocumentImage;

public class SIGNificant4AndroidActivity extends DocumentImage {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
