/*
 * Support-library fragment that overrides nothing, so it builds no view of its own.
 */
package it.luis.yachtconnect;

import android.support.v4.app.Fragment;

/**
 * Empty fragment that selectFragment starts from before a drawer position picks the real one.
 */
public class Placeholder extends Fragment {

	public Placeholder(){

	}
}
