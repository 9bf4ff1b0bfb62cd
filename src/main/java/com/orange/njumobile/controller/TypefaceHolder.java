package com.orange.njumobile.controller;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

/**
 * Singleton class controlling the typefaces.
 */
public class TypefaceHolder {

	private static TypefaceHolder singleton;
	private Typeface cyneReg;
	private Typeface cyneSemibold;
	private Typeface crocante;
	private static final String CYNE_REGULAR = "fonts/cynepl_regular.ttf";
	private static final String CYNE_SEMIBOLD = "fonts/cynepl_semibold.ttf";
	private static final String CROCANTE = "fonts/pintassilgoprints_crocante.ttf";

	public TypefaceHolder(Context ctx) {
		this.cyneReg = Typeface.createFromAsset(ctx.getResources().getAssets(), CYNE_REGULAR);
		this.cyneSemibold = Typeface.createFromAsset(ctx.getResources().getAssets(), CYNE_SEMIBOLD);
		this.crocante = Typeface.createFromAsset(ctx.getResources().getAssets(), CROCANTE);
	}

	public static TypefaceHolder getInstance(Context ctx) {
		if (singleton == null) {
			singleton = new TypefaceHolder(ctx);
		}
		return singleton;
	}

	public Typeface getCyneRegular() {
		return singleton.cyneReg;
	}

	public Typeface getCyneSemibold() {
		return singleton.cyneSemibold;
	}

	public Typeface getCrocante() {
		return singleton.crocante;
	}

	/**
	 * Binds Cyne typeface to {@link TextView} elements.
	 * @param ctx
	 *            the context
	 * @param views
	 *            any number of {@link TextView} elements
	 */
	public static void setCyneRegTypeface(Context ctx, View... views) {
		Typeface face = getInstance(ctx).getCyneRegular();
		for (int i = 0; i < views.length; i++) {
			TextView tx = (TextView) views[i];
			tx.setTypeface(face);
		}
	}

	/**
	 * Binds Cyne Semibold typeface to {@link TextView} elements.
	 * @param ctx
	 *            the context
	 * @param views
	 *            any number of {@link TextView} elements
	 */
	public static void setCyneSemiboldTypeface(Context ctx, View... views) {
		Typeface face = getInstance(ctx).getCyneSemibold();
		for (int i = 0; i < views.length; i++) {
			TextView tx = (TextView) views[i];
			tx.setTypeface(face);
		}
	}

	/**
	 * Binds Crocante typeface to {@link TextView} elements.
	 * @param ctx
	 *            the context
	 * @param views
	 *            any number of {@link TextView} elements
	 */
	public static void setCrocanteTypeface(Context ctx, View... views) {
		Typeface face = getInstance(ctx).getCrocante();
		for (int i = 0; i < views.length; i++) {
			TextView tx = (TextView) views[i];
			tx.setTypeface(face);
		}
	}
}
