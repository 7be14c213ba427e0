package com.mivorio.dev663317.app656589;

/** The app's styled attributes, as the views read them. */
public class Attrs {

	public static class Styleable {
		/** Flags, height factor, ancestor view id, width factor (indexes 0 to 3). */
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
